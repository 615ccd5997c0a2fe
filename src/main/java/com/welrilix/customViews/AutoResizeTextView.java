package com.welrilix.customViews;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView que reduce el tamaño de su texto hasta que cabe en su ancho y alto (y en su número
 * máximo de líneas), sin bajar de un mínimo. El tamaño de partida es el del layout o el último
 * fijado con setTextSize; cada texto nuevo vuelve a partir de él.
 */
public class AutoResizeTextView extends TextView {

    // Tamaño mínimo en sp por debajo del cual no se reduce más el texto.
    private static final float MIN_TEXT_SIZE_SP = 8;
    // Paso en px de cada reducción.
    private static final float PASO_PX = 1;

    private float _maxTextSize;
    private float _minTextSize;
    private boolean _ajustar = true;

    public AutoResizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        _maxTextSize = getTextSize();
        _minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        if (_minTextSize > _maxTextSize) {
            _minTextSize = _maxTextSize;
        }
        _ajustar = true;
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Solo los tamaños fijados desde fuera cambian el tamaño de partida; el ajuste usa
        // super.setTextSize directamente.
        _maxTextSize = getTextSize();
        _ajustar = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // TextView llama a este método desde su constructor, antes de init: entonces
        // _maxTextSize aún vale 0. Después, cada texto se mide de nuevo desde el tamaño de
        // partida, para que un alto wrap_content no se quede con el tamaño del texto anterior.
        _ajustar = true;
        if (_maxTextSize > 0 && getTextSize() != _maxTextSize) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, _maxTextSize);
        }
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            _ajustar = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || _ajustar) {
            int ancho = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int alto = (bottom - top) - getCompoundPaddingTop() - getCompoundPaddingBottom();
            ajustarTexto(ancho, alto);
        }
    }

    /**
     * Busca, desde el tamaño de partida hacia abajo, el primer tamaño con el que el texto cabe.
     * Si el hueco aún no tiene tamaño, no hace nada y lo intenta en el siguiente layout.
     */
    private void ajustarTexto(int ancho, int alto) {
        CharSequence texto = getText();
        if (ancho <= 0 || alto <= 0 || _maxTextSize <= 0) {
            return;
        }
        _ajustar = false;

        float tamano = _maxTextSize;
        if (texto != null && texto.length() > 0) {
            while (tamano > _minTextSize && !cabe(texto, tamano, ancho, alto)) {
                tamano = Math.max(_minTextSize, tamano - PASO_PX);
            }
        }
        if (tamano != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamano);
        }
    }

    @SuppressWarnings("deprecation")
    private boolean cabe(CharSequence texto, float tamano, int ancho, int alto) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(tamano);

        // Una línea sola tiene que caber entera a lo ancho.
        int maxLineas = getMaxLines();
        if (maxLineas == 1) {
            return paint.measureText(texto, 0, texto.length()) <= ancho;
        }

        StaticLayout layout = new StaticLayout(texto, paint, ancho, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        if (maxLineas > 0 && layout.getLineCount() > maxLineas) {
            return false;
        }
        return layout.getHeight() <= alto;
    }
}
