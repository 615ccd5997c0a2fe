/*
 * Shows a card with the holder name and a masked number on a background in the identity colour.
 * The setters store the raw values and update the labels only for non-empty input. A click hands
 * the stored name and full number to the listener set through setListener.
 */
package com.welrilix.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.welrilix.fideliza.R;
import com.welrilix.utiles.AppFideliza;

public class TarjetaTraspasoView extends RelativeLayout {


    private String _nombre;
    public String getNombre() {
        return _nombre;
    }
    public void setNombre(String value) {
        _nombre = value;
        // A null or empty name leaves the label as it was, while the field still takes the new
        // value.
        if (_nombre != null && !_nombre.isEmpty()) {
            _nombreLabel.setText(_nombre);
        }
    }

    private String _numero;

    public String getNumero() {
        return _numero;
    }
    public void setNumero(String value) {
        _numero = value;
        if (_numero != null && !_numero.isEmpty()) {
            // Only the last four characters are shown after twelve asterisks, so
            // "1234567890123456" shows as "************3456". A non-empty number needs at least
            // four characters for substring to succeed.
            String last4 = _numero.substring(_numero.length() - 4);
            _numeroLabel.setText(String.format("Tarjeta: ************%s", last4));
        }
    }

    /**
     * Receives the unmasked stored values, which are null if the setters were never called.
     */
    public interface IOnClickTarjetaTraspasoListener {
        void OnClickTarjeta(String nombre, String numero);
    }

    private Context _context;
    private RelativeLayout _mainView;
    private AutoResizeTextView _nombreLabel;
    private TextViewGravityLight _numeroLabel;
    private IOnClickTarjetaTraspasoListener _listener;

    public void setListener(IOnClickTarjetaTraspasoListener listener) {
        _listener = listener;
    }

    private AppFideliza _delegate;


    public TarjetaTraspasoView(Context context) {
        super(context);
        init();
    }

    public TarjetaTraspasoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TarjetaTraspasoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_tarjeta_traspaso_view, this, true);
        _delegate = AppFideliza.getInstance();

        _mainView = (RelativeLayout) findViewById(R.id.tarjeta_traspaso_main_view);
        _nombreLabel = (AutoResizeTextView) findViewById(R.id.tarjeta_traspaso_nombre_label);
        _numeroLabel = (TextViewGravityLight) findViewById(R.id.tarjeta_traspaso_numero_label);
        // The background colour is read once, when the view is built.
        _mainView.setBackgroundColor(_delegate.getIdentidad().getColor());

        Button btnTarjeta = (Button)findViewById(R.id.tarjeta_traspaso_button);
        btnTarjeta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_listener != null) {
                    _listener.OnClickTarjeta(_nombre, _numero);
                }
            }
        });
    }
}
