/*
 * Robolectric tests that drive MenuActivity through sending points and the menu options around it.
 * Covered are sending after a scanned QR, searching a recipient by hand, choosing among several
 * matching cards, donations, the associated-business list with its map link, and the
 * invite-a-friend share. Each action goes through the real views: the side menu list, AlertDialog
 * rows, and fragments looked up in the FragmentManager. The main looper is idled after every step
 * so posted work and fragment transactions finish before the asserts. A QR is "read" by reaching
 * the stub BarcodeDetector through reflection on the scanner's flash-button listener.
 */
package com.welrilix.fideliza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.welrilix.entidades.MenuOpcion;
import com.welrilix.entidades.TarjetaQR;
import com.welrilix.fragments.AsociadosFragment;
import com.welrilix.fragments.FragmentTarjetasTraspaso;
import com.welrilix.fragments.QRScannerFragmentV2;
import com.welrilix.fragments.TraspasoFragment;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Sending points (by QR, by hand and donations), associated businesses and invitations. */
public class TraspasoTest extends PruebaApp {

    /**
     * Ana's balance is 120 (checked in the rejection test), so sending 20 must leave 120 - 20 =
     * 100.00.
     */
    @Test
    public void enviarPuntosPorQR() throws Exception {
        MenuActivity menu = entrarComoAna();
        // Row -1 leaves the send dialog open, so its list can be inspected before any row is
        // chosen.
        enviarA(menu, -1);
        ListView filas = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // getView with a null convertView makes the adapter build row 0 afresh, giving the icon
        // exactly as the adapter sets it.
        ImageView icono = filas.getAdapter().getView(0, null, filas).findViewById(R.id.list_item_envio_icon);
        // Only the bitmap widths are compared: the recoloured icon must keep the size of the
        // btn_traspaso drawable.
        assertEquals("el icono recoloreado conserva su tamaño", ((BitmapDrawable) menu.getDrawable(R.drawable.btn_traspaso)).getBitmap().getWidth(), ((BitmapDrawable) icono.getDrawable()).getBitmap().getWidth());
        // The dialog is closed before escanear opens the send dialog again through enviarA.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        View traspaso = escanear(menu, qr("6001000022", "cafesol", "luis", "nueva2024"));
        // The recipient label shows the card holder's full name, not the user name in the QR.
        assertEquals("Luis Martín Ruiz", texto(traspaso, R.id.fragment_traspaso_destinatario_label));

        enviar(traspaso, "20");
        // The toast appears at once, while the confirmation dialog is only waited for afterwards.
        assertEquals("¡Puntos enviados! Esperando confirmación...", ShadowToast.getTextOfLatestToast());
        esperar(() -> mensaje().contains("correctamente"));
        assertEquals("El traspaso de Puntos se ha realizado correctamente.", mensaje());
        assertEquals("100.00", puntos(menu));
    }

    @Test
    public void enviarYInvitarSoloEnLasPlataformasQueLosPermiten() throws Exception {
        // Entries that are not MenuOpcion, such as the header, appear through toString; the
        // libnorte session lacks both INVITAR and ENVIAR PUNTOS.
        assertEquals("[HEADER, PERFIL, VER TARJETA, COMERCIOS, CAMBIAR TARJETA, INVITAR, ENVIAR PUNTOS]", opciones(entrarComoAna()));
        assertEquals("[HEADER, PERFIL, VER TARJETA, COMERCIOS, CAMBIAR TARJETA]", opciones(entrar("libnorte", "7002000011", "pedro", "norte1")));
    }

