/*
 * Shows one account movement (a Movimiento) as a row with its description, amount or points, date
 * and card or series, tinted with the colour of the current identity from AppFideliza. The
 * constructors inflate the layout and wire the button. setMovimiento then fills the labels. The
 * button hands the shown movement to the listener set through setListener.
 */
package com.welrilix.customViews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welrilix.entidades.Movimiento;
import com.welrilix.fideliza.R;
import com.welrilix.listeners.IOnClickMovimientoListener;
import com.welrilix.utiles.AppFideliza;
import com.welrilix.utiles.Helpers;

import java.text.DecimalFormat;

public class MovimientoView extends RelativeLayout {

    private Context _context;
    private AutoResizeTextView _descripcion;
    private AutoResizeTextView _total;
    private AutoResizeTextView _fecha;
    private AutoResizeTextView _comercio;
    private ImageView _logo;
    private ButtonGravityLight _button;
    private Movimiento _movimiento;
    private IOnClickMovimientoListener _listener;
    /**
     * App-wide singleton whose identity supplies the tint colour, the platform name and the reward
     * text.
     */
    private AppFideliza _delegate;
    private View _separator;

    public void setListener(IOnClickMovimientoListener listener) {
        _listener = listener;
    }

    public void setMovimiento(Movimiento movimiento) {
        DecimalFormat df = new DecimalFormat("0.00");
        _movimiento = movimiento;

        // Positive transaction types show a text description and the card. Zero or below shows the
        // movement's own text, its amount in euros and its series.
        if (_movimiento.getTipoTransaccion() > 0) {
            if (_movimiento.getTipoTransaccion() == 5) {
                // Only the first word of the description decides the message. A description
                // starting "Invitación" gives the welcome line, and any other text gives the
                // registered-user line.
                String[] arg = _movimiento.getDescripcion().split(" ");
                if (arg[0].equals("Invitación")) {
                    _descripcion.setText(String.format("¡Bienvenid@ a %s!", _delegate.getIdentidad().getPlataforma()));
                } else {
                    _descripcion.setText("Nuevo usuario registrado con su invitación.");
                }
                // Points are cast to int and followed by the first character of the reward text
                // and a period, so 25 points with reward text "Puntos" show as "25 P.".
                _total.setText(String.format("%d %s.", (int)_movimiento.getPuntos(), _delegate.getIdentidad().getTextoRecompensa().charAt(0)));
            } else {
                _descripcion.setText(_movimiento.getDescripcion());
                _total.setVisibility(View.GONE);
            }
            _fecha.setText(Helpers.LocalDateString(_movimiento.getFecha()));
            _comercio.setText(_movimiento.getTarjeta());
        } else {
            _descripcion.setText(_movimiento.toString());
            // "0.00" always prints two decimals and one integer digit, so 0.5 shows as "0.50 €"
            // and 1234.5 as "1234.50 €".
            _total.setText(String.format("%s €", df.format(_movimiento.getImporte())));
            _fecha.setText(Helpers.LocalDateString(_movimiento.getFecha()));
            _comercio.setText(_movimiento.getSerie());
        }
    }

    public MovimientoView(Context context) {
        super(context);
        init(context);
    }

    public MovimientoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MovimientoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        _context = context;
        _delegate = AppFideliza.getInstance();

        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_movimiento_view, this, true);
        _descripcion = (AutoResizeTextView) findViewById(R.id.movimiento_view_descripcion);
        _total = (AutoResizeTextView) findViewById(R.id.movimiento_view_total);
        _fecha = (AutoResizeTextView) findViewById(R.id.movimiento_view_fecha);
        _comercio = (AutoResizeTextView) findViewById(R.id.movimiento_view_comercio);
        _logo = (ImageView) findViewById(R.id.movimiento_view_logo);
        _separator = (View)findViewById(R.id.movimiento_view_separator);
        _button = (ButtonGravityLight) findViewById(R.id.movimiento_view_button);

        _button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click reaches the listener only when one is set and the movement's number is
                // not "0". A movement numbered "0" is still shown but is never passed on.
                if (_listener != null)
                    if (!_movimiento.getNumero().equals("0"))
                    _listener.onClick(_movimiento);

            }
        });

        // All four tinted parts use the identity colour read here, once, when the view is built.
        _total.setTextColor(_delegate.getIdentidad().getColor());
        _comercio.setTextColor(_delegate.getIdentidad().getColor());
        _logo.setColorFilter(_delegate.getIdentidad().getColor(), PorterDuff.Mode.SRC_ATOP);
        _separator.setBackgroundColor(_delegate.getIdentidad().getColor());
    }
}
