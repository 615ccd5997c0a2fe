package com.welrilix.customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Vista que pinta, detrás de su contenido, una copia desenfocada de la parte de otra vista que
 * queda bajo ella (setBlurredView). La copia se dibuja reducida, se desenfoca con un box blur y
 * se amplía con filtrado; encima va un color translúcido. Se vuelve a pintar en cada invalidate
 * (TarjetasActivity lo pide en cada scroll) y cuando la vista desenfocada cambia de tamaño o
 * posición.
 */
public class BlurView extends View {

    // Factor de reducción de la copia y radio del box blur (en píxeles de la copia reducida).
    private static final int REDUCCION = 8;
    private static final int RADIO = 2;
    private static final int COLOR_CAPA = Color.argb(0x99, 0xFF, 0xFF, 0xFF);

    private View _blurredView;
    private Bitmap _bitmap;
    private Canvas _canvas;
    private int[] _pixels;
    private int[] _temp;
    private boolean _dibujando;
    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect _destino = new Rect();
    private final int[] _posicion = new int[2];
    private final int[] _posicionBlurred = new int[2];

    private final OnLayoutChangeListener _layoutListener = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            invalidate();
        }
    };

    public BlurView(Context context) {
        super(context);
    }

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBlurredView(View blurredView) {
        if (_blurredView != null) {
            _blurredView.removeOnLayoutChangeListener(_layoutListener);
        }
        _blurredView = blurredView;
        if (_blurredView != null) {
            _blurredView.addOnLayoutChangeListener(_layoutListener);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Si la vista desenfocada contiene a esta, dibujarla nos vuelve a llamar: esa llamada no
        // pinta nada.
        if (_dibujando) {
            return;
        }
        if (_blurredView != null && prepararCopia()) {
            _dibujando = true;
            try {
                _bitmap.eraseColor(Color.TRANSPARENT);
                // Lleva al origen de la copia el punto de la vista desenfocada que queda bajo
                // esta vista. draw() no aplica el scroll propio de la vista (lo hace su padre),
                // así que se aplica aquí.
                getLocationInWindow(_posicion);
                _blurredView.getLocationInWindow(_posicionBlurred);
                int save = _canvas.save();
                _canvas.scale(1f / REDUCCION, 1f / REDUCCION);
                _canvas.translate(_posicionBlurred[0] - _posicion[0] - _blurredView.getScrollX(),
                        _posicionBlurred[1] - _posicion[1] - _blurredView.getScrollY());
                _blurredView.draw(_canvas);
                _canvas.restoreToCount(save);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                _dibujando = false;
            }
            desenfocar();
            _destino.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(_bitmap, null, _destino, _paint);
        }
        canvas.drawColor(COLOR_CAPA);
        super.onDraw(canvas);
    }

    /**
     * Crea (o reutiliza si no cambia el tamaño) el bitmap reducido. Devuelve false si la vista
     * aún no tiene tamaño.
     */
    private boolean prepararCopia() {
        int ancho = getWidth();
        int alto = getHeight();
        if (ancho <= 0 || alto <= 0) {
            return false;
        }
        int anchoReducido = Math.max(1, ancho / REDUCCION);
        int altoReducido = Math.max(1, alto / REDUCCION);
        if (_bitmap == null || _bitmap.getWidth() != anchoReducido || _bitmap.getHeight() != altoReducido) {
            if (_bitmap != null) {
                _bitmap.recycle();
            }
            _bitmap = Bitmap.createBitmap(anchoReducido, altoReducido, Bitmap.Config.ARGB_8888);
            _canvas = new Canvas(_bitmap);
            _pixels = new int[anchoReducido * altoReducido];
            _temp = new int[anchoReducido * altoReducido];
        }
        return true;
    }

    /**
     * Box blur separable (horizontal y luego vertical) sobre la copia reducida.
     */
    private void desenfocar() {
        int ancho = _bitmap.getWidth();
        int alto = _bitmap.getHeight();
        _bitmap.getPixels(_pixels, 0, ancho, 0, 0, ancho, alto);
        pasada(_pixels, _temp, ancho, alto, 1, ancho);
        pasada(_temp, _pixels, alto, ancho, ancho, 1);
        _bitmap.setPixels(_pixels, 0, ancho, 0, 0, ancho, alto);
    }

    /**
     * Media de 2 * RADIO + 1 píxeles a lo largo de cada línea (repite los bordes). "paso" separa
     * dos píxeles seguidos de una línea y "salto" dos líneas seguidas.
     */
    private static void pasada(int[] origen, int[] destino, int largo, int lineas, int paso, int salto) {
        int n = 2 * RADIO + 1;
        for (int l = 0; l < lineas; l++) {
            int base = l * salto;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -RADIO; i <= RADIO; i++) {
                int c = origen[base + Math.min(largo - 1, Math.max(0, i)) * paso];
                a += c >>> 24;
                r += (c >> 16) & 0xFF;
                g += (c >> 8) & 0xFF;
                b += c & 0xFF;
            }
            for (int i = 0; i < largo; i++) {
                destino[base + i * paso] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
                int sale = origen[base + Math.max(0, i - RADIO) * paso];
                int entra = origen[base + Math.min(largo - 1, i + RADIO + 1) * paso];
                a += (entra >>> 24) - (sale >>> 24);
                r += ((entra >> 16) & 0xFF) - ((sale >> 16) & 0xFF);
                g += ((entra >> 8) & 0xFF) - ((sale >> 8) & 0xFF);
                b += (entra & 0xFF) - (sale & 0xFF);
            }
        }
    }
}
