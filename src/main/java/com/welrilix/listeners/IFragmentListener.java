package com.welrilix.listeners;

import android.app.Fragment;

/**
 * Screen that opens, shows and closes the app's fragments.
 */
public interface IFragmentListener {
    Fragment getCurrentFragment();
    void openFragment(Fragment fragment);
    void commitFragment(Fragment fragment);
    /**
     * Each method takes the fragment it acts on; closing may skip the animation.
     */
    void closeFragment(Fragment fragment, boolean animated);
}
