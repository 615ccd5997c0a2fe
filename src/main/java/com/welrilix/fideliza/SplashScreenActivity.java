/*
 * Shows a splash screen with the app version, then decides where the user goes next. When launched
 * with a data URI, it parses the URI as a card QR link and, if the subscription restriction allows
 * it, asks the server to validate that card. Otherwise, after a delay, it reads the stored cards
 * and does one of three things: revalidates the state saved under "ACTIVE", opens the card list,
 * or opens the welcome screen. Validation results come back through the WSListener callbacks. On
 * success, the platform and card rows are inserted or updated locally, the identity is set on the
 * shared AppFideliza instance, the state is saved, and the menu opens. Failures show a dialog
 * leading to the card list, except code 1002, which may resend with a state built from the
 * response.
 */
package com.welrilix.fideliza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.welrilix.customViews.TextViewGravityLight;
import com.welrilix.entidades.Identidad;
import com.welrilix.entidades.Plataforma;
import com.welrilix.entidades.Tarjeta;
import com.welrilix.entidades.TarjetaQR;
import com.welrilix.services.WSLauncher;
import com.welrilix.services.WSLauncherState;
import com.welrilix.services.WSListener;
import com.welrilix.services.actions.ActionValidarTarjetaResponse;
import com.welrilix.services.actions.ActionValidarTarjetaState;
import com.welrilix.utiles.AppFideliza;
import com.welrilix.utiles.DataBaseHelper;
import com.welrilix.utiles.Helpers;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Acts as its own WSListener, so every validation request it sends reports back to
 * responseReceived or requestFinishedWithError. That covers requests from a QR link, from the
 * saved state and from a 1002 resend.
 */
public class SplashScreenActivity extends AppCompatActivity implements WSListener
{
    /**
     * Shared application singleton, used here for screen tracking, the loading view and holding
     * the identity after a successful validation.
     */
    private AppFideliza _delegate;
    /**
     * Set to this activity in onCreate and used inside the Runnable and dialog listeners, where
     * "this" would be the anonymous class.
     */
    private Context _context;

    /**
     * Milliseconds the splash stays up before the stored-card check runs: 2500 ms is 2.5 seconds.
     * It applies only to launches without a data URI.
     */
    private static final long SPLASH_SCREEN_DELAY = 2500;

    private TextViewGravityLight txtViewGravity;

    /**
     * Null on a normal launch, which selects the delayed path in onResume; non-null means the
     * activity was opened with a link.
     */
    private Uri _data;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A restriction value of "fideliza" picks the branded layout; any other value uses the
        // default splash layout.
        if (Helpers.RestriccionSuscripcion(this).equals("fideliza"))
            setContentView(R.layout.activity_splash_screen_fideliza);
        else
            setContentView(R.layout.activity_splash_screen);

        this.txtViewGravity = (TextViewGravityLight)
                findViewById(R.id.txtViewGravity);

        String version = "";

        // If the package lookup fails, version stays empty, and the label shows only the prefix
        // followed by a space.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch (Exception ignored){}

        this.txtViewGravity.setText(getString(R.string.version_v) +" "+ version);

        Intent intent = getIntent();
        String action = intent.getAction();
        // Never cleared, so onResume processes the same URI again each time the activity returns
        // to the foreground.
        this._data = intent.getData();

        this._context = this;
        this._delegate = AppFideliza.getInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every resume, before either branch below.
        this._delegate.trackScreenView("SplashScreen");

