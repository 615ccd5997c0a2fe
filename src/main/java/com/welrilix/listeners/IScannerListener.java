package com.welrilix.listeners;

import android.app.Fragment;

/**
 * Receives the code scanner's result: the text read and its type, or the scanner being closed.
 */
public interface IScannerListener {
    /**
     * Both methods pass the scanner fragment the event comes from.
     */
    void closeScanner(Fragment fragment);
    void getResult(Fragment fragment, String texto, String tipo);
}
