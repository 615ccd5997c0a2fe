/*
 * Shows one promotion. onCreateView tints the title bar, texts and detail background with the
 * identity's color, then fills the title, expiry, merchant, icon and description from the
 * promotion. That promotion comes from setPromocion and must be set before the view is created.
 * The expiry text depends on how many days remain, and getByTipo turns the type byte into an icon
 * resource. Back closes through the listener, and onResume records a screen view.
 */
package com.welrilix.fragments;

import android.app.Fragment;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welrilix.customViews.AutoResizeTextView;
import com.welrilix.customViews.TextViewGravityLight;
import com.welrilix.customViews.TitleBar;
import com.welrilix.entidades.Promocion;
import com.welrilix.fideliza.R;
import com.welrilix.listeners.IFragmentListener;
import com.welrilix.listeners.IOnTitleBarListener;
import com.welrilix.utiles.AppFideliza;
import com.welrilix.utiles.Helpers;

import java.util.concurrent.TimeUnit;

public class DetallePromocionFragment extends Fragment {

    private IFragmentListener _listener;
    private AppFideliza _delegate = AppFideliza.getInstance();
    /**
     * Read without a null check in onCreateView.
     */
    private Promocion _promocion;

    public void setListener(IFragmentListener listener) { _listener = listener; }
    public void setPromocion(Promocion promocion) {
        _promocion = promocion;
    }

    public DetallePromocionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detalle_promocion, container, false);

        AutoResizeTextView tituloPromocion = (AutoResizeTextView) rootView.findViewById(R.id.fragment_detalle_promocion_titulo);
        AutoResizeTextView caducidadPromocion = (AutoResizeTextView) rootView.findViewById(R.id.fragment_detalle_promocion_caducidad);
        AutoResizeTextView comercioPromocion = (AutoResizeTextView) rootView.findViewById(R.id.fragment_detalle_promocion_comercio);
        ImageView ico = (ImageView) rootView.findViewById(R.id.fragment_detalle_promocion_ico);
        RelativeLayout detalleFondo = (RelativeLayout) rootView.findViewById(R.id.fragment_detalle_promocion_detalle_fondo);
        TextViewGravityLight detalle = (TextViewGravityLight) rootView.findViewById(R.id.fragment_detalle_promocion_detalle);
        TitleBar titlebar = (TitleBar) rootView.findViewById(R.id.fragment_detalle_promocion_titlebar);

        titlebar.setListener(new IOnTitleBarListener() {
            @Override
            public void onBack() {
                if (_listener != null) {
                    _listener.closeFragment(DetallePromocionFragment.this, false);
                }
            }

            @Override
            public void onMenu() {
                // SIN USO
            }
        });

        titlebar.setColor(_delegate.getIdentidad().getColor());
        tituloPromocion.setTextColor(_delegate.getIdentidad().getColor());
        caducidadPromocion.setTextColor(_delegate.getIdentidad().getColor());
        comercioPromocion.setTextColor(_delegate.getIdentidad().getColor());
        // The background's class depends on how the drawable is defined. Only a ShapeDrawable
        // (through its Paint) or a GradientDrawable gets recolored; any other kind keeps its
        // color.
        Drawable background = detalleFondo.getBackground();
        if (background instanceof ShapeDrawable) {
            Paint paint = ((ShapeDrawable)background).getPaint();
            paint.setColor(_delegate.getIdentidad().getColor());
        } else if (background instanceof GradientDrawable) {
            ((GradientDrawable)background).setColor(_delegate.getIdentidad().getColor());
        }

        detalle.setTextColor(_delegate.getIdentidad().getColor());

        tituloPromocion.setText(_promocion.getTitulo());

        // Days between now and the expiry, as computed by Helpers.CompareWithNow. A value of 181
        // shows plain "Válida", while 180 or fewer shows "Válida hasta" followed by the local date
        // string.
        long diasHastaCaducidad = Helpers.CompareWithNow(_promocion.getCaducidad(), TimeUnit.DAYS);
        if (diasHastaCaducidad > 180) {
            caducidadPromocion.setText("Válida");
        } else {
            caducidadPromocion.setText(String.format("Válida hasta %s", Helpers.LocalDateString(_promocion.getCaducidad())));
        }

        comercioPromocion.setText(_promocion.getComercio());

        // The type is passed through getByTipo, so unknown types still get an image.
        ico.setImageResource(getByTipo(_promocion.getTipo()));

        detalle.setText(_promocion.getDescripcion());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppFideliza.getInstance().trackScreenView("Detalle Promocion Fragment");
    }

    /**
     * Types 0 to 3 each have their own icon. Any other value, including negative bytes, falls back
     * to the placeholder.
     */
    private int getByTipo(byte tipo) {

        switch(tipo) {
            case 0:
                return R.drawable.ic_suma;
            case 1:
                return R.drawable.ic_canje;
            case 2:
                return R.drawable.ic_descuento;
            case 3:
                return R.drawable.ic_bono;
            default:
                return R.drawable.placeholder;
        }
    }
}
