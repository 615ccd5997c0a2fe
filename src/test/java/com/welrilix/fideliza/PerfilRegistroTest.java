/*
 * Exercises the profile screen and new-customer registration against the test server. Profile
 * tests open PerfilActivity from the menu drawer and wait until the server's options have become
 * views. They then edit account, contact and option fields, save, and reopen to check the values
 * were kept. They also cover a refused change, a server that does not know the session, and no
 * server at all. Registration tests go from the welcome screen through the type chooser to the
 * data form, check its tabs and validations, and submit to reach the menu with a stored card.
 * Option views are found by the JSON each carries in its tag, matched on idperfil.
 */
package com.welrilix.fideliza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.welrilix.entidades.MenuOpcion;
import com.welrilix.entidades.Tarjeta;
import com.welrilix.utiles.AppFideliza;
import com.welrilix.utiles.DataBaseHelper;

import java.util.ArrayList;

import servidor.ServidorFideliza;

/** Profile (side menu, two tabs, saving) and customer registration (Bienvenido, types, submission). */
public class PerfilRegistroTest extends PruebaApp {

    // ------------------------------------------------------------------------------------------
    // Profile
    // ------------------------------------------------------------------------------------------

    @Test
    public void perfilDesdeElMenuMuestraLasDosPestanasYGuardaLosCambios() throws Exception {
        PerfilActivity perfil = abrirPerfil(entrarComoAna());

        // The tab strip is the first child of the tabs view, so two children means two tabs.
        assertEquals(2, ((ViewGroup) ((ViewGroup) perfil.findViewById(R.id.tabs)).getChildAt(0)).getChildCount());
        assertEquals("Ana García López", texto(perfil, R.id.cuenta_campo_nombreFiscal));
        assertEquals("Madrid", texto(perfil, R.id.cuenta_campo_poblacion));
        assertEquals("600111222", texto(perfil, R.id.contacto_campo_telefono));
        // For the account's main contact the blur over the account tab stays hidden.
        assertEquals(View.GONE, perfil.findViewById(R.id.fragment_cuenta_blur).getVisibility());
        // One view of each option type on each tab: yes/no, list, date and number.
        assertTrue(((CheckBox) opcion(perfil, 1)).isChecked());
        assertEquals("Tarjeta", ((Spinner) opcion(perfil, 2)).getSelectedItem());
        // The date option is a group of two views rather than a single field.
        assertEquals(2, ((ViewGroup) opcion(perfil, 3)).getChildCount());
        assertEquals("1", ((TextView) opcion(perfil, 4)).getText().toString());
        assertEquals("Café", ((Spinner) opcion(perfil, 12)).getSelectedItem());
        assertEquals("0", ((TextView) opcion(perfil, 14)).getText().toString());

        escribir(perfil, R.id.cuenta_campo_poblacion, "Alcalá de Henares");
        escribir(perfil, R.id.contacto_campo_telefono, "600999888");
        ((CheckBox) opcion(perfil, 1)).setChecked(false);
        ((Spinner) opcion(perfil, 12)).setSelection(1);
        ((TextView) opcion(perfil, 14)).setText("2");
        // A successful save shows a dialog, and confirming it closes the screen.
        perfil.findViewById(R.id.perfil_btnguardar).performClick();

        AlertDialog exito = dialogo();
        assertEquals("Datos actualizados correctamente.", shadowOf(exito).getMessage().toString());
        exito.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(perfil::isFinishing);

        // A new activity loads everything from the server again, so these values show the save
        // reached it, not just the old screen.
        PerfilActivity otra = cargado(Robolectric.buildActivity(PerfilActivity.class).setup().get());
        assertEquals("Alcalá de Henares", texto(otra, R.id.cuenta_campo_poblacion));
        assertEquals("600999888", texto(otra, R.id.contacto_campo_telefono));
        assertFalse(((CheckBox) opcion(otra, 1)).isChecked());
        assertEquals("Té", ((Spinner) opcion(otra, 12)).getSelectedItem());
        assertEquals("2", ((TextView) opcion(otra, 14)).getText().toString());
    }

    @Test
    public void perfilDeUnContactoQueNoEsElPrincipalTapaLaCuenta() throws Exception {
        PerfilActivity perfil = abrirPerfil(entrar("cafesol", "6001000033", "marta", "marta99"));
        assertEquals(View.VISIBLE, perfil.findViewById(R.id.fragment_cuenta_blur).getVisibility());
    }

