package com.welrilix.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welrilix.fideliza.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls the web service (address in R.string.url_servicio) off the main thread and delivers the
 * response to its WSListener on the main thread. params goes in the query string and body, as JSON.
 */
public class WSLauncher {

    /**
     * Applied separately to the connection and to each read, so a slow response can take longer
     * than 15 s in total.
     */
    private static final int TIMEOUT = 15000;

    private String _urlBase;
    private WSListener _listener;
    /**
     * Bound to the main looper, so the listener runs on the UI thread whichever thread called
     * send.
     */
    private Handler _handler = new Handler(Looper.getMainLooper());

    public WSLauncher(Context context, WSListener listener) {
        _urlBase = context.getResources().getString(R.string.url_servicio);
        _listener = listener;
    }

    public void sendGet(String action, String params, Object data) {
        send("GET", action, params, null, data);
    }

    public void sendPost(String action, String params, JSONObject body, Object data) {
        // POST always writes a body, "{}" when none is given. GET never writes one.
        send("POST", action, params, body != null ? body : new JSONObject(), data);
    }

    private void send(final String method, final String action, final String params, final JSONObject body, Object data) {
        // Created on the caller's thread and passed back unchanged as the listener's state.
        final WSLauncherState state = new WSLauncherState(action, data);

        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject response = null;
                String error;
                try {
                    // params must already be URL-encoded and is appended only when non-empty. For
                    // example, "/fimovimientos/movimientos" with "token=abc" becomes base +
                    // "/fimovimientos/movimientos?token=abc".
                    String url = _urlBase + action + (params != null && !params.isEmpty() ? "?" + params : "");
                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                    con.setRequestMethod(method);
                    con.setConnectTimeout(TIMEOUT);
                    con.setReadTimeout(TIMEOUT);
                    if (body != null) {
                        con.setDoOutput(true);
                        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream os = con.getOutputStream();
                        os.write(body.toString().getBytes("UTF-8"));
                        os.close();
                    }
                    // Codes 400 and above are read from the error stream, so a JSON error body
                    // from the server still reaches responseReceived.
                    InputStream is = con.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? con.getInputStream() : con.getErrorStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    // With no stream, nothing is read. The empty text then fails to parse and the
                    // call reports an invalid response.
                    while (is != null && (n = is.read(buffer)) > 0) {
                        bytes.write(buffer, 0, n);
                    }
                    con.disconnect();
                    response = new JSONObject(bytes.toString("UTF-8"));
                    error = null;
                } catch (JSONException e) {
                    error = "La respuesta del servidor no es válida.";
                } catch (Exception e) {
                    error = "No se ha podido conectar con el servidor.";
                }

                final JSONObject respuesta = response;
                final String mensaje = error;
                // Exactly one of the two listener methods is called for each send.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (respuesta != null)
                            _listener.responseReceived(respuesta, action, state);
                        else
                            _listener.requestFinishedWithError(mensaje, action, state);
                    }
                });
            }
        }).start();
    }
}
