package com.welrilix.services;

import org.json.JSONObject;

/**
 * Receives on the main thread the response to a WSLauncher call: the server's JSON, or the
 * error message if there was no valid response. action is the path called and state a WSLauncherState.
 */
public interface WSListener {
    /**
     * Exactly one of these two is called for each request.
     */
    void responseReceived(JSONObject response, String action, Object state);
    void requestFinishedWithError(String message, String action, Object state);
}
