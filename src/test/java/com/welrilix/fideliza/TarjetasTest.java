/*
 * Robolectric tests of the card screens: adding a card by hand or by QR, the grouped list and its
 * logos, choosing a card, where startup goes, keeping cards from an older database, the detail
 * view's codes and deleting a card. Each test runs against the stub server the base class starts
 * and stops around it. Tests drive the activities through their views and dialogs, wait with
 * esperar for asynchronous server responses, and then check the saved state three ways: the cards
 * table through DataBaseHelper, the USER_PREFS preferences and the latest AlertDialog's message.
 */
package com.welrilix.fideliza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

import com.welrilix.customViews.PlataformaView;
import com.welrilix.customViews.TarjetaView;
import com.welrilix.entidades.Plataforma;
import com.welrilix.entidades.Tarjeta;
import com.welrilix.entidades.TarjetaQR;
import com.welrilix.fragments.DetalleTarjetaFragment;
import com.welrilix.fragments.QRScannerFragmentV2;
import com.welrilix.services.actions.ActionValidarTarjetaState;
import com.welrilix.utiles.AppFideliza;
import com.welrilix.utiles.DataBaseHelper;
import com.welrilix.utiles.RijndaelCrypt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Each test starts from an empty app state plus its own server, so tests that need stored cards
 * create them first, mostly with guardarPorEnlace.
 */
public class TarjetasTest extends PruebaApp {

    @Test
    public void agregarTarjetaAManoGuardaLaTarjetaYAbreLaLista() throws Exception {
        // The HAYTARJETAS extra is false here (see abrirAgregar).
        AgregarTarjetaActivity agregar = abrirAgregar();
        agregar.findViewById(R.id.agregar_tarjeta_manual).performClick();
        esperar(() -> agregar.findViewById(R.id.agregar_tarjeta_manual_validar) != null);

        // Validating with every field empty must stop in the activity: a toast, the form still
        // open and no request recorded by the server.
        agregar.findViewById(R.id.agregar_tarjeta_manual_validar).performClick();
        assertEquals("Por favor, introduzca un número de tarjeta.", ShadowToast.getTextOfLatestToast());
        assertNotNull("el formulario sigue abierto", agregar.findViewById(R.id.agregar_tarjeta_manual_validar));
        assertTrue(servidor.llamadas().isEmpty());

        rellenarFormulario(agregar, "6001000011", "cafesol", "ana", "otra");
        // A wrong password reaches the server, which refuses it; the refusal is shown as a dialog
        // and nothing is written to the cards table.
        esperar(() -> "La tarjeta, el usuario o la contraseña no son correctos.".equals(mensaje()));
        assertTrue(guardadas().isEmpty());

        // The manual form is opened again before the retry with the right password.
        agregar.findViewById(R.id.agregar_tarjeta_manual).performClick();
        esperar(() -> agregar.findViewById(R.id.agregar_tarjeta_manual_validar) != null);
        rellenarFormulario(agregar, "6001000011", "cafesol", "ana", "sol1234");
        // Success is detected by a started activity rather than a dialog; that intent is later
        // built by siguiente, which checks that it targets TarjetasActivity.
        esperar(() -> shadowOf(agregar).peekNextStartedActivity() != null);

        Tarjeta ana = guardadas().get(0);
        assertEquals("6001000011", ana.getNumeroTarjeta());
        assertEquals("Tarjeta Ana García", ana.getDescripcion());
        assertEquals("Cafeterías Sol", ana.getPlataforma().getNombre());
        TarjetasActivity lista = abrirLista(siguiente(agregar, TarjetasActivity.class));
        assertEquals("[Tarjeta Ana García]", textos(lista).toString());
    }

