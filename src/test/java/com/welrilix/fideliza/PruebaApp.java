package com.welrilix.fideliza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.welrilix.entidades.TarjetaQR;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import servidor.ServidorFideliza;

/**
 * Base de las pruebas de la app: cada prueba tiene su servidor de stubs/ con el estado de datos.json.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {

    protected ServidorFideliza servidor;

    @Before
    public void arrancarServidor() {
        servidor = new ServidorFideliza(ServidorFideliza.puertoDeLaApp());
        servidor.iniciar();
    }

    @After
    public void detenerServidor() {
        servidor.detener();
    }

    /**
     * Deja correr el hilo principal (temporizadores y respuestas de WSLauncher) hasta que se cumple la
     * condición, 10 s como mucho.
     */
    protected void esperar(BooleanSupplier condicion) throws InterruptedException {
        long fin = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            assertTrue("la condición no se cumplió a tiempo", System.currentTimeMillis() < fin);
            Thread.sleep(20);
        }
    }

    /** Deja pasar el tiempo del hilo principal. */
    protected void pasar(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Abre la actividad que la app acaba de lanzar desde la actividad dada. */
    protected <T extends Activity> T siguiente(Activity desde, Class<T> clase) {
        Intent intent = shadowOf(desde).getNextStartedActivity();
        assertTrue("no se abrió " + clase.getSimpleName(), intent != null && clase.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    /**
     * Entra en el menú con una tarjeta del servidor como lo hace un enlace con su QR: SplashScreenActivity
     * la valida, la guarda y abre MenuActivity.
     */
    protected MenuActivity entrar(String suscripcion, String tarjeta, String usuario, String pwd) throws Exception {
        String qr = TarjetaQR.toQR(new TarjetaQR(tarjeta, suscripcion, usuario, pwd));
        Intent enlace = new Intent(Intent.ACTION_VIEW, Uri.parse("fideliza://tarjeta/" + qr));
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, enlace).setup().get();
        esperar(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return siguiente(splash, MenuActivity.class);
    }

    /** Ana, de Cafeterías Sol (tickets, invitaciones y traspasos), con 120 puntos. */
    protected MenuActivity entrarComoAna() throws Exception {
        return entrar("cafesol", "6001000011", "ana", "sol1234");
    }
}
