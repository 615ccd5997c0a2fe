/*
 * Shows the detail of one movement. onCreateView tints the headers, separator, footer and title
 * bar with the identity's color from the AppFideliza singleton, gives the movement to the receipt
 * header view and gives its transactions to a list adapter. The movement, context and listener are
 * read directly by onCreateView and by the invoice dialog, so they are set through the setters
 * before the view is created. The invoice button asks for confirmation, sends a GET with the
 * URL-encoded token and the movement id, and closes the fragment. onResume draws the header's
 * product list 50 ms later.
 */
package com.welrilix.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.welrilix.adapters.TransaccionesListAdapter;
import com.welrilix.customViews.JustificantePagoView;
import com.welrilix.customViews.TextViewGravityLight;
import com.welrilix.customViews.TitleBar;
import com.welrilix.entidades.Movimiento;
import com.welrilix.fideliza.R;
import com.welrilix.fideliza.SelectorActivity;
import com.welrilix.listeners.IFragmentListener;
import com.welrilix.listeners.IOnTitleBarListener;
import com.welrilix.services.WSLauncher;
import com.welrilix.utiles.AppFideliza;

import java.net.URLEncoder;

public class DetalleMovimientoFragment extends Fragment {
    /**
     * Called to close the fragment on back and after an invoice request; if it stays null, the
     * fragment is never closed.
     */
    private IFragmentListener _listener;
    private AppFideliza _delegate = AppFideliza.getInstance();
    private JustificantePagoView _cabecera;
    private Context _context;
    private Movimiento _movimiento;


    public void setListener(IFragmentListener listener) { _listener = listener; }
    /**
     * Context handed to WSLauncher when the invoice is requested.
     */
    public void setContext(Context value) { this._context = value; }
    /**
     * Must be non-null before onCreateView, which reads its transactions and type without a check.
     */
    public void setMovimiento(Movimiento value) { this._movimiento = value; }

    public DetalleMovimientoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detalle_movimiento, container, false);

        _cabecera =  (JustificantePagoView) rootView.findViewById(R.id.fragmen_detalle_movimiento_cabecera);
        TextViewGravityLight tipoLabel = (TextViewGravityLight) rootView.findViewById(R.id.fragment_detalle_movimiento_headers_tipo);
        TextViewGravityLight promocionLabel = (TextViewGravityLight) rootView.findViewById(R.id.fragment_detalle_movimiento_headers_promocion);
        TextViewGravityLight recompensaLabel = (TextViewGravityLight) rootView.findViewById(R.id.fragment_detalle_movimiento_headers_recompensa);
        View separator = rootView.findViewById(R.id.fragment_detalle_movimiento_headers_separator);
        LinearLayout pie = (LinearLayout) rootView.findViewById(R.id.fragment_detalle_movimiento_pie);
        ListView transacciones = (ListView) rootView.findViewById(R.id.fragmen_detalle_movimiento_transacciones);
        TitleBar title = (TitleBar) rootView.findViewById(R.id.fragment_detalle_movimiento_titlebar);

        // Back asks the listener to close this fragment, passing false like every close in this
        // file.
        title.setListener(new IOnTitleBarListener() {
            @Override
            public void onBack() {
                if (_listener != null) {
                    _listener.closeFragment(DetalleMovimientoFragment.this, false);
                }
            }

            @Override
            public void onMenu() {
                // SIN USO
            }
        });

        ImageButton solicitarFactura = (ImageButton) rootView.findViewById(R.id.fragment_detalle_movimiento_solicitar_factura);
        solicitarFactura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog has only a positive button, so dismissing it any other way sends
                // nothing and keeps the fragment open.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Solicitar Factura")
                        .setMessage("La factura será enviada al correo.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    AppFideliza.getInstance().trackEvent("Movimiento", "Justificante", "Solicitar Justificante");
                                    // The token is URL-encoded as UTF-8 because it goes into the
                                    // query string: token "a b" with id 42 gives token=a+b&id=42.
                                    // The %d format needs getId to return an integer type.
                                    String token= URLEncoder.encode(_delegate.getIdentidad().getToken(), "UTF-8");
                                    String params = String.format("token=%s&id=%d", token, _movimiento.getId());
                                    // The host activity is cast to SelectorActivity. If the cast
                                    // fails, the catch below takes over, so no request is sent and
                                    // the fragment stays open.
                                    WSLauncher ws = new WSLauncher(_context, (SelectorActivity) getActivity());
                                    // The fragment closes as soon as sendGet returns, because no
                                    // response callback is given.
                                    ws.sendGet("/fimovimientos/justificante", params, null);
                                    if (_listener != null) {
                                        _listener.closeFragment(DetalleMovimientoFragment.this, false);
                                    }
                                } catch (Exception e) {

                                }
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            }
        });

        // Every themed element reads the color from the current identity at creation time, so a
        // later color change is not applied until the view is rebuilt.
        title.setColor(_delegate.getIdentidad().getColor());
        tipoLabel.setTextColor(_delegate.getIdentidad().getColor());
        promocionLabel.setTextColor(_delegate.getIdentidad().getColor());
        recompensaLabel.setTextColor(_delegate.getIdentidad().getColor());
        separator.setBackgroundColor(_delegate.getIdentidad().getColor());
        pie.setBackgroundColor(_delegate.getIdentidad().getColor());
        recompensaLabel.setText(_delegate.getIdentidad().getTextoRecompensa());

        // The header receives the movement here, before the delayed drawing in onResume uses it
        // again.
        _cabecera.setMovimiento(_movimiento);

        // Needs a non-null transaction list, which is passed straight to the adapter.
        TransaccionesListAdapter adapter = new TransaccionesListAdapter(getActivity(), _movimiento.getTransacciones());
        transacciones.setAdapter(adapter);

        // Tipo 0 hides the footer, including the invoice button inside it; GONE also collapses its
        // space.
        if(this._movimiento.getTipo() == 0) {
            pie.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppFideliza.getInstance().trackScreenView("Detalle Movimiento Fragment");

        // The Handler belongs to the thread running onResume, which is the main thread, so run
        // executes there 50 ms later rather than immediately.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The height is read when run executes, not when onResume runs. That same value is
                // logged and then passed to drawListaProductos.
                Log.e("MOVIMIENTO FRAGMENT", String.format("ALTURA LAYOUT PRODUCTOS: %d", _cabecera.getAlturaListaProductos()));
                _cabecera.drawListaProductos(_movimiento, _cabecera.getAlturaListaProductos());
            }
        }, 50);



    }
}
