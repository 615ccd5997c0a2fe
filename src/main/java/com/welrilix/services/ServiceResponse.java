package com.welrilix.services;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Respuesta del servicio: {"success": true, "response": ...} o {"success": false, "code": N, "message": "..."}.
 */
public class ServiceResponse {

    private JSONObject _json;

    public ServiceResponse(JSONObject json) {
        _json = json != null ? json : new JSONObject();
    }

    public ServiceResponse(String data) {
        try {
            _json = new JSONObject(data);
        } catch (JSONException | NullPointerException e) {
            _json = new JSONObject();
        }
    }

    public boolean getSuccess() { return _json.optBoolean("success", false); }

    public String getMessage() { return _json.optString("message", ""); }

    public int getCode() { return _json.optInt("code", 0); }

    /**
     * El valor de "response": JSONObject, JSONArray o texto; null si no viene.
     */
    public Object getResponse() {
        return _json.isNull("response") ? null : _json.opt("response");
    }

    /**
     * Los datos cifrados de "data" (ActionValidarTarjetaResponse.createStateFromData).
     */
    public String getData() { return _json.optString("data", ""); }

    /**
     * La dirección acortada que devuelve el servicio como texto de "response".
     */
    public String getShortenedURL() {
        Object response = getResponse();
        return response != null ? response.toString() : "";
    }
}
