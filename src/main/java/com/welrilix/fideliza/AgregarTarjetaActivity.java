/*
 * Adds a loyalty card from a scanned QR code or from a manual form, validates it with the server
 * and stores the result locally. Both paths build an ActionValidarTarjetaState and send it with a
 * GET to "/fitarjetas/validar". The state comes back in responseReceived, which saves the platform
 * and the card with an insert-or-update on the local database. The scanner and form fragments are
 * tracked in two fields that back navigation and the fragment callbacks clear on removal. The
 * camera permission is checked before a scanner is shown. The description box is shared: it
 * prefills the form, receives the form's text on submit, and is preferred as the stored card name.
 */
package com.welrilix.fideliza;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.app.ActivityCompat;

import com.welrilix.customViews.ButtonScannerView;
import com.welrilix.customViews.EditTextGravityLight;
import com.welrilix.customViews.TitleBar;
import com.welrilix.entidades.Plataforma;
import com.welrilix.entidades.Tarjeta;
import com.welrilix.entidades.TarjetaQR;
import com.welrilix.fragments.AgregarTarjetaManual;
import com.welrilix.fragments.QRScannerFragmentV2;
import com.welrilix.listeners.IOnClickViewListener;
import com.welrilix.listeners.IOnTitleBarListener;
import com.welrilix.listeners.IScannerListener;
import com.welrilix.services.WSLauncher;
import com.welrilix.services.WSLauncherState;
import com.welrilix.services.WSListener;
import com.welrilix.services.actions.ActionValidarTarjetaResponse;
import com.welrilix.services.actions.ActionValidarTarjetaState;
import com.welrilix.utiles.DataBaseHelper;
import com.welrilix.utiles.Helpers;

import java.util.ArrayList;

import org.json.JSONObject;

