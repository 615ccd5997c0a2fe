/*
 * Runs the main screen for the selected loyalty card: it shows the greeting, points balance, logo
 * and menu, and starts ticket loyalty scans and reward transfers. Menu taps and title-bar buttons
 * open other screens or add a QR scanner fragment on top of the content. The scanner reports back
 * through closeScanner and getResult, which parse the code and send web-service requests. Those
 * requests answer through responseReceived or requestFinishedWithError, which dispatch on the
 * request path given as tag. The field _usoQR must be set before a scan or permission request
 * starts, because both callbacks read it to decide what the scan means.
 */
package com.welrilix.fideliza;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.welrilix.customViews.AutoResizeTextView;
import com.welrilix.customViews.MainMenuView;
import com.welrilix.customViews.TitleBar;
import com.welrilix.entidades.MenuOpcion;
import com.welrilix.entidades.Notificacion;
import com.welrilix.entidades.Plataforma;
import com.welrilix.entidades.eOpcion;
import com.welrilix.fragments.FragmentTarjetasTraspaso;
import com.welrilix.fragments.QRScannerFragmentV2;
import com.welrilix.fragments.TraspasoFragment;
import com.welrilix.listeners.IOnClickMenuListener;
import com.welrilix.listeners.IOnTitleBarListener;
import com.welrilix.listeners.IScannerListener;
import com.welrilix.services.ServiceResponse;
import com.welrilix.services.WSLauncher;
import com.welrilix.services.WSListener;
import com.welrilix.services.actions.ActionObtenerLogoResponse;
import com.welrilix.utiles.AppFideliza;
import com.welrilix.utiles.DataBaseHelper;
import com.welrilix.utiles.Helpers;
import com.welrilix.utiles.TicketWSHandler;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the current card, its platform and its notifications from getDelegate(). Every request it
 * starts with itself as listener is handled by tag in the two WSListener methods below.
 */
