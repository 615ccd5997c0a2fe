/*
 * A points-transfer screen that runs in two states, held in _estado. In COMPROBAR_ENVIO the user
 * picks an identifier type in the spinner, types a value, and the confirm button sends a GET
 * lookup whose reply comes back to this fragment as the WSListener. One match moves the screen to
 * CONFIRMAR_ENVIO through tarjetaSeleccionada, and several matches open FragmentTarjetasTraspaso
 * with this fragment as its selection listener. In CONFIRMAR_ENVIO the amount is checked against
 * the identity's points, a POST transfer is sent whose reply goes to TraspasoWSHandler, and the
 * fragment asks its listener to close it. setEstado, setDestinatario and setTarjetaDestino must be
 * called before onCreateView for the fragment to open directly in the confirm layout.
 */
package com.welrilix.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.welrilix.customViews.AutoResizeTextView;
import com.welrilix.customViews.EditTextGravityLight;
import com.welrilix.customViews.TextViewGravityLight;
import com.welrilix.customViews.TitleBar;
import com.welrilix.fideliza.MenuActivity;
import com.welrilix.fideliza.R;
import com.welrilix.listeners.IFragmentListener;
import com.welrilix.listeners.IOnTitleBarListener;
import com.welrilix.services.ServiceResponse;
import com.welrilix.services.WSLauncher;
import com.welrilix.services.WSListener;
import com.welrilix.utiles.AppFideliza;
import com.welrilix.utiles.TraspasoWSHandler;

