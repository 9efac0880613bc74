package br.com.wellaren.cluberlibrary.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import br.com.wellaren.cluberlibrary.util.CryptoSecurity;
import br.com.wellaren.cluberlibrary.util.LogUtil;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VolleyController Volley provides asynchronous connection, which is too hard to synchronize
 * it with api method.
 * <p>To provide synchronous requests, a RequestFuture is used and the calling thread blocks until
 * the response arrives or the request is cancelled, so you can call api method inside
 * doInBackground AsyncTask method, which use separated thread by default.
 * <p>See synchronousRequest.
 */

public class VolleyController {

    private static final String TAG = "VolleyController";

    private static VolleyController mInstance;
    private RequestQueue mRequestQueue;
    private Context mContext;

    private VolleyController(Context context) {
        mContext = context.getApplicationContext();
        mRequestQueue = getRequestQueue();
    }

    public static synchronized VolleyController getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleyController(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
            } else {
                try {
                    mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext(), new HurlStack(null, new TLSSocketFactory()));
                } catch (KeyManagementException | NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
                }
            }
        }
        return mRequestQueue;
    }

    public void addToRequestQueue(Request request) {
        getRequestQueue().add(request);
    }

    private String urlEncryptParams(String url) {
        // Checks for query parameters
        int uPos = url.indexOf("?");
        if (uPos >= 0) {
            String query = url.substring(uPos).replace("?", "");
            String[] parts = query.split("&");
            boolean aux = true;
            String newPart = "";
            for (String part : parts) {
                String[] params = part.split("=");

                newPart = newPart.concat(aux ? "" : "&");
                aux = false;

                if (params.length == 2) {
                    String value = params[1] == null ? "" : params[1];
                    try {
                        value = URLEncoder.encode(CryptoSecurity.serverEncrypt(value), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    newPart = newPart.concat(params[0] + "=" + value);
                } else {
                    newPart = newPart.concat(part);
                }
            }
            if (!TextUtils.isEmpty(newPart)) {
                url = url.replace(query, newPart);
            }
        } else { // Checks id path
            uPos = url.lastIndexOf("/");
            if (uPos >= 0) {
                String id = url.substring(uPos).replace("/", "");
                if (StringUtils.isNumeric(id)) {
                    try {
                        id = URLEncoder.encode(CryptoSecurity.serverEncrypt(id), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    id = "?id=" + id;
                    url = url.substring(0, uPos) + id;
                }
            }
        }
        return url;
    }

    private String urlGetParams(String url, Map<String, String> params, boolean encrypt) {
        boolean aux = !url.contains("?");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = "";
            try {
                value = entry.getValue() == null ? "" : URLEncoder.encode(encrypt ? CryptoSecurity
                        .serverEncrypt(entry.getValue()) : entry.getValue(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                value = entry.getValue();
            }
            url += (aux ? "?" : "&") + entry.getKey() + "=" + value;
            aux = false;
        }
        return url;
    }

    private String prepareTagPrefix(String tagPrefix) {
        return tagPrefix == null ? "" : tagPrefix + "_";
    }

    private ErrorMessage getErrorMessage(String message) {
        ErrorMessage errorMessage;
        try {
            errorMessage = ErrorMessage.parseJSON(getJSONErrorMessage(message));
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = new ErrorMessage();
        }
        return errorMessage;
    }

    private JSONObject getJSONErrorMessage(String message) throws JSONException {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(message);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = ErrorMessage.getJSON(0, "");
        }
        return jsonObject;
    }

    private void callOnSuccess(VolleyCallback volleyCallback, JSONObject object) {
        try {
            volleyCallback.onSuccess(object);
        } catch (JSONException e) {
            e.printStackTrace();
            callOnError(volleyCallback, new ErrorMessage());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void callOnError(VolleyCallback volleyCallback, ErrorMessage errorMessage) {
        try {
            volleyCallback.onError(errorMessage);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void callOnSuccess(VolleyCallbackParams volleyCallback, JSONObject object,
                               Map<String, Object> params) {
        try {
            volleyCallback.onSuccess(object, params);
        } catch (JSONException e) {
            e.printStackTrace();
            callOnError(volleyCallback, new ErrorMessage(), params);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void callOnError(VolleyCallbackParams volleyCallback, ErrorMessage errorMessage,
                             Map<String, Object> params) {
        try {
            volleyCallback.onError(errorMessage, params);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes a JSONObject request using Volley asynchronously
     *
     * @param method         :               Use the Request class methods or Request.Method
     * @param url            :               The URL
     * @param params         :               Object params
     * @param volleyCallback :               Callback
     */
    public void makeRequest(int method, String url, Map<String, String> params,
                            VolleyCallback volleyCallback) {
        makeRequest(method, url, params, volleyCallback, null, null);
    }

    /**
     * Makes a JSONObject request using Volley asynchronously
     *
     * @param method         :               Use the Request class methods or Request.Method
     * @param url            :               The URL
     * @param params         :               Object params
     * @param volleyCallback :               Callback
     * @param tagPrefix      :               Request tag prefix
     */
    public void makeRequest(int method, String url, Map<String, String> params,
                            VolleyCallback volleyCallback, String tagPrefix) {
        makeRequest(method, url, params, volleyCallback, null, tagPrefix, true);
    }

    /**
     * Makes a JSONObject request using Volley asynchronously
     *
     * @param method         :               Use the Request class methods or Request.Method
     * @param url            :               The URL
     * @param params         :               Object params
     * @param volleyCallback :               Callback
     * @param tagPrefix      :               Request tag prefix
     * @param tag            :               Request tag(ID)
     */
    public void makeRequest(int method, String url, Map<String, String> params,
                            VolleyCallback volleyCallback, String tagPrefix, String tag) {
        makeRequest(method, url, params, volleyCallback, tagPrefix, tag, true);
    }

    /**
     * Makes a JSONObject request using Volley asynchronously
     *
     * @param method         :               Use the Request class methods or Request.Method
     * @param url            :               The URL
     * @param params         :               Object params
     * @param volleyCallback :               Callback
     * @param tagPrefix      :               Request tag prefix
     * @param tag            :               Request tag(ID)
     * @param encrypt        :               To encrypt
     */
    public void makeRequest(int method, String url, Map<String, String> params,
                            final VolleyCallback volleyCallback, String tagPrefix, String tag,
                            boolean encrypt) {
        if (encrypt) {
            url = urlEncryptParams(url);
        }

        if (method == Request.Method.GET) {
            url = urlGetParams(url, params, encrypt);
        }

        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(method, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callOnSuccess(volleyCallback, response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorMessage errorMessage = getErrorMessage(error.getMessage());
                callOnError(volleyCallback, errorMessage);
            }
        }, encrypt);

        String newTag = "";
        if (tag != null) {
            newTag = prepareTagPrefix(tagPrefix) + tag;
            volleyHttpRequest.setTag(newTag.intern());
        }

        LogUtil.v(TAG, "Request: " + method + " | " + newTag + " | " + url);

        addToRequestQueue(volleyHttpRequest);
    }

    /**
     * Makes a JSONObject request using Volley asynchronously
     *
     * @param method         :               Use the Request class methods or Request.Method
     * @param url            :               The URL
     * @param params         :               Object params
     * @param volleyCallback :               Callback
     * @param callbackParams :               Callback params
     * @param tagPrefix      :               Request tag prefix
     */
    public void makeRequest(int method, String url, Map<String, String> params,
                            VolleyCallbackParams volleyCallback,
                            Map<String, Object> callbackParams, String tagPrefix) {
        makeRequest(method, url, params, volleyCallback, callbackParams, null, tagPrefix, true);
    }

    /**
     * Makes a JSONObject request using Volley asynchronously
     *
     * @param method         :               Use the Request class methods or Request.Method
     * @param url            :               The URL
     * @param params         :               Object params
     * @param volleyCallback :               Callback
     * @param callbackParams :               Callback params
     * @param tagPrefix      :               Request tag prefix
     * @param tag            :               Request tag(ID)
     */
    public void makeRequest(int method, String url, Map<String, String> params,
                            VolleyCallbackParams volleyCallback,
                            Map<String, Object> callbackParams, String tagPrefix, String tag) {
        makeRequest(method, url, params, volleyCallback, callbackParams, tagPrefix, tag, true);
    }

    /**
     * Makes a JSONObject request using Volley asynchronously
     *
     * @param method         :               Use the Request class methods or Request.Method
     * @param url            :               The URL
     * @param params         :               Object params
     * @param volleyCallback :               Callback
     * @param callbackParams :               Callback params
     * @param tagPrefix      :               Request tag prefix
     * @param tag            :               Request tag(ID)
     * @param encrypt        :               To encrypt
     */
    public void makeRequest(int method, String url, Map<String, String> params,
                            final VolleyCallbackParams volleyCallback,
                            final Map<String, Object> callbackParams, String tagPrefix, String tag,
                            boolean encrypt) {
        if (encrypt) {
            url = urlEncryptParams(url);
        }

        if (method == Request.Method.GET) {
            url = urlGetParams(url, params, encrypt);
        }

        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(method, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callOnSuccess(volleyCallback, response, callbackParams);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorMessage errorMessage = getErrorMessage(error.getMessage());
                callOnError(volleyCallback, errorMessage, callbackParams);
            }
        }, encrypt);

        String newTag = "";
        if (tag != null) {
            newTag = prepareTagPrefix(tagPrefix) + tag;
            volleyHttpRequest.setTag(newTag.intern());
        }

        LogUtil.v(TAG, "Request: " + method + " | " + newTag + " | " + url);

        addToRequestQueue(volleyHttpRequest);
    }

    /**
     * Cancels Volley requests
     *
     * @param tag : The request TAG
     */
    public void cancelRequest(String tag) {
        cancelRequest(null, tag);
    }

    /**
     * Cancels Volley requests
     *
     * @param tagPrefix : Request tag prefix
     * @param tags      : The request TAGs
     */
    public void cancelRequest(String tagPrefix, String... tags) {
        String newTag = prepareTagPrefix(tagPrefix);
        for (String tag : tags) {
            mRequestQueue.cancelAll((newTag + tag).intern());
        }
        LogUtil.v(TAG, "Cancel Request: " + newTag + " " + Arrays.toString(tags));
    }

    /**
     * Makes synchronous request <b>(WORKS ONLY ON NON-BLOCKING THREADS)</b>
     *
     * @param method    :               Use the Request class methods or Request.Method
     * @param url       :               The URL
     * @param params    :               Object params
     * @param tagPrefix :               Request tag prefix
     * @param tag       :               Request tag(ID)
     * @return <b>JSONObject</b> :      The JSONObject response
     */
    public JSONObject synchronousRequest(int method, String url, Map<String, String> params,
                                         String tagPrefix, String tag) {
        return synchronousRequest(method, url, params, tagPrefix, tag, true);
    }

    /**
     * Makes synchronous request <b>(WORKS ONLY ON NON-BLOCKING THREADS)</b>
     *
     * @param method    :               Use the Request class methods or Request.Method
     * @param url       :               The URL
     * @param params    :               Object params
     * @param tagPrefix :               Request tag prefix
     * @param tag       :               Request tag(ID)
     * @param encrypt   :               To encrypt
     * @return <b>JSONObject</b> :      The JSONObject response
     */
    public JSONObject synchronousRequest(int method, String url, Map<String, String> params,
                                         String tagPrefix, String tag, boolean encrypt) {
        if (encrypt) {
            url = urlEncryptParams(url);
        }

        if (method == Request.Method.GET) {
            url = urlGetParams(url, params, encrypt);
        }

        RequestFuture<JSONObject> requestFuture = RequestFuture.newFuture();
        VolleyHttpRequest volleyHttpRequest = new VolleyHttpRequest(method, url, params,
                requestFuture, requestFuture, encrypt);

        String newTag = "";
        if (tag != null) {
            newTag = prepareTagPrefix(tagPrefix) + tag;
            volleyHttpRequest.setTag(newTag.intern());
        }

        LogUtil.v(TAG, "Request (Sync): " + method + " | " + newTag + " | " + url);

        requestFuture.setRequest(volleyHttpRequest);
        addToRequestQueue(volleyHttpRequest);

        try {
            while (true) {
                try {
                    return requestFuture.get(1, TimeUnit.SECONDS);
                } catch (TimeoutException e) {
                    // A cancelled request never answers
                    if (requestFuture.isCancelled()) {
                        break;
                    }
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            if (e.getCause() instanceof VolleyError) {
                VolleyError volleyError = (VolleyError) e.getCause();
                try {
                    return getJSONErrorMessage(volleyError.getMessage());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return null;
    }
}
