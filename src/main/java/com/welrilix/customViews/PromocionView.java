/*
 * Shows a promotion as a row with its title, type icon, shop and expiry date, tinted with the
 * current identity colour from AppFideliza. The constructors inflate the layout and wire the
 * button. setPromocion fills the row, and a button click passes the shown promotion to the
 * listener set through setListener.
 */
package com.welrilix.customViews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welrilix.entidades.Promocion;
import com.welrilix.fideliza.R;
import com.welrilix.listeners.IOnClickPromocionListener;
import com.welrilix.utiles.AppFideliza;
import com.welrilix.utiles.Helpers;

import java.util.concurrent.TimeUnit;

public class PromocionView extends RelativeLayout {

    private Context _context;
    private TextViewGravityLight _titulo;
    private AutoResizeTextView _comercio;
    private AutoResizeTextView _caducidad;
    private ImageView _logo;
    private ImageView _ico;
    private ButtonGravityLight _button;
    private View _separator;
    private IOnClickPromocionListener _listener;
    private Promocion _promocion;
    private AppFideliza _delegate;

    public void setListener(IOnClickPromocionListener listener) {
        _listener = listener;
    }

    public void setPromocion(Promocion promocion) {
        _promocion = promocion;
        _titulo.setText(promocion.getTitulo());
        // Helpers.LocalDateString formats the expiry date placed after "Válida hasta".
        _caducidad.setText(String.format("Válida hasta %s", Helpers.LocalDateString(_promocion.getCaducidad())));
        _comercio.setText(_promocion.getComercio());
        // The type icon is set as the image view's background, chosen by getByTipo.
        _ico.setBackground(getByTipo(_promocion.getTipo()));

        // The expiry label is hidden when Helpers.CompareWithNow gives more than 180 days for the
        // expiry date. A result of 181 hides it, and 180 still shows it.
        if (Helpers.CompareWithNow(_promocion.getCaducidad(), TimeUnit.DAYS) > 180)
            _caducidad.setVisibility(GONE);
        else
            _caducidad.setVisibility(VISIBLE);
        // A reused view shows both again for a later promotion that has a date or a shop.
        if (_promocion.getComercio().isEmpty())
            _comercio.setVisibility(GONE);
        else
            _comercio.setVisibility(VISIBLE);

    }

    public PromocionView(Context context) {
        super(context);
        init(context);
    }

    public PromocionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PromocionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        _context = context;
        _delegate = AppFideliza.getInstance();

        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_promocion_view, this, true);
        _titulo = (TextViewGravityLight) findViewById(R.id.promocion_view_titulo);
        _caducidad = (AutoResizeTextView) findViewById(R.id.promocion_view_caducidad);
        _comercio = (AutoResizeTextView) findViewById(R.id.promocion_view_comercio);
        _ico = (ImageView) findViewById(R.id.promocion_view_ico);
        _logo = (ImageView) findViewById(R.id.promocion_view_logo);
        _separator = (View)findViewById(R.id.promocion_view_separator);
        _button = (ButtonGravityLight) findViewById(R.id.promocion_view_button);

        _button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener a click does nothing. A click before setPromocion passes
                // null.
                if (_listener != null)
                    _listener.onClick(_promocion);
            }
        });
        // The title and icon keep their layout colours. Only the shop, logo and separator take the
        // identity colour.
        _comercio.setTextColor(_delegate.getIdentidad().getColor());
        _logo.setColorFilter(_delegate.getIdentidad().getColor(), PorterDuff.Mode.SRC_ATOP);
        _separator.setBackgroundColor(_delegate.getIdentidad().getColor());
    }

    /**
     * Maps the promotion type to its icon: 0 gives ic_suma, 1 ic_canje, 2 ic_descuento and 3
     * ic_bono. Any other value, such as 4 or -1, gets the placeholder.
     */
    private Drawable getByTipo(byte tipo) {
        switch (tipo) {
            case 0: return getResources().getDrawable(R.drawable.ic_suma);
            case 1: return getResources().getDrawable(R.drawable.ic_canje);
            case 2: return getResources().getDrawable(R.drawable.ic_descuento);
            case 3: return getResources().getDrawable(R.drawable.ic_bono);
        }

        return getResources().getDrawable(R.drawable.placeholder);
    }
}
