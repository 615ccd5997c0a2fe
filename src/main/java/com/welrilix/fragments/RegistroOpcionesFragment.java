/*
 * Shows the consent checkboxes of a registration and builds a set of profile-option inputs for the
 * account and for the contact. The host passes in the registration type, a Context, both option
 * lists and the legal-terms URL or data through setters. onCreateView binds the fixed checkboxes
 * and draws the options through refreshOpciones if the account options were already set.
 * refreshOpciones clears both containers, then adds a coloured header plus each option's label and
 * input views. getOpcionesValues later walks a container's children, rebuilding each option from
 * its view tag and reading the user's value from the widget. validate only requires the legal
 * terms to be accepted, and getValues returns the invoice and promotion choices.
 */
package com.welrilix.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.welrilix.customViews.EditTextGravityLight;
import com.welrilix.customViews.TextViewGravityLight;
import com.welrilix.entidades.Perfil;
import com.welrilix.entidades.eTipoRegistro;
import com.welrilix.fideliza.R;
import com.welrilix.utiles.AppFideliza;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistroOpcionesFragment extends Fragment {

    private Context _context;

    /**
     * Defaults to Empresa from the constructor. It decides which headers and containers
     * refreshOpciones fills and which container getOpcionesValues reads. It hides the invoice
     * inputs for Particular only if it is set before onCreateView runs.
     */
    private eTipoRegistro _tipo;//Recibido

    /**
     * When null or empty, a click on the legal-terms label builds a URL from _datosCondiciones
     * encoded as Base64 and stores it here, so later clicks reuse it; a URL set through
     * setCondicionesLegales is used as given.
     */
    private String _condLegalesURLString;
    private JSONObject _datosCondiciones;
    private ArrayList<Perfil.PerfilOpcion> _opcionesCuenta;//Recibido
    private ArrayList<Perfil.PerfilOpcion> _opcionesContacto;//Recibido

    //Opciones obligatorias
    private EditTextGravityLight _recibirFacturaEn;
    private CheckBox _recibirFactura;
    private CheckBox _recibirPromociones;
    private CheckBox _leidoCondicionesLegales;

    /**
     * Values of tipoConsumidor for getOpcionesValues, compared with each option's own consumer
     * type; getContenedor maps CONTACTO to the contact container only for Empresa.
     */
    public final int CUENTA = 0;
    public final int CONTACTO = 1;

    /**
     * Margins in dp, multiplied by screen density into pixels by both header builders; at density
     * 2.0, for example, the left margin of 8 becomes 16 px and the top margin of 5 becomes 10 px.
     */
    private final int LEFT_MARGIN = 8;
    private final int RIGHT_MARGIN = 8;
    private final int TOP_MARGIN = 5;

    private LinearLayout _opcionesContactoView;
    private LinearLayout _opcionesCuentaView;

    private AppFideliza _delegate = AppFideliza.getInstance();

    public RegistroOpcionesFragment() {
        _tipo = eTipoRegistro.Empresa;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_registro_opciones, container, false);

        _opcionesCuentaView = (LinearLayout)view.findViewById(R.id.fragment_contacto_layout_opciones_cuenta);
        _opcionesContactoView = (LinearLayout)view.findViewById(R.id.fragment_contacto_layout_opciones_contacto);

        //Opciones obligatorias
        _recibirFactura = (CheckBox)view.findViewById(R.id.registro_opciones_chkrecibirfacturaelectronica);
        _recibirFacturaEn = (EditTextGravityLight)view.findViewById(R.id.registro_opciones_txtrecibiren);
        _recibirPromociones = (CheckBox)view.findViewById(R.id.registro_opciones_chkrecibirpromociones);
        _leidoCondicionesLegales = (CheckBox)view.findViewById(R.id.registro_opciones_condicioneslegales);
        TextViewGravityLight lblCondicionesLegales = (TextViewGravityLight)view.findViewById(R.id.registro_opciones_lblcondicioneslegales);

        _recibirFactura.setOnCheckedChangeListener(new ListenerConfirmarFactura());

        // Particular accounts get no invoice inputs; getValues still reads both hidden views,
        // sending the checkbox state and whatever text the field holds.
        if (_tipo == eTipoRegistro.Particular){
            _recibirFactura.setVisibility(View.GONE);
            _recibirFacturaEn.setVisibility(View.GONE);
        }

        lblCondicionesLegales.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    if (_condLegalesURLString == null || _condLegalesURLString.isEmpty()) {
                        String dataEncoded = Base64.encodeToString(_datosCondiciones.toString().getBytes(),Base64.DEFAULT);
                        _condLegalesURLString = String.format("%s?app=%s","http://loyalty-app.example/registro/condicionesLegales.html",dataEncoded);
                    }

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_condLegalesURLString));
                    startActivity(browserIntent);
                }
        });

        // Options that arrived before the view existed are drawn now.
        if (_opcionesCuenta != null)
            refreshOpciones();
        return view;
    }

    /**
     * Header creation uses this Context, not the activity. If it is null, getHeaderContenedor
     * throws inside refreshOpciones after both containers were already cleared, and the exception
     * is swallowed, so the option sections stay empty.
     */
    public void setContext(Context context) {
        _context = context;
    }

    public void setTipo(eTipoRegistro tipo) {
        _tipo = tipo;
    }

    /**
     * Only stores the list; refreshOpciones must be called afterwards to redraw if the view
     * already exists.
     */
    public void setOpcionesCuenta(ArrayList<Perfil.PerfilOpcion> opciones) {
        _opcionesCuenta = opciones;
    }

    public void setOpcionesContacto(ArrayList<Perfil.PerfilOpcion> opciones) {
        _opcionesContacto = opciones;
    }

    public void setCondicionesLegales(String urlCondicionesLegales) {
        _condLegalesURLString = urlCondicionesLegales;
    }
    public void setDatosCondiciones(JSONObject datosCondicionesLegales) {
        _datosCondiciones = datosCondicionesLegales;
    }

    /**
     * EnvioFactura and Info come from the checkbox states; EmailFactura comes from the text field,
     * which the listener empties whenever the invoice box is unchecked.
     */
    public JSONObject getValues() throws JSONException {

        JSONObject o = new JSONObject();

        o.put("EnvioFactura", _recibirFactura.isChecked());
        o.put("EmailFactura", _recibirFacturaEn.getText().toString());
        o.put("Info", _recibirPromociones.isChecked());

        return o;
    }

    /**
     * Serializes each option input of the given consumer type into a JSON array, in child order. A
     * child is skipped if it has no tag, if its tag text is not valid JSON, if its option belongs
     * to the other consumer type, or if its option type is unknown. The section header carries no
     * tag and is skipped.
     */
    public JSONArray getOpcionesValues(int tipoConsumidor) {

        LinearLayout layout;
        JSONArray param = new JSONArray();

        layout = getContenedor(tipoConsumidor);
        for (int i=0; i < layout.getChildCount();i++) {

            JSONObject itemData;
            View v = layout.getChildAt(i);

            if (v.getTag() == null)
                continue;

            Perfil.PerfilOpcion opcion;
            try {
                opcion = new Perfil.PerfilOpcion(new JSONObject(v.getTag().toString()));

            }
            catch (JSONException e) {
                continue;
            }

            // Needed because for Autonomo both lists share the account container; this filter
            // keeps account and contact options apart.
            if (opcion.getTipoPerfilConsumidor() != tipoConsumidor)
                continue;

            switch (opcion.getTipo()){
                case 0: // Booleano
                    opcion.setBooleanValue(((CheckBox)v).isChecked());
                    break;

                case 1: // Texto
                    /*Este caso es especial, pues puede ser una etiqueta de dominio multivalor (Spinner)
                    o la opción por defecto (EditText)
                    */
                    if (opcion.getDefaults().size() > 0) {
                        opcion.setStringValue(((Spinner) v).getSelectedItem().toString());
                    }
                    else {
                        opcion.setStringValue(((EditTextGravityLight)v).getText().toString());
                    }
                    break;

                case 2: // Fecha: no se lee ningún valor
                    break;

                case 3: // Numérico
                    // An empty or non-numeric field keeps the option's value as it was.
                    try {
                        opcion.setNumberValue(Integer.parseInt(((EditTextGravityLight)v).getText().toString()));
                    } catch (NumberFormatException e) {}
                    break;

                // This continue moves on to the next child, so an option of unknown type is not
                // added.
                default: continue;
            }

            // A JSONException while filling the item drops only that option; the loop carries on.
            try {
                itemData = new JSONObject();
                itemData.put("Id", opcion.getId());
                itemData.put("IdPerfil", opcion.getIdPerfil());
                itemData.put("Nombre", opcion.getEtiqueta());
                itemData.put("Tipo", opcion.getTipo());
                itemData.put("ValorString", opcion.getStringValue());
                itemData.put("ValorDateTime", opcion.getDateValue());
                itemData.put("ValorNumber", opcion.getNumberValue());
                itemData.put("ValorBoolean", opcion.getBooleanValue());

                param.put(param.length(),itemData);
            }
            catch (JSONException e)
            {
            }
        }

        return param;
    }

    public boolean validate() throws Exception {

        if (!_leidoCondicionesLegales.isChecked())
            throw new Exception("Debe aceptar las condiciones legales.");

        return true;
    }

    /**
     * Rebuilds both containers from scratch, so repeated calls do not duplicate views. Empresa
     * gets separate account and contact sections, Autonomo puts both lists under one header in the
     * account container, and every other type shows only the contact list there. Any exception,
     * such as a null list or a call before onCreateView, is swallowed and leaves the containers as
     * far as they got.
     */
    public void refreshOpciones() {
        try {
            _opcionesCuentaView.removeAllViews();
            _opcionesContactoView.removeAllViews();
            LinearLayout headerCuenta = getHeaderContenedor(_context);
            LinearLayout headerContacto = getHeaderContenedor(_context);

            switch (_tipo) {
                case Empresa:
                    headerCuenta.addView(getHeaderView(_context, headerCuenta, "Perfiles Empresa"));
                    headerContacto.addView(getHeaderView(_context, headerContacto, "Perfiles Contacto"));
                    _opcionesCuentaView.addView(headerCuenta);
                    _opcionesContactoView.addView(headerContacto);
                    addOpciones(_opcionesCuenta, _opcionesCuentaView);
                    addOpciones(_opcionesContacto, _opcionesContactoView);
                    break;
                case Autonomo:
                    headerCuenta.addView(getHeaderView(_context, headerCuenta, "Perfiles Autónomo"));
                    _opcionesCuentaView.addView(headerCuenta);
                    addOpciones(_opcionesCuenta, _opcionesCuentaView);
                    addOpciones(_opcionesContacto, _opcionesCuentaView);
                    break;
                default:
                    headerCuenta.addView(getHeaderView(_context, headerCuenta, "Perfiles Particular"));
                    _opcionesCuentaView.addView(headerCuenta);
                    addOpciones(_opcionesContacto, _opcionesCuentaView);
            }

        }
        catch (Exception e)
        {

        }
    }

   /**
    * Option types 1 to 3 get a label view followed by their input, type 0 gets only its input, and
    * other types add nothing; every view is created from getActivity().
    */
   private void addOpciones(ArrayList<Perfil.PerfilOpcion> lista, LinearLayout contenedor) {
       for (int i=0; i < lista.size(); i++){
            switch (lista.get(i).getTipo()) {
                case 1:
                case 2:
                case 3:
                    contenedor.addView(lista.get(i).getEtiquetaView(getActivity(), contenedor));
                    contenedor.addView(lista.get(i).getInputView(getActivity(), contenedor));
                    break;
                case 0: // El CheckBox lleva su propia etiqueta
                    contenedor.addView(lista.get(i).getInputView(getActivity(), contenedor));
                    break;
            }
        }
    }

    /**
     * Creates the full-width bar that holds a section title, coloured with the identity colour
     * from AppFideliza.
     */
    private LinearLayout getHeaderContenedor(Context context) {
        if (context == null)
            throw new InvalidParameterException("El parámetro context no puede ser nulo.");

        float fdensity = context.getResources().getDisplayMetrics().density;
        int ileftmargin = (int) (LEFT_MARGIN * fdensity);
        int itopmargin = (int) (TOP_MARGIN * fdensity);
        int irightmargin = (int) (RIGHT_MARGIN * fdensity);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f);
        layoutParams.setMargins(ileftmargin,itopmargin,irightmargin,0);


        LinearLayout header = new LinearLayout(context,null);
        header.setLayoutParams(layoutParams);
        header.setBackgroundColor(_delegate.getIdentidad().getColor());

        return header;
    }

    /**
     * Builds the centred white title at 25 sp with a black shadow, using the same density-scaled
     * margins as the header bar; the container is only null-checked, never added to.
     */
    private View getHeaderView(Context context, LinearLayout contenedor, String text) {
        if (context == null)
            throw new InvalidParameterException("El parámetro context no puede ser nulo.");

        if (contenedor == null)
            throw new InvalidParameterException("El parámetro layout no puede ser nulo.");

        float fdensity = context.getResources().getDisplayMetrics().density;
        int ileftmargin = (int) (LEFT_MARGIN * fdensity);
        int itopmargin = (int) (TOP_MARGIN * fdensity);
        int irightmargin = (int) (RIGHT_MARGIN * fdensity);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f);
        layoutParams.setMargins(ileftmargin,itopmargin,irightmargin,0);


        TextViewGravityLight lbl = new TextViewGravityLight(context,null);
        lbl.setLayoutParams(layoutParams);

        lbl.setTextSize(TypedValue.COMPLEX_UNIT_SP,25);
        lbl.setTextColor(Color.WHITE);
        lbl.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        lbl.setShadowLayer(1,1,1,Color.BLACK);
        lbl.setText(text);

        return lbl;
    }

    /**
     * Shows the invoice email field only while the invoice box is checked; unchecking hides the
     * field and clears its text, so getValues then sends an empty EmailFactura.
     */
    private class ListenerConfirmarFactura implements CheckBox.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

            if (checked) {
                _recibirFacturaEn.setVisibility(View.VISIBLE);
            }
            else {
                _recibirFacturaEn.setVisibility(View.GONE);
                _recibirFacturaEn.setText("");
            }
        }
    }

    /**
     * Only Empresa has a separate contact container. For Autonomo and every other type, both
     * consumer types read the account container, and the type filter in getOpcionesValues
     * separates them.
     */
    private LinearLayout getContenedor(int tipoConsumidor) {
        switch (_tipo) {
            case Empresa:
                return tipoConsumidor == CUENTA ? _opcionesCuentaView : _opcionesContactoView;
            default:
                return _opcionesCuentaView;
        }
    }

}
