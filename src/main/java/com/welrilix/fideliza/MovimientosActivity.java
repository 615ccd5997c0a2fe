package com.welrilix.fideliza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.welrilix.customViews.MovimientoView;
import com.welrilix.entidades.Movimiento;
import com.welrilix.fragments.DetalleMovimientoFragment;
import com.welrilix.listeners.IOnClickMovimientoListener;
import com.welrilix.services.WSLauncher;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of the card's movements, newest first. One MovimientoView is added per item returned by the
 * server, and tapping an item opens its detail fragment.
 */
public class MovimientosActivity extends SelectorActivity implements IOnClickMovimientoListener {
    /**
     * Kept so the dialogs and the fragment use this activity as their Context.
     */
    private Context _context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context = this;

        getTitleBar().setTitle("Movimientos");
        try {
            // The token is URL-encoded so that characters such as '+', '&' or '=' cannot split the
            // query string. UTF-8 is a standard charset on every Java platform, so the catch below
            // is not expected to run.
            String parametros = String.format("token=%s", URLEncoder.encode(getDelegate().getIdentidad().getToken(), "UTF-8"));
            new WSLauncher(_context, this).sendGet("/fimovimientos/movimientos", parametros, null);
            // The response is posted to the main thread, and onCreate also runs there. So the
            // removeLoadingView in either callback always comes after this call.
            getDelegate().showLoadingView(_context);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getDelegate().trackScreenView("Movimientos");
        // Runs again each time the screen comes back to the front, so this activity becomes the
        // current one again.
        getDelegate().setCurrentActivity(this);
    }

    /**
     * Called on the main thread. A path other than the two handled here adds nothing, but the
     * finally block still removes the loading view.
     */
    @Override
    public void responseReceived(JSONObject response, String requested, Object tag) {
        // The invoice request of DetalleMovimientoFragment also answers here; the screen stays
        // open and only a refusal is shown.
        if ("/fimovimientos/justificante".equals(requested)) {
            if (!response.optBoolean("success", false))
                Toast.makeText(_context, response.optString("message", "No se ha podido solicitar la factura."), Toast.LENGTH_LONG).show();
            return;
        }

        try {
            if ("/fimovimientos/movimientos".equals(requested)) {
                // getBoolean throws JSONException when "success" is missing or is not a boolean,
                // which leads to the server-problem dialog.
                if (response.getBoolean("success")) {
                    JSONArray movimientos = response.getJSONArray("response");
                    // As in PromocionesActivity, an empty array shows a message and leaves.
                    if (movimientos != null && movimientos.length() > 0) {
                        for (int i = 0; i < movimientos.length(); i++) {
                            MovimientoView m = new MovimientoView(_context);
                            m.setListener(this);
                            // An element that is not an object throws JSONException. Rows added
                            // before it stay in the list, but the dialog then closes the screen.
                            m.setMovimiento(new Movimiento(movimientos.getJSONObject(i)));
                            getList().addView(m);
                        }
                    } else {
                        throw new Exception("No tienes movimientos.");
                    }
                } else {
                    // The server's refusal text is shown as it comes. If "message" is absent,
                    // getString throws JSONException and the generic server-problem dialog is
                    // shown instead.
                    throw new Exception(response.getString("message"));
                }
            }
        } catch (JSONException je) {
            // The only button in each dialog closes the activity, so a failed load never leaves an
            // empty list open.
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
            // Runs on success and on both failure paths.
            getDelegate().removeLoadingView();
        }
    }

    @Override
    public void requestFinishedWithError(String errorMessage, String requested, Object tag) {
        // Removed for every path, including the invoice request.
        getDelegate().removeLoadingView();

        if ("/fimovimientos/justificante".equals(requested)) {
            Toast.makeText(_context, "No se ha podido solicitar la factura. Por favor, inténtelo de nuevo.", Toast.LENGTH_LONG).show();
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
    public void onClick(Movimiento movimiento) {
        // The fragment sends its invoice request with this context and casts the host to
        // SelectorActivity.
        DetalleMovimientoFragment f = new DetalleMovimientoFragment();
        f.setContext(_context);
        // With this activity as listener, the fragment's invoice response also reaches
        // responseReceived.
        f.setListener(this);
        f.setMovimiento(movimiento);
        openFragment(f);
    }

}
