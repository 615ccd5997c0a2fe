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
 * El teléfono: arranca el servidor de stubs/ y la app desde su actividad de inicio, sigue cada actividad
 * que la app abre, y de cada pantalla imprime el nombre y los textos y guarda un PNG en target/pantallas.
 * -Dtoques=id1,id2 pulsa esas vistas, una por pantalla, para seguir un camino. No es una prueba: solo
 * corre con mvn -B test -Dtest=Telefono (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Telefono {

    @Test
    public void encender() throws Exception {
        ServidorFideliza servidor = new ServidorFideliza(ServidorFideliza.puertoDeLaApp());
        servidor.iniciar();
        try {
            String[] toques = System.getProperty("toques", "").split(",");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName("com.welrilix.fideliza", SplashScreenActivity.class.getName());
            for (int n = 0; intent != null && n < 10; n++) {
                Activity actividad = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                esperar();
                mostrar(actividad, n);
                if (n < toques.length && !toques[n].isEmpty()) {
                    actividad.findViewById(actividad.getResources().getIdentifier(toques[n], "id", actividad.getPackageName())).performClick();
                    esperar();
                }
                intent = shadowOf(actividad).getNextStartedActivity();
            }
        } finally {
            servidor.detener();
        }
    }

    // deja correr los temporizadores de la app y las respuestas del servidor
    private void esperar() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private void mostrar(Activity actividad, int n) throws Exception {
        View raiz = actividad.getWindow().getDecorView();
        System.out.println("== " + actividad.getClass().getSimpleName());
        textos(raiz);
        Bitmap imagen = Bitmap.createBitmap(Math.max(raiz.getWidth(), 1), Math.max(raiz.getHeight(), 1), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagen));
        File carpeta = new File("target/pantallas");
        carpeta.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(carpeta, n + "-" + actividad.getClass().getSimpleName() + ".png"))) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void textos(View vista) {
        if (vista.getVisibility() != View.VISIBLE) return;
        if (vista instanceof TextView && ((TextView) vista).getText().length() > 0)
            System.out.println("   " + ((TextView) vista).getText());
        if (vista instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++)
                textos(((ViewGroup) vista).getChildAt(i));
    }
}
