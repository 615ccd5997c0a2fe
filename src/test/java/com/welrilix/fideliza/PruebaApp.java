package com.welrilix.fideliza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.welrilix.entidades.TarjetaQR;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import servidor.ServidorFideliza;

/**
 * Base of the app's tests: each test has its own server from stubs/ with the state of datos.json.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {

    protected ServidorFideliza servidor;

    @Before
    public void arrancarServidor() {
        // Each test gets a fresh server on the port the app calls, so one test's calls and stored
        // state never carry into the next.
        servidor = new ServidorFideliza(ServidorFideliza.puertoDeLaApp());
        servidor.iniciar();
    }

    @After
    public void detenerServidor() {
        // This runs even when the test fails, so the next test can open the same port again.
        servidor.detener();
    }

    /**
     * Lets the main thread run (timers and WSLauncher responses) until the condition is met,
     * 10 s at most.
     */
    protected void esperar(BooleanSupplier condicion) throws InterruptedException {
        // The deadline is wall-clock time, not looper time. Server responses come from real
        // threads, so looper time alone would never bring them.
        long fin = System.currentTimeMillis() + 10000;
        while (true) {
            // This runs what is already due on the main looper without moving its clock. Delayed
            // posts need pasar().
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            // Fails the test once 10 s of real time pass without the condition.
            assertTrue("la condición no se cumplió a tiempo", System.currentTimeMillis() < fin);
            // Gives the server and background threads real time to answer before the next check.
            Thread.sleep(20);
        }
    }

    /** Lets the main thread's time pass. */
    protected void pasar(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens the activity the app has just launched from the given activity. */
    protected <T extends Activity> T siguiente(Activity desde, Class<T> clase) {
        // This takes the intent off the queue, so a second call on the same activity sees the
        // following one or null.
        Intent intent = shadowOf(desde).getNextStartedActivity();
        // The && keeps getComponent() from running on a null intent. Only an explicit intent
        // naming the class passes.
        assertTrue("no se abrió " + clase.getSimpleName(), intent != null && clase.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    /**
     * Enters the menu with a card from the server the way a link with its QR does: SplashScreenActivity
     * validates it, saves it and opens MenuActivity.
     */
    protected MenuActivity entrar(String suscripcion, String tarjeta, String usuario, String pwd) throws Exception {
        String qr = TarjetaQR.toQR(new TarjetaQR(tarjeta, suscripcion, usuario, pwd));
        Intent enlace = new Intent(Intent.ACTION_VIEW, Uri.parse("fideliza://tarjeta/" + qr));
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, enlace).setup().get();
        esperar(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return siguiente(splash, MenuActivity.class);
    }

    /** Ana, of Cafeterías Sol (tickets, invitations and transfers), with 120 points. */
    protected MenuActivity entrarComoAna() throws Exception {
        return entrar("cafesol", "6001000011", "ana", "sol1234");
    }

    /** What a code reader reads in the image. */
    protected static String leer(Bitmap b) throws Exception {
        // The pixels are ARGB ints with a row stride equal to the width; a 300×300 view gives
        // 90000 ints.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    /** The view as the screen draws it (with @GraphicsMode(NATIVE)), for a reader held up to the phone. */
    protected static Bitmap pantalla(View raiz, int id) {
        View v = raiz.findViewById(id);
        // createBitmap refuses a zero width or height, so the view must already be laid out.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }
}
