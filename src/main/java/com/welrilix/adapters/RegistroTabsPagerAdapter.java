/*
 * Drives the registration pager, whose set of tabs depends on the registration type. Empresa gets
 * three pages (account, contact, options), while Autonomo and Particular get two (contact,
 * options). The constructor stores the type, lets init fill the titles and tab count from it, and
 * then builds all three fragments with the same type data. The getters expose the fragments so
 * callers can read form state from them. getItem and getTitle must keep the same order per type,
 * because the tab title at a position labels the fragment returned for it.
 */
package com.welrilix.adapters;

import android.content.Context;
import android.text.SpannableString;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.welrilix.entidades.eTipoRegistro;
import com.welrilix.fragments.RegistroContactoFragment;
import com.welrilix.fragments.RegistroCuentaFragment;
import com.welrilix.fragments.RegistroOpcionesFragment;
import com.welrilix.utiles.AppFideliza;

public class RegistroTabsPagerAdapter extends FragmentStatePagerAdapter {

    private RegistroCuentaFragment _registroCuentaFragment;
    private RegistroContactoFragment _registroContactoFragment;
    private RegistroOpcionesFragment _registroOpcionesFragment;

    public  RegistroCuentaFragment getRegistroCuentaFragment() { return this._registroCuentaFragment; }
    public  RegistroContactoFragment getRegistroContactoFragment() { return this._registroContactoFragment; }
    public  RegistroOpcionesFragment getRegistroOpcionesFragment() { return this._registroOpcionesFragment; }

    private AppFideliza _delegate = AppFideliza.getInstance();
    private eTipoRegistro mtipo;
    private Context mContext;
    String Titles[];
    int NumbOfTabs;	      // Store the number of tabs, set in init() from the registration type

    // Build a Constructor and assign the passed Values to appropriate values in the class
    public RegistroTabsPagerAdapter(FragmentManager fm, eTipoRegistro tipo, int tipoBusqueda, String valor, Context context){
        super(fm);

        this.mContext = context;

        // The type must be assigned before init, because init switches on it.
        this.mtipo = tipo;

        init();

        // The account fragment is built for every type, even though only Empresa pages it, so its
        // getter never returns null.
        this._registroCuentaFragment = new RegistroCuentaFragment();
        this._registroCuentaFragment.setTipo( tipo);
        this._registroCuentaFragment.setTipoBusqueda(tipoBusqueda);
        this._registroCuentaFragment.setValor(valor);

        this._registroContactoFragment = new RegistroContactoFragment();
        this._registroContactoFragment.setTipo( tipo);
        this._registroContactoFragment.setTipoBusqueda(tipoBusqueda);
        this._registroContactoFragment.setValor(valor);

        this._registroOpcionesFragment = new RegistroOpcionesFragment();
        // Only the options fragment is handed the context.
        this._registroOpcionesFragment.setContext(this.mContext);
        this._registroOpcionesFragment.setTipo(tipo);
    }

    // This method return the fragment for the every position in the View Pager
    @Override
    public Fragment getItem(int position){
        // A null type makes this switch throw NullPointerException. A type outside the three cases
        // yields no fragment.
        switch (this.mtipo) {
            case Empresa:
                return getItemEmpresa(position);
            case Autonomo:
                return getItemAutonomo(position);
            case Particular:
                return getItemParticular(position);
            default:
                return  null;
        }
    }

    private Fragment getItemEmpresa(int position) {

        switch (position) {
            case 0:
                return this._registroCuentaFragment;
            case 1:
                return this._registroContactoFragment;
            case 2:
                return this._registroOpcionesFragment;
            default:
                return null;
        }

    }

    /**
     * Autonomo and Particular share the same page mapping; only their titles in init differ.
     */
    private Fragment getItemAutonomo(int position) {

        switch (position) {
            case 0:
                return this._registroContactoFragment;
            case 1:
                return this._registroOpcionesFragment;
            default:
                return null;
        }

    }

    private Fragment getItemParticular(int position) {

        switch (position) {
            case 0:
                return this._registroContactoFragment;
            case 1:
                return this._registroOpcionesFragment;
            default:
                return null;
        }
    }

    // This method return the titles for the Tabs in the Tab Strip

    @Override
    public CharSequence getPageTitle(int position) {

        // Each title is prefixed with a space. For example, Empresa at position 1 gives "
        // Contacto".
        SpannableString sb = new SpannableString(" " + getTitle( position ) );

        return sb;

    }

    // This method return the Number of tabs for the tabs Strip

    @Override
    public int getCount() {
        return NumbOfTabs;
    }

    private String getTitle(int position) {

        // Any failure, such as a position past the array or Titles left null by init, yields an
        // empty title. For example, Empresa at position 3 gives only the leading space.
        try {
            return this.Titles[position];
        } catch (Exception ex) {
            return "";
        }

    }

    /**
     * A type outside these cases leaves Titles null and NumbOfTabs 0, so the pager shows no tabs.
     */
    private void init() {
        switch (this.mtipo) {
            case Empresa:
                this.Titles = new String[] {"Empresa", "Contacto", "Opciones"};
                this.NumbOfTabs = 3;
                break;
            case Autonomo:
                this.Titles = new String[] {"Autónomo", "Opciones"};
                this.NumbOfTabs = 2;
                break;
            case Particular:
                this.Titles = new String[] {"Particular", "Opciones"};
                this.NumbOfTabs = 2;
                break;
        }

    }
}