    @Test
    public void perfilAvisaSiLaSesionCaducaSiSeRechazaElCambioOSinConexion() throws Exception {
        PerfilActivity perfil = abrirPerfil(entrarComoAna());
        escribir(perfil, R.id.contacto_campo_email, "ana@");
        // Emptied numbers keep their values; the e-mail is what the server refuses.
        ((TextView) opcion(perfil, 4)).setText("");
        ((TextView) opcion(perfil, 14)).setText("");
        // The refusal dialog's confirmation also closes the screen.
        perfil.findViewById(R.id.perfil_btnguardar).performClick();
        AlertDialog rechazo = dialogo();
        assertEquals("El correo electrónico no es válido.", shadowOf(rechazo).getMessage().toString());
        rechazo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(perfil::isFinishing);

        // A new server does not know the session's token.
        servidor.detener();
        // The replacement server takes the app's port, so the app reaches it, but with a token it
        // does not know.
        servidor = new ServidorFideliza(ServidorFideliza.puertoDeLaApp());
        servidor.iniciar();
        // The invalid session is reported as soon as the profile tries to load.
        PerfilActivity caducado = Robolectric.buildActivity(PerfilActivity.class).setup().get();
        AlertDialog sesion = dialogo();
        assertTrue(shadowOf(sesion).getMessage().toString().startsWith("La sesión no es válida"));
        sesion.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(caducado::isFinishing);

        // With no server listening, the connection fails and the generic retry message appears.
        servidor.detener();
        Robolectric.buildActivity(PerfilActivity.class).setup();
        assertEquals("No se ha podido conectar con el servidor. Por favor, inténtelo de nuevo.",
                shadowOf(dialogo()).getMessage().toString());
    }

    // ------------------------------------------------------------------------------------------
    // Registration
    // ------------------------------------------------------------------------------------------

    @Test
    public void altaDeEmpresaCreaLaTarjetaYAbreElMenuConSuIdentidad() throws Exception {
        RegistroDatosActivity datos = abrirRegistro(R.id.registro_inicio_empresa);
        // A company registration has these three tabs, in this order.
        assertEquals("[Empresa, Contacto, Opciones]", pestanas(datos));
        Spinner sectores = datos.findViewById(R.id.registro_cuenta_spinsector);
        // Sectors and countries are already loaded. The country name depends on the device locale,
        // hence either spelling.
        assertEquals(5, sectores.getCount());
        assertEquals("Hostelería", sectores.getSelectedItem().toString());
        assertTrue(((Spinner) datos.findViewById(R.id.registro_cuenta_spinpais)).getSelectedItem().toString().matches("España|Spain"));
        // Every option on both tabs, ids 1 to 4 and 11 to 14, must exist for a company.
        for (int id : new int[]{1, 2, 3, 4, 11, 12, 13, 14}) assertTrue(opcion(datos, id) != null);

        // The company tab gets no surname (null skips that field). Both tabs get the same valid
        // address, postcode and phone.
        rellenar(datos, "registro_cuenta_", "Bar Pepe", null, "B12345674", "bar@pepe.example");
        rellenar(datos, "registro_contacto_", "Pepe", "Ruiz Gil", "00000000T", "pepe@pepe.example");
        ((CheckBox) datos.findViewById(R.id.registro_opciones_condicioneslegales)).setChecked(true);
        datos.findViewById(R.id.registro_datos_registrar).performClick();

        // Registration completes asynchronously, so the test waits until an activity has been
        // started before taking it.
        esperar(() -> shadowOf(datos).peekNextStartedActivity() != null);
        MenuActivity menu = siguiente(datos, MenuActivity.class);
        assertEquals("¡Hola Pepe Ruiz!", texto(menu, R.id.menu_saludo));
        // The card is saved in the local database. Its description joins the name and both
        // surnames, and the same number becomes the current identity's card.
        ArrayList<Tarjeta> tarjetas = new Tarjeta(new DataBaseHelper(menu.getApplicationContext())).Get();
        assertEquals(1, tarjetas.size());
        assertEquals("Tarjeta Pepe Ruiz Gil", tarjetas.get(0).getDescripcion());
        assertEquals("6001000100", tarjetas.get(0).getNumeroTarjeta());
        assertEquals("6001000100", AppFideliza.getInstance().getIdentidad().getTarjeta().getNumeroTarjeta());
    }

