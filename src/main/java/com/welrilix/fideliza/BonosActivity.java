package com.welrilix.fideliza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.welrilix.customViews.PromocionView;
import com.welrilix.entidades.Bono;
import com.welrilix.entidades.Promocion;
import com.welrilix.fragments.DetalleBonoFragment;
import com.welrilix.listeners.IOnClickPromocionListener;
import com.welrilix.services.WSLauncher;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of the card's vouchers. There is no row view of its own for a Bono, so each one is shown
 * as a PromocionView of the voucher type (icon ic_bono); tapping it opens DetalleBonoFragment.
 * Closing the detail of a use-based voucher asks "/fibonos/bono" again, and the answer replaces
 * the voucher and its row.
 */
public class BonosActivity extends SelectorActivity implements IOnClickPromocionListener {
    // Tipo 3 of Promocion is the voucher one (PromocionView shows ic_bono for it).
    private static final byte TIPO_BONO = 3;

    private Context _context;

    // Both keyed by the voucher id, the id the rows carry in their Promocion.
    private HashMap<Integer, Bono> _bonos = new HashMap<>();
    private HashMap<Integer, PromocionView> _filas = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context = this;

        getTitleBar().setTitle("Bonos");
        try {
            // UTF-8 is always supported, so the catch is not expected to run.
            String parametros = String.format("token=%s", URLEncoder.encode(getDelegate().getIdentidad().getToken(), "UTF-8"));
            new WSLauncher(_context, this).sendGet("/fibonos/bonos", parametros, null);
            getDelegate().showLoadingView(_context);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getDelegate().trackScreenView("Bonos");
        // DetalleBonoFragment shows its loading view over the current activity.
        getDelegate().setCurrentActivity(this);
    }

    @Override
    public void responseReceived(JSONObject response, String requested, Object tag) {
        // The single-voucher refresh is handled apart and returns before the try. Its errors show
        // a Toast and never close the activity.
        if ("/fibonos/bono".equals(requested)) {
            getDelegate().removeLoadingView();
            actualizarBono(response);
            return;
        }

        try {
            if ("/fibonos/bonos".equals(requested)) {
                if (response.getBoolean("success")) {
                    JSONArray bonos = response.getJSONArray("response");
                    // As in PromocionesActivity, an empty array shows a message and leaves.
                    if (bonos != null && bonos.length() > 0) {
                        for (int i = 0; i < bonos.length(); i++) {
                            Bono bono = new Bono(bonos.getJSONObject(i));
                            PromocionView p = new PromocionView(_context);
                            p.setListener(this);
                            p.setPromocion(toPromocion(bono));
                            getList().addView(p);

                            // With a repeated id, both maps keep only the last voucher and row.
                            // Every earlier row still stays in the list.
                            _bonos.put(bono.getId(), bono);
                            _filas.put(bono.getId(), p);
                        }
                    } else {
                        // Thrown to reuse the generic dialog: the message is shown and accepting
                        // it finishes the activity.
                        throw new Exception("No tienes bonos disponibles.");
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
            // The loading view is removed on every path of the list response, including the error
            // dialogs.
            getDelegate().removeLoadingView();
        }
    }

    @Override
    public void requestFinishedWithError(String errorMessage, String requested, Object tag) {
        // Removed first for both requests, before deciding between a Toast and a dialog.
        getDelegate().removeLoadingView();

        // A failed refresh keeps the list as it was.
        if ("/fibonos/bono".equals(requested)) {
            Toast.makeText(_context, "No se ha podido actualizar el vale. Por favor, inténtelo de nuevo.", Toast.LENGTH_LONG).show();
            return;
        }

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
        // A row whose id has no stored voucher does nothing when tapped.
        Bono bono = _bonos.get(promo.getId());
        if (bono == null)
            return;

        DetalleBonoFragment f = new DetalleBonoFragment();
        f.setListener(this);
        f.setBono(bono);
        openFragment(f);
    }

    /**
     * Replaces the stored voucher and its row with the one "/fibonos/bono" returned.
     */
    private void actualizarBono(JSONObject response) {
        try {
            if (!response.getBoolean("success"))
                throw new Exception(response.getString("message"));

            Bono bono = new Bono(response.getJSONObject("response"));
            // The row is looked up by the returned id. An id with no row only updates the map.
            PromocionView fila = _filas.get(bono.getId());

            _bonos.put(bono.getId(), bono);
            if (fila != null)
                fila.setPromocion(toPromocion(bono));
        } catch (JSONException je) {
            Toast.makeText(_context, "Ha habido un problema con la respuesta del servidor. Por favor, inténtelo de nuevo.", Toast.LENGTH_LONG).show();
            je.printStackTrace();
        } catch (Exception e) {
            Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The row of a voucher: its description as the title (with the uses left for a use-based
     * voucher, tipo 2, counted as in DetalleBonoFragment), its expiry and its shop.
     */
    private Promocion toPromocion(Bono bono) {
        String titulo = bono.getDescripcion();

        // Tipo 2 counts uses. With 10 units and 9 used, the title ends "(1 uso)". With 10 used, or
        // 0 units, it ends "(No válido)".
        if (bono.getTipo() == 2) {
            int restantes = bono.getUnidades() - bono.getUnidadesUsadas();
            if (bono.getUnidades() > 0 && restantes > 0)
                titulo = String.format("%s (%d %s)", titulo, restantes, restantes == 1 ? "uso" : "usos");
            else
                titulo = String.format("%s (No válido)", titulo);
        }

        // A null shop becomes an empty string. The voucher's identificador goes in the Promocion's
        // fourth argument.
        return new Promocion(bono.getId(), TIPO_BONO, titulo, bono.getIdentificador(), bono.getCaducidad(),
                bono.getComercio() != null ? bono.getComercio() : "");
    }

}