    @Test
    public void agregarTarjetaPorQRGuardaLaTarjeta() throws Exception {
        // Camera permission is granted up front, so the message below comes only from the empty
        // result arrays, not from a missing grant.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AgregarTarjetaActivity agregar = abrirAgregar();
        // A cancelled permission request arrives with empty arrays.
        agregar.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertTrue(mensaje().startsWith("No ha autorizado a la app FIDELIZA a acceder a la Cámara."));

        QRScannerFragmentV2 escaner = abrirEscaner(agregar);
        // A bare card number is not a TarjetaQR payload, so the scanner result is rejected without
        // any card being saved.
        agregar.getResult(escaner, "6001000011", "QR_CODE");
        assertEquals("El código QR no es válido.", mensaje());

        escaner = abrirEscaner(agregar);
        // A full payload from another platform is accepted and the card is saved with the
        // description and platform name the server returns.
        agregar.getResult(escaner, TarjetaQR.toQR(new TarjetaQR("7002000011", "libnorte", "pedro", "norte1")), "QR_CODE");
        esperar(() -> shadowOf(agregar).peekNextStartedActivity() != null);
        assertEquals(TarjetasActivity.class.getName(), shadowOf(agregar).getNextStartedActivity().getComponent().getClassName());
        Tarjeta pedro = guardadas().get(0);
        assertEquals("7002000011", pedro.getNumeroTarjeta());
        assertEquals("Tarjeta Pedro Jiménez", pedro.getDescripcion());
        assertEquals("Librerías Norte", pedro.getPlataforma().getNombre());
    }

    @Test
    public void laListaAgrupaLasTarjetasPorPlataformaYTraeLosLogos() throws Exception {
        // Two of the three cards share a platform, so the list must show two platform groups, the
        // shared one holding both cards in the order they were saved.
        guardarPorEnlace("cafesol", "6001000011", "ana", "sol1234");
        guardarPorEnlace("libnorte", "7002000011", "pedro", "norte1");
        guardarPorEnlace("cafesol", "6001000033", "marta", "marta99");

        TarjetasActivity lista = abrirLista();
        List<PlataformaView> plataformas = plataformas(lista);
        assertEquals(2, plataformas.size());
        assertEquals("Cafeterías Sol", plataformas.get(0).getPlataforma().getNombre());
        assertEquals("[Tarjeta Ana García, Tarjeta Marta Sánchez]", textos(plataformas.get(0)).toString());
        assertEquals("Librerías Norte", plataformas.get(1).getPlataforma().getNombre());
        assertEquals("[Tarjeta Pedro Jiménez]", textos(plataformas.get(1)).toString());

        // Logos arrive after the list is drawn, so the test waits until both ImageViews are
        // visible and hold a bitmap.
        esperar(() -> logoVisible(plataformas.get(0)) && logoVisible(plataformas.get(1)));
        // Every stored platform's logo field must be a path to an existing file once the logos are
        // shown.
        for (Plataforma p : new Plataforma(new DataBaseHelper(contexto())).Get())
            assertTrue(p.getLogo(), new File(p.getLogo()).isFile());
        // Every query closed its cursor: no cursor window is left open.
        for (Throwable abierto : ShadowCloseGuard.getErrors())
            assertFalse(Log.getStackTraceString(abierto), Log.getStackTraceString(abierto).contains("CursorWindow"));
    }

    @Test
    public void elegirUnaTarjetaLaValidaYAbreElMenu() throws Exception {
        guardarPorEnlace("libnorte", "7002000011", "pedro", "norte1");
        TarjetasActivity lista = abrirLista();
        // No card is active before the first selection.
        assertEquals("", prefs().getString("ACTIVE", ""));

        // The tap on the first card of the first platform validates it with the server; on success
        // the menu opens, the app identity holds that card and its points, and ACTIVE stores the
        // serialized validation state.
        boton(lista, 0).performClick();
        esperar(() -> shadowOf(lista).peekNextStartedActivity() != null);
        assertEquals(MenuActivity.class.getName(), shadowOf(lista).getNextStartedActivity().getComponent().getClassName());
        assertEquals("7002000011", AppFideliza.getInstance().getIdentidad().getTarjeta().getNumeroTarjeta());
        assertEquals(80.0, AppFideliza.getInstance().getIdentidad().getPuntos(), 0);
        assertEquals("pedro", new ActionValidarTarjetaState(prefs().getString("ACTIVE", "")).getUsuario());

        Tarjeta pedro = guardadas().get(0);
        // The stored password is changed so that a fresh list sends credentials the server
        // refuses.
        pedro.setPassword("otra");
        new Tarjeta(new DataBaseHelper(contexto())).Update(pedro);
        TarjetasActivity otra = abrirLista();
        boton(otra, 0).performClick();
        esperar(() -> "La tarjeta seleccionada no es válida.".equals(mensaje()));

        // With the server stopped, the same tap on the first list can only fail in transport. The
        // earlier getNextStartedActivity call consumed the menu intent, so a null here means that
        // no new activity was started.
        servidor.detener();
        boton(lista, 0).performClick();
        esperar(() -> "No se ha podido comunicar con el servidor. Por favor, inténtelo de nuevo.".equals(mensaje()));
        assertNull(shadowOf(lista).getNextStartedActivity());
    }