public class AgregarTarjetaActivity extends AppActivity implements IScannerListener, WSListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Non-null only while the manual form is on screen; onBackPressed, closeFragment and
     * commitFragment remove it and reset this to null.
     */
    private AgregarTarjetaManual _agregarTarjetaManualFragment;
    /**
     * Non-null only while the scanner is on screen; getResult, closeScanner and onBackPressed
     * remove it and reset this to null.
     */
    private QRScannerFragmentV2 _qrScannerFragment;
    /**
     * Set to the activity itself in onCreate and used as the context for dialogs, the database
     * helper's siblings and WSLauncher.
     */
    private Context _context;

    private EditTextGravityLight _txtdescripcion;
    private ButtonScannerView _btnleer;

    /**
     * Decides in responseReceived whether a saved card just finishes this screen or first opens
     * TarjetasActivity.
     */
    private boolean _hayTarjetas = true;
    /**
     * Passed to the manual form as a prefill; after a successful validation it holds the validated
     * number, which getDescripcion uses as its last fallback.
     */
    private String _numtarjeta = "";
    /**
     * Passed unchanged to the manual form as prefill values, like _numtarjeta.
     */
    private String _plataforma = "";
    private String _usuario= "";
    private String _password = "";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agregar_tarjeta);

        _context = this;

        Intent lastIntent = getIntent();
        // A missing extra counts as true, so a successful save then simply finishes back to the
        // caller.
        _hayTarjetas = lastIntent.getBooleanExtra("HAYTARJETAS", true);

        TitleBar titleBar = (TitleBar) findViewById(R.id.agregar_tarjeta_titlebar);
        titleBar.setListener(new IOnTitleBarListener() {
            @Override
            public void onBack() {
                finish();
            }

            @Override
            public void onMenu() {

            }
        });

        _btnleer = (ButtonScannerView) findViewById(R.id.agregar_tarjeta_manual_btnleer);
        _btnleer.setListener(new IOnClickViewListener() {
            @Override
            public void onClick() {
                // An empty description only triggers a warning: "OK" closes the dialog so the user
                // can type one, while "MÁS TARDE" continues to the scanner exactly as the
                // non-empty branch does.
                if (_txtdescripcion.getText().toString().isEmpty()) {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(_context);
                    builder.setTitle("¡ATENCIÓN!")
                            .setMessage("No has introducido una descripción para tu tarjeta.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton("MÁS TARDE", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The permission is checked again here because the choice is
                                    // made when the button is pressed, not when the dialog opened.
                                    if (ActivityCompat.checkSelfPermission(AgregarTarjetaActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                        _qrScannerFragment = new QRScannerFragmentV2();
                                        _qrScannerFragment.setTitle("Capturar Tarjeta");
                                        _qrScannerFragment.setTextoAyuda("Aproxime el código de la tarjeta.");
                                        _qrScannerFragment.setColor(_context.getResources().getColor(R.color.colorDefault));
                                        _qrScannerFragment.setScannerListener(AgregarTarjetaActivity.this);
                                        // The scanner is added over android.R.id.content, covering
                                        // the whole layout; it is later removed by reference, so
                                        // _qrScannerFragment must keep pointing at it.
                                        getFragmentManager().beginTransaction().add(android.R.id.content, _qrScannerFragment).commit();
                                    } else {
                                        solicitudPermisosCamara();
                                    }

                                    dialog.cancel();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else {

                    // With a description present, the flow goes straight to the permission check
                    // and the scanner.
                    if (ActivityCompat.checkSelfPermission(AgregarTarjetaActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        _qrScannerFragment = new QRScannerFragmentV2();
                        _qrScannerFragment.setTitle("Capturar Tarjeta");
                        _qrScannerFragment.setTextoAyuda("Aproxime el código de la tarjeta.");
                        _qrScannerFragment.setColor(_context.getResources().getColor(R.color.colorDefault));
                        _qrScannerFragment.setScannerListener(AgregarTarjetaActivity.this);
                        getFragmentManager().beginTransaction().add(android.R.id.content, _qrScannerFragment).commit();
                    } else {
                        // No scanner is shown in this branch; onRequestPermissionsResult opens it
                        // if the user grants access.
                        solicitudPermisosCamara();
                    }
                }
            }
        });

        ImageButton addTarjetaManualBtn =(ImageButton) findViewById(R.id.agregar_tarjeta_manual);
        addTarjetaManualBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap creates a new form prefilled from the description box and the stored
                // fields; the form reports back through closeFragment or commitFragment because
                // this activity is its listener.
                _agregarTarjetaManualFragment = new AgregarTarjetaManual();
                _agregarTarjetaManualFragment.setListener(AgregarTarjetaActivity.this);
                _agregarTarjetaManualFragment.setDescripcion(_txtdescripcion.getText().toString());
                _agregarTarjetaManualFragment.setNumTarjeta(_numtarjeta);
                _agregarTarjetaManualFragment.setPlataforma(_plataforma);
                _agregarTarjetaManualFragment.setUsuario(_usuario);
                _agregarTarjetaManualFragment.setContrasena(_password);
                getFragmentManager().beginTransaction().add(android.R.id.content, _agregarTarjetaManualFragment).commit();
            }
        });

        // The click listeners above read this field only when clicked, after this lookup has run.
        _txtdescripcion = (EditTextGravityLight) findViewById(R.id.agregartarjeta_txtdescripcion);
    }

    @Override
    protected void onResume() {
        super.onResume();

        getDelegate().trackScreenView("Agregar Tarjeta");
        getDelegate().setCurrentActivity(this);

        // Restarts the scan button animation each time the activity returns to the foreground.
        _btnleer.startAnimation();
    }

    @Override
    public void onBackPressed() {
        /*
        Cambia el comportamiento de la app cuando se presiona el botón ATRAS:
            - Si se está mostrando un fragment, se cierra.
            - Si no, se comporta como siempre.
         */

        if (_agregarTarjetaManualFragment != null) {
            // The form is checked first, so if both fragments are present one back press removes
            // only the form.
            getFragmentManager().beginTransaction().remove(_agregarTarjetaManualFragment).commit();
            _agregarTarjetaManualFragment = null;
        }
        else if (_qrScannerFragment != null) {
            getFragmentManager().beginTransaction().remove(_qrScannerFragment).commit();
            _qrScannerFragment = null;
        }
        else {
            super.onBackPressed();
        }
    }



    @Override
    public void getResult(Fragment fragment, String result, String code) {

        // fromQR yields null for a code it cannot read, which leads to the "El código QR no es
        // válido." dialog below.
        TarjetaQR tarjeta = TarjetaQR.fromQR(result);

        if (tarjeta != null) {
            String suscripcion = Helpers.RestriccionSuscripcion(_context);

            // "fideliza" means no restriction; otherwise the restriction must equal the card's
            // subscription lowercased. For example, a restriction "abc" accepts a card with "ABC"
            // but rejects one with "xyz"; the restriction itself is compared as returned, without
            // lowercasing.
            if (suscripcion.equals("fideliza") || (!suscripcion.equals("fideliza") && suscripcion.equals(tarjeta.getSuscripcion().toLowerCase()))) {
                /*
                La restricción por suscripción no existe o es compatible con la suscripción embebida en el tag de la tarjeta obtenido por QR.
                */
                ActionValidarTarjetaState s = new ActionValidarTarjetaState(tarjeta.getSuscripcion(), tarjeta.getNumTarjeta(), tarjeta.getUsuario(), tarjeta.getPassword(), false);
                // The state object is the third argument of sendGet; responseReceived gets it back
                // through WSLauncherState.getData to read the card number and password.
                WSLauncher wsl = new WSLauncher(_context, this);
                wsl.sendGet("/fitarjetas/validar", s.getParamsString(), s);
                // The loading view stays until responseReceived's finally block or
                // requestFinishedWithError removes it.
                getDelegate().showLoadingView(this);
            }
            else {
                AlertDialog.Builder b = new AlertDialog.Builder(_context);
                b.setTitle(R.string.app_name).setMessage("La tarjeta no es válida.").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        }
        else {
            AlertDialog.Builder b = new AlertDialog.Builder(_context);
            b.setTitle(R.string.app_name).setMessage("El código QR no es válido.").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            }).setIcon(android.R.drawable.ic_dialog_alert).show();
        }

        // The scanner is removed in every outcome, after the request has started or the error
        // dialog is shown.
        getFragmentManager().beginTransaction().remove(fragment).commit();
        _qrScannerFragment = null;
    }

    @Override
    public void closeScanner(Fragment fragment) {
        // Called when the scanner is dismissed without a result; only the fragment is removed,
        // nothing is sent.
        getFragmentManager().beginTransaction().remove(fragment).commit();
        _qrScannerFragment = null;
    }


    @Override
    public void closeFragment(Fragment fragment, boolean animated) {
        // Overrides AppActivity's version so this activity's own form field is cleared instead of
        // _currentFragment.
        getFragmentManager().beginTransaction().remove(fragment).commit();
        _agregarTarjetaManualFragment = null;
    }

    @Override
    public void commitFragment(Fragment fragment) {

        String suscripcion = Helpers.RestriccionSuscripcion(_context);

        // Same subscription gate as getResult, checked against the platform typed in the form. It
        // reads _agregarTarjetaManualFragment rather than the fragment argument, so the field must
        // still refer to the form when this is called.
        if (suscripcion.equals("fideliza") || (!suscripcion.equals("fideliza") && suscripcion.equals(_agregarTarjetaManualFragment.getPlataforma().toLowerCase()))) {
            getDelegate().showLoadingView(this);

            // Copies the form's description back into the box so getDescripcion uses it when the
            // response arrives.
            _txtdescripcion.setText(_agregarTarjetaManualFragment.getDescripcion());

            ActionValidarTarjetaState s = new ActionValidarTarjetaState(_agregarTarjetaManualFragment.getPlataforma(), _agregarTarjetaManualFragment.getNumTarjeta(), _agregarTarjetaManualFragment.getUsuario(), _agregarTarjetaManualFragment.getContrasena(), false);
            WSLauncher wsl = new WSLauncher(_context, this);
            wsl.sendGet("/fitarjetas/validar", s.getParamsString(), s);
        }
        else {
            AlertDialog.Builder b = new AlertDialog.Builder(_context);
            b.setTitle(R.string.app_name).setMessage("La tarjeta no es válida.").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            }).setIcon(android.R.drawable.ic_dialog_alert).show();
        }

        // The form is removed in both branches, whether or not a request was sent.
        getFragmentManager().beginTransaction().remove(fragment).commit();
        _agregarTarjetaManualFragment = null;
    }


    @Override
    public void responseReceived(JSONObject response, String tag, Object state) {
        ActionValidarTarjetaResponse rValidar = new ActionValidarTarjetaResponse(_context, response);
        // Both sendGet calls in this activity pass an ActionValidarTarjetaState, which the
        // launcher hands back wrapped in a WSLauncherState; this cast relies on that.
        ActionValidarTarjetaState sValidar = (ActionValidarTarjetaState) ((WSLauncherState) state).getData();

        try {
            //verificar si realmente validó la tarjeta.
            if (!rValidar.getSuccess())
                throw new Exception(rValidar.getMessage());

            Plataforma plataformaBD = new Plataforma(new DataBaseHelper(getApplicationContext()));
            Plataforma plataforma = rValidar.getPlataforma();

            // Upsert keyed on the platform id: no match inserts, one or more matches update.
            ArrayList<Plataforma> results = plataformaBD.Get(String.format("PLATAFORMAID = %d", plataforma.getId()));
            if ( results.size() < 1 ) {
                //no hay registros duplicados. se puede insertar.
                plataformaBD.Insert(plataforma);
            }
            else {
                //ya existe un registro. modificar.
                plataformaBD.Update(plataforma);
            }

            //la tarjeta es válida, y la plataforma de la tarjeta ha sido guardada en BBDD.
            //se debería guardar la tarjeta.
            _numtarjeta = sValidar.getTarjeta();
            String descripcion = getDescripcion(rValidar.getNombre());

            Tarjeta tarjetaBD = new Tarjeta(new DataBaseHelper(getApplicationContext()));
            // The new card is built with local id 0; for an existing card the id is replaced below
            // so Update targets the stored row.
            Tarjeta tarjeta = new Tarjeta(0, rValidar.getIdTarjeta(), descripcion, rValidar.getUsuario(), sValidar.getPwd(), sValidar.getTarjeta(), rValidar.getCodigoReferencia(), plataforma.getId());
            // Cards are matched by the server's card id together with the platform id: none
            // inserts, exactly one updates, more than one is only logged.
            ArrayList<Tarjeta> resultsTarjeta = tarjetaBD.Get(String.format("TARJETAS.TARJETAID = %d AND TARJETAS.IDPLATAFORMA = %d", tarjeta.getTarjetaId(), plataforma.getId()));
            if (resultsTarjeta.size() < 1) {
                //no hay registros duplicados. se puede insertar.
                tarjetaBD.Insert(tarjeta);
            }
            else if (resultsTarjeta.size() == 1) {
                //ya existe un registro. modificar.
                tarjeta.setId(resultsTarjeta.get(0).getId());
                tarjetaBD.Update(tarjeta);
            }
            else {
                //no debiera darse el caso.
                Log.e("AGREGARTARJETAACTIVITY", "ESTO NO DEBE OCURRIR NUNCA. TARJETAS DUPLICADAS!!!!!!!!!!!!");
            }

            // With existing cards this returns to the previous screen; otherwise TarjetasActivity
            // is opened with CLEAR_TOP before this screen finishes.
            if (_hayTarjetas)
                finish();
            else {
                Intent intent = new Intent(_context, TarjetasActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
        catch (Exception e) {
            // Any exception, from a rejected validation or from the database steps, is shown as a
            // dialog with its message and nothing further is saved.
            AlertDialog.Builder b = new AlertDialog.Builder(_context);
            b.setTitle(R.string.app_name).setMessage(e.getMessage()).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            }).setIcon(android.R.drawable.ic_dialog_alert).show();

        }
        finally {
            // Runs on success and on failure, so the loading view shown before the request is
            // always removed here.
            getDelegate().removeLoadingView();
        }
    }

    @Override
    public void requestFinishedWithError(String errorMessage, String tag, Object state) {
        // The server's error text is not shown; the user gets a fixed retry message.
        getDelegate().removeLoadingView();
        AlertDialog.Builder b = new AlertDialog.Builder(_context);
        b.setTitle(R.string.app_name).setMessage("No se ha podido conectar con el servidor. Por favor, inténtelo de nuevo.").setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }



    /**
     * Precedence is the typed description, then the first two words of the server name, then the
     * card number. For example "Club Deportivo Norte" gives "Tarjeta Club Deportivo", while
     * "Gasolinera" gives "Tarjeta Gasolinera".
     */
    private String getDescripcion(String nombre) {
        if (!_txtdescripcion.getText().toString().isEmpty())
            return _txtdescripcion.getText().toString();
        else if (!nombre.isEmpty()) {
            String[] sNombre = nombre.split(" ");

            if (sNombre.length >= 2)
                return String.format("Tarjeta %s %s", sNombre[0], sNombre[1]);
            else
                return String.format("Tarjeta %s", nombre);
        }
        else
            return _numtarjeta;
    }


    private void solicitudPermisosCamara() {
        Log.w("QRSCANNERFRAGMENTV2", "No se han concedido permisos a la cámara. Solicitándolos al usuario.");

        final String permisos[] = { Manifest.permission.CAMERA };
        // When no rationale is needed the permission is requested directly; otherwise an
        // explanation dialog asks first and requests it on OK. That dialog cannot be cancelled, so
        // the request is only made through OK.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            // Request code 2; the result callback does not check the code and reads the permission
            // name instead.
            ActivityCompat.requestPermissions(this, permisos, 2);
        }
        else {
            AlertDialog.Builder dialog;
            dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Cámara")
                    .setMessage("Se necesita acceder a la cámara para poder detectar códigos QR.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(AgregarTarjetaActivity.this, permisos, 2);
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = dialog.create();
            alertDialog.show();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.w("QRSCANNERFRAGMENTV2", "Callback de la solicitud de permisos de la cámara.");

        // Only the first permission and result are read, which matches the single CAMERA request
        // made above. A cancelled request arrives with empty arrays.
        if (permissions.length > 0 && grantResults.length > 0 && permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A grant opens the scanner with the same setup used by the scan button.
            _qrScannerFragment = new QRScannerFragmentV2();
            _qrScannerFragment.setTitle("Capturar Tarjeta");
            _qrScannerFragment.setTextoAyuda("Aproxime el código de la tarjeta.");
            _qrScannerFragment.setColor(_context.getResources().getColor(R.color.colorDefault));
            _qrScannerFragment.setScannerListener(this);
            getFragmentManager().beginTransaction().add(android.R.id.content, _qrScannerFragment).commit();
        }
        else {
            // A denial or a cancelled request ends here and points the user to the device
            // settings.
            AlertDialog.Builder dialog;
            dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Cámara")
                    .setMessage("No ha autorizado a la app FIDELIZA a acceder a la Cámara. No se puede iniciar el lector de códigos.\n\nPuede activar el acceso a la Cámara desde el menú de Ajustes de su dispositivo.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = dialog.create();
            alertDialog.show();
        }
    }
}
