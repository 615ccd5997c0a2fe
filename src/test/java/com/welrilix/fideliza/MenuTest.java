/*
 * Drives the main menu of a logged-in account against the test server. It covers the greeting,
 * points and branding, movements with their receipt and invoice request, vouchers with codes and
 * usage, promotions, ticket scanning, the help overlay and the side drawer. Each test logs in
 * through the inherited helpers, taps an option and picks up the screen started next. Results that
 * arrive asynchronously are polled with esperar, or with esperarConReloj when the app waits with
 * delayed posts. The server's JSON lists are read and altered by reflection, so a test can prepare
 * data or check what a request stored. Scanner tests feed text straight into the camera's
 * detector.
 */
package com.welrilix.fideliza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.welrilix.customViews.MovimientoView;
import com.welrilix.customViews.PromocionView;
import com.welrilix.entidades.MenuOpcion;
import com.welrilix.entidades.Promocion;
import com.welrilix.fragments.AsociadosFragment;
import com.welrilix.fragments.DetalleBonoFragment;
import com.welrilix.fragments.DetalleMovimientoFragment;
import com.welrilix.fragments.DetallePromocionFragment;
import com.welrilix.fragments.DetalleTarjetaFragment;
import com.welrilix.fragments.QRScannerFragmentV2;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

public class MenuTest extends PruebaApp {

    /**
     * Milliseconds in one day (86,400,000), used to place ticket issue times and promotion
     * expiries relative to now.
     */
    private static final long DIA = 24L * 60 * 60 * 1000;

    @Test
    public void elMenuSaludaMuestraPuntosPlataformaYLogoYRegistraElDispositivo() throws Exception {
        MenuActivity menu = entrarComoAna();
        ImageView logo = menu.findViewById(R.id.menu_logo);
        // The logo arrives asynchronously, so the clock keeps running until the ImageView holds a
        // bitmap.
        esperarConReloj(() -> logo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logo.getDrawable()).getBitmap() != null);

