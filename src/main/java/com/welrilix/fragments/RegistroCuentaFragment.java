/*
 * Collects the account data for a registration: name, NIF, street, town, postal code, phone,
 * email, sector and country. The host passes in the registration type, the search type and value,
 * and the sector and country lists through setters. The search type and value are read only in
 * onCreateView, so they must be set before the view is created. Either onCreateView or the list
 * setters fill the spinners, whichever runs last. validate checks the fields in a fixed order and
 * throws an Exception naming the first bad field. getValues turns the same fields into a
 * JSONObject keyed by server field names.
 */
package com.welrilix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.welrilix.customViews.EditTextGravityLight;
import com.welrilix.entidades.SectorItem;
import com.welrilix.entidades.eTipoRegistro;
import com.welrilix.fideliza.R;
import com.welrilix.utiles.AppFideliza;
import com.welrilix.utiles.Helpers;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistroCuentaFragment extends Fragment {

    /**
     * Kept so the spinners can be filled after inflation, and so validate and getValues can map a
     * spinner position back to an entry; the adapters are built over these same lists, so their
     * positions match.
     */
    private ArrayList<SectorItem> _sectores;
    private ArrayList<String> _paises;

    private EditTextGravityLight _nombre;
    private EditTextGravityLight _nif;
    private EditTextGravityLight _calle;
    private EditTextGravityLight _poblacion;
    private EditTextGravityLight _cp;
    private EditTextGravityLight _telefono;
    private EditTextGravityLight _email;
    private Spinner _spinsectores;
    private Spinner _spinpaises;

    /**
     * Read only in onCreateView, so it and _valor must be set before the view exists to prefill a
     * field; any value other than 0, 1 or 2 prefills nothing.
     */
    private int _tipoBusqueda;
    /**
     * Chooses the wording of every validation message, so it needs to be set before validate can
     * report a failure.
     */
    private eTipoRegistro _tipo;
    private String _valor;

    private AppFideliza _delegate = AppFideliza.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_registro_cuenta, container, false);

        _spinsectores = (Spinner)view.findViewById(R.id.registro_cuenta_spinsector);
        _spinpaises = (Spinner)view.findViewById(R.id.registro_cuenta_spinpais);

        _nombre = (EditTextGravityLight)view.findViewById(R.id.registro_cuenta_txtnombre);
        _nif = (EditTextGravityLight)view.findViewById(R.id.registro_cuenta_txtnif);
        _calle = (EditTextGravityLight)view.findViewById(R.id.registro_cuenta_direccion);
        _poblacion = (EditTextGravityLight)view.findViewById(R.id.registro_cuenta_poblacion);
        _cp = (EditTextGravityLight)view.findViewById(R.id.registro_cuenta_CP);
        _email = (EditTextGravityLight)view.findViewById(R.id.registro_cuenta_email);
        _telefono = (EditTextGravityLight)view.findViewById(R.id.registro_cuenta_telefono);

        // Rellena el campo por el que se realizó la búsqueda (0: teléfono, 1: NIF, 2: email)
        switch (_tipoBusqueda) {
            case 0:
                _telefono.setText(_valor != null ? _valor : "");
                break;
            case 1:
                _nif.setText(_valor != null ? _valor : "");
                break;
            case 2:
                _email.setText(_valor != null ? _valor : "");
                break;
        }

        // Lists that arrived before the view existed are applied now.
        if (_sectores != null)
            setSectores(_sectores);
        if (_paises != null)
            setPaises(_paises);

        return view;
    }

    /**
     * If the view does not exist yet, the list is only stored and no adapter is set; onCreateView
     * then fills the spinner with it.
     */
    public void setSectores(ArrayList<SectorItem> sectores) {
        _sectores = sectores;

        if (_spinsectores == null)
            return;

        ArrayAdapter<SectorItem> adaptador = new ArrayAdapter<SectorItem>(getActivity(),
                R.layout.custom_spinner_item,
                _sectores);
        _spinsectores.setAdapter(adaptador);
    }

    /**
     * Stores the list and, once the view exists, shows it and preselects Spain, looking first for
     * the Spanish name and then for the English one. If neither is in the list, the spinner keeps
     * the selection the adapter gives it.
     */
    public void setPaises(ArrayList<String> paises) {
        _paises = paises;

        if (_spinpaises == null)
            return;

        ArrayAdapter<String> adaptador = new ArrayAdapter<String>(getActivity(),
                R.layout.custom_spinner_item,
                _paises);
        _spinpaises.setAdapter(adaptador);

        Integer idx = paises.indexOf("España");
        if (idx == -1)
            idx = paises.indexOf("Spain");

        if (idx >=0)
            _spinpaises.setSelection(idx);
    }

    public void setTipo(eTipoRegistro tipo) {
        _tipo = tipo;
    }

    public void setTipoBusqueda(int tipoBusqueda) {
        _tipoBusqueda = tipoBusqueda;
    }
    public void setValor(String valor) {
        _valor = valor;
    }

    /**
     * Does nothing before onCreateView has bound the field.
     */
    public void clearNifField() {
        if (_nif != null)
            _nif.setText("");
    }


    /**
     * Checks the fields from top to bottom and stops at the first failure, so the message names
     * only that field; it returns true only when every check passes. The country is read from the
     * list entry at the spinner's selected position.
     */
    public boolean validate() throws Exception {

        String pais = _paises.get(_spinpaises.getSelectedItemPosition()).trim();
        // Only a Spanish country turns on the NIF format check; for any other country, any
        // non-empty NIF passes.
        Boolean isSpain = pais.equals("España") || pais.equals("Spain");

        if (_paises.get(_spinpaises.getSelectedItemPosition()).trim().isEmpty())
            throw new Exception(getExceptionMessage("País"));

        if (_nombre.getText().toString().trim().isEmpty())
            throw new Exception(getExceptionMessage("Nombre"));

        if (_nif.getText().toString().trim().isEmpty())
            throw new Exception(getExceptionMessage("C.I.F."));

        if (isSpain && !Helpers.IsValidNif(_nif.getText().toString().trim()))
            throw new Exception(getFormatExceptionMessage("C.I.F."));

        if (_calle.getText().toString().trim().isEmpty())
            throw new Exception(getExceptionMessage("Dirección"));

        if (_poblacion.getText().toString().trim().isEmpty())
            throw new Exception(getExceptionMessage("Población"));

        if (_cp.getText().toString().trim().isEmpty())
            throw new Exception(getExceptionMessage("Código Postal"));

        // The postal code format is checked whatever country is selected.
        if (!Helpers.IsValidCP(_cp.getText().toString().trim()))
            throw new Exception(getFormatExceptionMessage("Código Postal"));

        if (_telefono.getText().toString().trim().isEmpty())
            throw new Exception(getExceptionMessage("Teléfono"));

        // Unlike the checks before them, the phone and email format checks get the untrimmed text,
        // so surrounding spaces reach the Helpers validators.
        if (!Helpers.IsValidPhoneNumber(_telefono.getText().toString()))
            throw new Exception(getFormatExceptionMessage("Teléfono"));

        if (_email.getText().toString().trim().isEmpty())
           throw new Exception(getExceptionMessage("Correo Electrónico"));

        if (!Helpers.IsValidEmail(_email.getText().toString()))
           throw new Exception(getFormatExceptionMessage("Correo Electrónico"));

        return true;
    }

    /**
     * Builds the missing-field message. Empresa and Autonomo have their own wording, and every
     * other type gets the user wording; for example, with Autonomo and "Teléfono" the message
     * reads "Debe indicar el campo Teléfono del Autónomo."
     */
    private String getExceptionMessage(String text) {
        switch (_tipo) {
            case Empresa:
                return String.format("Debe indicar el campo %s de la Empresa.", text);
            case Autonomo:
                return String.format("Debe indicar el campo %s del Autónomo.", text);
            default:
                return String.format("Debe indicar el campo %s del Usuario.", text);
        }
    }

    /**
     * Same type-based wording as getExceptionMessage, used for a field that is filled in but fails
     * its format check.
     */
    private String getFormatExceptionMessage(String text) {
        switch (_tipo) {
            case Empresa:
                return String.format("El formato del campo %s de la Empresa no es válido.", text);
            case Autonomo:
                return String.format("El formato del campo %s del Autónomo no es válido.", text);
            default:
                return String.format("El formato del campo %s del Usuario no es válido.", text);
        }
    }

    /**
     * Runs no checks itself, so call validate first to reject empty or malformed fields. Values
     * are the raw, untrimmed field text. Id is always 0, the name is sent as both Nombre and
     * NombreFiscal, and Provincia is always empty. Sector is the id of the selected SectorItem,
     * and Pais is the selected country string.
     */
    public JSONObject getValues() throws JSONException {

        JSONObject o = new JSONObject();

        o.put("Id",0);
        o.put("Nombre",_nombre.getText().toString());
        o.put("NombreFiscal",_nombre.getText().toString());

        o.put("Sector", _sectores.get(_spinsectores.getSelectedItemPosition()).getId());
        o.put("Nif",  _nif.getText().toString());
        o.put("Calle", _calle.getText().toString());
        o.put("Poblacion", _poblacion.getText().toString());
        o.put("Provincia","");
        o.put("CodigoPostal", _cp.getText().toString());
        o.put("Pais", _paises.get(_spinpaises.getSelectedItemPosition()));

        o.put("Telefono",_telefono.getText().toString());
        o.put("Email", _email.getText().toString());

        return o;
    }
}