    @Test
    public void elInicioConTarjetaActivaLaRevalidaYAbreElMenu() throws Exception {
        guardarPorEnlace("cafesol", "6001000011", "ana", "sol1234");
        // A link alone both saves the card and writes ACTIVE, which is what lets startup skip the
        // list.
        assertEquals("6001000011", guardadas().get(0).getNumeroTarjeta());
        assertEquals("ana", new ActionValidarTarjetaState(prefs().getString("ACTIVE", "")).getUsuario());

        // arrancar revalidates the active card, and the points come from the server's answer for
        // it.
        assertEquals(MenuActivity.class.getName(), arrancar());
        assertEquals(120.0, AppFideliza.getInstance().getIdentidad().getPuntos(), 0);
    }

    @Test
    public void elInicioSinTarjetaActivaAbreLaListaYReintentaCredencialesAntiguas() throws Exception {
        guardarPorEnlace("cafesol", "6001000022", "luis", "nueva2024");
        // Clearing the preferences removes ACTIVE, so startup has no card to revalidate.
        prefs().edit().clear().commit();
        assertEquals(TarjetasActivity.class.getName(), arrancar());

        // ACTIVE holds an outdated password while the saved card has the current one; startup
        // still reaches the menu, and afterwards ACTIVE holds the saved card's password.
        prefs().edit().putString("ACTIVE", new ActionValidarTarjetaState("cafesol", "6001000022", "luis", "vieja2023").toString()).commit();
        assertEquals(MenuActivity.class.getName(), arrancar());
        assertEquals("nueva2024", new ActionValidarTarjetaState(prefs().getString("ACTIVE", "")).getPwd());

        // The alerts of a bad link or a refused card stay until they are closed; then the card list opens.
        Intent enlace = new Intent(Intent.ACTION_VIEW, Uri.parse("fideliza://tarjeta/6001000011"));
        // A link whose payload is a bare number is reported as invalid, and the list opens only
        // once the alert is dismissed.
        cierraYAbreLaLista(Robolectric.buildActivity(SplashScreenActivity.class, enlace).setup().get(), "En enlace no es válido.");
        enlace = new Intent(Intent.ACTION_VIEW, Uri.parse("fideliza://tarjeta/" + TarjetaQR.toQR(new TarjetaQR("6001000011", "cafesol", "ana", "otra"))));
        cierraYAbreLaLista(Robolectric.buildActivity(SplashScreenActivity.class, enlace).setup().get(), "La tarjeta, el usuario o la contraseña no son correctos.");

        // The 1002 data is read with the app's key even after a cipher with another key was made.
        RijndaelCrypt app = new RijndaelCrypt(contexto().getString(R.string.Rijndael_key));
        // The cipher made with the app's resource key must still decrypt its own output after a
        // second RijndaelCrypt is built with a different key.
        String cifrado = app.encrypt("nueva2024".getBytes());
        new RijndaelCrypt("0123456789abcdef");
        assertEquals("nueva2024", app.decrypt(cifrado));
    }