        assertEquals("¡Hola Ana García!", texto(menu, R.id.menu_saludo));
        assertEquals("120.00", texto(menu, R.id.main_menu_puntos));
        assertEquals("Cafeterías Sol", texto(menu, R.id.titlebar_text));
        assertEquals(Color.parseColor("#E67E22"), ((ColorDrawable) menu.findViewById(R.id.titlebar_layout).getBackground()).getColor());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.main_menu_rlfidelizar).getVisibility());
        // Registering the device token is also asynchronous, so the test waits for the line the
        // menu logs under its tag.
        esperar(() -> ShadowLog.getLogsForTag("MENU ACTIVITY").stream().anyMatch(l -> l.msg.equals("DEVICE TOKEN ALMACENADO EN EL SERVIDOR")));

        // A second account on another platform: its title bar shows that platform's name and the
        // Fidelizar option is hidden there.
        MenuActivity pedro = entrar("libnorte", "7002000011", "pedro", "norte1");
        pasar(300);
        assertEquals("Librerías Norte", texto(pedro, R.id.titlebar_text));
        assertEquals(View.GONE, pedro.findViewById(R.id.main_menu_rlfidelizar).getVisibility());
    }

    /** On a present-day phone (xxhdpi): on the small 1x screen the receipt has no room for the products. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void losMovimientosAbrenSuJustificanteYPidenLaFactura() throws Exception {
        MenuActivity menu = entrarComoAna();
        pulsarOpcion(menu, R.id.main_menu_rlmovimientos);
        MovimientosActivity movimientos = siguiente(menu, MovimientosActivity.class);
        LinearLayout lista = movimientos.getList();
        // Polls until both movements of the account have been added as rows.
        esperar(() -> lista.getChildCount() == 2);

        MovimientoView venta = (MovimientoView) lista.getChildAt(0);
        assertEquals("30.00 €", texto(venta, R.id.movimiento_view_total));
        venta.findViewById(R.id.movimiento_view_button).performClick();
        // The detail fragment is attached after a delayed post, so the clock must run as well.
        esperarConReloj(() -> movimientos.getCurrentFragment() != null);
        View detalle = movimientos.getCurrentFragment().getView();
        assertTrue(movimientos.getCurrentFragment() instanceof DetalleMovimientoFragment);
        assertEquals("Factura Simplificada", texto(detalle, R.id.custom_justificante_pago_titulo));
        assertEquals("990", texto(detalle, R.id.custom_justificante_pago_num_venta));
        assertEquals("30.00 €", texto(detalle, R.id.custom_justificante_pago_total));
        ListView productos = detalle.findViewById(R.id.custom_justificante_productos_listview);
        // The product list gets its adapter later, hence a second clock-running wait.
        esperarConReloj(() -> productos.getAdapter() != null);
        assertEquals(1, productos.getAdapter().getCount());
        ListView transacciones = detalle.findViewById(R.id.fragmen_detalle_movimiento_transacciones);
        // Rows of the transactions list are built on demand through getView, passing no recycled
        // view.
        assertEquals("Acumulación", texto(transacciones.getAdapter().getView(0, null, transacciones), R.id.transaccion_tipo_label));

        detalle.findViewById(R.id.fragment_detalle_movimiento_solicitar_factura).performClick();
        // Confirming the dialog sends the invoice request. The loop then finds movement 990 in the
        // server's stored list and waits for its JustificanteSolicitado flag to become 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONArray guardados = estado("movimientos");
        JSONObject movimiento = null;
        for (int i = 0; i < guardados.length(); i++) {
            if (guardados.getJSONObject(i).getString("Numero").equals("990")) movimiento = guardados.getJSONObject(i);
        }
        JSONObject pedido = movimiento;
        esperar(() -> pedido.optInt("JustificanteSolicitado") == 1);
        // Once the request is made, the detail fragment is no longer shown.
        assertNull(movimientos.getCurrentFragment());
    }

    /** On a present-day phone (xxhdpi), drawn as on screen: a cashier's reader reads the barcode off the phone. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void losBonosMuestranSusCodigosCaducidadYUsosYSeActualizanAlVolver() throws Exception {
        MenuActivity menu = entrarComoAna();
        pulsarOpcion(menu, R.id.main_menu_rlbonos);
        BonosActivity bonos = siguiente(menu, BonosActivity.class);
        LinearLayout lista = bonos.getList();
        esperar(() -> lista.getChildCount() == 3);

        // Row 0 has an expiry date: it shows both QR images and no usage block, and its barcode is
        // read from the rendered screen.
        View caducidad = abrirBono(bonos, 0);
        assertTrue(imagen(caducidad, R.id.fragment_detalle_bono_qr) && imagen(caducidad, R.id.fragment_detalle_bono_mini_qr));
        // Decoding the barcode needs real pixels, which is why this test runs in native graphics
        // mode.
        assertEquals("BONO-SOL-0001", leer(pantalla(caducidad, R.id.fragment_detalle_bono_barcode)));
        assertTrue(texto(caducidad, R.id.fragment_detalle_bono_caducidad).startsWith("Válido hasta "));
        assertEquals(View.GONE, caducidad.findViewById(R.id.fragment_detalle_bono_usosLayout).getVisibility());
        caducidad.findViewById(R.id.titlebar_back).performClick();

        // Row 2 is labelled as not valid. Here back is pressed through the activity rather than
        // the title bar button.
        assertEquals("No válido.", texto(abrirBono(bonos, 2), R.id.fragment_detalle_bono_usosLabel));
        bonos.onBackPressed();

        View usos = abrirBono(bonos, 1);
        assertEquals("7", texto(usos, R.id.fragment_detalle_bono_usosLabel));
        // Changing the server's stored used units before leaving makes the list refresh on return.
        // Before the change the label read 7; afterwards the row title reports 6 uses.
        estado("bonos").getJSONObject(1).put("UnidadesUsadas", 4);
        usos.findViewById(R.id.titlebar_back).performClick();
        // The toast appears as the detail closes, announcing the refresh.
        assertEquals("Actualizando Vale", ShadowToast.getTextOfLatestToast());
        esperar(() -> texto(lista.getChildAt(1), R.id.promocion_view_titulo).equals("Bono 10 desayunos (6 usos)"));
    }

    @Test
    public void sinMovimientosNiBonosLoDicenYCierran() throws Exception {
        // This account has neither movements nor vouchers, so each screen shows its notice and
        // finishes once the notice is confirmed.
        MenuActivity menu = entrar("cafesol", "6001000033", "marta", "marta99");
        pulsarOpcion(menu, R.id.main_menu_rlmovimientos);
        cierraConMensaje(siguiente(menu, MovimientosActivity.class), "No tienes movimientos.");
        pulsarOpcion(menu, R.id.main_menu_rlbonos);
        cierraConMensaje(siguiente(menu, BonosActivity.class), "No tienes bonos disponibles.");
    }

    @Test
    public void lasPromocionesSeListanYAbrenSuDetalle() throws Exception {
        MenuActivity menu = entrarComoAna();
        pulsarOpcion(menu, R.id.main_menu_rlpromociones);
        PromocionesActivity promociones = siguiente(menu, PromocionesActivity.class);
        LinearLayout lista = promociones.getList();
        esperar(() -> lista.getChildCount() == 4);

        PromocionView primera = (PromocionView) lista.getChildAt(0);
        assertEquals("Doble de puntos los lunes", texto(primera, R.id.promocion_view_titulo));
        primera.findViewById(R.id.promocion_view_button).performClick();
        esperar(() -> promociones.getCurrentFragment() != null);
        assertTrue(promociones.getCurrentFragment() instanceof DetallePromocionFragment);
        assertEquals("Todos los lunes cada euro gastado suma el doble de puntos.",
                texto(promociones.getCurrentFragment().getView(), R.id.fragment_detalle_promocion_detalle));

        // A row bound again, as BonosActivity does, shows the date and shop that the new one has.
        primera.setPromocion(new Promocion(9, (byte) 1, "Sin fecha", "", System.currentTimeMillis() + 365 * DIA, ""));
        // If either label stayed hidden from the previous binding, these checks would fail.
        primera.setPromocion(new Promocion(9, (byte) 1, "Con fecha", "", System.currentTimeMillis() + 30 * DIA, "Sol Centro"));
        assertEquals(View.VISIBLE, primera.findViewById(R.id.promocion_view_caducidad).getVisibility());
        assertEquals(View.VISIBLE, primera.findViewById(R.id.promocion_view_comercio).getVisibility());
    }

    @Test
    public void sinPromocionesLoDiceYCierra() throws Exception {
        MenuActivity menu = entrar("libnorte", "7002000011", "pedro", "norte1");
        JSONArray todas = estado("promociones");
        while (todas.length() > 0) todas.remove(0);
        pulsarOpcion(menu, R.id.main_menu_rlpromociones);
        cierraConMensaje(siguiente(menu, PromocionesActivity.class), "No tienes promociones disponibles :(");
    }

    @Test
    public void unTicketLeidoSumaSusPuntosEnElMenu() throws Exception {
        MenuActivity menu = entrarComoAna();
        pasar(300);
        // The issue time is now, so the ticket is accepted, and the points go from 120.00 to
        // 132.00.
        detectar(abrirEscaner(menu), ticket(1, 1001, System.currentTimeMillis()));
        esperarMensaje(":) El ticket se ha fidelizado correctamente.");
        assertEquals("132.00", texto(menu, R.id.main_menu_puntos));

        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy'T'HH:mm:ss");
        // A second ticket format: JSON with S, V, P and a date in this pattern, gzipped and
        // Base64-encoded by comprimir. It raises the points from 132.00 to 157.00.
        String venta = new JSONObject().put("S", 1).put("V", 1002).put("P", "SOL01").put("F", formato.format(new Date())).toString();
        detectar(abrirEscaner(menu), comprimir(venta));
        esperarMensaje(":) El ticket se ha fidelizado correctamente.");
        assertEquals("157.00", texto(menu, R.id.main_menu_puntos));
    }

    @Test
    public void losTicketsCaducadosYaFidelizadosOIlegiblesMuestranSuMensaje() throws Exception {
        MenuActivity menu = entrarComoAna();
        pasar(300);
        // A ticket issued 20 days ago is refused as expired. Sale 990 is already among the
        // movements, so it is refused as done.
        detectar(abrirEscaner(menu), ticket(1, 1002, System.currentTimeMillis() - 20 * DIA));
        esperarMensaje(":( El ticket ha expirado. No se puede fidelizar.");
        detectar(abrirEscaner(menu), ticket(1, 990, System.currentTimeMillis()));
        esperarMensaje(":( El ticket ya ha sido fidelizado. Compruebe sus movimientos.");

        // Three malformed scans each get their own message: empty text, text with the separator
        // that does not form a ticket, and text without any separator. The points stay at 120.00.
        detectar(abrirEscaner(menu), "");
        esperarMensaje("El código QR está vacío.");
        detectar(abrirEscaner(menu), "uno$TICKET$dos");
        esperarMensaje("El código QR no es válido.");
        detectar(abrirEscaner(menu), "no es un ticket");
        esperarMensaje("No se ha podido leer el código QR.");
        assertEquals("120.00", texto(menu, R.id.main_menu_puntos));
    }

    @Test
    public void laAyudaMuestraLasOpcionesYSeCierraAlTocar() throws Exception {
        MenuActivity menu = entrarComoAna();
        pasar(300);
        ViewGroup principal = menu.findViewById(R.id.menu_main_layout);
        // The child count is noted so the overlay added by the help button can be found at that
        // index, and its removal checked when the count returns.
        int vistas = principal.getChildCount();
        menu.findViewById(R.id.menu_ayuda).performClick();

        ViewGroup ayuda = (ViewGroup) principal.getChildAt(vistas);
        String textos = "";
        // The last child is the closing view, so only the labels before it are joined.
        for (int i = 0; i < ayuda.getChildCount() - 1; i++) textos += ((TextView) ayuda.getChildAt(i)).getText() + ";";
        assertEquals("Movimientos;Bonos;Promociones;Fid. Ticket;", textos);
        ayuda.getChildAt(ayuda.getChildCount() - 1).performClick();
        assertEquals(vistas, principal.getChildCount());
    }

    @Test
    public void elMenuLateralAbrePerfilTarjetaComerciosYCambiarTarjeta() throws Exception {
        MenuActivity menu = entrarComoAna();
        pasar(300);

        pulsarEnElCajon(menu, "Perfil");
        Intent perfil = shadowOf(menu).getNextStartedActivity();
        assertEquals(PerfilActivity.class.getName(), perfil.getComponent().getClassName());
        // When started from the drawer, the profile gets OPCIONES as false.
        assertFalse(perfil.getBooleanExtra("OPCIONES", true));

        pulsarEnElCajon(menu, "Ver Tarjeta");
        assertTrue(menu.getCurrentFragment() instanceof DetalleTarjetaFragment);
        assertEquals("6001000011", texto(menu.getCurrentFragment().getView(), R.id.fragment_detalle_tarjeta_num_tarjeta));
        menu.getCurrentFragment().getView().findViewById(R.id.titlebar_back).performClick();
        // Idling the main looper lets the fragment's removal finish before the next drawer item is
        // used.
        shadowOf(Looper.getMainLooper()).idle();

        pulsarEnElCajon(menu, "Comercios");
        assertTrue(menu.getCurrentFragment() instanceof AsociadosFragment);
        ViewGroup asociados = menu.getCurrentFragment().getView().findViewById(R.id.fragment_asociados_lista);
        assertEquals(2, asociados.getChildCount());

        pulsarEnElCajon(menu, "Cambiar Tarjeta");
        Intent cambiar = shadowOf(menu).getNextStartedActivity();
        assertEquals(TarjetasActivity.class.getName(), cambiar.getComponent().getClassName());
        // Changing card clears the task, so the card list starts with nothing behind it.
        assertTrue((cambiar.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    // ---------------------------------------------------------------------------------------------

    /** Like esperar, also letting the main thread's clock run (the app waits with postDelayed). */
    private void esperarConReloj(BooleanSupplier condicion) throws InterruptedException {
        // Each poll advances 50 ms before checking, so the delays add up until the condition
        // holds.
        esperar(() -> {
            pasar(50);
            return condicion.getAsBoolean();
        });
    }

    private void pulsarOpcion(MenuActivity menu, int opcion) {
        // Each menu option is a container whose button has the shared id main_menu_option_btn, so
        // the container is found first.
        menu.findViewById(opcion).findViewById(R.id.main_menu_option_btn).performClick();
    }

    private View abrirBono(BonosActivity bonos, int fila) throws InterruptedException {
        bonos.getList().getChildAt(fila).findViewById(R.id.promocion_view_button).performClick();
        // Waits for both the fragment and its view, since the view exists only after the fragment
        // is created.
        esperar(() -> bonos.getCurrentFragment() != null && bonos.getCurrentFragment().getView() != null);
        assertTrue(bonos.getCurrentFragment() instanceof DetalleBonoFragment);
        return bonos.getCurrentFragment().getView();
    }

    private void cierraConMensaje(SelectorActivity pantalla, String mensaje) throws InterruptedException {
        esperarMensaje(mensaje);
        // Confirming the notice finishes the screen. Idling the looper lets that run before
        // isFinishing is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pantalla.isFinishing());
    }

    private void esperarMensaje(String mensaje) throws InterruptedException {
        // The message must be showing and match exactly. Dismissing it afterwards stops it from
        // satisfying the next wait, since it stays the latest dialog.
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && mensaje.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    /** Taps Fidelizar (with the camera allowed) and returns the scanner the menu opens. */
    private QRScannerFragmentV2 abrirEscaner(MenuActivity menu) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        pulsarOpcion(menu, R.id.main_menu_rlfidelizar);
        shadowOf(Looper.getMainLooper()).idle();
        // The scanner is searched for among the activity's framework fragments, and the test fails
        // if none is attached.
        for (Fragment f : menu.getFragmentManager().getFragments()) {
            if (f instanceof QRScannerFragmentV2) return (QRScannerFragmentV2) f;
        }
        throw new AssertionError("no se abrió el escáner");
    }

    /**
     * Acts as the camera: the scanner's detector (the one of its CameraSource) reads a QR with that text. The
     * phone has no notification sound (TraspasoTest's has one), so the scanner plays none.
     */
    private void detectar(QRScannerFragmentV2 escaner, String texto) throws Exception {
        View boton = escaner.getView().findViewById(R.id.flash_button);
        View.OnClickListener flash = shadowOf(boton).getOnClickListener();
        // The flash button's listener is an anonymous class that captured the CameraSource in the
        // field val$cameraSource. That field's detector field is the one fed below.
        Object camara = campo(flash, "val$cameraSource");
        ((com.google.android.gms.vision.barcode.BarcodeDetector) campo(camara, "detector")).detectar(texto);
    }

    private static String ticket(int serie, long venta, long emision) {
        // Fields are joined by $TICKET$, starting with the separator itself. For example,
        // ticket(1, 1001, t) gives $TICKET$cafesol$TICKET$1$TICKET$1001$TICKET$SOL01$TICKET$t,
        // where t is milliseconds.
        return String.format("$TICKET$cafesol$TICKET$%d$TICKET$%d$TICKET$SOL01$TICKET$%d", serie, venta, emision);
    }

    private static String comprimir(String texto) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream in try-with-resources writes its trailer before the bytes are
        // taken; otherwise the data would be incomplete.
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(texto.getBytes("UTF-8"));
        }
        // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the payload.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    private void pulsarEnElCajon(MenuActivity menu, String opcion) {
        // Opens the drawer through the title bar's menu button, then clicks the first entry whose
        // text matches, ignoring case.
        menu.findViewById(R.id.menu_titlebar).findViewById(R.id.titlebar_menu).performClick();
        ListView cajon = menu.findViewById(R.id.menu_right_drawer);
        for (int i = 0; i < cajon.getAdapter().getCount(); i++) {
            Object item = cajon.getAdapter().getItem(i);
            if (item instanceof MenuOpcion && ((MenuOpcion) item).getText().equalsIgnoreCase(opcion)) {
                // performItemClick needs a row view, which is built here from the adapter.
                cajon.performItemClick(cajon.getAdapter().getView(i, null, cajon), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no está la opción " + opcion);
    }

    /** A list from the test server's state (to inspect or prepare what it stores). */
    private JSONArray estado(String nombre) throws Exception {
        // servidor is the inherited test server. Its private field of this name is read by
        // reflection, and the same array object is returned, so edits to it show in later
        // responses.
        return (JSONArray) campo(servidor, nombre);
    }

    private static Object campo(Object objeto, String nombre) throws Exception {
        // getDeclaredField sees only fields declared by the object's own class. A missing name
        // throws NoSuchFieldException.
        Field f = objeto.getClass().getDeclaredField(nombre);
        f.setAccessible(true);
        return f.get(objeto);
    }

    private static boolean imagen(View raiz, int id) {
        ImageView v = raiz.findViewById(id);
        // True only when the ImageView holds a BitmapDrawable that has a bitmap.
        return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap() != null;
    }

    private static String texto(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }
}
