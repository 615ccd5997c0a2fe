/*
 * Shows a point of sale with its name and address, and opens its location in Google Maps when the
 * button is pressed. setPuntoVenta must run before the button is used, because the click handler
 * reads the stored point of sale to geocode its address.
 */
package com.welrilix.customViews;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welrilix.entidades.PuntoVenta;
import com.welrilix.fideliza.R;
import com.welrilix.utiles.AppFideliza;
import com.welrilix.utiles.Helpers;
import com.google.android.gms.maps.model.LatLng;

public class PuntoVentaView extends RelativeLayout {
    private Context _context;
    private TextViewGravityLight _descripcion;
    private TextViewGravityLight _direccion;
    private Button _btn;

    private PuntoVenta _puntoVenta;
    private AppFideliza _delegate;

    public void setPuntoVenta(PuntoVenta puntoVenta) {
        _puntoVenta = puntoVenta;

        _descripcion.setText(_puntoVenta.getDescripcion());
        // The shown line joins street, postal code and town with " - ", as in "Calle Mayor 1 -
        // 28001 - Madrid".
        _direccion.setText(String.format("%s - %s - %s", _puntoVenta.getDireccion(), _puntoVenta.getCodigoPostal(), _puntoVenta.getPoblacion()));

        // Only an empty street hides the line, even when the postal code and town are set.
        if (_puntoVenta.getDireccion().isEmpty())
            _direccion.setVisibility(GONE);
        else
            _direccion.setVisibility(VISIBLE);

    }

    public PuntoVentaView(Context context) {
        super(context);
        init(context);
    }

    public PuntoVentaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PuntoVentaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        _context = context;
        _delegate = AppFideliza.getInstance();

        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_punto_venta_view, this, true);
        _descripcion = (TextViewGravityLight) findViewById(R.id.puntoventa_view_descripcion);
        _direccion = (TextViewGravityLight) findViewById(R.id.puntoventa_view_direccion);
        _btn = (Button)findViewById(R.id.puntoventa_view_button);

        _btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The geocoded text uses a different order, street then town then postal code, as
                // in "Calle Mayor 1, Madrid. 28001".
                String fullAddress = String.format("%s, %s. %s", _puntoVenta.getDireccion(), _puntoVenta.getPoblacion(), _puntoVenta.getCodigoPostal());
                LatLng point = Helpers.getPositionFromAddress(_context, fullAddress);
                // When the address cannot be turned into coordinates, the user gets a short notice
                // and no map is opened.
                if (point == null) {
                    Toast.makeText(_context, "Direccion no encontrada", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The street text is encoded after "?q=".
                Uri gmmIntentUri = Uri.parse("geo:" + point.latitude + "," + point.longitude + "?q=" + Uri.encode(_puntoVenta.getDireccion()));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Restricting the intent to the Google Maps package keeps any other map app from
                // taking it. If Maps is absent, startActivity throws ActivityNotFoundException,
                // which is answered with a longer notice.
                mapIntent.setPackage("com.google.android.apps.maps");
                try{
                    _context.startActivity(mapIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(_context, "Por favor, instale la aplicación Google Maps", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Only the name takes the identity colour.
        _descripcion.setTextColor(_delegate.getIdentidad().getColor());
    }
}
