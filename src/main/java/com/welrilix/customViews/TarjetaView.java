/*
 * A card tile that inflates its own layout, shows a card's description, a notification count badge
 * and a validated icon, and forwards button taps to a listener. setTarjeta fills the text and
 * refreshes the badge from the app-wide notifications map, while setColor and setIsValid restyle
 * the tile. While the view is marked valid the icon is shown and both tap and long tap are
 * ignored, so the listener only hears about cards not yet validated.
 */
package com.welrilix.customViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welrilix.entidades.Notificacion;
import com.welrilix.entidades.Tarjeta;
import com.welrilix.fideliza.R;
import com.welrilix.listeners.IOnClickTarjetaListener;
import com.welrilix.utiles.AppFideliza;

import java.security.InvalidParameterException;

public class TarjetaView extends RelativeLayout {

    Context _context;
    TextViewGravityLight _text;
    TextViewGravityLight _numNotificationLabel;
    private Tarjeta _tarjeta;
    private IOnClickTarjetaListener _listener;
    private String _color;
    /**
     * Mirrors the validated icon: when true, both button handlers return before calling the
     * listener.
     */
    private boolean _isvalid;
    ImageView _icvalidado;

    public void setListener(IOnClickTarjetaListener listener) {
        _listener = listener;
    }

    public Tarjeta getTarjeta() {
        return _tarjeta;
    }

    public void setTarjeta(Tarjeta value) {
        // A null card is rejected before anything changes, because the text and badge below read
        // from it.
        if (value == null) {
            throw new InvalidParameterException("La tarjeta indicada es nula.");
        }
        _tarjeta = value;
        _text.setText(_tarjeta.getDescripcion());
        checkNotifications();
    }

    public void setColor(String value) {
        _color = value;
        RelativeLayout l = this.findViewById(R.id.tarjeta_main_view);
        try {
            // Color.parseColor takes strings such as "#FF8800"; a null or unparseable value throws
            // and the tile falls back to the default color resource.
            l.setBackgroundColor(Color.parseColor(_color));
        } catch (Exception ex) {
            l.setBackgroundResource(R.color.colorDefault);
        }
    }

    public void setIsValid(boolean value) {
        _isvalid = value;
        if (value) {
            _icvalidado.setVisibility(VISIBLE);
        } else {
            _icvalidado.setVisibility(GONE);
        }
    }

    public TarjetaView(Context context) {
        super(context);
        init();
    }

    public TarjetaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TarjetaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view is what lets the findViewById lookups below find the children
        // that every setter uses.
        inflater.inflate(R.layout.custom_tarjeta_view, this, true);
        _text = this.findViewById(R.id.tarjeta_view_text);
        _numNotificationLabel = this.findViewById(R.id.tarjeta_view_numNotificaciones_label);
        _icvalidado = this.findViewById(R.id.tarjeta_view_ic_validado);
        ButtonGravityLight b = this.findViewById(R.id.tarjeta_view_button);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_isvalid) {
                    return;
                }
                // The listener has no default, so setListener must run before the first tap.
                _listener.onClick(_tarjeta, TarjetaView.this);
            }
        });

        b.setLongClickable(true);
        b.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (_isvalid) {
                    // Returning false leaves the long press unconsumed while the card is valid.
                    return false;
                }
                _listener.onLongClick(_tarjeta);
                return true;
            }
        });
    }

    /**
     * Reads a two-level map: platform name to a Notificacion, then card number to its count. For a
     * card on platform "X" numbered "123" whose entry holds 3, the badge shows "3"; a missing
     * platform or card hides it. A card must be set first.
     */
    public void checkNotifications() {
        AppFideliza currentApp = AppFideliza.getInstance();
        // With no notifications map yet, the badge is left as it was.
        if (currentApp.getNotificaciones() != null) {
            if (!currentApp.getNotificaciones().containsKey(_tarjeta.getPlataforma().getNombre())) {
                _numNotificationLabel.setText("");
                _numNotificationLabel.setVisibility(GONE);
            } else {
                Notificacion n = currentApp.getNotificaciones().get(_tarjeta.getPlataforma().getNombre());
                if (n.getTarjetas().containsKey(_tarjeta.getNumeroTarjeta())) {
                    int numNotify = n.getTarjetas().get(_tarjeta.getNumeroTarjeta());
                    _numNotificationLabel.setText(String.format("%d", numNotify));
                    _numNotificationLabel.setVisibility(VISIBLE);
                } else {
                    _numNotificationLabel.setText("");
                    _numNotificationLabel.setVisibility(GONE);
                }

            }
        }

    }
}
