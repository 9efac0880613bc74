/*
 * Carries one error's numeric code and text, and converts between that pair and a JSON object
 * keyed code and message.
 */
package br.com.wellaren.cluberlibrary.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ErrorMessage is the server's error: {"code": code, "message": message}
 */
public class ErrorMessage {

    private int code;
    private String message;

    public ErrorMessage() {
        this(0, "");
    }

    public ErrorMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Missing keys do not throw: optInt yields 0 and optString yields an empty string, the same
     * values the no-argument constructor sets.
     */
    public static ErrorMessage parseJSON(JSONObject object) {
        return new ErrorMessage(object.optInt("code"), object.optString("message"));
    }

    public static JSONObject getJSON(int code, String message) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("code", code);
        object.put("message", message);
        return object;
    }
}
