package com.welrilix.services;

/**
 * Ruta llamada y dato que el llamante dio a WSLauncher, devueltos a su WSListener.
 */
public class WSLauncherState {

    private String _action;
    private Object _data;

    public String getAction() { return _action; }

    public Object getData() { return _data; }

    public WSLauncherState(String action, Object data) {
        _action = action;
        _data = data;
    }
}
