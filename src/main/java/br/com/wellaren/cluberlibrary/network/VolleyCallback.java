package br.com.wellaren.cluberlibrary.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * VolleyCallback receives the answer of a request made with VolleyController
 */
public interface VolleyCallback {

    void onSuccess(JSONObject object) throws JSONException;

    void onError(ErrorMessage errorMessage);
}
