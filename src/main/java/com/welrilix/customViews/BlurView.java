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
 * View that paints, behind its content, a blurred copy of the part of another view that lies
 * under it (setBlurredView). The copy is drawn scaled down, blurred with a box blur and
 * scaled up with filtering; a translucent color goes on top. It is repainted on every invalidate
 * (TarjetasActivity requests one on every scroll) and when the blurred view changes size or
 * position.
 */
public class BlurView extends View {

    // Scale-down factor of the copy and radius of the box blur (in pixels of the scaled-down copy).
    private static final int REDUCCION = 8;
    private static final int RADIO = 2;
    /**
     * White with alpha 0x99, about 60 % opaque.
     */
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
            // Unregistered so a replaced view no longer triggers redraws here.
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
        // If the blurred view contains this one, drawing it calls us again: that call does not
        // paint anything.
        if (_dibujando) {
            return;
        }
        if (_blurredView != null && prepararCopia()) {
            _dibujando = true;
            try {
                // Parts of the copy that the blurred view does not cover stay transparent instead
                // of keeping the previous frame.
                _bitmap.eraseColor(Color.TRANSPARENT);
                // Moves the point of the blurred view that lies under this view to the origin
                // of the copy. draw() does not apply the view's own scroll (its parent does),
                // so it is applied here.
                getLocationInWindow(_posicion);
                _blurredView.getLocationInWindow(_posicionBlurred);
                int save = _canvas.save();
                // Scaling before translating makes the offset below count in full-size pixels.
                _canvas.scale(1f / REDUCCION, 1f / REDUCCION);
                // If the blurred view is at y 0 and this one at y 300, it is moved up 300 px,
                // which is 37.5 px in the copy.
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
            // A null source stretches the whole copy over the view. A 400×200 view gets a 50×25
            // copy scaled up 8 times.
            canvas.drawBitmap(_bitmap, null, _destino, _paint);
        }
        // The translucent layer is painted even when there is no blurred view or no size yet.
        canvas.drawColor(COLOR_CAPA);
        super.onDraw(canvas);
    }

    /**
     * Creates (or reuses if the size does not change) the scaled-down bitmap. Returns false if the view
     * has no size yet.
     */
    private boolean prepararCopia() {
        int ancho = getWidth();
        int alto = getHeight();
        if (ancho <= 0 || alto <= 0) {
            return false;
        }
        // Integer division with a floor of 1. A view 5 px wide still gets a 1-pixel-wide copy.
        int anchoReducido = Math.max(1, ancho / REDUCCION);
        int altoReducido = Math.max(1, alto / REDUCCION);
        if (_bitmap == null || _bitmap.getWidth() != anchoReducido || _bitmap.getHeight() != altoReducido) {
            if (_bitmap != null) {
                _bitmap.recycle();
            }
            _bitmap = Bitmap.createBitmap(anchoReducido, altoReducido, Bitmap.Config.ARGB_8888);
            _canvas = new Canvas(_bitmap);
            // The pixel arrays always match the bitmap's size and are reused across frames.
            _pixels = new int[anchoReducido * altoReducido];
            _temp = new int[anchoReducido * altoReducido];
        }
        return true;
    }

    /**
     * Separable box blur (horizontal and then vertical) over the scaled-down copy.
     */
    private void desenfocar() {
        int ancho = _bitmap.getWidth();
        int alto = _bitmap.getHeight();
        _bitmap.getPixels(_pixels, 0, ancho, 0, 0, ancho, alto);
        // The first pass works along rows into _temp. The second swaps the roles to work along
        // columns, writing back into _pixels.
        pasada(_pixels, _temp, ancho, alto, 1, ancho);
        pasada(_temp, _pixels, alto, ancho, ancho, 1);
        _bitmap.setPixels(_pixels, 0, ancho, 0, 0, ancho, alto);
    }

    /**
     * Average of 2 * RADIO + 1 pixels along each line (repeating the edges). "paso" separates
     * two consecutive pixels of a line and "salto" two consecutive lines.
     */
    private static void pasada(int[] origen, int[] destino, int largo, int lineas, int paso, int salto) {
        int n = 2 * RADIO + 1;
        for (int l = 0; l < lineas; l++) {
            int base = l * salto;
            int a = 0, r = 0, g = 0, b = 0;
            // The first window clamps at the edge. With RADIO 2 it reads pixels 0, 0, 0, 1 and 2.
            for (int i = -RADIO; i <= RADIO; i++) {
                int c = origen[base + Math.min(largo - 1, Math.max(0, i)) * paso];
                // >>> keeps the alpha positive even though it sits in the sign bit.
                a += c >>> 24;
                r += (c >> 16) & 0xFF;
                g += (c >> 8) & 0xFF;
                b += c & 0xFF;
            }
            for (int i = 0; i < largo; i++) {
                // Sums are at most 5 × 255 per channel, so they fit an int. The division
                // truncates.
                destino[base + i * paso] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
                // Sliding window: the pixel leaving is subtracted and the one entering is added,
                // so each pixel costs the same whatever RADIO is.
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