    @Test
    public void enviarPorQRRechazaCodigosCantidadesYLaPropiaTarjeta() throws Exception {
        MenuActivity menu = entrarComoAna();
        // A text that is not a card QR is refused with a dialog instead of opening the transfer
        // screen.
        leerQR(menu, "hola");
        assertEquals("El código QR no es válido.", mensaje());
        // A card of another subscription is looked up but not found from Ana's session; the answer
        // is waited for rather than read at once.
        leerQR(menu, qr("7002000011", "libnorte", "pedro", "norte1"));
        esperar(() -> mensaje().equals("No se ha encontrado ninguna tarjeta con ese dato."));

        View traspaso = escanear(menu, qr("6001000022", "cafesol", "luis", "nueva2024"));
        // Empty, zero, negative and non-numeric amounts get their own toasts; 121 is one more than
        // Ana's 120 points.
        String[][] casos = {
                {"", "Por favor, especifique la cantidad de Puntos a enviar."},
                {"0", "La cantidad de Puntos a enviar debe ser un número entero positivo."},
                {"-5", "La cantidad de Puntos a enviar debe ser un número entero positivo."},
                {"diez", "La cantidad de Puntos a enviar debe ser un número entero positivo."},
                {"121", "No dispone de Puntos."}};
        // All cases reuse the same view, so each refused amount leaves TraspasoFragment open.
        for (String[] caso : casos) {
            enviar(traspaso, caso[0]);
            assertEquals(caso[1], ShadowToast.getTextOfLatestToast());
        }
        // Back closes TraspasoFragment, which escanear requires before it scans again.
        traspaso.findViewById(R.id.titlebar_back).performClick();

        // Ana scanning her own card is refused only when she confirms the amount.
        enviar(escanear(menu, qr("6001000011", "cafesol", "ana", "sol1234")), "10");
        assertEquals("No puedes enviarte puntos a ti mism@.", ShadowToast.getTextOfLatestToast());
        // None of the refused attempts may have changed the balance.
        assertEquals("120.00", puntos(menu));

        MenuActivity marta = entrar("cafesol", "6001000033", "marta", "marta99");
        // For Marta, the "to another member" row is refused with the no-points toast, and no
        // scanner is left open.
        enviarA(marta, 0);
        assertEquals("No dispone de Puntos.", ShadowToast.getTextOfLatestToast());
        assertNull(fragmento(marta, QRScannerFragmentV2.class));
    }

