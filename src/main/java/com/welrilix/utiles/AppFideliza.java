/*
 * Shares app-wide state across activities: the signed-in Identidad, the activity on screen, the
 * side-menu options, notifications keyed by platform, cards found by QR and one loading dialog. It
 * also listens for side-menu clicks, turning each tapped MenuOpcion into a navigation, fragment or
 * dialog on the current activity. For invitations, a small AsyncTask builds the share link.
 * Activities must call setCurrentActivity when shown, since menu handling, dialogs and invitations
 * all use that reference. Screen views, events and caught exceptions go to Google Analytics
 * through one lazily created Tracker.
 */
package com.welrilix.utiles;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;

import com.welrilix.adapters.EnvioListAdapter;
import com.welrilix.entidades.Identidad;
import com.welrilix.entidades.MenuOpcion;
import com.welrilix.entidades.Notificacion;
import com.welrilix.entidades.Tarjeta;
import com.welrilix.fideliza.AppActivity;
import com.welrilix.fideliza.MenuActivity;
import com.welrilix.fideliza.PerfilActivity;
import com.welrilix.fideliza.R;
import com.welrilix.fideliza.TarjetasActivity;
import com.welrilix.fragments.AsociadosFragment;
import com.welrilix.fragments.DetalleTarjetaFragment;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Clase AppFideliza
 */
public class AppFideliza extends Application implements AdapterView.OnItemClickListener {


    /**
     * The setter stores the given list itself, so the caller and the application share the same
     * instance afterwards.
     */
    private ArrayList<Tarjeta> _tarjetasEncontradas = new ArrayList<>();

    //region Variables de instancia compartidas
    //-----------------------------------------------------------------------------
    private ProgressDialog loadingView;
    /**
     * Both statics are assigned in onCreate, so code without a Context can reach the application
     * through getInstance.
     */
    private static Context _context;
    private static AppFideliza singleton;
    private Identidad _identidad;
    private String _savedDeviceToken;
    /**
     * May be null; onItemClick ignores taps until an activity registers itself through
     * setCurrentActivity.
     */
    AppActivity _currentActivity;
    /**
     * Built on the first getOptions call; addOption and removeOption expect it to exist already.
     */
    private List<Object> _options;
    /**
     * Keyed by platform, so a new notification for the same platform replaces the earlier one.
     */
    private HashMap<String, Notificacion> _notificaciones = new HashMap<>();
    //endregion Variables de instancia compartidas

    //region Métodos para ser instanciado y accedido de forma singleton
    //-----------------------------------------------------------------------------
    public static AppFideliza getInstance() {
        // If called before onCreate, this creates an instance that Android never attached to a
        // Context; onCreate later overwrites singleton with the framework's instance.
        if (singleton == null) {
            singleton = new AppFideliza();
        }
        return singleton;
    }

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        _context = this;
        singleton = this;

        // Obtenemos el objeto de configuración para el Analytics de Google.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

