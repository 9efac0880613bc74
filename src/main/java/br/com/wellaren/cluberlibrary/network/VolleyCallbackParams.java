package br.com.wellaren.cluberlibrary.network;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * VolleyCallbackParams receives the answer of a request made with VolleyController, with the
 * callback params given to the request
 */
public interface VolleyCallbackParams {

    void onSuccess(JSONObject object, Map<String, Object> params) throws JSONException;

    void onError(ErrorMessage errorMessage, Map<String, Object> params);
}
