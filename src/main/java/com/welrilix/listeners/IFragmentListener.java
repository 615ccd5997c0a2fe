package com.welrilix.listeners;

import android.app.Fragment;

/**
 * Pantalla que abre, muestra y cierra los fragments de la aplicación.
 */
public interface IFragmentListener {
    Fragment getCurrentFragment();
    void openFragment(Fragment fragment);
    void commitFragment(Fragment fragment);
    void closeFragment(Fragment fragment, boolean animated);
}