    /** A card of another platform with the same server id does not take the place of the linked one. */
    @Test
    public void elEnlaceEntraConSuTarjetaAunqueOtraPlataformaTengaElMismoId() throws Exception {
        // The platform row uses local id 2, and the card inserted next points to that platform
        // through its last argument.
        new Plataforma(new DataBaseHelper(contexto())).Insert(new Plataforma(2, "Librerías Norte", "libnorte", "", "#2E86C1", 0, 0, 0, 0, 0.0, 0.0, ""));
        new Tarjeta(new DataBaseHelper(contexto())).Insert(new Tarjeta(0, 101, "Otra", "pedro", "norte1", "7002000011", "", 2));
        // The link's card is saved beside the existing one, and the identity must hold the link's
        // card number, not the other one.
        guardarPorEnlace("cafesol", "6001000011", "ana", "sol1234");
        assertEquals("6001000011", AppFideliza.getInstance().getIdentidad().getTarjeta().getNumeroTarjeta());
    }

    /** A phone that kept its cards in a version 3 database (a platform without colour) updates the app: the cards are still listed. */
    @Test
    public void elInicioConservaLasTarjetasDeUnaBaseDeDatosDeLaVersion3() throws Exception {
        // The file is created under the name the app's database uses, with the tables and columns
        // an older schema had, so that the app opens it as an existing database.
        File ruta = contexto().getDatabasePath("FidelizaDB");
        ruta.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(ruta, null);
        db.execSQL("CREATE TABLE Plataformas(PlataformaId INTEGER PRIMARY KEY AUTOINCREMENT,Nombre TEXT,Suscripcion TEXT,Logo TEXT,ColorCorporativo TEXT, Fidelizar INTEGER, PlazoFidelizar INTEGER)");
        db.execSQL("CREATE TABLE Tarjetas(IdRegistro INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,TarjetaId INTEGER,Descripcion TEXT,Usuario TEXT,Password TEXT,NumeroTarjeta TEXT,IdPlataforma INTEGER,FOREIGN KEY(IdPlataforma) REFERENCES Plataformas(PlataformaId) ON DELETE CASCADE)");
        db.execSQL("INSERT INTO Plataformas VALUES (2, 'Librerías Norte', 'libnorte', '', '', 0, 0)");
        db.execSQL("INSERT INTO Tarjetas VALUES (1, 201, 'Mi librería', 'pedro', 'norte1', '7002000011', 2)");
        // Version 3 is stamped on the file so that the app's helper treats it as an older database
        // when it is opened.
        db.setVersion(3);
        db.close();

        // Startup has no ACTIVE entry here, so it opens the list, and the card from the old file
        // must still be listed with its description.
        assertEquals(TarjetasActivity.class.getName(), arrancar());
        assertEquals("[Mi librería]", textos(abrirLista()).toString());
    }