        // Queued hits go out every 15 seconds; trackScreenView additionally forces a dispatch
        // straight away.
        analytics.setLocalDispatchPeriod(15); // intervalo de 15 segundos
    }
    //endregion Métodos para ser instanciado y accedido de forma singleton

    //region Menú de opciones
    //-----------------------------------------------------------------------------
    public List<Object> getOptions(Context context) {

        // The list is built once and reused, so the context argument and the subscription check
        // below only matter on the first call. Position 0 holds the string HEADER, not a
        // MenuOpcion, which is why onItemClick checks the item type before casting.
        if (_options == null) {
            _options = new ArrayList<>();

            // Añadir cabecera de la lista.
            _options.add("HEADER");

            int icon;

            icon = R.drawable.btn_perfil;
            _options.add(new MenuOpcion(icon, "Perfil", MenuOpcion.Tags.PERFIL));

            icon = R.drawable.btn_ver;
            _options.add(new MenuOpcion(icon, "Ver Tarjeta", MenuOpcion.Tags.VERTARJETA));

            // With the subscription restriction "servicioscolabora" the entry reads Asociados,
            // otherwise Comercios; both carry the same tag and open the same fragment.
            Boolean esServicioColabora = Helpers.RestriccionSuscripcion(this).equals("servicioscolabora");

            icon = R.drawable.ic_comercio;
            _options.add(new MenuOpcion(icon, esServicioColabora ? "Asociados" : "Comercios", MenuOpcion.Tags.VERASOCIADOS));

            icon = R.drawable.btn_cambiar;
            _options.add(new MenuOpcion(icon, "Cambiar Tarjeta", MenuOpcion.Tags.CAMBIARTARJETA));
        }
        return _options;
    }

    /**
     * getOptions must have run first, otherwise _options is null.
     */
    public List<Object> addOption(Context context, MenuOpcion option) {
        _options.add(option);
        return _options;
    }

    /**
     * Removal uses MenuOpcion.equals; when nothing matches, the list comes back unchanged.
     */
    public List<Object> removeOption(Context context, MenuOpcion option) {
        _options.remove(option);
        return _options;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Without a registered activity there is no drawer to close and nothing to start from, so
        // the tap is ignored.
        if (_currentActivity == null) return;
        _currentActivity.getDrawerLayout().closeDrawer(Gravity.RIGHT);
        // position indexes the same cached list the menu shows, HEADER at 0 included.
        Object item = getOptions(_context).get(position);
        if (item instanceof MenuOpcion) {
            MenuOpcion itemSelected;
            itemSelected = (MenuOpcion) getOptions(_context).get(position);
            Intent intent;

            switch (itemSelected.getTag()) {
                case PERFIL:

                    // Profile and options both open PerfilActivity and differ only in the OPCIONES
                    // extra. Nothing opens when PerfilActivity is already the current activity.
                    if (!(_currentActivity instanceof PerfilActivity)) {
                        intent = new Intent(_currentActivity, PerfilActivity.class);
                        intent.putExtra("OPCIONES", false);
                        _currentActivity.startActivity(intent);
                    }
                    break;
                case OPCIONES:
                    if (!(_currentActivity instanceof PerfilActivity)) {
                        intent = new Intent(_currentActivity, PerfilActivity.class);
                        intent.putExtra("OPCIONES", true);
                        _currentActivity.startActivity(intent);
                    }
                    break;
                case VERTARJETA: {
                    // Fragments receive the current activity as listener and are shown through its
                    // openFragment, so they stay within the current screen.
                    DetalleTarjetaFragment fragmentNuevo = new DetalleTarjetaFragment();
                    fragmentNuevo.setListener(_currentActivity);
                    _currentActivity.openFragment(fragmentNuevo);
                    break;
                }
                case CAMBIARTARJETA:
                    // TarjetasActivity becomes the only activity in the task, so Back from it
                    // leaves the app instead of returning to the previous card's screens.
                    intent = new Intent(_currentActivity, TarjetasActivity.class);

                    // Limpiamos todas las demás actividades.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    _currentActivity.startActivity(intent);
                    break;
                case TRASPASOPUNTOS:
                    // Only MenuActivity offers the transfer dialog. Row 0 of the adapter starts
                    // the QR scanner and row 1 calls buscarTarjetasONG; any other row just closes
                    // the dialog.
                    if (_currentActivity instanceof MenuActivity) {
                        final MenuActivity menuActivity = (MenuActivity)_currentActivity;

                        EnvioListAdapter myAdapter = new EnvioListAdapter(menuActivity);

                        new AlertDialog.Builder(menuActivity)
                                .setTitle(String.format("Envío %s", getIdentidad().getTextoRecompensa()))
                                .setAdapter(myAdapter, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0: {
                                                menuActivity.initQRScannerParaEnvio();
                                            }
                                            break;
                                            case 1: {
                                                menuActivity.buscarTarjetasONG();
                                            }
                                            break;
                                        }
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }).create().show();
                    }
                    break;
                case VERASOCIADOS: {
                    AsociadosFragment fragmentNuevo = new AsociadosFragment();
                    fragmentNuevo.setListener(_currentActivity);
                    fragmentNuevo.setContext(_currentActivity);
                    _currentActivity.openFragment(fragmentNuevo);
                    break;
                }
                case INVITARAMIGO:
                    // The explanation dialog shows until the user taps INVITAR AHORA once, which
                    // stores INFO_INVITAR_FLAG as true so later taps go straight to
                    // lanzarInvitacion. Dismissing it any other way leaves the flag false, and it
                    // appears again next time.
                    SharedPreferences sharedpreferences = getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
                    Boolean infoInvitarMostrada = sharedpreferences.getBoolean("INFO_INVITAR_FLAG", false);

                    if (!infoInvitarMostrada) {
                        // The host reward is cast to int for %d, so a reward of 2.5 is shown as 2.
                        new AlertDialog.Builder(AppFideliza.this.getCurrentActivity())
                            .setTitle("¡INVITA A UN AMIGO!")
                            .setMessage(String.format("Consigue %d %s por cada nuevo amigo que traigas a %s",
                                    (int)AppFideliza.this.getIdentidad().getTarjeta().getPlataforma().getRecompensaAnfitrion(),
                                    AppFideliza.this.getIdentidad().getTextoRecompensa(),
                                    AppFideliza.this.getIdentidad().getPlataforma()))
                            .setPositiveButton("INVITAR AHORA", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences sharedpreferences = getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedpreferences.edit();
                                    editor.putBoolean("INFO_INVITAR_FLAG", true);
                                    // commit writes synchronously, so the flag is stored before
                                    // the invitation flow starts.
                                    editor.commit();

                                    lanzarInvitacion();
                                    dialog.cancel();
                                }
                            })
                            .setIcon(R.mipmap.ic_launcher)
                            .create().show();
                    } else {
                        lanzarInvitacion();
                    }

                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Both the platform's sign-up URL and the card's reference code are needed. If either is null,
     * empty or a single space, the method returns without any message.
     */
    private void lanzarInvitacion() {
        final String url = getIdentidad().getTarjeta().getPlataforma().getUrlAltaClientes();
        final String codRef = getIdentidad().getTarjeta().getCodigoReferencia();

        if ((url != null && !url.isEmpty() && !url.equals(" "))
                && (codRef != null && !codRef.isEmpty() && !codRef.equals(" ")) ) {
            // Every later path dismisses this dialog, either in ExpandURLTask.onPostExecute or in
            // the catch below.
            showLoadingView(getCurrentActivity());

            try {
                // new URL throws MalformedURLException for text without a known protocol, such as
                // "alta.html", which ends in the error dialog below.
                new ExpandURLTask(codRef).execute(new URL(url));
            } catch (MalformedURLException e) {
                AppFideliza.this.removeLoadingView();
                new AlertDialog.Builder(AppFideliza.this.getCurrentActivity())
                        .setTitle("¡ATENCIÓN!")
                        .setMessage(String.format("Ha ocurrido algún problema al crear la invitación. Inténtelo de nuevo.\n\n" +
                                "Si el error persiste, contacte con el Servicio de Atención de %s.", AppFideliza.this.getIdentidad().getPlataforma()))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create().show();
            }

        }
    }

    /**
     * The background step only returns the URL's text. onPostExecute then runs on the UI thread,
     * rewrites the query to carry the reference code and opens the share chooser.
     */
    private class ExpandURLTask extends AsyncTask<URL, Integer, String> {
        private String _codRef;

        public ExpandURLTask(String codRef) {
            _codRef = codRef;
        }

        @Override
        protected String doInBackground(URL... params) {
            return params[0].toString();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // this method executes in UI thread, can modify UI
        }

        @Override
        protected void onPostExecute(String longURL) {
            if (longURL != null)
            {
                try {
                    String[] parts = null;

                    // Primer formato de URL...
                    parts = longURL.split("\\?token\\=");
                    // With exactly one ?token=, the query is replaced by codref plus the
                    // platform's subscription. Example: "alta?token=abc" with codref R1 and
                    // subscription S becomes "alta?codref=R1&suscripcion=S". More than one ?token=
                    // leaves an empty link.
                    if (parts.length == 2) longURL = String.format("%s?codref=%s&suscripcion=%s", parts[0], _codRef, AppFideliza.this.getIdentidad().getTarjeta().getPlataforma().getSuscripcion());
                    // Segundo formato de URL...
                    else if (parts.length == 1) {
                        // Without ?token=, the text must contain ?suscripcion=; its value is kept
                        // and codref goes before it, so "alta?suscripcion=S" becomes
                        // "alta?codref=R1&suscripcion=S". If ?suscripcion= is absent, parts[1]
                        // throws, the catch logs it and the unchanged URL is shared.
                        parts = parts[0].split("\\?suscripcion\\=");
                        longURL = String.format("%s?codref=%s&suscripcion=%s", parts[0], _codRef, parts[1]);
                    }
                    else longURL = "";
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // The dialog is closed before the chooser opens, even if building the share
                    // text then fails.
                    AppFideliza.this.removeLoadingView();

                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");

                    // The invitar_usuario resource is filled with platform, guest reward as an
                    // integer, reward label and the rewritten link, in that order.
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                            String.format(AppFideliza.this.getResources().getString(R.string.invitar_usuario),
                                    AppFideliza.this.getIdentidad().getPlataforma(),
                                    (int)AppFideliza.this.getIdentidad().getTarjeta().getPlataforma().getRecompensaInvitado(),
                                    AppFideliza.this.getIdentidad().getTextoRecompensa(),
                                    longURL)
                    );

                    // startActivity runs on the application Context, not an Activity, so both the
                    // share intent and the chooser need FLAG_ACTIVITY_NEW_TASK.
                    sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    Intent chooserIntent = Intent.createChooser(sharingIntent,"Invitar Amigo");
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(chooserIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else {
                AppFideliza.this.removeLoadingView();
                new AlertDialog.Builder(AppFideliza.this.getCurrentActivity())
                        .setTitle("¡ATENCIÓN!")
                        .setMessage(String.format("Ha ocurrido algún problema al crear la invitación. Inténtelo de nuevo.\n\n" +
                                "Si el error persiste, contacte con el Servicio de Atención de %s.", AppFideliza.this.getIdentidad().getPlataforma()))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create().show();
            }
        }
    }


    public AppActivity getCurrentActivity() {
        return _currentActivity;
    }

    public void setCurrentActivity(AppActivity currentActivity) {
        this._currentActivity = currentActivity;
    }
    //endregion Menú de opciones

    //region Gestión de carga
    //-----------------------------------------------------------------------------
    public void showLoadingView(Context context) {
        // One dialog is shared app-wide and is bound to the context passed when it was first
        // created; later calls reuse it. setContentView comes after show so the custom layout
        // replaces the dialog's standard content instead of being overwritten by it.
        if (loadingView == null) {
            loadingView = new ProgressDialog(context, android.R.style.Theme_Translucent);
            loadingView.show();
            loadingView.setContentView(R.layout.custom_loading_view);
        } else loadingView.show();
    }

    public void removeLoadingView(){
        // Clearing the reference lets the next showLoadingView build a new dialog for whichever
        // context is passed then.
        if (loadingView != null) {
            loadingView.dismiss();
            loadingView = null;
        }
    }
    //endregion Gestión de carga

    //region Gestionar variables compartidas
    //-----------------------------------------------------------------------------
    public Identidad getIdentidad() {

        // Falls back to Identidad.getDefault while no identity has been set.
        if (_identidad != null) return _identidad;
        else return Identidad.getDefault();

    }

    public void setIdentidad(Identidad identidad) {
        _identidad = identidad;
    }

    public String getSavedDeviceToken() {
        // Read from USER_PREFS once and then cached. While the key is absent the value stays null,
        // and the preferences are read again on every call.
        if (_savedDeviceToken == null)
            _savedDeviceToken = getSharedPreferences("USER_PREFS", MODE_PRIVATE).getString("SAVED_DEVICE_TOKEN", null);
        return _savedDeviceToken;
    }

    /**
     * synchronized so that concurrent first calls create one Tracker, configured from the
     * app_tracker XML resource.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            mTracker = analytics.newTracker(R.xml.app_tracker);
        }

        return mTracker;
    }

    /**
     * Llamar este método en los diferentes "StartActivity" para dejar una referencia al log de Google Analytics.
     * @param screenName Nombre de la pantalla activa.
     */
    public void trackScreenView(String screenName) {
        Tracker t = getDefaultTracker();

        // Establecemos el nombre de la pantalla.
        t.setScreenName(screenName);

        // Después mandamos los datos a Google Analytics.
        t.send(new HitBuilders.ScreenViewBuilder().build());
        // Sends queued hits now instead of waiting for the 15-second period set in onCreate.
        GoogleAnalytics.getInstance(this).dispatchLocalHits();
    }

    /**
     * Método para llevar un log de las excepciones capturadas por Google Analytics.
     * @param e Excepción para persistir.
     */
    public void trackException(Exception e) {
        // A null exception is ignored; the hit waits for the next scheduled dispatch.
        if (e != null) {
            Tracker t = getDefaultTracker();

            t.send(new HitBuilders.ExceptionBuilder()
                    .setDescription(
                            new StandardExceptionParser(this, null) // Contexto y parámetro de información adicional.
                                    .getDescription(Thread.currentThread().getName(), // Nombre del hilo.
                                            e)) // Excepción a persistir.
                    .setFatal(false) // Indica que no es fatal.
                    .build());
        }
    }

    public void trackEvent(String category, String action, String label) {
        Tracker t = getDefaultTracker();

        // Unlike trackScreenView, no immediate dispatch is forced; the event goes out with the
        // next scheduled one.
        t.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public HashMap<String, Notificacion> getNotificaciones() { return _notificaciones; }

    public void addNotificacion(Notificacion notificacion) {
        if (notificacion == null) return;
        // The map is re-created if it is null, and an entry with the same platform key is
        // replaced.
        if (_notificaciones == null) _notificaciones = new HashMap<>();
        _notificaciones.put(notificacion.getPlataforma(), notificacion);
    }

    public void removeNotificacion(Notificacion notificacion) {
        if (notificacion == null) return;
        // Only this platform's entry is removed, but cancelAll clears every notification this app
        // has posted, and only when the map held at least one entry.
        if (_notificaciones != null && _notificaciones.size() > 0) {
            _notificaciones.remove(notificacion.getPlataforma());
            NotificationManager notificationManager = (NotificationManager)AppFideliza.this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
    }
    //endregion Gestionar variables compartidas

    // region Variable Tarjetas encontradas en QR
    public ArrayList<Tarjeta> getTarjetasEncontradas() {
        return _tarjetasEncontradas;
    }

    public void setTarjetasEncontradas(ArrayList<Tarjeta> tarjetas) {
        this._tarjetasEncontradas = tarjetas;
    }
    // endregion
}