import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TraspasoFragment extends Fragment implements WSListener, FragmentTarjetasTraspaso.ITarjetaTraspasoListener {

    /**
     * Values for _estado. onCreateView picks the initial layout from them and the confirm button's
     * click handler switches on them.
     */
    public static final int COMPROBAR_ENVIO = 0;
    public static final int CONFIRMAR_ENVIO = 1;

    private AppFideliza _delegate = AppFideliza.getInstance();
    private EditTextGravityLight _numTarjetaField;
    private EditTextGravityLight _cantidadField;
    private AutoResizeTextView _destinatarioLabel;
    private TextViewGravityLight _elijaLabel;
    /**
     * Recipient name shown in _destinatarioLabel; it is only displayed and never sent to the
     * server.
     */
    private String _destinatario;
    /**
     * Number sent as "destino" in the transfer POST; the confirm state refuses to send while it is
     * null or empty.
     */
    private String _tarjetaDestino;

    private Spinner _tipoIdSpinner;

    /**
     * Starts at 0, which is COMPROBAR_ENVIO, unless setEstado is called first.
     */
    private int _estado;
    /**
     * Sent as tipobusqueda in the lookup and set to 0 to 3 by the spinner selection; it stays 0
     * until a selection arrives.
     */
    private int _tipoBusqueda;

    /**
     * Used to close this fragment on back and after a transfer is sent; every use is null-checked,
     * so without it the screen simply stays open.
     */
    private IFragmentListener _listener;

    public void setListener(IFragmentListener listener) {
        _listener = listener;
    }

    /**
     * Returns null until onCreateView has run; the same holds for getCantidadField.
     */
    public EditTextGravityLight getNumTarjetaField() { return _numTarjetaField; }

    public EditTextGravityLight getCantidadField() { return _cantidadField; }

    public void setDestinatario(String destinatario) {
        _destinatario = destinatario;
    }

    public void setTarjetaDestino(String tarjetaDestino) { _tarjetaDestino = tarjetaDestino; }

    public int getEstado() {
        return _estado;
    }

    /**
     * Only onCreateView and the click handler read this, so a change after the view exists alters
     * the button's behaviour but not which controls are visible.
     */
    public void setEstado(int estado) {
        _estado = estado;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_traspaso, container, false);

        // The order of the TipoIdTraspaso array must match the positions handled by the spinner's
        // switch below.
        final ArrayAdapter tiposIdAdapter = new ArrayAdapter<String>(getActivity(), R.layout.custom_spinner_item, Arrays.asList(getResources().getStringArray(R.array.TipoIdTraspaso)));

        TitleBar titleBar = (TitleBar)view.findViewById(R.id.fragment_traspaso_titlebar);
        titleBar.setListener(new IOnTitleBarListener() {
            @Override
            public void onMenu() {
            }

            @Override
            public void onBack() {
                if (_listener != null) _listener.closeFragment(TraspasoFragment.this, false);
            }
        });

        _numTarjetaField = (EditTextGravityLight)view.findViewById(R.id.fragment_traspaso_tarjeta_field);
        _cantidadField = (EditTextGravityLight)view.findViewById(R.id.fragment_traspaso_cantidad_field);
        _elijaLabel = (TextViewGravityLight)view.findViewById(R.id.fragment_traspaso_elija_label);
        _destinatarioLabel = (AutoResizeTextView)view.findViewById(R.id.fragment_traspaso_destinatario_label);
        TextViewGravityLight recompensaLabel = (TextViewGravityLight)view.findViewById(R.id.fragment_traspaso_recompensa_label);
        RelativeLayout confirmBar = (RelativeLayout)view.findViewById(R.id.fragment_traspaso_bottom_bar);
        _tipoIdSpinner = (Spinner)view.findViewById(R.id.fragment_traspaso_identificadorspinner);

        // Lookup state: the recipient label is hidden until a card is resolved.
        if(_estado == COMPROBAR_ENVIO) {
            _destinatarioLabel.setVisibility(View.GONE);

            _tipoIdSpinner.setAdapter(tiposIdAdapter);

            _tipoIdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The field is cleared on every selection so a value typed for one identifier
                    // type is not sent under another.
                    _numTarjetaField.setText("");
                    // Positions 0 and 1 get the phone keypad, 2 plain text and any other position
                    // email-address text; _tipoBusqueda records 0, 1, 2 or 3 respectively.
                    switch(position) {
                        case 0:
                            _numTarjetaField.setInputType(InputType.TYPE_CLASS_PHONE);
                            _numTarjetaField.setHint("0000000000000000");
                            _tipoBusqueda = 0;
                            break;
                        case 1:
                            _numTarjetaField.setInputType(InputType.TYPE_CLASS_PHONE);
                            _numTarjetaField.setHint("+34666555444");
                            _tipoBusqueda = 1;
                            break;
                        case 2:
                            _numTarjetaField.setInputType(InputType.TYPE_CLASS_TEXT);
                            _numTarjetaField.setHint("12345678A");
                            _tipoBusqueda = 2;
                            break;
                        default:
                            _numTarjetaField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                            _numTarjetaField.setHint("ejemplo@ejemplo.com");
                            _tipoBusqueda = 3;
                            break;
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        else {
            // Confirm-state start: the lookup controls are hidden and the preloaded recipient is
            // shown, or an empty label when it is null.
            _tipoIdSpinner.setVisibility(View.GONE);
            _numTarjetaField.setVisibility(View.GONE);
            _elijaLabel.setText("Enviar a: ");
            _destinatarioLabel.setText((_destinatario == null)?"":_destinatario);
        }

        ImageButton confirmButton = (ImageButton)view.findViewById(R.id.fragment_traspaso_confirmar_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // _estado is read at click time, so once tarjetaSeleccionada has run the same
                // button sends the transfer instead of a lookup.
                switch(_estado) {
                    case CONFIRMAR_ENVIO:
                        if(_tarjetaDestino != null && !_tarjetaDestino.isEmpty()) {
                            // A destination equal to the user's own card number, compared as exact
                            // strings, is refused.
                            if(_tarjetaDestino.equals(_delegate.getIdentidad().getTarjeta().getNumeroTarjeta())) {
                                Toast.makeText(TraspasoFragment.this.getActivity(), "No puedes enviarte puntos a ti mism@.", Toast.LENGTH_LONG).show();
                            }
                            else {
                                if(_cantidadField.getText().toString().isEmpty()) {
                                    Toast.makeText(TraspasoFragment.this.getActivity(), String.format("Por favor, especifique la cantidad de %s a enviar.", _delegate.getIdentidad().getTextoRecompensa()), Toast.LENGTH_LONG).show();
                                }
                                else {
                                    // Non-numeric or out-of-range text makes parseInt throw, and
                                    // zero or negative values throw here, so both end in the same
                                    // toast; for example "abc", "0" and "-5" are rejected while
                                    // "10" passes.
                                    int cantidad = 0;
                                    try {
                                        cantidad = Integer.parseInt(_cantidadField.getText().toString());
                                        if(cantidad <= 0) throw new IllegalArgumentException();
                                    }
                                    catch(Exception e) {
                                        Toast.makeText(TraspasoFragment.this.getActivity(), String.format("La cantidad de %s a enviar debe ser un número entero positivo.", _delegate.getIdentidad().getTextoRecompensa()), Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    // The amount may equal the available points but not exceed
                                    // them; for example 50 with 40 points is rejected.
                                    if(cantidad > _delegate.getIdentidad().getPuntos()) {
                                        Toast.makeText(TraspasoFragment.this.getActivity(), String.format("No dispone de %s.", _delegate.getIdentidad().getTextoRecompensa()), Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    // When the host is not a MenuActivity nothing is sent and the
                                    // fragment stays open.
                                    if(getActivity() instanceof MenuActivity) {
                                        MenuActivity activity = (MenuActivity)getActivity();

                                        // The POST reply is handled by TraspasoWSHandler, not by
                                        // this fragment, so responseReceived never sees the
                                        // transfer result.
                                        WSLauncher launcher = new WSLauncher(activity, new TraspasoWSHandler());
                                        try {
                                            JSONObject requestData = new JSONObject();
                                            requestData.put("token", _delegate.getIdentidad().getToken());
                                            requestData.put("origen", _delegate.getIdentidad().getTarjeta().getNumeroTarjeta());
                                            requestData.put("destino", _tarjetaDestino);
                                            requestData.put("recompensa", cantidad);

                                            launcher.sendPost("/fitarjetas/traspasopuntos", null, requestData, null);
                                            // The toast appears as soon as the request is queued,
                                            // before any server confirmation.
                                            Toast.makeText(activity, String.format("¡%s enviados! Esperando confirmación...", _delegate.getIdentidad().getTextoRecompensa()), Toast.LENGTH_LONG).show();
                                        }
                                        catch(JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // This runs after the catch, so the fragment closes even
                                        // when building the JSON failed.
                                        if (_listener != null) _listener.closeFragment(TraspasoFragment.this, false);
                                    }
                                }
                            }
                        }
                        else {
                            Toast.makeText(TraspasoFragment.this.getActivity(), "Error al obtener el destinatario.", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case COMPROBAR_ENVIO:
                        String numTarjeta = _numTarjetaField.getText().toString();

                        // An empty identifier stops the lookup before the loading view is shown.
                        if(numTarjeta.isEmpty()) {
                            Toast.makeText(TraspasoFragment.this.getActivity(), "Es necesario especificar un identificador.", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The loading view shown here is removed by responseReceived,
                        // requestFinishedWithError or the catch below if encoding or launching
                        // throws.
                        _delegate.showLoadingView(TraspasoFragment.this.getActivity());

                        try {
                            WSLauncher launcher = new WSLauncher(TraspasoFragment.this.getActivity(), TraspasoFragment.this);

                            // URLEncoder turns spaces into "+" and "+" into "%2B"; for example
                            // token "ab c", value "+34666555444" and type 1 give
                            // "token=ab+c&valor=%2B34666555444&tipobusqueda=1".
                            String params = String.format("token=%s&valor=%s&tipobusqueda=%d", URLEncoder.encode(_delegate.getIdentidad().getToken(), "UTF-8"), URLEncoder.encode(_numTarjetaField.getText().toString(), "UTF-8"), _tipoBusqueda);
                            launcher.sendGet("/fitarjetas/gettarjeta", params, null);
                        }
                        catch(Exception e) {
                            _delegate.removeLoadingView();
                        }
                        break;
                }
            }
        });

        // Colorear según la identidad:
        titleBar.setColor(_delegate.getIdentidad().getColor());
        // The field text, confirm bar and recipient label all take the identity's colour, like the
        // title bar.
        _numTarjetaField.setTextColor(_delegate.getIdentidad().getColor());
        _cantidadField.setTextColor(_delegate.getIdentidad().getColor());
        confirmBar.setBackgroundColor(_delegate.getIdentidad().getColor());
        _destinatarioLabel.setTextColor(_delegate.getIdentidad().getColor());
        // With a reward text of "puntos" the title reads "Enviar puntos".
        titleBar.setTitle(String.format("Enviar %s", _delegate.getIdentidad().getTextoRecompensa()));
        recompensaLabel.setText(_delegate.getIdentidad().getTextoRecompensa());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registrar la pantalla actual:
        AppFideliza.getInstance().trackScreenView("Traspaso Fragment");
    }

    @Override
    public void tarjetaSeleccionada(String destinatario, String tarjetaDestino) {
        // Switches to the confirm layout in place; the view fields must already exist, so this may
        // only run after onCreateView.
        _estado = CONFIRMAR_ENVIO;
        _tipoIdSpinner.setVisibility(View.GONE);
        _numTarjetaField.setVisibility(View.GONE);
        _destinatarioLabel.setVisibility(View.VISIBLE);
        _elijaLabel.setText("Enviar a: ");
        _destinatario = destinatario;
        _destinatarioLabel.setText(((destinatario == null)?"":destinatario));
        _tarjetaDestino = tarjetaDestino;
    }

    @Override
    public void responseReceived(JSONObject response, String service, Object requestData) {

        // Success and message are read through ServiceResponse, while the payload is read from the
        // raw response.
        ServiceResponse serviceResult = new ServiceResponse(response);

        try {
            // On failure, the loading view is removed and the server message is shown. On success
            // it is only removed in the gettarjeta branch, so any other service leaves it in place.
            if(serviceResult.getSuccess()) {
                // Only the lookup service is handled on success; it removes the loading view
                // before parsing so it is gone even if parsing fails.
                if(service.equals("/fitarjetas/gettarjeta")) {
                    _delegate.removeLoadingView();

                    // A missing or non-array "response" key makes getJSONArray throw, which ends
                    // in the outer catch with no toast.
                    JSONArray responseArray = response.getJSONArray("response");

                    if(responseArray != null && responseArray.length() > 0) {
                        // A single match fills the recipient from "Nombre" and "Numero", each
                        // becoming an empty string when the key is absent.
                        if(responseArray.length() == 1) {
                            JSONObject respObj = responseArray.getJSONObject(0);

                            String destinatario = respObj.optString("Nombre", "");
                            String tarjetaDestino = respObj.optString("Numero", "");

                            tarjetaSeleccionada(destinatario, tarjetaDestino);
                        }
                        else if(responseArray.length() > 1) {
                            // Several matches overlay a list fragment on the activity's content
                            // view; it receives this fragment as its ITarjetaTraspasoListener and
                            // the full array to choose from.
                            if(getActivity() instanceof MenuActivity) {
                                MenuActivity activity = (MenuActivity)getActivity();

                                FragmentTarjetasTraspaso fTarjetas = new FragmentTarjetasTraspaso();
                                fTarjetas.setListener(activity);
                                fTarjetas.setTarjetaListener(this);
                                fTarjetas.setTarjetasArray(responseArray);

                                FragmentManager fManager = activity.getFragmentManager();
                                FragmentTransaction fTransaction = fManager.beginTransaction();
                                fTransaction.add(android.R.id.content, fTarjetas);
                                fTransaction.commit();
                            }
                        }
                    }
                    else {
                        // An empty array counts as a failed validation even though the service
                        // reported success.
                        Toast.makeText(TraspasoFragment.this.getActivity(), "Error al validar la información.", Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                // On failure the server's own message is shown to the user.
                _delegate.removeLoadingView();
                Toast.makeText(TraspasoFragment.this.getActivity(), serviceResult.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        catch(Exception e) {
        }
    }

    @Override
    public void requestFinishedWithError(String message, String service, Object requestData) {
        // Any transport error removes the loading view and shows a generic connection message,
        // whichever request failed.
        _delegate.removeLoadingView();
        Toast.makeText(TraspasoFragment.this.getActivity(), "No se ha podido conectar con el servidor. Por favor, inténtelo de nuevo.", Toast.LENGTH_LONG).show();
    }
}