    @Test
    public void altaDeAutonomoYDeParticularTienenDosPestanasYElParticularSeRegistra() throws Exception {
        RegistroDatosActivity autonomo = abrirRegistro(R.id.registro_inicio_autonomo);
        assertEquals("[Autónomo, Opciones]", pestanas(autonomo));
        // The self-employed form keeps the sector selector on its contact tab. The individual form
        // hides it, along with the electronic invoice box and option 4.
        assertEquals(View.VISIBLE, autonomo.findViewById(R.id.registro_contacto_spinsector).getVisibility());
        assertEquals(5, ((Spinner) autonomo.findViewById(R.id.registro_contacto_spinsector)).getCount());
        assertTrue(opcion(autonomo, 4) != null && opcion(autonomo, 14) != null);

        RegistroDatosActivity particular = abrirRegistro(R.id.registro_inicio_particular);
        assertEquals("[Particular, Opciones]", pestanas(particular));
        assertEquals(View.GONE, particular.findViewById(R.id.registro_contacto_spinsector).getVisibility());
        assertEquals(View.GONE, particular.findViewById(R.id.registro_opciones_chkrecibirfacturaelectronica).getVisibility());
        assertNull(opcion(particular, 4));
        rellenar(particular, "registro_contacto_", "Lola", "Vega", "00000000T", "lola@correo.example");
        ((CheckBox) particular.findViewById(R.id.registro_opciones_condicioneslegales)).setChecked(true);
        particular.findViewById(R.id.registro_datos_registrar).performClick();

        esperar(() -> shadowOf(particular).peekNextStartedActivity() != null);
        assertEquals("¡Hola Lola Vega!", texto(siguiente(particular, MenuActivity.class), R.id.menu_saludo));
    }

