/*
 * Lists cards from a JSON array so one can be chosen for a transfer. onCreateView adds one
 * TarjetaTraspasoView per array entry to the container and registers this fragment as each view's
 * click listener. A tap reports the card's name and number to the ITarjetaTraspasoListener and
 * then closes the fragment. The array must be set before the view is created; a null or empty
 * array gives an empty list.
 */
package com.welrilix.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrilix.customViews.TarjetaTraspasoView;
import com.welrilix.customViews.TitleBar;
import com.welrilix.fideliza.R;
import com.welrilix.listeners.IFragmentListener;
import com.welrilix.listeners.IOnTitleBarListener;
import com.welrilix.utiles.AppFideliza;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentTarjetasTraspaso extends Fragment implements TarjetaTraspasoView.IOnClickTarjetaTraspasoListener {
    private LinearLayout _list;
    private JSONArray _tarjetasArray;

    /**
     * Receives the name and number of the tapped card.
     */
    public interface ITarjetaTraspasoListener {
        public void tarjetaSeleccionada(String nombre, String tarjeta);
    }

    private IFragmentListener _listener;

    private ITarjetaTraspasoListener _tarjetaListener;

    private TitleBar _title;
    private AppFideliza _delegate = AppFideliza.getInstance();

    public void setListener(IFragmentListener listener) { _listener = listener; }
    public void setTarjetaListener(ITarjetaTraspasoListener listener) {
        _tarjetaListener = listener;
    }
    public void setTarjetasArray(JSONArray array) {
        _tarjetasArray = array;
    }

    public FragmentTarjetasTraspaso() {

    }

    /**
     * Null until onCreateView has run.
     */
    public LinearLayout getList() { return _list; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tarjetas_traspaso, container, false);

        _list = (LinearLayout) rootView.findViewById(R.id.fragment_tarjetas_traspaso_lista);
        _title = (TitleBar) rootView.findViewById(R.id.fragment_tarjetas_traspaso_titlebar);

        _title.setListener(new IOnTitleBarListener() {
            @Override
            public void onBack() {
                if (_listener != null) {
                    _listener.closeFragment(FragmentTarjetasTraspaso.this, false);
                }
            }

            @Override
            public void onMenu() {
                // no usado
            }
        });

        _title.setColor(_delegate.getIdentidad().getColor());

        ImageView pie = (ImageView) rootView.findViewById(R.id.fragment_tarjetas_traspaso_pie);
        pie.setBackgroundColor(_delegate.getIdentidad().getColor());

        // A null or empty array skips the loop and leaves only the title bar and footer.
        if (_tarjetasArray != null && _tarjetasArray.length() > 0) {
            for (int i = 0; i < _tarjetasArray.length(); i++) {
                try {
                    // An entry that is not a JSON object throws, is printed and skipped; the
                    // remaining entries are still added.
                    JSONObject tarjeta = _tarjetasArray.getJSONObject(i);
                    TarjetaTraspasoView tView = new TarjetaTraspasoView(getActivity());
                    tView.setNombre(tarjeta.optString("Nombre", ""));
                    // The number comes from "Numero", then "Tarjeta", then the empty string. For
                    // example, {"Nombre":"N","Tarjeta":"123"} shows N with 123.
                    tView.setNumero(tarjeta.optString("Numero", tarjeta.optString("Tarjeta", "")));
                    tView.setListener(this);

                    _list.addView(tView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        return rootView;
    }

    @Override
    public void OnClickTarjeta(String nombre, String tarjeta) {
        if (_tarjetaListener != null) {
            _tarjetaListener.tarjetaSeleccionada(nombre, tarjeta);
        }

        if (_listener != null) {
            _listener.closeFragment(FragmentTarjetasTraspaso.this, false);
        }
    }
}
