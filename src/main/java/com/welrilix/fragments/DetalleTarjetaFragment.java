/*
 * Shows one card of an identity: its editable description, its number, a QR code of TarjetaQR.toQR
 * and a CODE_39 barcode of the number, all tinted with the identity's color. If no identity was
 * set, onCreateView uses the one held by the AppFideliza singleton. On back, a non-empty
 * description that differs from the stored one opens a dialog. Saving updates the matching
 * database row and closes with true; cancelling closes with false. Code encoding failures leave
 * the image empty instead of propagating.
 */
package com.welrilix.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.welrilix.customViews.EditTextGravityLight;
import com.welrilix.customViews.TextViewGravityLight;
import com.welrilix.customViews.TitleBar;
import com.welrilix.entidades.Identidad;
import com.welrilix.entidades.Tarjeta;
import com.welrilix.entidades.TarjetaQR;
import com.welrilix.fideliza.R;
import com.welrilix.listeners.IFragmentListener;
import com.welrilix.listeners.IOnTitleBarListener;
import com.welrilix.utiles.AppFideliza;
import com.welrilix.utiles.DataBaseHelper;
import com.welrilix.utiles.QRCodeEncoder;
import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;

public class DetalleTarjetaFragment extends Fragment {

    private IFragmentListener _listener;
    /**
     * Null until setIdentidad is called. onCreateView replaces null with the singleton's identity,
     * and the back handler and actualizarDescripcion rely on that.
     */
    private Identidad _identidad;
    private AppFideliza _delegate = AppFideliza.getInstance();
    private ScrollView scrollview;
    /**
     * Kept as a field so the back handler and actualizarDescripcion can read the edited text.
     */
    private EditTextGravityLight descripcion;

    public void setListener(IFragmentListener listener) { _listener = listener; }
    public void setIdentidad(Identidad identidad) { _identidad = identidad; }

    public DetalleTarjetaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detalle_tarjeta, container, false);

        TextViewGravityLight labelDescripcion = (TextViewGravityLight) rootView.findViewById(R.id.fragment_detalle_tarjeta_label_descripcion);
        descripcion = (EditTextGravityLight) rootView.findViewById(R.id.fragment_detalle_tarjeta_descripcion);
        TextViewGravityLight numTarjeta = (TextViewGravityLight) rootView.findViewById(R.id.fragment_detalle_tarjeta_num_tarjeta);
        scrollview = (ScrollView) rootView.findViewById(R.id.fragment_detalle_tarjeta_scrollview);
        ImageView qr = (ImageView) rootView.findViewById(R.id.fragment_detalle_tarjeta_qr);
        ImageView barcode = (ImageView) rootView.findViewById(R.id.fragment_detalle_tarjeta_barcode);
        TitleBar title = (TitleBar) rootView.findViewById(R.id.fragment_detalle_tarjeta_title);

        title.setListener(new IOnTitleBarListener() {
            @Override
            public void onBack() {
                // An empty field counts as unchanged, so clearing the description closes without
                // asking and keeps the stored value.
                if(!descripcion.getText().toString().equals(_identidad.getTarjeta().getDescripcion()) && !descripcion.getText().toString().equals("")) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                    alert.setTitle("¡ATENCIÓN!")
                            .setMessage("Se ha modificado la descripción de la tarjeta. ¿Desea guardar el cambio?")
                            .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The negative button closes the fragment first, then
                                    // dismisses the dialog.
                                    if (_listener != null) {
                                        _listener.closeFragment(DetalleTarjetaFragment.this, false);
                                    }
                                    dialog.cancel();
                                }
                            })
                            .setPositiveButton("GUARDAR", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // actualizarDescripcion closes the fragment itself, this time
                                    // with true.
                                    actualizarDescripcion();
                                    dialog.cancel();
                                }
                            });
                    AlertDialog dialog = alert.create();
                    dialog.show();
                } else {
                    if (_listener != null)
                        _listener.closeFragment(DetalleTarjetaFragment.this, false);
                }

                // This runs right after the dialog is shown, not after a choice is made, so the
                // keyboard is hidden in every branch.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(descripcion.getWindowToken(), 0);
            }

            @Override
            public void onMenu() {
                // SIN USO
            }
        });

        // Falls back here, after the back handler is registered but before any identity field is
        // read below.
        if(_identidad == null) {
            _identidad = _delegate.getIdentidad();
        }

        title.setColor(_identidad.getColor());
        labelDescripcion.setTextColor(_identidad.getColor());
        qr.setBackgroundColor(_identidad.getColor());
        barcode.setBackgroundColor(_identidad.getColor());
        numTarjeta.setTextColor(_identidad.getColor());
        descripcion.setText(_identidad.getTarjeta().getDescripcion());
        numTarjeta.setText(_identidad.getTarjeta().getNumeroTarjeta());
        // A null bitmap from a failed encoding just leaves the image view empty.
        qr.setImageBitmap(getQRCode(_identidad.getTarjeta()));
        barcode.setImageBitmap(getBarCode(_identidad.getTarjeta()));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppFideliza.getInstance().trackScreenView("Detalle Tarjeta Fragment");
    }

    private Bitmap getQRCode(Tarjeta tarjeta) {
        try {
            String textoQR = TarjetaQR.toQR(tarjeta);

            // Sizes of 1000 for the QR and 600 for the barcode are passed to QRCodeEncoder, with
            // no extra format hints.
            QRCodeEncoder encoder = new QRCodeEncoder(textoQR, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 1000);
            Bitmap bitmap = encoder.encodeAsBitmap();
            return bitmap;
        } catch(Throwable t) {
            return null;
        }
    }

    private Bitmap getBarCode(Tarjeta tarjeta) {
        try {

            QRCodeEncoder encoder = new QRCodeEncoder(tarjeta.getNumeroTarjeta(), null, "TEXT_TYPE", BarcodeFormat.CODE_39.toString(), 600);
            Bitmap bitmap = encoder.encodeAsBitmap();
            return bitmap;
        } catch(Throwable t) {
            return null;
        }


    }

    /**
     * Looks up the rows for this card id and platform id. Exactly one match gives the in-memory
     * card that row's id and the new description, and the row is updated; zero or several matches
     * are only logged. In both cases the fragment closes with true.
     */
    private void actualizarDescripcion() {
        Tarjeta tarjetaBD = new Tarjeta(new DataBaseHelper(getActivity().getApplicationContext()));
        Tarjeta nueva = _identidad.getTarjeta();

        // Both ids are written into the SQL condition with %d, so each must be an integer type.
        ArrayList<Tarjeta> coincidencias = tarjetaBD.Get(String.format("TARJETAS.TARJETAID = %d AND TARJETAS.IDPLATAFORMA = %d", nueva.getTarjetaId(), _identidad.getTarjeta().getPlataforma().getId()));
        if (coincidencias.size() == 1) {
            nueva.setId(coincidencias.get(0).getId());
            nueva.setDescripcion(descripcion.getText().toString());
            tarjetaBD.Update(nueva);
        } else {
            Log.e("AGREGARTARJETAACTIVITY", "ESTO NO DEBE OCURRIR NUNCA. TARJETAS DUPLICADAS O LA TARJETA NO EXISTE!!!!!!!!!!!!");
        }

        if (_listener != null) {
            _listener.closeFragment(DetalleTarjetaFragment.this, true);
        }
    }

}