    @Test
    public void altaCompruebaLosDatosAntesDeEnviarYAvisaDeUnNifYaRegistrado() throws Exception {
        RegistroDatosActivity datos = abrirRegistro(R.id.registro_inicio_particular);
        rellenar(datos, "registro_contacto_", "Lola", "Vega", "00000000T", "lola@correo.example");
        ((CheckBox) datos.findViewById(R.id.registro_opciones_condicioneslegales)).setChecked(true);

        // Each case spoils one field, taps register, expects that toast and then restores the
        // field, so each case fails only on its own field.
        String[][] casos = {
                {"registro_contacto_txtapellidos", "", "Debe indicar el campo Apellidos del Usuario."},
                {"registro_contacto_txtnif", "12345678A", "El formato del campo C.I.F. del Usuario no es válido."},
                {"registro_contacto_CP", "99001", "El formato del campo Código Postal del Usuario no es válido."},
                {"registro_contacto_telefono", "6001", "El formato del campo Teléfono del Usuario no es válido."},
                {"registro_contacto_email", "lola.correo", "El formato del campo Correo Electrónico del Usuario no es válido."}};
        for (String[] caso : casos) {
            TextView campo = datos.findViewById(datos.getResources().getIdentifier(caso[0], "id", datos.getPackageName()));
            String bueno = campo.getText().toString();
            campo.setText(caso[1]);
            datos.findViewById(R.id.registro_datos_registrar).performClick();
            assertEquals(caso[2], ShadowToast.getTextOfLatestToast());
            campo.setText(bueno);
        }
        ((CheckBox) datos.findViewById(R.id.registro_opciones_condicioneslegales)).setChecked(false);
        datos.findViewById(R.id.registro_datos_registrar).performClick();
        assertEquals("Debe aceptar las condiciones legales.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(datos).peekNextStartedActivity());

        // Ana's N.I.F. already has an account at Cafeterías Sol (1011).
        ((CheckBox) datos.findViewById(R.id.registro_opciones_condicioneslegales)).setChecked(true);
        escribir(datos, R.id.registro_contacto_txtnif, "12345678Z");
        ((TextView) opcion(datos, 14)).setText("");
        datos.findViewById(R.id.registro_datos_registrar).performClick();
        esperar(() -> ShadowToast.getTextOfLatestToast().startsWith("Ya existe"));
        assertEquals("Ya existe una Cuenta con ese N.I.F./N.I.E./C.I.F., especifique uno nuevo o contacte con el "
                + "Servicio de Atención de Cafeterías Sol.", ShadowToast.getTextOfLatestToast());
        assertEquals("", texto(datos, R.id.registro_contacto_txtnif));
        assertNull(shadowOf(datos).peekNextStartedActivity());
    }

    @Test
    public void lasCondicionesLegalesSeAbrenEnElNavegador() throws Exception {
        RegistroDatosActivity datos = abrirRegistro(R.id.registro_inicio_particular);
        // The terms label opens the platform's page through an ACTION_VIEW intent.
        datos.findViewById(R.id.registro_opciones_lblcondicioneslegales).performClick();
        Intent navegador = shadowOf(datos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navegador.getAction());
        assertEquals("https://cafeteriassol.example/condiciones-legales.html", navegador.getDataString());
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    /** Taps Perfil in the side menu and waits for the data to arrive. */
    private PerfilActivity abrirPerfil(MenuActivity menu) throws Exception {
        ListView lista = menu.findViewById(R.id.menu_right_drawer);
        for (int i = 0; i < lista.getCount(); i++) {
            Object item = lista.getItemAtPosition(i);
            // Rows are matched by their PERFIL tag rather than their text.
            if (item instanceof MenuOpcion && ((MenuOpcion) item).getTag() == MenuOpcion.Tags.PERFIL) {
                lista.performItemClick(lista.getAdapter().getView(i, null, lista), i, i);
            }
        }
        // cargado waits for the option views before handing the activity back.
        return cargado(siguiente(menu, PerfilActivity.class));
    }

    private PerfilActivity cargado(PerfilActivity perfil) throws Exception {
        // Option 14 is used as the sign that the options have been turned into views.
        esperar(() -> opcion(perfil, 14) != null);
        return perfil;
    }

    /** From Bienvenido to the registration of that button's type, with sectors and options already loaded. */
    private RegistroDatosActivity abrirRegistro(int boton) throws Exception {
        BienvenidoActivity bienvenido = Robolectric.buildActivity(BienvenidoActivity.class).setup().get();
        bienvenido.findViewById(R.id.bienvenido_registro).performClick();
        RegistroInicioActivity inicio = siguiente(bienvenido, RegistroInicioActivity.class);
        inicio.findViewById(boton).performClick();
        RegistroDatosActivity datos = siguiente(inicio, RegistroDatosActivity.class);
        esperar(() -> opcion(datos, 14) != null);
        return datos;
    }

    /** Fills in the fields of a registration tab (the prefix of its ids) with valid data. */
    private void rellenar(Activity a, String prefijo, String nombre, String apellidos, String nif, String email) {
        String[][] campos = {{"txtnombre", nombre}, {"txtapellidos", apellidos}, {"txtnif", nif}, {"direccion", "C/ Sol 1"},
                {"poblacion", "Madrid"}, {"CP", "28001"}, {"telefono", "600555444"}, {"email", email}};
        for (String[] c : campos) {
            // Ids are looked up by the prefix plus the suffix, so one helper fills either tab.
            // Null values are left untouched, and an unknown name gives id 0, whose lookup fails.
            if (c[1] != null) escribir(a, a.getResources().getIdentifier(prefijo + c[0], "id", a.getPackageName()), c[1]);
        }
    }

    /** The view of the profile option with that idperfil (its tag carries the option as JSON). */
    private static View opcion(Activity a, int idPerfil) {
        return buscar(a.getWindow().getDecorView(), idPerfil);
    }

    private static View buscar(View v, int idPerfil) {
        // Only string tags starting with a brace are parsed as JSON; malformed JSON fails the
        // test.
        if (v.getTag() instanceof String && ((String) v.getTag()).startsWith("{")) {
            try {
                // optInt returns 0 when idperfil is absent, so such views never match a positive
                // id.
                if (new JSONObject((String) v.getTag()).optInt("idperfil") == idPerfil) return v;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        // Depth-first search in layout order: the first match wins, and null means none was found.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View encontrada = buscar(((ViewGroup) v).getChildAt(i), idPerfil);
                if (encontrada != null) return encontrada;
            }
        }
        return null;
    }

    private static String pestanas(Activity a) {
        // Titles of the tab strip are trimmed and listed, for example [Particular, Opciones].
        ViewGroup tira = (ViewGroup) ((ViewGroup) a.findViewById(R.id.registro_datos_tabs)).getChildAt(0);
        ArrayList<String> titulos = new ArrayList<>();
        for (int i = 0; i < tira.getChildCount(); i++) titulos.add(((TextView) tira.getChildAt(i)).getText().toString().trim());
        return titulos.toString();
    }

    /** The message being shown (not the loading wait, which is also an AlertDialog). */
    private AlertDialog dialogo() throws Exception {
        // ProgressDialog extends AlertDialog and is shown while loading, so it is passed over
        // until the real message is the latest one and showing.
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void escribir(Activity a, int id, String texto) {
        ((TextView) a.findViewById(id)).setText(texto);
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
