/*
 * Shows a loyalty platform as a tinted header above a list of TarjetaView card rows, with its logo
 * or, until a logo is known, its name. setPlataforma must run before setTarjetas, which reads the
 * platform colour. setTarjetas must run before the two lookup methods, which read the list it
 * assigns. When the platform has no logo path, the view asks the web service for one. In
 * responseReceived it saves the logo as a PNG file, stores the path and shows it.
 */
package com.welrilix.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.graphics.ColorUtils;

import com.welrilix.entidades.Plataforma;
import com.welrilix.entidades.Tarjeta;
import com.welrilix.fideliza.R;
import com.welrilix.listeners.IOnClickTarjetaListener;
import com.welrilix.services.WSLauncher;
import com.welrilix.services.WSListener;
import com.welrilix.utiles.DataBaseHelper;
import com.welrilix.utiles.Helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PlataformaView extends RelativeLayout implements WSListener {
    Context _context;
    private IOnClickTarjetaListener _listener;
    TextViewGravityLight _txtDescripcion;
    ImageView _imgLogo;
    RelativeLayout _mainView;

    LinearLayout _lista;

    public void setListener(IOnClickTarjetaListener listener) {
        _listener = listener;
    }

    private Plataforma _plataforma;
    public Plataforma getPlataforma() { return _plataforma; }
    public void setPlataforma(Plataforma plataforma) {
        _plataforma = plataforma;
        try {
            // Alpha 85 of 255 gives the platform colour about one third opacity. A colour string
            // that Color.parseColor rejects falls back to the default colour resource.
            _mainView.setBackgroundColor(ColorUtils.setAlphaComponent(android.graphics.Color.parseColor(plataforma.getColor()), 85));
        } catch (Exception e) {
            _mainView.setBackgroundColor(ColorUtils.setAlphaComponent(getResources().getColor(R.color.colorDefault), 85));
        }
        _txtDescripcion.setText(plataforma.getNombre());
        // Like the background, an unparsable colour falls back to the default resource.
        try {
            _txtDescripcion.setTextColor(android.graphics.Color.parseColor(_plataforma.getColor()));
        } catch (Exception e) {
            _txtDescripcion.setTextColor(getResources().getColor(R.color.colorDefault));
        }

        if (_plataforma.getLogo().isEmpty()) {
            _imgLogo.setVisibility(GONE);
            _txtDescripcion.setVisibility(VISIBLE);
            // An empty logo path starts a GET to /fiplataformas/logo with the platform id, so id 7
            // gives "suscripcion=7". The reply arrives in responseReceived while the name stays
            // visible.
            String strParam = String.format("suscripcion=%d", _plataforma.getId());
            new WSLauncher(_context, this).sendGet("/fiplataformas/logo", strParam, null);
        } else {
            // The bitmap is decoded for a target of 100 dp, which is 200 px at screen density 2.0.
            Bitmap loadbmp = Helpers.decodeSampledBitmapFromFile(_plataforma.getLogo(), (int)(100.0F * Helpers.getScreenDensity(_context)));
            _imgLogo.setImageBitmap(loadbmp);
            _imgLogo.setVisibility(VISIBLE);
            _txtDescripcion.setVisibility(GONE);
        }
    }

    public PlataformaView(Context context) {
        super(context);
        init(context);
    }

    public PlataformaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlataformaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        _context = context;

        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_plataforma_view, this, true);
        _mainView = (RelativeLayout)findViewById(R.id.plataforma_main_view);
        _imgLogo = (ImageView)findViewById(R.id.plataforma_view_logo);
        _txtDescripcion = (TextViewGravityLight)findViewById(R.id.plataforma_view_descripcion);
    }

    public void setTarjetas(List<Tarjeta> tarjetas, ArrayList<String> numerosValidos) {
        _lista = (LinearLayout) findViewById(R.id.plataforma_view_tarjetas_lista);

        _lista.removeAllViews();
        for (int i=0; i<tarjetas.size(); i++) {
            TarjetaView tv = new TarjetaView(_context);
            tv.setListener(_listener);
            tv.setTarjeta(tarjetas.get(i));
            tv.setColor(_plataforma.getColor());
            // With a null list of valid numbers, no row's validity is set. Otherwise a row is
            // valid when its card number is in the list.
            if (numerosValidos!=null)
                tv.setIsValid(numerosValidos.contains(tarjetas.get(i).getNumeroTarjeta()));
            _lista.addView(tv);
        }
    }

    /**
     * Returns the first row whose card number equals the given card's, or null when none matches.
     */
    public TarjetaView getSelectedTarjetaView(Tarjeta tarjeta) {
        for (int i=0; i<_lista.getChildCount(); i++) {
            TarjetaView tv = (TarjetaView)_lista.getChildAt(i);
            if (tv.getTarjeta().getNumeroTarjeta().equals(tarjeta.getNumeroTarjeta()))
                return tv;
        }
        return null;
    }

    /**
     * Builds a new list of the rows in display order. Adding items to it or removing them does not
     * change the layout.
     */
    public  ArrayList<TarjetaView> getTarjetaViews() {
        ArrayList<TarjetaView> lista = new ArrayList<>();
        for (int i=0; i<_lista.getChildCount(); i++)
            lista.add((TarjetaView)_lista.getChildAt(i));

        return lista;
    }

    @Override
    public void responseReceived(JSONObject response, String method, Object data) {
        // Any exception is caught and ignored. If it comes before the logo is shown, the name
        // stays visible.
        try {
            if (response.getBoolean("success")) {
                // The file sits in the app's private files directory and is named after the
                // platform id, so id 7 gives "7.png".
                File file = new File(_context.getFilesDir(), String.format("%s.png", _plataforma.getId()));
                // Try-with-resources closes the stream before the path is stored and read back
                // below.
                try (FileOutputStream ostream = new FileOutputStream(file)) {
                    byte[] imageAsBytes = Base64.decode(response.get("response").toString(), Base64.DEFAULT);
                    Bitmap image = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                    image.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                }

                _plataforma.setLogo(file.getPath());
                // The path is set on the same Plataforma object held by this view, so a later
                // setPlataforma with that object takes the file branch instead of requesting
                // again.
                new Plataforma(new DataBaseHelper(_context)).Update(_plataforma);

                Bitmap loadbmp = Helpers.decodeSampledBitmapFromFile(_plataforma.getLogo(), (int)(100.0F * Helpers.getScreenDensity(_context)));
                _imgLogo.setImageBitmap(loadbmp);
                _imgLogo.setVisibility(VISIBLE);
                _txtDescripcion.setVisibility(GONE);
            }
        } catch (Exception e) {

        }
    }

    /**
     * A failed logo request changes nothing, so the platform name stays shown.
     */
    @Override
    public void requestFinishedWithError(String error, String method, Object data) {
    }
}