    @Test
    public void enviarAManoBuscaPorTarjetaTelefonoNifOEmail() throws Exception {
        MenuActivity menu = entrarComoAna();
        // The index is also the spinner position: 0 card number, 1 phone, 2 NIF, 3 email, each
        // naming Luis.
        String[] valores = {"6001000022", "+34 600 333 444", "87654321X", "luis.martin@correo.example"};
        for (int tipo = 0; tipo < valores.length; tipo++) {
            View traspaso = buscarAMano(menu, tipo, valores[tipo]);
            TextView destinatario = traspaso.findViewById(R.id.fragment_traspaso_destinatario_label);
            // The label only becomes visible once the lookup has answered, so it is waited for
            // before reading.
            esperar(() -> destinatario.getVisibility() == View.VISIBLE);
            assertEquals("Luis Martín Ruiz", destinatario.getText().toString());
            traspaso.findViewById(R.id.titlebar_back).performClick();
        }

        // An empty identifier is refused by a toast, before anything is looked up.
        buscarAMano(menu, 0, "");
        assertEquals("Es necesario especificar un identificador.", ShadowToast.getTextOfLatestToast());
        buscarAMano(menu, 0, "6009999999");
        esperar(() -> "No se ha encontrado ninguna tarjeta con ese dato.".equals(ShadowToast.getTextOfLatestToast()));
        // After a failed search the progress dialog must have been dismissed, not left showing.
        assertFalse("la espera de la búsqueda se retiró", ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void enviarAManoConVariasTarjetasSeEligeUna() throws Exception {
        MenuActivity menu = entrarComoAna();
        // Type 2 is the NIF; this one matches two cards, so a card list opens instead of naming a
        // recipient.
        View traspaso = buscarAMano(menu, 2, "G28456713");
        esperar(() -> fragmento(menu, FragmentTarjetasTraspaso.class) != null);
        elegir(menu, 1, "Comedor Social Manos Abiertas");
        assertEquals("Comedor Social Manos Abiertas", texto(traspaso, R.id.fragment_traspaso_destinatario_label));

        enviar(traspaso, "15");
        // 120 - 15 leaves 105.00 once the transfer is processed.
        esperar(() -> puntos(menu).equals("105.00"));
    }

    @Test
    public void donativos() throws Exception {
        MenuActivity menu = entrarComoAna();
        View traspaso = donativoAlComedor(menu);
        enviar(traspaso, "30");
        esperar(() -> mensaje().contains("correctamente"));
        // 120 - 30 leaves 90.00.
        assertEquals("90.00", puntos(menu));
    }

    @Test
    @Config(shadows = GeocoderDelTelefono.class)
    public void comerciosMuestraLosAsociadosYLlevaAlMapa() throws Exception {
        MenuActivity menu = entrarComoAna();
        opcion(menu, "COMERCIOS");
        LinearLayout lista = menu.findViewById(R.id.fragment_asociados_lista);
        // The two businesses come from Ana's identity, so no waiting is needed here.
        assertEquals(2, lista.getChildCount());
        assertEquals("Cafetería Sol Centro", texto(lista.getChildAt(0), R.id.asociado_view_descripcion));
        assertEquals("Teléfono: 915550101", texto(lista.getChildAt(0), R.id.asociado_view_telefono));
        LinearLayout puntosVenta = lista.getChildAt(0).findViewById(R.id.asociado_view_puntosventa);
        assertEquals(2, puntosVenta.getChildCount());
        View solCentro = puntosVenta.getChildAt(0);
        assertEquals("Sol Centro", texto(solCentro, R.id.puntoventa_view_descripcion));
        // The address is shown as street - postcode - city.
        assertEquals("C/ Mayor 10 - 28013 - Madrid", texto(solCentro, R.id.puntoventa_view_direccion));

        Address sitio = new Address(Locale.getDefault());
        sitio.setLatitude(40.4155);
        sitio.setLongitude(-3.7074);
        // The static answer list is filled before the tap; it stays until it is cleared below.
        GeocoderDelTelefono.respuesta.add(sitio);
        solCentro.findViewById(R.id.puntoventa_view_button).performClick();
        // The query sent to the geocoder reorders the same parts as "street, city. postcode".
        assertEquals("C/ Mayor 10, Madrid. 28013", GeocoderDelTelefono.pedida);
        Intent mapa = shadowOf(menu).getNextStartedActivity();
        // Latitude and longitude come from the geocoded Address; q carries only the street,
        // percent-encoded ("/" becomes %2F, a space %20).
        assertEquals("geo:40.4155,-3.7074?q=C%2F%20Mayor%2010", mapa.getData().toString());
        assertEquals("com.google.android.apps.maps", mapa.getPackage());

        // With an empty answer the app shows a toast and starts no activity.
        GeocoderDelTelefono.respuesta.clear();
        solCentro.findViewById(R.id.puntoventa_view_button).performClick();
        assertEquals("Direccion no encontrada", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void comerciosSinAsociadosLosPideAlServidor() throws Exception {
        // Sending rebuilds the identity without associates: they are then fetched from /ficomercio/asociados.
        MenuActivity menu = entrarComoAna();
        // A small donation (120 - 5 = 115) replaces the identity, as the comment above says,
        // before COMERCIOS is opened.
        enviar(donativoAlComedor(menu), "5");
        esperar(() -> puntos(menu).equals("115.00"));
        opcion(menu, "COMERCIOS");
        LinearLayout lista = menu.findViewById(R.id.fragment_asociados_lista);
        // The list fills only after the server answers, hence the wait on the child count.
        esperar(() -> lista.getChildCount() == 2);
        assertEquals("Cafetería Sol Estación", texto(lista.getChildAt(1), R.id.asociado_view_descripcion));

        MenuActivity rosa = entrar("florluna", "8003000011", "rosa", "luna1");
        opcion(rosa, "COMERCIOS");
        // The florluna platform has no associates; accepting the dialog must leave no
        // AsociadosFragment behind.
        esperar(() -> mensaje().equals(":(    ¡¡¡No tiene Comercios asociados!!!"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(fragmento(rosa, AsociadosFragment.class));
    }

    @Test
    public void invitarAUnAmigo() throws Exception {
        MenuActivity menu = entrarComoAna();
        opcion(menu, "INVITAR");
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        // The first invite shows a notice, and sharing starts only after its positive button.
        assertEquals("Consigue 50 Puntos por cada nuevo amigo que traigas a Cafeterías Sol", shadowOf(aviso).getMessage());
        aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // peek leaves the intent queued so that getNextStartedActivity below can take it.
        esperar(() -> shadowOf(menu.getApplication()).peekNextStartedActivity() != null);
        Intent selector = shadowOf(menu.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT; its text carries the referral
        // code and the subscription.
        Intent compartir = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Te invito a Cafeterías Sol: al darte de alta ganas 25 Puntos. Regístrate aquí: "
                + "https://cafeteriassol.example/alta?codref=CAFESOL101&suscripcion=cafesol", compartir.getStringExtra(Intent.EXTRA_TEXT));

        // The second time there is no notice: it goes straight to sharing.
        opcion(menu, "INVITAR");
        esperar(() -> shadowOf(menu.getApplication()).peekNextStartedActivity() != null);
        assertFalse(mensaje().startsWith("Consigue"));
    }

    /** The phone's geocoder: answers whatever the test gives it and records what it was asked for. */
    @Implements(Geocoder.class)
    public static class GeocoderDelTelefono {
        /**
         * Static, so the state is shared by every geocoder instance the app creates; a test must
         * fill or clear it before tapping.
         */
        static final List<Address> respuesta = new ArrayList<>();
        static String pedida;

        @Implementation
        protected List<Address> getFromLocationName(String direccion, int maximo) {
            pedida = direccion;
            // A copy is returned, so changes the app makes to the result cannot alter respuesta.
            return new ArrayList<>(respuesta);
        }
    }

    /** Side menu "Enviar Puntos", then the given row of its dialog (0 to another member, 1 donations, -1 none). */
    private void enviarA(MenuActivity menu, int fila) {
        // The camera permission is granted beforehand so opening the scanner does not depend on a
        // permission prompt.
        shadowOf(menu.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        opcion(menu, "ENVIAR PUNTOS");
        // Only a non-negative row is clicked; the looper is then idled so the chosen flow's
        // fragments are committed.
        if (fila >= 0) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(fila);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The "A otro socio" scanner reads the QR; returns the view of the TraspasoFragment that opens. */
    private View escanear(MenuActivity menu, String qr) throws Exception {
        // Asserting that no TraspasoFragment exists yet ensures the one found afterwards was
        // opened by this scan.
        assertNull(fragmento(menu, TraspasoFragment.class));
        leerQR(menu, qr);
        esperar(() -> fragmento(menu, TraspasoFragment.class) != null);
        return fragmento(menu, TraspasoFragment.class).getView();
    }

    /**
     * The "A otro socio" scanner reads the QR: its BarcodeDetector (the one of its CameraSource, which the
     * flash button holds) receives it as if it came from the camera. The phone has a notification sound.
     */
    private void leerQR(MenuActivity menu, String qr) throws Exception {
        enviarA(menu, 0);
        QRScannerFragmentV2 escaner = fragmento(menu, QRScannerFragmentV2.class);
        assertNotNull("no se abrió el escáner", escaner);
        // The default notification sound gets a 100 ms MediaInfo with no preparation delay, so
        // ShadowMediaPlayer has a known source to play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(menu, Settings.System.DEFAULT_NOTIFICATION_URI), new MediaInfo(100, 0));
        // The flash button's listener holds the CameraSource; the stub CameraSource keeps its
        // detector in a private field named "detector".
        Object flash = shadowOf((View) escaner.getView().findViewById(R.id.flash_button)).getOnClickListener();
        for (Field camara : flash.getClass().getDeclaredFields()) {
            if (camara.getType() == CameraSource.class) {
                camara.setAccessible(true);
                Field detector = CameraSource.class.getDeclaredField("detector");
                detector.setAccessible(true);
                // detectar returns false when no processor is set, so this assert also proves the
                // scanner registered one.
                assertTrue(((BarcodeDetector) detector.get(camara.get(flash))).detectar(qr));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A delivered code closes the scanner, whether the read led to a transfer screen or to an
        // error dialog.
        assertNull(fragmento(menu, QRScannerFragmentV2.class));
    }

    /** The scanner's manual button; picks the identifier type, types it in and confirms. */
    private View buscarAMano(MenuActivity menu, int tipo, String valor) {
        enviarA(menu, 0);
        // The manual button replaces the scanner with TraspasoFragment directly, with no recipient
        // chosen yet.
        fragmento(menu, QRScannerFragmentV2.class).getView().findViewById(R.id.qr_scanner_v2_envio_manual_button).performClick();
        assertNull(fragmento(menu, QRScannerFragmentV2.class));
        View traspaso = fragmento(menu, TraspasoFragment.class).getView();
        ((Spinner) traspaso.findViewById(R.id.fragment_traspaso_identificadorspinner)).setSelection(tipo);
        // Android posts spinner selection callbacks, so the looper is idled before the value is
        // typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) traspaso.findViewById(R.id.fragment_traspaso_tarjeta_field)).setText(valor);
        traspaso.findViewById(R.id.fragment_traspaso_confirmar_button).performClick();
        return traspaso;
    }

    private View donativoAlComedor(MenuActivity menu) throws Exception {
        // Row 1 opens the donation card list together with TraspasoFragment, whose recipient
        // starts as the foundation.
        enviarA(menu, 1);
        esperar(() -> fragmento(menu, FragmentTarjetasTraspaso.class) != null);
        View traspaso = fragmento(menu, TraspasoFragment.class).getView();
        assertEquals("Fundación Manos Abiertas", texto(traspaso, R.id.fragment_traspaso_destinatario_label));
        elegir(menu, 1, "Comedor Social Manos Abiertas");
        assertEquals("Comedor Social Manos Abiertas", texto(traspaso, R.id.fragment_traspaso_destinatario_label));
        return traspaso;
    }

    /** Taps the card at that position in FragmentTarjetasTraspaso's list, which must have that name. */
    private void elegir(MenuActivity menu, int posicion, String nombre) {
        LinearLayout tarjetas = fragmento(menu, FragmentTarjetasTraspaso.class).getList();
        // Exactly two cards are expected; after the tap the list fragment must be gone.
        assertEquals(2, tarjetas.getChildCount());
        assertEquals(nombre, texto(tarjetas.getChildAt(posicion), R.id.tarjeta_traspaso_nombre_label));
        tarjetas.getChildAt(posicion).findViewById(R.id.tarjeta_traspaso_button).performClick();
        assertNull(fragmento(menu, FragmentTarjetasTraspaso.class));
    }

    private void enviar(View traspaso, String cantidad) {
        ((EditText) traspaso.findViewById(R.id.fragment_traspaso_cantidad_field)).setText(cantidad);
        traspaso.findViewById(R.id.fragment_traspaso_confirmar_button).performClick();
        // Only the looper is idled; a server answer that comes later is left to the caller to wait
        // for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void opcion(MenuActivity menu, String texto) {
        ListView lista = menu.findViewById(R.id.menu_right_drawer);
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            Object o = lista.getAdapter().getItem(i);
            if (o instanceof MenuOpcion && ((MenuOpcion) o).getText().equals(texto)) {
                // The position doubles as the item id; after the click the looper is idled so the
                // option's fragment or dialog appears.
                lista.performItemClick(lista.getAdapter().getView(i, null, lista), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing option fails the test instead of silently doing nothing.
        fail("no está la opción " + texto);
    }

    private static String opciones(MenuActivity menu) {
        List<String> textos = new ArrayList<>();
        ListView lista = menu.findViewById(R.id.menu_right_drawer);
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            Object o = lista.getAdapter().getItem(i);
            textos.add(o instanceof MenuOpcion ? ((MenuOpcion) o).getText() : o.toString());
        }
        return textos.toString();
    }

    private <T extends Fragment> T fragmento(MenuActivity menu, Class<T> clase) {
        // Pending transactions are committed first; the last match in getFragments order wins, and
        // null means none.
        shadowOf(Looper.getMainLooper()).idle();
        T hallado = null;
        for (Fragment f : menu.getFragmentManager().getFragments()) {
            if (clase.isInstance(f)) hallado = clase.cast(f);
        }
        return hallado;
    }

    /** The QR a card shows (DetalleTarjetaFragment). */
    private static String qr(String tarjeta, String suscripcion, String usuario, String pwd) {
        // The QR is encoded with the app's own TarjetaQR, so the tests do not depend on its
        // format.
        return TarjetaQR.toQR(new TarjetaQR(tarjeta, suscripcion, usuario, pwd));
    }

    private static String mensaje() {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        // No dialog gives "", and a dialog without a message gives "null" through String.valueOf.
        return dialogo == null ? "" : String.valueOf(shadowOf(dialogo).getMessage());
    }

    private static String puntos(MenuActivity menu) {
        // The balance is read from the decor view, and a decimal comma becomes a dot, so "120,00"
        // compares as "120.00".
        return texto(menu.getWindow().getDecorView(), R.id.main_menu_puntos).replace(',', '.');
    }

    private static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }
}
