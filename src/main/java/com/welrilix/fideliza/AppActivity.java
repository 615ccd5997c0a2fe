/*
 * Base activity that holds the shared AppFideliza singleton, an optional side menu drawer and one
 * tracked overlay fragment. getDelegate returns null until super.onCreate has run. setDrawerLayout
 * must come before setDrawerList, because the list setup installs its slide listener on the
 * layout. Fragments opened with openFragment are added over android.R.id.content and tracked so
 * that back removes them.
 */
package com.welrilix.fideliza;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.welrilix.adapters.MenuOpcionListAdapter;
import com.welrilix.listeners.IFragmentListener;
import com.welrilix.utiles.AppFideliza;

public abstract class AppActivity extends FragmentActivity implements IFragmentListener {

    private Context _context;
    private AppFideliza _delegate;

    private DrawerLayout _drawerLayout;
    private ListView _drawerList;
    private Fragment _currentFragment;

    /**
     * Returns null until onCreate has stored the singleton, so subclasses must call it after
     * super.onCreate.
     */
    public AppFideliza getDelegate() {
        return _delegate;
    }

    public DrawerLayout getDrawerLayout() {
        return _drawerLayout;
    }

    public void setDrawerLayout(DrawerLayout layout) {
        _drawerLayout = layout;
    }

    public ListView getDrawerList() {
        return _drawerList;
    }

    /**
     * Passing null stores null and skips all setup; a non-null list needs the drawer layout set
     * first.
     */
    public void setDrawerList(ListView list) {
        _drawerList = list;
        if (_drawerList != null) {
            // Menu items come from the delegate, and the delegate also receives the item clicks.
            MenuOpcionListAdapter menuAdapter = new MenuOpcionListAdapter(this, _delegate.getOptions(_context));
            _drawerList.setAdapter(menuAdapter);
            _drawerList.setOnItemClickListener(_delegate);
            _drawerList.setBackgroundColor(_delegate.getIdentidad().getColor());

            final View contentAppLayout = findViewById(R.id.common_main_view);
            // The starting X is read once; each slide moves the content left by up to 200 pixels,
            // so an offset of 0.5 puts it at initX - 100 and a fully open drawer at initX - 200.
            final float initX = contentAppLayout.getX();

            // Evento para mover el layout de la Activity
            _drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener()
            {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset)
                {
                    super.onDrawerSlide(drawerView, slideOffset);

                    Log.e("MENU SLIDER", "slideOffset" + slideOffset);

                    contentAppLayout.setX(initX - (slideOffset * 200));
                }
            });

        }
    }

    @Override
    public Fragment getCurrentFragment() {
        return _currentFragment;
    }

    @Override
    public void openFragment(Fragment fragment) {
        _currentFragment = fragment;
        // Only the last opened fragment is tracked; opening another replaces the reference without
        // removing the earlier one.
        getFragmentManager().beginTransaction().add(android.R.id.content, _currentFragment).commit();
    }

    @Override
    public void commitFragment(Fragment fragment) {
        // By default a commit just closes the fragment; subclasses override this to act on the
        // submitted data.
        closeFragment(fragment, false);
    }

    @Override
    public void closeFragment(Fragment fragment, boolean animated) {
        getFragmentManager().beginTransaction().remove(fragment).commit();
        // The tracker is cleared only when the tracked fragment itself is closed, so closing
        // another fragment leaves back navigation unchanged.
        if (fragment == _currentFragment) _currentFragment = null;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _delegate = AppFideliza.getInstance();
        _context = this;
    }

    @Override
    public void onBackPressed() {
        /*
        Cambia el comportamiento de la app cuando se presiona el botón ATRAS:
            - Si se está mostrando el fragment, se cierra.
            - Si no, se comporta como siempre.
         */
        if (_currentFragment != null) {
            getFragmentManager().beginTransaction().remove(_currentFragment).commit();
            _currentFragment = null;
        }
        else {
            super.onBackPressed();
        }
    }

}
