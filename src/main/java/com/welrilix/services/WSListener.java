package com.welrilix.services;

import org.json.JSONObject;

/**
 * Recibe en el hilo principal la respuesta de una llamada de WSLauncher: el JSON del servidor, o el
 * mensaje de error si no hubo respuesta válida. action es la ruta llamada y state un WSLauncherState.
 */
public interface WSListener {
    void responseReceived(JSONObject response, String action, Object state);
    void requestFinishedWithError(String message, String action, Object state);
}
