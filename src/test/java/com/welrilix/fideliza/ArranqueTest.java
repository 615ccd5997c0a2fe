/*
 * Walks the first launch with no saved cards. The splash screen shows its version label, and after
 * the wait it opens the welcome screen. From there, the add-card button passes HAYTARJETAS as
 * false and the register button passes the Helpers subscription id as PLATAFORMA. Each step takes
 * the activity started next by the one before it.
 */
package com.welrilix.fideliza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.welrilix.utiles.Helpers;

public class ArranqueTest extends PruebaApp {

    @Test
    public void sinTarjetasElInicioLlevaABienvenidoYDeAhiAAgregarYRegistro() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals("Versión 1.0", ((TextView) splash.findViewById(R.id.txtViewGravity)).getText().toString());

        // The clock is run past the splash delay before the next screen is picked up.
        pasar(2500);
        BienvenidoActivity bienvenido = siguiente(splash, BienvenidoActivity.class);

        bienvenido.findViewById(R.id.bienvenido_agregar).performClick();
        AgregarTarjetaActivity agregar = siguiente(bienvenido, AgregarTarjetaActivity.class);
        assertFalse(agregar.getIntent().getBooleanExtra("HAYTARJETAS", true));

        // The welcome screen is still alive after starting the add-card screen, so its second
        // button can still be pressed.
        bienvenido.findViewById(R.id.bienvenido_registro).performClick();
        Intent registro = org.robolectric.Shadows.shadowOf(bienvenido).getNextStartedActivity();
        assertEquals(RegistroInicioActivity.class.getName(), registro.getComponent().getClassName());
        assertEquals(Helpers.GetIdSuscripcion(bienvenido), registro.getIntExtra("PLATAFORMA", 0));
    }
}