    /** On a present-day phone (xxhdpi), drawn as on screen: a cashier's reader reads the codes off the phone. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void verUnaTarjetaMuestraSusCodigosYGuardaLaDescripcion() throws Exception {
        // Reading codes from pixels depends on the NATIVE graphics mode and the screen qualifiers
        // set on this test.
        guardarPorEnlace("cafesol", "6001000011", "ana", "sol1234");
        TarjetasActivity lista = abrirLista();

        // A long press opens a dialog; its positive button opens DetalleTarjetaFragment, which the
        // test waits for until its view exists.
        boton(lista, 0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> lista.getCurrentFragment() instanceof DetalleTarjetaFragment && lista.getCurrentFragment().getView() != null);
        View detalle = lista.getCurrentFragment().getView();
        assertEquals("6001000011", ((TextView) detalle.findViewById(R.id.fragment_detalle_tarjeta_num_tarjeta)).getText().toString());
        // The QR is decoded straight from the ImageView's bitmap and must equal the stored card's
        // payload, while the barcode is decoded from the view as drawn on screen.
        assertEquals(TarjetaQR.toQR(guardadas().get(0)), leer(imagen(detalle, R.id.fragment_detalle_tarjeta_qr)));
        assertEquals("6001000011", leer(pantalla(detalle, R.id.fragment_detalle_tarjeta_barcode)));

        ((EditText) detalle.findViewById(R.id.fragment_detalle_tarjeta_descripcion)).setText("Mi café");
        // Leaving the detail asks for confirmation, and the positive answer saves the edited
        // description to the database and the list.
        detalle.findViewById(R.id.titlebar_back).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> lista.getCurrentFragment() == null);
        assertEquals("Mi café", guardadas().get(0).getDescripcion());
        assertEquals("[Mi café]", textos(lista).toString());
    }

    @Test
    public void eliminarUnaTarjetaLaQuitaYAnulaElDispositivo() throws Exception {
        guardarPorEnlace("cafesol", "6001000011", "ana", "sol1234");
        guardarPorEnlace("libnorte", "7002000011", "pedro", "norte1");
        TarjetasActivity lista = abrirLista();

        // In the long-press dialog the negative button leads to deletion; a second dialog asks for
        // confirmation before anything is removed.
        boton(lista, 0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        esperar(() -> "Está a punto de eliminar la tarjeta permanentemente. ¿Está seguro?".equals(mensaje()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Deletion is complete once the server has recorded the device cancel request; only the
        // second platform's card remains, both stored and listed.
        esperar(() -> servidor.llamadas().contains("POST /pushdevices/anular"));
        assertEquals(1, guardadas().size());
        assertEquals("7002000011", guardadas().get(0).getNumeroTarjeta());
        assertEquals("[Tarjeta Pedro Jiménez]", textos(lista).toString());
    }

    // --- helpers ---

    private Context contexto() {
        // The tests read the app's database and preferences through this context.
        return RuntimeEnvironment.getApplication();
    }

    /**
     * USER_PREFS is where the ACTIVE entry is read from and cleared.
     */
    private SharedPreferences prefs() {
        return contexto().getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
    }

    /**
     * A new DataBaseHelper is built on each call, so the cards are read from the database as it
     * stands now, not from a cached list.
     */
    private ArrayList<Tarjeta> guardadas() {
        return new Tarjeta(new DataBaseHelper(contexto())).Get();
    }

