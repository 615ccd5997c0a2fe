package com.welrilix.listeners;

/**
 * Receives the two title bar actions, back and menu, with no arguments.
 */
public interface IOnTitleBarListener {
    void onBack();
    void onMenu();
}
