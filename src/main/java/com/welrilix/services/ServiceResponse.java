package com.welrilix.services;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service response: {"success": true, "response": ...} or {"success": false, "code": N, "message": "..."}.
 */
public class ServiceResponse {

    private JSONObject _json;

    public ServiceResponse(JSONObject json) {
        // A null object reads as a failed response: success false, message "" and code 0.
        _json = json != null ? json : new JSONObject();
    }

    public ServiceResponse(String data) {
        try {
            _json = new JSONObject(data);
        } catch (JSONException | NullPointerException e) {
            // Text that is null or is not a JSON object gives the same empty defaults as a null
            // object.
            _json = new JSONObject();
        }
    }

    public boolean getSuccess() { return _json.optBoolean("success", false); }

    public String getMessage() { return _json.optString("message", ""); }

    public int getCode() { return _json.optInt("code", 0); }

    /**
     * The value of "response": JSONObject, JSONArray or text; null if it is absent.
     */
    public Object getResponse() {
        // isNull is true both for an absent key and for an explicit JSON null. opt alone would
        // return JSONObject.NULL for the latter.
        return _json.isNull("response") ? null : _json.opt("response");
    }

    /**
     * The encrypted data of "data" (ActionValidarTarjetaResponse.createStateFromData).
     */
    public String getData() { return _json.optString("data", ""); }

    /**
     * The shortened address the service returns as the text of "response".
     */
    public String getShortenedURL() {
        Object response = getResponse();
        // A JSONObject or JSONArray value is returned as its JSON text.
        return response != null ? response.toString() : "";
    }
}