    /**
     * Returns null when there is no dialog or it has no message, so esperar can keep polling;
     * callers put the expected text first in equals.
     */
    private String mensaje() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || shadowOf(d).getMessage() == null ? null : shadowOf(d).getMessage().toString();
    }

    private AgregarTarjetaActivity abrirAgregar() {
        // The HAYTARJETAS extra is set to false for every test that adds a card.
        Intent intent = new Intent(contexto(), AgregarTarjetaActivity.class).putExtra("HAYTARJETAS", false);
        return Robolectric.buildActivity(AgregarTarjetaActivity.class, intent).setup().get();
    }

    /**
     * Fills the four fields and taps validate; the result arrives asynchronously, so callers wait
     * for a dialog or a started activity.
     */
    private void rellenarFormulario(AgregarTarjetaActivity agregar, String numero, String plataforma, String usuario, String pwd) {
        ((EditText) agregar.findViewById(R.id.agregar_tarjeta_manual_numtarjeta)).setText(numero);
        ((EditText) agregar.findViewById(R.id.agregar_tarjeta_manual_plataforma)).setText(plataforma);
        ((EditText) agregar.findViewById(R.id.agregar_tarjeta_manual_usuario)).setText(usuario);
        ((EditText) agregar.findViewById(R.id.agregar_tarjeta_manual_contrasena)).setText(pwd);
        agregar.findViewById(R.id.agregar_tarjeta_manual_validar).performClick();
    }

    /** Taps read with no description: it warns, and "MÁS TARDE" opens the reader. */
    private QRScannerFragmentV2 abrirEscaner(AgregarTarjetaActivity agregar) throws Exception {
        // The read button sits inside an included layout, so it is looked up through its
        // container.
        agregar.findViewById(R.id.agregar_tarjeta_manual_btnleer).findViewById(R.id.button_scanner_btn).performClick();
        assertEquals("No has introducido una descripción para tu tarjeta.", mensaje());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The scanner fragment is placed in the window's content view, which is where it is waited
        // for and fetched from.
        esperar(() -> agregar.getFragmentManager().findFragmentById(android.R.id.content) instanceof QRScannerFragmentV2);
        return (QRScannerFragmentV2) agregar.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Saves the card the way a link with its QR does (and leaves it ACTIVE). */
    private void guardarPorEnlace(String suscripcion, String tarjeta, String usuario, String pwd) throws Exception {
        String qr = TarjetaQR.toQR(new TarjetaQR(tarjeta, suscripcion, usuario, pwd));
        Intent enlace = new Intent(Intent.ACTION_VIEW, Uri.parse("fideliza://tarjeta/" + qr));
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, enlace).setup().get();
        esperar(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // The started intent is taken but never built, so the test goes on without opening the
        // next activity.
        shadowOf(splash).getNextStartedActivity();
    }

    private void cierraYAbreLaLista(SplashScreenActivity splash, String mensaje) throws Exception {
        // The alert must be shown with no activity started yet; only its positive button leads on
        // to the card list.
        esperar(() -> mensaje.equals(mensaje()));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(TarjetasActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /** Starts the app without a link and returns the activity it opens. */
    private String arrancar() throws Exception {
        // No intent data, so the splash follows its normal startup rather than the link path.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The clock is moved 2.5 s ahead first, because esperar only runs tasks that are already
        // due and never advances time.
        pasar(2500);
        esperar(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Builds a new list activity and waits for it to load.
     */
    private TarjetasActivity abrirLista() throws Exception {
        return abrirLista(Robolectric.buildActivity(TarjetasActivity.class).setup().get());
    }

    /** Waits until the list, which loads 20 ms after it is shown, has its platforms. */
    private TarjetasActivity abrirLista(TarjetasActivity lista) throws Exception {
        // The clock is moved ahead so that the delayed load is due; without it esperar would time
        // out on an empty list.
        pasar(20);
        esperar(() -> !plataformas(lista).isEmpty());
        return lista;
    }

    /**
     * Only PlataformaView children of the list container are collected; any other child view is
     * skipped.
     */
    private List<PlataformaView> plataformas(TarjetasActivity lista) {
        List<PlataformaView> r = new ArrayList<>();
        ViewGroup g = lista.findViewById(R.id.tarjetas_lista);
        for (int i = 0; i < g.getChildCount(); i++)
            if (g.getChildAt(i) instanceof PlataformaView) r.add((PlataformaView) g.getChildAt(i));
        return r;
    }

    private List<String> textos(PlataformaView plataforma) {
        List<String> r = new ArrayList<>();
        for (TarjetaView t : plataforma.getTarjetaViews())
            r.add(((TextView) t.findViewById(R.id.tarjeta_view_text)).getText().toString());
        return r;
    }

    /**
     * Flattens the card texts in platform order, then in card order within each platform.
     */
    private List<String> textos(TarjetasActivity lista) {
        List<String> r = new ArrayList<>();
        for (PlataformaView p : plataformas(lista)) r.addAll(textos(p));
        return r;
    }

    /**
     * n selects a platform, and the view returned is always that platform's first card's button.
     */
    private View boton(TarjetasActivity lista, int n) {
        return plataformas(lista).get(n).getTarjetaViews().get(0).findViewById(R.id.tarjeta_view_button);
    }

    /**
     * The logo counts as loaded only if its ImageView is visible and holds a bitmap.
     */
    private boolean logoVisible(PlataformaView plataforma) {
        ImageView logo = plataforma.findViewById(R.id.plataforma_view_logo);
        return logo.getVisibility() == View.VISIBLE && imagen(plataforma, R.id.plataforma_view_logo) != null;
    }

    /**
     * Returns null for any drawable that is not a BitmapDrawable, including an ImageView with no
     * drawable.
     */
    private Bitmap imagen(View padre, int id) {
        Object d = ((ImageView) padre.findViewById(id)).getDrawable();
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }
}
