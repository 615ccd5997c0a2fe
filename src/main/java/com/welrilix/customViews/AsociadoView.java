/*
 * Builds an associate's card from custom_asociado_view. Every constructor runs init, which
 * inflates the layout into this view, looks up the labels and the points-of-sale container, and
 * colours the description with the identity colour from AppFideliza. setAsociado then fills the
 * description, shows or hides the phone and e-mail lines through mostrarContacto, and rebuilds the
 * list of PuntoVentaView children.
 */
package com.welrilix.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welrilix.entidades.Asociado;
import com.welrilix.entidades.PuntoVenta;
import com.welrilix.fideliza.R;
import com.welrilix.utiles.AppFideliza;

/**
 * Card of an Asociado: its description, its phone and its e-mail, and below them one PuntoVentaView
 * for each of its points of sale.
 */
public class AsociadoView extends RelativeLayout {
    private Context _context;
    private TextViewGravityLight _descripcion;
    private TextViewGravityLight _telefono;
    private TextViewGravityLight _email;
    private LinearLayout _puntosVenta;

    private Asociado _asociado;
    private AppFideliza _delegate;

    /**
     * The associate must not be null, since its getters are called straight away. init has already
     * run from the constructor, so the labels exist by then.
     */
    public void setAsociado(Asociado asociado) {
        _asociado = asociado;

        _descripcion.setText(_asociado.getDescripcion());
        mostrarContacto(_telefono, "Teléfono: %s", _asociado.getTelefono());
        mostrarContacto(_email, "E-mail: %s", _asociado.getEmail());

        // Emptied first in case the view is reused with another associate.
        _puntosVenta.removeAllViews();
        if (_asociado.getPuntosVenta() != null) {
            for (PuntoVenta puntoVenta : _asociado.getPuntosVenta()) {
                // Each child view is built with the context that was passed to this view's
                // constructor, not the one returned by getContext().
                PuntoVentaView puntoVentaView = new PuntoVentaView(_context);
                puntoVentaView.setPuntoVenta(puntoVenta);
                _puntosVenta.addView(puntoVentaView);
            }
        }
        // The container is hidden when the associate has no list or an empty one. For example,
        // zero points of sale leaves zero children and sets it to GONE.
        _puntosVenta.setVisibility(_puntosVenta.getChildCount() > 0 ? VISIBLE : GONE);
    }

    public AsociadoView(Context context) {
        super(context);
        init(context);
    }

    public AsociadoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AsociadoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        _context = context;
        // The identity colour is read once here, so the description's colour is fixed when the
        // view is created and does not change with later setAsociado calls.
        _delegate = AppFideliza.getInstance();

        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_asociado_view, this, true);
        _descripcion = (TextViewGravityLight) findViewById(R.id.asociado_view_descripcion);
        _telefono = (TextViewGravityLight) findViewById(R.id.asociado_view_telefono);
        _email = (TextViewGravityLight) findViewById(R.id.asociado_view_email);
        _puntosVenta = (LinearLayout) findViewById(R.id.asociado_view_puntosventa);

        _descripcion.setTextColor(_delegate.getIdentidad().getColor());
    }

    /**
     * An empty contact detail hides its line.
     */
    private void mostrarContacto(TextViewGravityLight label, String formato, String valor) {
        // Both null and "" hide the line. A value made only of spaces is still shown.
        if (valor == null || valor.isEmpty()) {
            label.setVisibility(GONE);
        } else {
            label.setText(String.format(formato, valor));
            // VISIBLE is set explicitly because an earlier associate shown in the same view may
            // have hidden this line.
            label.setVisibility(VISIBLE);
        }
    }
}
