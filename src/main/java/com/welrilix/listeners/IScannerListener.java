package com.welrilix.listeners;

import android.app.Fragment;

/**
 * Recibe el resultado del lector de códigos: el texto leído y su tipo, o el cierre del lector.
 */
public interface IScannerListener {
    void closeScanner(Fragment fragment);
    void getResult(Fragment fragment, String texto, String tipo);
}
