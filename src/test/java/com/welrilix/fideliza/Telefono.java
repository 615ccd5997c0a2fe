package com.welrilix.fideliza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import servidor.ServidorFideliza;

/**
 * The phone: starts the server from stubs/ and the app from its launch activity, follows each activity
 * the app opens, and for each screen prints its name and texts and saves a PNG in target/pantallas.
 * -Dtoques=id1,id2 taps those views, one per screen, to follow a path. It is not a test: it only
 * runs with mvn -B test -Dtest=Telefono (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Telefono {

    @Test
    public void encender() throws Exception {
        ServidorFideliza servidor = new ServidorFideliza(ServidorFideliza.puertoDeLaApp());
        servidor.iniciar();
        try {
            // An unset property splits into [""], so no view is tapped.
            String[] toques = System.getProperty("toques", "").split(",");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // The explicit component keeps getComponent() non-null at the first step.
            intent.setClassName("com.welrilix.fideliza", SplashScreenActivity.class.getName());
            // Stops after 10 screens, or earlier when an activity opens no other.
            for (int n = 0; intent != null && n < 10; n++) {
                // The next activity class is loaded from the intent's class name.
                Activity actividad = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                esperar();
                mostrar(actividad, n);
                // An empty entry leaves that screen untapped; -Dtoques=,x taps only on the second
                // screen.
                if (n < toques.length && !toques[n].isEmpty()) {
                    actividad.findViewById(actividad.getResources().getIdentifier(toques[n], "id", actividad.getPackageName())).performClick();
                    esperar();
                }
                // Null ends the loop.
                intent = shadowOf(actividad).getNextStartedActivity();
            }
        } finally {
            servidor.detener();
        }
    }

    // lets the app's timers and the server's responses run
    private void esperar() throws InterruptedException {
        // 30 × 100 ms gives 3 s of looper time, plus 300 ms of real sleep for the server to
        // answer.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private void mostrar(Activity actividad, int n) throws Exception {
        View raiz = actividad.getWindow().getDecorView();
        System.out.println("== " + actividad.getClass().getSimpleName());
        textos(raiz);
        // createBitmap refuses zero sizes, so the bitmap is at least 1×1 even before layout.
        Bitmap imagen = Bitmap.createBitmap(Math.max(raiz.getWidth(), 1), Math.max(raiz.getHeight(), 1), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagen));
        File carpeta = new File("target/pantallas");
        carpeta.mkdirs();
        // The screen index prefixes the name, for example 0-SplashScreenActivity.png, which keeps
        // the files in order.
        try (FileOutputStream out = new FileOutputStream(new File(carpeta, n + "-" + actividad.getClass().getSimpleName() + ".png"))) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void textos(View vista) {
        // Hidden views and their whole subtrees print nothing.
        if (vista.getVisibility() != View.VISIBLE) return;
        if (vista instanceof TextView && ((TextView) vista).getText().length() > 0)
            System.out.println("   " + ((TextView) vista).getText());
        if (vista instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++)
                textos(((ViewGroup) vista).getChildAt(i));
    }
}