public class MenuActivity extends AppActivity implements IScannerListener, WSListener, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Value of _usoQR for scanning a purchase ticket. It is 0, so it is also the mode before any
     * scan has been chosen.
     */
    private static final int FIDELIZAR_TICKET = 0;
    /**
     * Value of _usoQR for scanning another card's code to send it points or rewards.
     */
    private static final int ENVIAR_RECOMPENSA = 1;

    /**
     * Set to this activity in onCreate, so anonymous listeners can use it as a Context.
     */
    private Context _context;

    private TitleBar _title;
    private MainMenuView _menu;
    private ImageView _logo;
    private AutoResizeTextView _saludo;

    /**
     * Non-null only while a scanner fragment is on screen. onBackPressed uses it to decide between
     * closing the scanner and leaving the screen.
     */
    private QRScannerFragmentV2 _qrScannerFragment;
    /**
     * Either FIDELIZAR_TICKET or ENVIAR_RECOMPENSA. getResult and onRequestPermissionsResult read
     * it to choose how to treat the scanned text or the scanner's labels.
     */
    private int _usoQR;

    /**
     * Exposes the menu view so other code can update it, for example its points or notifications.
     */
    public MainMenuView getMainMenu() {
        return _menu;
    }

    /**
     * Builds the listeners and shows a pending invitation or transfer notice for this card. It
     * then checks Play Services before fetching the push token and creates the indexing client
     * used by onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        _context = this;

        // Deep-link URI kept in a field and parsed again in both onStart and onStop to build the
        // same indexing Action.
        deepLinkURL = String.format("android-app://%s/http/host/path", "com.welrilix.EJEMPLO");

        _title = (TitleBar) findViewById(R.id.menu_titlebar);
        // Back in the title bar clears the task and opens the card list, the same as the default
        // branch of onBackPressed. The menu button opens the right-hand drawer.
        _title.setListener(new IOnTitleBarListener() {
            @Override
            public void onBack() {
                Intent i = new Intent(_context, TarjetasActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity in the task, including
                // this one, before the card list starts.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                _context.startActivity(i);
            }

            @Override
            public void onMenu() {
                getDrawerLayout().openDrawer(Gravity.RIGHT);
            }
        });

        _menu = (MainMenuView) findViewById(R.id.menu_main_menu);
        _menu.setListener(new IOnClickMenuListener() {
            @Override
            public void onClick(eOpcion opcion) {
                // Only four options are handled here. Any other eOpcion passed to the listener
                // does nothing in this switch.
                switch (opcion){
                    case Movimientos:{
                        Intent i = new Intent(_context, MovimientosActivity.class);
                        startActivity(i);
                        break;
                    }

                    case Bonos:{
                        Intent i = new Intent(_context, BonosActivity.class);
                        startActivity(i);
                        break;
                    }

                    case Promociones:{
                        Intent i = new Intent(_context, PromocionesActivity.class);
                        startActivity(i);
                        break;
                    }

                    case Fidelizar:
                        // Set before the permission check, because a permission grant arrives
                        // later in onRequestPermissionsResult, and that callback needs this mode
                        // to label the scanner.
                        _usoQR = FIDELIZAR_TICKET;

                        //Ahora obtener permisos para la cámara.
                        // Check Permissions Now
                        if (  ActivityCompat.checkSelfPermission(MenuActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            // ask for permission
                            solicitudPermisosCamara();
                        } else {
                            _qrScannerFragment = new QRScannerFragmentV2();
                            _qrScannerFragment.setTitle("Fidelizar Ticket");
                            _qrScannerFragment.setTextoAyuda("Aproxime el código del ticket a fidelizar.");
                            _qrScannerFragment.setColor(getDelegate().getIdentidad().getColor());
                            _qrScannerFragment.setScannerListener(MenuActivity.this);
                            // The scanner is added over android.R.id.content, so it covers the
                            // whole screen without replacing this layout.
                            getFragmentManager().beginTransaction().add(android.R.id.content, _qrScannerFragment).commit();
                        }
                        break;
                }
            }
        });

        _logo = (ImageView) findViewById(R.id.menu_logo);
        _saludo = (AutoResizeTextView) findViewById(R.id.menu_saludo);

        // Notifications are keyed by the platform name exactly as stored. updateNotifications
        // looks them up by the upper-cased name instead.
        Notificacion noti = getDelegate().getNotificaciones().get(getDelegate().getIdentidad().getTarjeta().getPlataforma().getNombre());

        // The notice is shown only for the types Invitacion or Traspaso, and only when its card
        // number equals the current card's number. Notices for other cards stay in place.
        if(noti != null && (noti.getTipo().equals("Invitacion") || noti.getTipo().equals("Traspaso")) && noti.getTarjeta().equals(getDelegate().getIdentidad().getTarjeta().getNumeroTarjeta())){
            AlertDialog.Builder builder = new AlertDialog.Builder(_context);

            builder.setTitle("¡ENHORABUENA!").setMessage(noti.getMensaje()).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.create().show();

            // Removed after it is shown. onResume runs next and repeats the same lookup.
            getDelegate().removeNotificacion(noti);
        }

        // Check device for Play Services APK.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_context);

        // The push token is fetched only when Play Services reports SUCCESS. A recoverable error
        // raises the system notification that lets the user fix it; any other error shows a toast.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.showErrorNotification(resultCode, _context);
            } else {
                Toast.makeText(_context, "No se pueden recibir notificaciones", Toast.LENGTH_SHORT).show();
            }
        }
        else {
           obtenerDeviceToken();
        }

        // Must exist before onStart, which connects it right after onCreate returns.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Refreshes everything that can change while the screen is away. This covers pending credits,
     * the logo, the drawer options, the greeting and the balance shown in the menu.
     */
    @Override
    protected void onResume() {
        super.onResume();

        getDelegate().trackScreenView("Menu");
        getDelegate().setCurrentActivity(this);

        // Same lookup as in onCreate. Here it also works out how many points the notice adds to
        // the balance shown on screen.
        Notificacion noti = getDelegate().getNotificaciones().get(getDelegate().getIdentidad().getTarjeta().getPlataforma().getNombre());

        // Stays 0 unless a matching notice is found. In that case it holds the credit added to the
        // displayed balance at the end of this method.
        double puntos = 0;

        if(noti != null && (noti.getTipo().equals("Invitacion") || noti.getTipo().equals("Traspaso")) && noti.getTarjeta().equals(getDelegate().getIdentidad().getTarjeta().getNumeroTarjeta())){
            AlertDialog.Builder builder = new AlertDialog.Builder(_context);

            builder.setTitle("¡ENHORABUENA!").setMessage(noti.getMensaje()).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.create().show();

            // An invitation credits the platform's host reward. A transfer takes the amount from
            // the message text.
            if(noti.getTipo().equals("Invitacion")){
                puntos = getDelegate().getIdentidad().getTarjeta().getPlataforma().getRecompensaAnfitrion();
            }else if(noti.getTipo().equals("Traspaso")){
                // The amount is the second token after the word "enviado". For example, "Te han
                // enviado 50 puntos" splits into " 50 puntos", then into "", "50", "puntos", and
                // msgs2[1] is "50". Messages without that pattern throw here.
                String msg = noti.getMensaje();
                String[] msgs = msg.split("enviado");
                String[] msgs2 = msgs[1].split(" ");
                puntos = Double.parseDouble(msgs2[1]);
            }

            getDelegate().removeNotificacion(noti);
        }

        // The three delayed tasks run after layout has happened, so view sizes are known. They run
        // in order of delay: the logo at 100 ms, the menu's onResume at 200 ms, then its animation
        // at 250 ms.
        Handler h = new Handler();

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                _menu.onResume();
            }
        }, 200);

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                _menu.startAnimation();
            }
        }, 250);

        // _logo.getHeight() is 0 before layout, so the cached logo is drawn only once the view has
        // a height. The server is then asked for the current logo.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                if(getDelegate().getIdentidad().getLogo(_logo.getHeight()) != null) {
                    Log.e("MENÚ ACTIVITY", String.format("LOGO - W: %d, H: %d", _logo.getWidth(), _logo.getHeight()));
                    _logo.setImageBitmap(getDelegate().getIdentidad().getLogo(_logo.getHeight()));
                }

                // Asks for the logo by platform id. For example, id 7 gives "suscripcion=7". The
                // reply is saved and drawn in responseReceived under the tag
                // "/fiplataformas/logo".
                String source = String.format("suscripcion=%d", getDelegate().getIdentidad().getTarjeta().getPlataforma().getId());
                WSLauncher ws = new WSLauncher(_context, MenuActivity.this);
                ws.sendGet("/fiplataformas/logo", source, null);
            }
        }, 100);

        // Drawer option for inviting friends. It is added when the platform's invitar flag is 1
        // and removed when the flag is 0.
        MenuOpcion invitar = new MenuOpcion(R.drawable.btn_share, "Invitar", MenuOpcion.Tags.INVITARAMIGO);

        // Any other value of getInvitar() leaves the option list unchanged.
        if(getDelegate().getIdentidad().getTarjeta().getPlataforma().getInvitar() == 1 && !getDelegate().getOptions(_context).contains(invitar)){
            getDelegate().addOption(_context, invitar);
        }else if(getDelegate().getIdentidad().getTarjeta().getPlataforma().getInvitar() == 0 && getDelegate().getOptions(_context).contains(invitar)){
            getDelegate().removeOption(_context, invitar);
        }

        // Its label includes the current card's reward text, so the same option from another card
        // has a different label.
        MenuOpcion traspaso = new MenuOpcion(R.drawable.btn_traspaso, String.format("Enviar %s", getDelegate().getIdentidad().getTextoRecompensa()), MenuOpcion.Tags.TRASPASOPUNTOS);

        // Another card's "Enviar" option carries that card's reward text: it is found by its tag.
        for(Object opcion : new ArrayList<>(getDelegate().getOptions(_context))){
            // The loop runs over a copy, so removing entries from the live options list does not
            // disturb the iteration.
            if(opcion instanceof MenuOpcion && ((MenuOpcion) opcion).getTag() == MenuOpcion.Tags.TRASPASOPUNTOS && !opcion.equals(traspaso)){
                getDelegate().getOptions(_context).remove(opcion);
            }
        }

        // Same add-or-remove rule as the invite option, driven by getTraspasoPuntos(). Values
        // other than 0 or 1 change nothing.
        if(getDelegate().getIdentidad().getTarjeta().getPlataforma().getTraspasoPuntos() == 1 && !getDelegate().getOptions(_context).contains(traspaso)){
            getDelegate().getOptions(_context).add(traspaso);
        }else if (getDelegate().getIdentidad().getTarjeta().getPlataforma().getTraspasoPuntos() == 0 && getDelegate().getOptions(_context).contains(traspaso)){
            getDelegate().getOptions(_context).remove(traspaso);
        }

        // The drawer is attached only after the options list is final for this card.
        setDrawerLayout((DrawerLayout) findViewById(R.id.menu_drawer_layout));
        setDrawerList((ListView) findViewById(R.id.menu_right_drawer));

        _title.setTitle(getDelegate().getIdentidad().getPlataforma());
        _title.setColor(getDelegate().getIdentidad().getColor());

        // The greeting uses at most the first two space-separated words of the identity's text.
        // For example, "Ana María López" gives "¡Hola Ana María!", and "Ana" gives "¡Hola Ana!".
        String nombre = getDelegate().getIdentidad().toString();

        String[] items = nombre.split(" ");

        if(items.length >= 2) {
            _saludo.setText(String.format("¡Hola %s %s!", items[0], items[1]));
        }else{
            _saludo.setText(String.format("¡Hola %s!", getDelegate().getIdentidad().toString()));
        }

        _saludo.setTextColor(getDelegate().getIdentidad().getColor());

        // Only the shown balance gets the notice's credit. For example, stored 120 plus a transfer
        // of 50 shows 170, while the identity's own points are not changed here.
        if(puntos > 0) {
            _menu.setPuntos(getDelegate().getIdentidad().getPuntos() + puntos);
        }else{
            _menu.setPuntos(getDelegate().getIdentidad().getPuntos());
        }
    }

    /**
     * Closes an open scanner first. With no scanner it clears the task and opens the card list,
     * and it never calls the default back behavior.
     */
    @Override
    public void onBackPressed() {

        if(_qrScannerFragment != null) {
            getFragmentManager().beginTransaction().remove(_qrScannerFragment).commit();
            // Cleared so the next back press leaves the screen instead of trying to remove the
            // scanner again.
            _qrScannerFragment = null;
        } else {
            Intent i = new Intent(_context, TarjetasActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            _context.startActivity(i);
        }
    }

    //INTERFAZ QR SCANNER
    @Override
    public void closeScanner(Fragment f) {
        // Removes the fragment the scanner passes in, and clears the field so back navigation
        // works normally again.
        getFragmentManager().beginTransaction().remove(f).commit();
        _qrScannerFragment = null;
    }

    /**
     * Closes the scanner, then reads the text according to _usoQR and the markers it contains. Any
     * exception, including the InvalidParameterException thrown for bad codes, ends in a dialog
     * showing its message.
     */
    @Override
    public void getResult(Fragment f, String txt, String tipo) {
        // The scanner is removed before parsing, so it closes whether the code turns out valid or
        // not.
        getFragmentManager().beginTransaction().remove(f).commit();

        _qrScannerFragment = null;

        try {
            if(txt.isEmpty()) {
                throw new InvalidParameterException("El código QR está vacío.");
            }

            String[] campos;

            String suscripcion;
            int serie;
            long venta;
            String puntodeventa;
            long emision;

            // The "$" characters are escaped because split takes a regex. Text with no "$TICKET$"
            // marker gives a single field. Five markers give six fields, and field 0 is the text
            // before the first marker. Trailing empty fields are dropped by split, so a code
            // ending in a marker has fewer fields.
            campos = txt.split("\\$TICKET\\$");

            if (campos.length == 1) {
                // In send mode a code without ticket markers is treated as a card code.
                if(_usoQR == ENVIAR_RECOMPENSA){
                    campos = campos[0].split("\\$FIDELIZA\\$");

                    // A card code must split into exactly three parts on "$FIDELIZA$". The middle
                    // part is the value looked up on the server.
                    if(campos.length == 3){
                        getDelegate().showLoadingView(_context);

                        WSLauncher ws = new WSLauncher(_context, MenuActivity.this);

                        // tipobusqueda=0 is sent with the scanned value. The reply arrives as
                        // "/fitarjetas/gettarjeta" and opens the transfer confirmation.
                        String source = String.format("token=%s&valor=%s&tipobusqueda=0", URLEncoder.encode(getDelegate().getIdentidad().getToken(), "UTF-8"), campos[1]);

                        ws.sendGet("/fitarjetas/gettarjeta", source, null);
                    } else {
                        throw new InvalidParameterException("El código QR no es válido.");
                    }
                } else {
                    // In ticket mode the text is a compressed JSON ticket. Helpers.unZipString
                    // expands it before it is parsed.
                    String jsonTicket = Helpers.unZipString(campos[0]);

                    JSONObject ticket = new JSONObject(jsonTicket);
                    // Field F is a date with "T" between date and time. The "T" is replaced with a
                    // space so it fits the pattern "dd/MM/yyyy HH:mm:ss". The field is then
                    // overwritten with epoch milliseconds, and a date in any other form throws a
                    // ParseException.
                    String fecha = ticket.getString("F");
                    fecha = fecha.replace("T", " ");
                    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", new Locale("es", "ES"));
                    ticket.put("F", df.parse(fecha).getTime());

                    // The reply goes to a TicketWSHandler, not to this activity, so
                    // responseReceived never sees ticket results.
                    WSLauncher ws = new WSLauncher(_context, new TicketWSHandler());
                    JSONObject postData = new JSONObject();
                    postData.put("venta", ticket);
                    postData.put("token", getDelegate().getIdentidad().getToken());
                    ws.sendPost("/fimovimientos/fidelizarnuevaventa", null, postData, null);

                    Toast.makeText(_context, "Tícket enviado. Recibiendo respuesta...", Toast.LENGTH_SHORT).show();
                }
            } else if (campos.length == 6) {
                // Fields 1 to 5 are the subscription, series, sale number, point of sale and issue
                // value. A non-numeric series, sale or issue field throws NumberFormatException,
                // which the outer catch reports.
                suscripcion = campos[1];
                serie = Integer.parseInt(campos[2]);
                venta = Long.parseLong(campos[3]);

                puntodeventa = campos[4];
                emision = Long.parseLong(campos[5]);

                try {
                    // The text fields and the token are URL-encoded. The numeric fields are
                    // written with %d as they were parsed.
                    String source = String.format("token=%s&suscripcion=%s&serie=%d&venta=%d&puntodeventa=%s&emision=%d", URLEncoder.encode(getDelegate().getIdentidad().getToken(), "UTF-8"), URLEncoder.encode(suscripcion, "UTF-8"), serie,
                            venta, URLEncoder.encode(puntodeventa, "UTF-8"), emision);

                    WSLauncher ws = new WSLauncher(_context, new TicketWSHandler());
                    ws.sendPost("/fimovimientos/fidelizar", source, null, null);

                    Toast.makeText(_context, "Tícket enviado. Recibiendo respuesta...", Toast.LENGTH_SHORT).show();
                }catch(Exception ex){}

            }else{
                // Any field count other than 1 or 6 is rejected.
                throw new InvalidParameterException("El código QR no es válido.");
            }
        }
        catch (Exception ex){
            // The dialog shows the exception's message. Its positive button only dismisses it.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            alertDialog.setTitle(R.string.app_name);
            alertDialog.setMessage(ex.getMessage());

            alertDialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

            alertDialog.show();
        }
    }

    //INTERFAZ HELP DIALOG
    public void clickOnHelpButton(View v) {
        // The View parameter matches the signature Android requires for handlers wired through a
        // layout's onClick attribute.
        showHelpView();
    }

    //INTERFAZ WSLISTENER
    @Override
    public void responseReceived(JSONObject response, String tag, Object data) {
        // Success is decided by ServiceResponse. The tag is the request path, or "COMPRIMIR_URL",
        // and it decides which branch handles the reply.
        ServiceResponse resp = new ServiceResponse(response);

        try {
            if (resp.getSuccess()) {
                // Push registration results are only logged.
                if(tag.equals("/pushdevices/registrar")){
                    Log.e("MENU ACTIVITY", "DEVICE TOKEN ALMACENADO EN EL SERVIDOR");
                } else if (tag.equals("/fiplataformas/logo")) {

                    // The logo reply is saved as "<card id>.png" in the app's files directory.
                    // That path is stored on the platform, persisted, and the image is redrawn.
                    ActionObtenerLogoResponse logoResp = new ActionObtenerLogoResponse(_context, response);

                    File storedFile = new File(_context.getFilesDir(), String.format("%s.png", getDelegate().getIdentidad().getTarjeta().getId()));
                    try (FileOutputStream fos = new FileOutputStream(storedFile)) {

                        // The quality argument 100 has no effect for PNG, which is lossless. The
                        // try-with-resources block closes the stream even if compression throws.
                        logoResp.getLogo().compress(Bitmap.CompressFormat.PNG, 100, fos);

                    }

                    // The path is set on the in-memory platform first, and Update then writes that
                    // same object through DataBaseHelper.
                    getDelegate().getIdentidad().getTarjeta().getPlataforma().setLogo(storedFile.getPath());

                    Plataforma plataforma = new Plataforma(new DataBaseHelper(_context));
                    plataforma.Update(getDelegate().getIdentidad().getTarjeta().getPlataforma());

                    Handler h = new Handler();

                    // Drawn after a short delay, like the first logo draw in onResume, so the view
                    // has its measured height.
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _logo.setImageBitmap(getDelegate().getIdentidad().getLogo(_logo.getHeight()));
                        }
                    }, 100);
                } else if (tag.equals("COMPRIMIR_URL")){
                    // Builds a plain-text share intent from the invite template. The template is
                    // filled with the platform name, the invited-friend reward truncated to an int
                    // (25.0 becomes 25), the reward text and the shortened URL from the reply.
                    getDelegate().removeLoadingView();

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");

                    String msg = String.format(getResources().getString(R.string.invitar_usuario), getDelegate().getIdentidad().getPlataforma(), (int)getDelegate().getIdentidad().getTarjeta().getPlataforma().getRecompensaInvitado(),
                            getDelegate().getIdentidad().getTextoRecompensa(), resp.getShortenedURL());

                    sendIntent.putExtra(Intent.EXTRA_TEXT, msg);

                    startActivity(Intent.createChooser(sendIntent, "Invitar Amigo"));
                } else if (tag.equals("/fitarjetas/gettarjeta")){
                    getDelegate().removeLoadingView();

                    // Only the first card of the "response" array is used. Its Nombre and Numero
                    // fill a transfer fragment that opens in the confirm state.
                    JSONArray dataAsJSONArray = response.getJSONArray("response");

                    // An empty array shows a toast instead of the transfer screen.
                    if(dataAsJSONArray != null && dataAsJSONArray.length() > 0) {
                        JSONObject dataAsJSONObject = dataAsJSONArray.getJSONObject(0);

                        // optString falls back to "" when a key is missing, so the fragment can
                        // get empty name or number values.
                        String nombre = dataAsJSONObject.optString("Nombre", "");
                        String numero = dataAsJSONObject.optString("Numero", "");

                        TraspasoFragment traspasoFragment = new TraspasoFragment();
                        traspasoFragment.setListener(this);
                        traspasoFragment.setEstado(TraspasoFragment.CONFIRMAR_ENVIO);
                        traspasoFragment.setDestinatario(nombre);
                        traspasoFragment.setTarjetaDestino(numero);
                        getFragmentManager().beginTransaction().add(android.R.id.content, traspasoFragment).commit();
                    }else{
                        Toast.makeText(_context, "Error al validar la tarjeta.", Toast.LENGTH_LONG).show();
                    }
                } else if(tag.equals("/fitarjetas/gettarjetasong")){
                    getDelegate().removeLoadingView();

                    // Works like the single-card lookup, but the number is read from the field
                    // "Tarjeta" instead of "Numero".
                    JSONArray dataAsJSONArray = response.getJSONArray("response");

                    if(dataAsJSONArray != null && dataAsJSONArray.length() > 0) {
                        JSONObject dataAsJSONObject = dataAsJSONArray.getJSONObject(0);
                        String nombre = dataAsJSONObject.optString("Nombre", "");
                        String tarjeta = dataAsJSONObject.optString("Tarjeta", "");

                        TraspasoFragment traspasoFragment = new TraspasoFragment();
                        traspasoFragment.setListener(this);
                        traspasoFragment.setEstado(TraspasoFragment.CONFIRMAR_ENVIO);
                        traspasoFragment.setDestinatario(nombre);
                        traspasoFragment.setTarjetaDestino(tarjeta);
                        getFragmentManager().beginTransaction().add(android.R.id.content, traspasoFragment).commit();

                        // When more than one card comes back, a list fragment is added on top of
                        // the confirm fragment. It gets the whole array and receives the confirm
                        // fragment as its tarjeta listener.
                        if(dataAsJSONArray.length() > 1){
                            FragmentTarjetasTraspaso fragmentTarjetasTraspaso = new FragmentTarjetasTraspaso();
                            fragmentTarjetasTraspaso.setListener(this);
                            fragmentTarjetasTraspaso.setTarjetaListener(traspasoFragment);
                            fragmentTarjetasTraspaso.setTarjetasArray(dataAsJSONArray);
                            getFragmentManager().beginTransaction().add(android.R.id.content, fragmentTarjetasTraspaso).commit();
                        }
                    }else{
                        Toast.makeText(_context, "Error al validar la información.", Toast.LENGTH_LONG).show();
                    }
                }
            }else{
                // Replies with success false. Every branch except push registration closes the
                // loading view and shows a dialog. Only the card lookup shows the server's own
                // message.
                if(tag.equals("/pushdevices/registrar")){
                    Log.e("MENU_ACTIVITY", "NO SE HA PODIDO REGISTRAR EL DEVICE TOKEN EN EL SERVIDOR.");
                } else if (tag.equals("COMPRIMIR_URL")){
                    getDelegate().removeLoadingView();

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);

                    alertDialog.setTitle("¡ATENCIÓN!");
                    alertDialog.setMessage(String.format("Ha ocurrido algún problema al crear la invitación. Inténtelo de nuevo.\n\nSi el error persiste, contacte con el Servicio de Atención de %s.",
                            getDelegate().getIdentidad().getPlataforma()));

                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

                    alertDialog.create().show();

                } else if (tag.equals("/fitarjetas/gettarjeta")){
                    getDelegate().removeLoadingView();

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);

                    alertDialog.setTitle("¡ATENCIÓN!");
                    alertDialog.setMessage(resp.getMessage());

                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

                    alertDialog.create().show();
                } else if (tag.equals("/fitarjetas/gettarjetasong")){
                    getDelegate().removeLoadingView();

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);

                    alertDialog.setTitle("¡ATENCIÓN!");
                    alertDialog.setMessage(String.format("No se han podido recuperar las tarjetas de donaciones. Inténtelo de nuevo.\n\nSi el error persiste, contacte con el Servicio de Atención de %s.",
                            getDelegate().getIdentidad().getPlataforma()));

                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

                    alertDialog.create().show();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Handles requests that got no usable reply. The three user-started requests share one
     * connection-error dialog, and the logo request is ignored here.
     */
    @Override
    public void requestFinishedWithError(String message, String tag, Object data) {
        if(tag.equals("/pushdevices/registrar")){
            Log.e("MENU_ACTIVITY", "NO SE HA PODIDO REGISTRAR EL DEVICE TOKEN EN EL SERVIDOR.");
        } else if (tag.equals("COMPRIMIR_URL") || tag.equals("/fitarjetas/gettarjeta") || tag.equals("/fitarjetas/gettarjetasong")){
            // Removes the loading view those three requests show, so the screen does not stay
            // blocked.
            getDelegate().removeLoadingView();

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);

            alertDialog.setTitle("¡ATENCIÓN!");
            alertDialog.setMessage("No se ha podido conectar con el servidor. Por favor, inténtelo de nuevo.");

            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

            alertDialog.create().show();
        }
    }

    /**
     * Lays an overlay over the main layout with a label under each menu button. A full-size
     * transparent button removes the overlay on any tap.
     */
    private void showHelpView(){
        final RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.menu_main_layout);

        final RelativeLayout layout = new RelativeLayout(_context);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(Color.parseColor("#b5000000"));

        TextView txt = new TextView(_context);
        // Each label is 100 by 20 density-independent pixels, turned into pixels by the screen
        // density. For example, at density 2.0 it is 200 by 40 px, placed 20 px below the position
        // the menu reports for its key.
        txt.setLayoutParams(new RelativeLayout.LayoutParams((int)(Helpers.getScreenDensity(_context) * 100), (int)(Helpers.getScreenDensity(_context) * 20)));
        txt.setTextColor(Color.WHITE);
        txt.setGravity(Gravity.CENTER);
        txt.setTextSize(16.0f);
        txt.setText("Movimientos");
        txt.setX(_menu.getX("movs"));
        txt.setY(_menu.getY("movs") + Helpers.getScreenDensity(_context) * 10);

        layout.addView(txt);

        txt = new TextView(_context);
        txt.setLayoutParams(new RelativeLayout.LayoutParams((int)(Helpers.getScreenDensity(_context) * 100), (int)(Helpers.getScreenDensity(_context) * 20)));
        txt.setTextColor(Color.WHITE);
        txt.setGravity(Gravity.CENTER);
        txt.setTextSize(16.0f);
        txt.setText("Bonos");
        txt.setX(_menu.getX("bons"));
        txt.setY(_menu.getY("bons") + Helpers.getScreenDensity(_context) * 10);

        layout.addView(txt);

        txt = new TextView(_context);
        txt.setLayoutParams(new RelativeLayout.LayoutParams((int)(Helpers.getScreenDensity(_context) * 100), (int)(Helpers.getScreenDensity(_context) * 20)));
        txt.setTextColor(Color.WHITE);
        txt.setGravity(Gravity.CENTER);
        txt.setTextSize(16.0f);
        txt.setText("Promociones");
        txt.setX(_menu.getX("prom"));
        txt.setY(_menu.getY("prom") + Helpers.getScreenDensity(_context) * 10);

        layout.addView(txt);

        // The loyalty-ticket label is added only when the platform's fidelizar flag is 1.
        if(AppFideliza.getInstance().getIdentidad().getTarjeta().getPlataforma().getFidelizar() == 1) {
            txt = new TextView(_context);
            txt.setLayoutParams(new RelativeLayout.LayoutParams((int) (Helpers.getScreenDensity(_context) * 100), (int) (Helpers.getScreenDensity(_context) * 20)));
            txt.setTextColor(Color.WHITE);
            txt.setGravity(Gravity.CENTER);
            txt.setTextSize(16.0f);
            txt.setText("Fid. Ticket");
            txt.setX(_menu.getX("fid"));
            txt.setY(_menu.getY("fid") + Helpers.getScreenDensity(_context) * 10);

            layout.addView(txt);
        }

        // Added last, so it sits above the labels and takes every tap.
        Button b = new Button(_context);
        b.setLayoutParams(new RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT));
        b.setBackgroundColor(Color.TRANSPARENT);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the overlay's children and detaches it, so a later call builds a fresh
                // overlay.
                layout.removeAllViews();
                mainLayout.removeView(layout);
            }
        });

        layout.addView(b);

        mainLayout.addView(layout);
    }

    /**
     * Handles a notification for the current platform, looked up by the upper-cased platform name.
     * Bonus notices refresh the menu. Invitation and transfer notices add points to the menu, show
     * a dialog and remove the notice. Other types, and notices for other cards, are left in place.
     */
    public void updateNotifications(){
        Notificacion noti = getDelegate().getNotificaciones().get(getDelegate().getIdentidad().getTarjeta().getPlataforma().getNombre().toUpperCase());

        if(noti != null){
            AlertDialog.Builder builder;

            switch (noti.getTipo()){
                case "Bono":
                    _menu.updateNotifications();
                    break;

                case "Invitacion":
                    if(noti != null && noti.getTarjeta().equals(getDelegate().getIdentidad().getTarjeta().getNumeroTarjeta())){
                        // The host reward goes straight to the menu's balance, without the
                        // onResume path.
                        _menu.addPuntos(getDelegate().getIdentidad().getTarjeta().getPlataforma().getRecompensaAnfitrion());

                        builder = new AlertDialog.Builder(_context);

                        builder.setTitle("¡ENHORABUENA!").setMessage(noti.getMensaje()).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                        builder.create().show();

                        getDelegate().removeNotificacion(noti);
                    }
                    break;

                case "Traspaso":
                    if(noti != null && noti.getTarjeta().equals(getDelegate().getIdentidad().getTarjeta().getNumeroTarjeta())){
                        // Same parsing as in onResume: the amount is the second space-separated
                        // token after "enviado".
                        String msg = noti.getMensaje();
                        String[] msgs = msg.split("enviado");
                        String[] msgs2 = msgs[1].split(" ");
                        double puntos = Double.parseDouble(msgs2[1]);

                        _menu.addPuntos(puntos);

                        builder = new AlertDialog.Builder(_context);

                        builder.setTitle("¡ENHORABUENA!").setMessage(noti.getMensaje()).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                        builder.create().show();

                        getDelegate().removeNotificacion(noti);
                    }
                    break;
            }
        }
    }

    /**
     * Starts a scan of another card's code, and only when the identity has more than zero points.
     * Otherwise it shows a toast naming the reward text.
     */
    public void initQRScannerParaEnvio(){
        // Set before the permission check, so a grant arriving later opens the scanner in send
        // mode.
        _usoQR = ENVIAR_RECOMPENSA;

        if(getDelegate().getIdentidad().getPuntos() > 0) {
            // Check Permissions Now
            if (  ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // ask for permission
                solicitudPermisosCamara();
            } else {
                // we already have permission, so handle as normal
                _qrScannerFragment = new QRScannerFragmentV2();
                _qrScannerFragment.setTitle(String.format("Enviar %s", getDelegate().getIdentidad().getTextoRecompensa()));
                _qrScannerFragment.setTextoAyuda("Aproxime el código de la tarjeta.");
                _qrScannerFragment.setColor(getDelegate().getIdentidad().getColor());
                // The footer is shown only in send mode, both here and when the scanner opens
                // after a permission grant.
                _qrScannerFragment.setPieVisible(true);
                _qrScannerFragment.setScannerListener(MenuActivity.this);
                getFragmentManager().beginTransaction().add(android.R.id.content, _qrScannerFragment).commit();
            }
        }else{
            Toast.makeText(_context, String.format("No dispone de %s.", getDelegate().getIdentidad().getTextoRecompensa()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the transfer fragment in the COMPROBAR_ENVIO state with no recipient. The other paths
     * set a recipient and use CONFIRMAR_ENVIO.
     */
    public void initEnvioManual(){

        TraspasoFragment traspasoFragment = new TraspasoFragment();
        traspasoFragment.setListener(this);
        traspasoFragment.setEstado(TraspasoFragment.COMPROBAR_ENVIO);
        getFragmentManager().beginTransaction().add(android.R.id.content, traspasoFragment).commit();
    }

    /**
     * Shows the loading view before the request. The reply, under the tag
     * "/fitarjetas/gettarjetasong", removes it.
     */
    public void buscarTarjetasONG(){
        getDelegate().showLoadingView(_context);

        WSLauncher ws = new WSLauncher(_context, MenuActivity.this);
        String source;

        try {
            // URLEncoder with UTF-8 does not throw in practice, because UTF-8 is always available
            // on Java. The catch still removes the loading view so the screen cannot stay blocked.
            source = String.format("token=%s", URLEncoder.encode(getDelegate().getIdentidad().getToken(), "UTF-8"));
            ws.sendGet("/fitarjetas/gettarjetasong", source, null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            getDelegate().removeLoadingView();
        }
    }

    /**
     * Fetches the Firebase push token off the main thread. On the main thread it then sends the
     * token to the server together with the previously saved token, and saves the new one in
     * preferences.
     */
    private void obtenerDeviceToken(){
        new AsyncTask<Void,Void,Exception>(){
            private String deviceToken;

            // Returns the exception instead of throwing, so onPostExecute can tell success from
            // failure.
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    FirebaseInstanceId instanceID =  FirebaseInstanceId.getInstance();

                    deviceToken = instanceID.getToken();

                    return null;
                } catch(Exception e){
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception e) {
                if (e != null) {
                    Log.e("OBTENER_DEVICE_TOKEN", "Fallo al obtener el device token de GCM", e);
                } else {
                    Log.e("DEVICE_TOKEN", "Device token obtenido");

                    // A null saved token means none was stored yet. In that case the new token is
                    // also sent as "old".
                    String oldDeviceToken = getDelegate().getSavedDeviceToken();
                    WSLauncher ws = new WSLauncher(_context, MenuActivity.this);
                    JSONObject source = new JSONObject();
                    JSONObject data = new JSONObject();

                    try {
                        source.put("token", getDelegate().getIdentidad().getToken());

                        // For example, a first run with token T sends old=T and new=T. A later run
                        // with a changed token U sends old=T and new=U.
                        if(oldDeviceToken != null) {
                            data.put("old",getDelegate().getSavedDeviceToken());
                        }else{
                            data.put("old", deviceToken);
                        }

                        data.put("new", deviceToken);
                        data.put("plataforma","Android");
                        data.put("aplicacion", Helpers.GetNombreSuscripcion(_context));
                        data.put("tarjeta", getDelegate().getIdentidad().getTarjeta().getNumeroTarjeta());

                        source.put("data",data);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    //Solo guardamos el token si es nuevo o diferente al guardado
                    if ((oldDeviceToken != null && !oldDeviceToken.equals(deviceToken)) || oldDeviceToken == null) {
                        // The token is saved under "SAVED_DEVICE_TOKEN" in "USER_PREFS". apply()
                        // writes it asynchronously.
                        SharedPreferences sharedPref = getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("SAVED_DEVICE_TOKEN", deviceToken);
                        editor.apply();
                    }

                    // The registration is posted on every successful fetch, even when the token
                    // has not changed. Its result is only logged in the listener methods.
                    ws.sendPost("/pushdevices/registrar", null, source, null);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Connects the indexing client, then starts a view action. The action is rebuilt from
     * deepLinkURL and the same http URI that onStop uses.
     */
    @Override
    public void onStart() {
        super.onStart();

        client.connect();
        Uri deepLinkAppURI = Uri.parse(deepLinkURL);
        Action viewAction = Action.newAction(Action.TYPE_VIEW, "Menu Page", Uri.parse("http://host/path"), deepLinkAppURI);
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    /**
     * Ends the same action before disconnecting, the reverse of the order in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        Uri deepLinkAppURI = Uri.parse(deepLinkURL);
        Action viewAction = Action.newAction(Action.TYPE_VIEW, "Menu Page", Uri.parse("http://host/path"), deepLinkAppURI);
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    /**
     * Assigned in onCreate and read in onStart and onStop.
     */
    private String deepLinkURL;
    /**
     * Built in onCreate, and connected and disconnected in step with onStart and onStop.
     */
    private GoogleApiClient client;

    /*******************************************************************************************************************
     *
     * HELPERS
     *
     ******************************************************************************************************************/

    private static final int NOTIFICATION_PERMISSION_CODE = 123;

    /**
     * Asks for the camera permission with request code 2. When the platform says a rationale
     * should be shown, a dialog that cannot be cancelled explains why first, and its OK button
     * makes the request.
     */
    private void solicitudPermisosCamara() {
        Log.w("QRSCANNERFRAGMENTV2", "No se han concedido permisos a la cámara. Solicitándolos al usuario.");

        final String[] permisos = {android.Manifest.permission.CAMERA};

        // shouldShowRequestPermissionRationale is false both on the first request and after the
        // user chose not to be asked again. In both cases the request goes straight to the system.
        if ( !ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA) ) {
            ActivityCompat.requestPermissions(this, permisos, 2);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Cámara").setMessage("Se necesita acceder a la cámara para poder detectar códigos QR.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ActivityCompat.requestPermissions(MenuActivity.this, permisos, 2);
                    dialog.cancel();
                }
            });

            builder.create().show();
        }
    }

    /**
     * Opens the scanner when the camera is granted, labelled for the mode stored in _usoQR. Grant
     * is decided from the first entry of the arrays. A refusal shows a dialog pointing to the
     * device settings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.w("QRSCANNERFRAGMENTV2", "Callback de la solicitud de permisos de la cámara.");
        // Una solicitud cancelada llega con los arrays vacíos
        if ( permissions.length > 0 && grantResults.length > 0 && permissions[0].equals(android.Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
            _qrScannerFragment = new QRScannerFragmentV2();

            // With any _usoQR value other than these two, the scanner opens without a title or
            // help text.
            if(_usoQR == FIDELIZAR_TICKET){
                 _qrScannerFragment.setTitle("Fidelizar Ticket");
                _qrScannerFragment.setTextoAyuda("Aproxime el código del tícket a fidelizar.");
            }else if(_usoQR == ENVIAR_RECOMPENSA){
                _qrScannerFragment.setTitle(String.format("Enviar %s", getDelegate().getIdentidad().getTextoRecompensa()));
                _qrScannerFragment.setTextoAyuda("Aproxime el código de la tarjeta.");
                _qrScannerFragment.setPieVisible(true);
            }

            _qrScannerFragment.setColor(getDelegate().getIdentidad().getColor());
            _qrScannerFragment.setScannerListener(this);
            getFragmentManager().beginTransaction().add(android.R.id.content, _qrScannerFragment).commit();
        } else {
            // The dialog cannot be cancelled, so the user has to tap OK, and no scanner is opened.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Cámara").setMessage("No ha autorizado a la app FIDELIZA a acceder a la Cámara. No se puede iniciar el lector de códigos.\n\nPuede activar el acceso a " +
                    "la Cámara desde el menú de Ajustes de su dispositivo.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            builder.create().show();
        }
    }
}
