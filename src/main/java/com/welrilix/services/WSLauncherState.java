package com.welrilix.services;

/**
 * Path called and data the caller gave to WSLauncher, handed back to its WSListener.
 */
public class WSLauncherState {

    private String _action;
    private Object _data;

    public String getAction() { return _action; }

    public Object getData() { return _data; }

    /**
     * action is the path called; data is whatever the caller passed, possibly null.
     */
    public WSLauncherState(String action, Object data) {
        _action = action;
        _data = data;
    }
}
