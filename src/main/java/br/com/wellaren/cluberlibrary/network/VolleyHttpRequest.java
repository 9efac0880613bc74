/*
 * Builds a Volley request whose parameters travel as a JSON body and whose reply is parsed into a
 * JSONObject. One boolean passed to the constructor turns on Basic authentication, a marker
 * header, body encryption and reply decryption together. Volley calls getHeaders and getBody
 * before sending. It then calls parseNetworkResponse or parseNetworkError on a worker thread. A
 * successful parse reaches the listener through deliverResponse.
 */
package br.com.wellaren.cluberlibrary.network;

import android.util.Base64;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.util.CryptoSecurity;
import br.com.wellaren.cluberlibrary.util.LogUtil;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VolleyHttpRequest for objects that extend the Request class
 */
public class VolleyHttpRequest extends Request {

    private static final String TAG = "VolleyHttpRequest";

    Priority mPriority;
    private Response.Listener listener;
    private Map<String, String> params;
    private boolean authenticate;
    private boolean encrypt;
    private boolean encryptReturn;

    public VolleyHttpRequest(int method, String url, Map<String, String> params,
                             Response.Listener listener, Response.ErrorListener errorListener, boolean authenticate) {
        super(method, url, errorListener);
        // Each attempt waits up to 20 seconds, and Volley's default retry count and backoff
        // multiplier apply.
        setRetryPolicy(new DefaultRetryPolicy(20 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.listener = listener;
        this.params = params;
        this.authenticate = authenticate;
        // All three flags share the same argument, so no shown constructor can enable encryption
        // without authentication.
        this.encrypt = authenticate;
        this.encryptReturn = authenticate;
    }

    /**
     * This constructor leaves params null, so getParams returns null and getBody later substitutes
     * an empty map.
     */
    public VolleyHttpRequest(int method, String url, Response.Listener listener, Response.ErrorListener errorListener,
                             boolean authenticate) {
        super(method, url, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(20 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.listener = listener;
        this.authenticate = authenticate;
        this.encrypt = authenticate;
        this.encryptReturn = authenticate;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();

        if (authenticate) {
            String auth = AppConfig.Defaults.SERVER_USERNAME + ":" +
                    AppConfig.Defaults.SERVER_PASSWORD;
            headers.put("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
        }

        if (encrypt) {
            headers.put("DevTheta", "true");
        }

        return headers;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (params == null) {
            // Assigning the field means later calls reuse this map, and a request without params
            // is sent with the body "{}".
            params = new HashMap<>();
        }
        JSONObject params2send = new JSONObject(params);

        // Se for um JSONArray ou JSONObject, ao converter o params acima, ele os convertera em String.
        // O código abaixo tenta converter todos os valores em JSONArray e, se falhar, em JSONObject.
        // As excessões simplesmente são ignoradas.
        for (String key : params.keySet()) {
            // Values arrive as strings, so each one is reparsed. "[1,2]" becomes a JSONArray and
            // "{\"a\":1}" becomes a JSONObject. "abc" fails both parses and stays a string.
            try {
                final JSONArray jsonArray = new JSONArray(params2send.getString(key));
                params2send.put(key, jsonArray);
            } catch (JSONException e) {
                try {
                    final JSONObject jsonObject = new JSONObject(params2send.getString(key));
                    params2send.put(key, jsonObject);
                } catch (JSONException ignore) {
                }
            }
        }

        String params2sendStr = params2send.toString();
        // With params {"x":"1"}, the body becomes {"body":"<encrypted text>"}. An empty map is
        // sent as "{}" unencrypted even when encrypt is set.
        if (encrypt && params2send.length() > 0) {
            try {
                JSONObject object = new JSONObject();
                object.put("body", CryptoSecurity.serverEncrypt(params2sendStr));
                params2sendStr = object.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        LogUtil.v(TAG, "Params: " + params2sendStr);

        return params2sendStr.getBytes();
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header. Volley's parser falls back to
            // ISO-8859-1 when none is given.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            LogUtil.d(TAG, "Response: " + jsonString);
            jsonString = getResponseJson(response, jsonString);
            // A reply that is valid JSON but not an object, such as an array, throws JSONException
            // and becomes a ParseError.
            return Response.success(new JSONObject(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        } catch (Exception e) {
            return Response.error(new NetworkError(e));
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        try {
            // Timeouts and connection failures carry no networkResponse. The resulting
            // NullPointerException is caught below and turned into a NetworkError.
            String jsonError = new String(volleyError.networkResponse.data,
                    HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));
            LogUtil.d(TAG, "Error: " + jsonError);
            jsonError = getResponseJson(volleyError.networkResponse, jsonError);
            // The reply text becomes the error message, which is what
            // VolleyController.getErrorMessage later parses as JSON.
            return new VolleyError(jsonError);
        } catch (UnsupportedEncodingException e) {
            return new ParseError(e);
        } catch (Exception e) {
            return new NetworkError(e);
        }
    }

    @Override
    protected void deliverResponse(Object response) {
        // The listener gets the JSONObject built in parseNetworkResponse. It may be a
        // RequestFuture, which is how synchronousRequest receives its result.
        listener.onResponse(response);
    }

    private String getResponseJson(NetworkResponse response, String jsonString) {
        // Decryption runs only when the reply carries the marker header set to "true", compared
        // case-insensitively. If decryption throws, the raw text is returned unchanged.
        if (encryptReturn) {
            try {
                if (!response.headers.containsKey("DevSigma") ||
                        !response.headers.get("DevSigma").equalsIgnoreCase("true")) {
                    return jsonString;
                }
                return CryptoSecurity.serverDecryptThrows(jsonString);
            } catch (Exception ignored) {
            }
        }
        return jsonString;
    }

}