        if (this._data != null)
        {
            // A null result means the URI is not a card link, which leads to the invalid-link
            // dialog further down.
            TarjetaQR tarjetaQR = TarjetaQR.fromQR(this._data.toString());

            if (tarjetaQR != null)
            {
                String restriccionSuscripcion = Helpers.RestriccionSuscripcion(this._context);

                // Accepted when the restriction is "fideliza", or when it equals the card's
                // subscription lowercased. For example, restriction "abc" with subscription "ABC"
                // is accepted, while subscription "XYZ" shows the invalid-card dialog.
                if (restriccionSuscripcion.equals("fideliza") ||
                        (
                                !restriccionSuscripcion.equals("fideliza") &&
                                restriccionSuscripcion.equals(tarjetaQR.getSuscripcion().toLowerCase())
                        )
                )
                {
                    // The state is sent as query parameters and also travels as the request state.
                    // This lets responseReceived read the password, user and card number back from
                    // it.
                    ActionValidarTarjetaState data = new ActionValidarTarjetaState(
                            tarjetaQR.getSuscripcion(),
                            tarjetaQR.getNumTarjeta(),
                            tarjetaQR.getUsuario(),
                            tarjetaQR.getPassword()
                    );
                    try
                    {
                        WSLauncher ln = new WSLauncher(this._context, this);
                        ln.sendGet("/fitarjetas/validar", data.getParamsString(), data);
                        // Shown only after the request is started; requestFinishedWithError
                        // removes it.
                        AppFideliza.getInstance().showLoadingView(this);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    new AlertDialog.Builder(this._context)
                            .setTitle(R.string.app_name)
                            .setMessage("La tarjeta no es válida.")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                // The button only closes the dialog; the dismiss listener then
                                // opens the card list, and it fires however the dialog is closed.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface dialog) {
                                    openTarjetasActivity();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
            else
            {
                new AlertDialog.Builder(this._context)
                        .setTitle(R.string.app_name)
                        .setMessage("En enlace no es válido.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                openTarjetasActivity();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
        else
        {
            // The Handler is created in onResume on the main thread, so the Runnable runs there
            // after SPLASH_SCREEN_DELAY.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // Reads every stored card. A null or empty list sends the user to the
                        // welcome screen instead of validating anything.
                        ArrayList<Tarjeta> tarjetas = new Tarjeta(new DataBaseHelper(getApplicationContext())).Get();

                        if (tarjetas != null && tarjetas.size() > 0)
                        {
                            SharedPreferences prefs = getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
                            // Holds the string form of the last state that validated successfully,
                            // as written by responseReceived. The empty default means nothing was
                            // saved, so the card list opens.
                            String restoredText = prefs.getString("ACTIVE", "");

                            if (!restoredText.isEmpty())
                            {
                                // Rebuilt from the saved string with a true flag. Unlike the QR
                                // path, no loading view is shown for this request.
                                ActionValidarTarjetaState data = new ActionValidarTarjetaState(
                                        restoredText,
                                        true
                                );

                                WSLauncher ln = new WSLauncher(_context, SplashScreenActivity.this);
                                ln.sendGet("/fitarjetas/validar", data.getParamsString(), data);
                            }
                            else
                                openTarjetasActivity();
                        }
                        else
                        {
                            // HAYTARJETAS false tells the welcome screen there are no cards;
                            // finish removes the splash from the back stack.
                            Intent i = new Intent(_context, BienvenidoActivity.class);
                            i.putExtra("HAYTARJETAS", false);
                            startActivity(i);
                            finish();
                        }
                    }
                    catch (Exception e) {
                        // Any failure here is only printed, and the splash stays on screen.
                        e.printStackTrace();
                    }
                }
            }, SPLASH_SCREEN_DELAY);
        }
    }

    @Override
    public void responseReceived(JSONObject response, String url, Object state)
    {
        // Parsed before the try so the catch can read its code. The cast assumes every request
        // from this activity carried an ActionValidarTarjetaState inside a WSLauncherState.
        ActionValidarTarjetaResponse wsResponse = new ActionValidarTarjetaResponse(_context, response);
        ActionValidarTarjetaState wsState = (ActionValidarTarjetaState) ((WSLauncherState)state).getData();

        try
        {
            // Turning an unsuccessful response into an exception routes it through the same catch,
            // where code 1002 is handled separately.
            if (!wsResponse.getSuccess())
                throw new Exception(wsResponse.getMessage());

            // plataforma
            Plataforma plataforma = new Plataforma(new DataBaseHelper(getApplicationContext()));
            // The platform is looked up by the id returned by the server. If no row exists it is
            // inserted; otherwise nine fields are copied from the response and the row is updated.
            ArrayList<Plataforma> plataformas = plataforma.Get(String.format("PLATAFORMAID = %d", wsResponse.getPlataforma().getId()));

            if (plataformas.size() < 1)
            {
                plataforma.Insert(wsResponse.getPlataforma());
            }
            else
            {
                plataformas.get(0).setNombre(wsResponse.getPlataforma().getNombre());
                plataformas.get(0).setFidelizar(wsResponse.getPlataforma().getFidelizar());
                plataformas.get(0).setPlazoFidelizar(wsResponse.getPlataforma().getPlazoFidelizar());
                plataformas.get(0).setColor(wsResponse.getPlataforma().getColor());
                plataformas.get(0).setInvitar(wsResponse.getPlataforma().getInvitar());
                plataformas.get(0).setTraspasoPuntos(wsResponse.getPlataforma().getTraspasoPuntos());
                plataformas.get(0).setRecompensaAnfitrion(wsResponse.getPlataforma().getRecompensaAnfitrion());
                plataformas.get(0).setRecompensaInvitado(wsResponse.getPlataforma().getRecompensaInvitado());
                plataformas.get(0).setUrlAltaClientes(wsResponse.getPlataforma().getUrlAltaClientes());

                plataforma.Update(plataformas.get(0));
            }

            // Read back after the write, so plataformaActual is the stored row; its id is the
            // platform key used for the card below.
            plataformas = plataforma.Get(String.format("PLATAFORMAID = %d", wsResponse.getPlataforma().getId()));
            Plataforma plataformaActual = plataformas.get(0);
            // fin plataforma

            // tarjeta
            Tarjeta tarjeta = new Tarjeta(new DataBaseHelper(getApplicationContext()));
            // The card is matched by both card id and platform id, here and in the read-back below.
            ArrayList<Tarjeta> tarjetas = tarjeta.Get(String.format("TARJETAS.TARJETAID = %d AND TARJETAS.IDPLATAFORMA = %d", wsResponse.getIdTarjeta(),plataformaActual.getId()));

            if (tarjetas.size() < 1)
            {
                // The alias uses the first two words of the name: "A B C" gives "Tarjeta A B". A
                // single word "A" gives "Tarjeta A", and an empty name gives "Tarjeta " because
                // split returns one empty element.
                String[] nombres = wsResponse.getNombre().split(" ");

                String alias = nombres.length >= 2 ? String.format("Tarjeta %s %s", nombres[0], nombres[1]) : String.format("Tarjeta %s", wsResponse.getNombre());

                // The user comes from the response, but the password and card number come from the
                // request state.
                tarjeta.Insert(new Tarjeta(0, wsResponse.getIdTarjeta(), alias, wsResponse.getUsuario(), wsState.getPwd(), wsState.getTarjeta(), wsResponse.getCodigoReferencia(), plataformaActual.getId()));
            }
            else
            {
                // An existing card keeps its alias; only the user and password are overwritten,
                // both taken from the request state.
                tarjetas.get(0).setUsuario(wsState.getUsuario());
                tarjetas.get(0).setPassword(wsState.getPwd());
                tarjeta.Update(tarjetas.get(0));
            }

            // If this read-back finds no row, get(0) throws, and the catch shows the exception
            // message.
            tarjetas = tarjeta.Get(String.format("TARJETAS.TARJETAID = %d AND TARJETAS.IDPLATAFORMA = %d", wsResponse.getIdTarjeta(),plataformaActual.getId()));
            Tarjeta tarjetaActual = tarjetas.get(0);
            // fin tarjeta

            this._delegate.setIdentidad(new Identidad(
                this.getApplicationContext(),
                    wsResponse.getToken(),
                    wsResponse.getNombre(),
                    tarjetaActual,
                    wsResponse.getTextoRecompensa(),
                    wsResponse.getPuntos(),
                    wsResponse.getAsociados()));

            // commit writes synchronously, so the state is stored before the menu opens, and the
            // next plain launch revalidates with it.
            SharedPreferences sharedPref = getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("ACTIVE", wsState.toString());
            editor.commit();

            // finish keeps the splash out of the back stack behind the menu.
            Intent i = new Intent(this._context, MenuActivity.class);
            startActivity(i);
            finish();

        }
        catch (Exception e)
        {
            // Code 1002 is checked on the parsed response even when the exception came from the
            // database steps.
            if (wsResponse.getCode() == 1002)
            {
                // A state whose retry flag is false goes straight to the card list with no dialog,
                // which stops a resend loop.
                if (!wsState.getReintentar())
                {
                    openTarjetasActivity();
                    return;
                }

                // The resend state is built from the response data with false, and its result
                // comes back to this same method. A null result means there is nothing to resend.
                ActionValidarTarjetaState data = wsResponse.createStateFromData(false);

                if (data != null)
                {
                    WSLauncher ln = new WSLauncher(this._context, SplashScreenActivity.this);
                    ln.sendGet("/fitarjetas/validar", data.getParamsString(), data);
                }
                else
                    openTarjetasActivity();
            }
            else
            {
                // Any other failure, including a database exception, shows its message and, once
                // it is closed, opens the card list. Because of the flags below, that list replaces
                // this task.
                new AlertDialog.Builder(this._context)
                        .setTitle(R.string.app_name)
                        .setMessage(e.getMessage())
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                openTarjetasActivity();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
    }

    @Override
    public void requestFinishedWithError(String message, String url, Object state) {
        // Clears the loading view shown by the QR path; the dialog then leads to the card list
        // whichever request failed.
        AppFideliza.getInstance().removeLoadingView();

        new AlertDialog.Builder(this._context)
                .setTitle(R.string.app_name)
                .setMessage("No se ha podido conectar con el servidor. Por favor, inténtelo de nuevo.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        openTarjetasActivity();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    private void openTarjetasActivity()
    {
        Intent i = new Intent(this._context, TarjetasActivity.class);
        // NEW_TASK with CLEAR_TASK starts the card list in a fresh task and discards the existing
        // one, including this splash, so no finish call follows.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }
}
