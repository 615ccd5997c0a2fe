/*
 * Fetches the user's promotions and lists them in the list container that SelectorActivity
 * provides, then opens a detail fragment when one is tapped. onCreate sets the title and sends the
 * request with the encoded token. responseReceived adds one PromocionView per promotion and
 * registers this activity as its click listener, and onClick builds a DetallePromocionFragment for
 * the tapped promotion. A server error, an empty list, a malformed reply or a connection failure
 * each show a dialog whose OK button closes the screen.
 */
package com.welrilix.fideliza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.welrilix.customViews.PromocionView;
import com.welrilix.entidades.Promocion;
import com.welrilix.fragments.DetallePromocionFragment;
import com.welrilix.listeners.IOnClickPromocionListener;
import com.welrilix.services.WSLauncher;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromocionesActivity extends SelectorActivity implements IOnClickPromocionListener {
    private Context _context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context = this;

        getTitleBar().setTitle("Promociones");
        try {
            // The token is URL-encoded before it goes into the query; UTF-8 is always available in
            // Java.
            String parametros = String.format("token=%s", URLEncoder.encode(getDelegate().getIdentidad().getToken(), "UTF-8"));
            new WSLauncher(_context, this).sendGet("/fiplataformas/promociones", parametros, null);
            // Removed again in the finally block of responseReceived or in
            // requestFinishedWithError.
            getDelegate().showLoadingView(_context);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getDelegate().trackScreenView("Promociones");
        getDelegate().setCurrentActivity(this);
    }

    @Override
    public void responseReceived(JSONObject response, String requested, Object tag) {
        try {
            // Replies for other paths are ignored, but the finally block still removes the loading
            // view.
            if ("/fiplataformas/promociones".equals(requested)) {
                if (response.getBoolean("success")) {
                    JSONArray promos = response.getJSONArray("response");
                    // An empty array raises an Exception with the "no promotions" text. The
                    // generic handler shows that text and closes the screen.
                    if (promos != null && promos.length() > 0) {
                        for (int i = 0; i < promos.length(); i++) {
                            PromocionView p = new PromocionView(_context);
                            p.setListener(this);
                            p.setPromocion(new Promocion(promos.getJSONObject(i)));
                            // Views are appended in array order, so three promotions give three
                            // rows in the same sequence.
                            getList().addView(p);
                        }
                    } else {
                        throw new Exception("No tienes promociones disponibles :(");
                    }
                } else {
                    throw new Exception(response.getString("message"));
                }
            }
        } catch (JSONException je) {
            new AlertDialog.Builder(_context)
                    .setTitle(R.string.app_name)
                    .setMessage("Ha habido un problema con la respuesta del servidor. Por favor, inténtelo de nuevo.")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

            je.printStackTrace();
        } catch (Exception e) {
            new AlertDialog.Builder(_context)
                    .setTitle(R.string.app_name)
                    .setMessage(e.getMessage())
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } finally {
            getDelegate().removeLoadingView();
        }
    }

    @Override
    public void requestFinishedWithError(String errorMessage, String requested, Object tag) {
        getDelegate().removeLoadingView();
        new AlertDialog.Builder(_context)
                .setTitle(R.string.app_name)
                .setMessage("No se ha podido conectar con el servidor. Por favor, inténtelo de nuevo.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    public void onClick(Promocion promo) {
        // The fragment gets this activity as its listener before openFragment shows it.
        DetallePromocionFragment f = new DetallePromocionFragment();
        f.setListener(this);
        f.setPromocion(promo);
        openFragment(f);
    }

}
