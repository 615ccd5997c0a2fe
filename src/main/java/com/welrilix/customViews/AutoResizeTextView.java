package com.welrilix.customViews;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size until the text fits its width and height (and its maximum
 * number of lines), without going below a minimum. The starting size is the layout's or the last
 * one set with setTextSize; each new text starts again from it.
 */
public class AutoResizeTextView extends TextView {

    // Minimum size in sp below which the text is not shrunk any further.
    private static final float MIN_TEXT_SIZE_SP = 8;
    // Step in px of each reduction.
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
        // At a density of 2 with font scale 1, 8 sp is 16 px.
        _minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        // If the starting size is already below 8 sp, the text is never shrunk.
        if (_minTextSize > _maxTextSize) {
            _minTextSize = _maxTextSize;
        }
        _ajustar = true;
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Only sizes set from outside change the starting size; the fitting uses
        // super.setTextSize directly.
        _maxTextSize = getTextSize();
        _ajustar = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // TextView calls this method from its constructor, before init: at that point
        // _maxTextSize is still 0. After that, each text is measured again from the starting
        // size, so that a wrap_content height does not keep the previous text's size.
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
            // Compound padding includes the drawables' space, not just the plain padding.
            int ancho = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int alto = (bottom - top) - getCompoundPaddingTop() - getCompoundPaddingBottom();
            ajustarTexto(ancho, alto);
        }
    }

    /**
     * Searches, from the starting size downwards, for the first size at which the text fits.
     * If the space has no size yet, it does nothing and tries again on the next layout.
     */
    private void ajustarTexto(int ancho, int alto) {
        CharSequence texto = getText();
        if (ancho <= 0 || alto <= 0 || _maxTextSize <= 0) {
            return;
        }
        // Cleared before super.setTextSize requests a new layout. That layout then does not fit
        // again unless the size, text or bounds change.
        _ajustar = false;

        float tamano = _maxTextSize;
        if (texto != null && texto.length() > 0) {
            // The loop always ends: each step lowers the size by 1 px, clamped at the minimum.
            // From 40 px down to 16 px takes at most 24 measurements.
            while (tamano > _minTextSize && !cabe(texto, tamano, ancho, alto)) {
                tamano = Math.max(_minTextSize, tamano - PASO_PX);
            }
        }
        // Empty text keeps the starting size.
        if (tamano != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamano);
        }
    }

    @SuppressWarnings("deprecation")
    private boolean cabe(CharSequence texto, float tamano, int ancho, int alto) {
        // The measuring uses a copy, so the view's own paint keeps its size until a fit is found.
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(tamano);

        // A single line has to fit entirely across the width.
        int maxLineas = getMaxLines();
        if (maxLineas == 1) {
            // A single line is checked against the width only. Its height is not compared with
            // alto.
            return paint.measureText(texto, 0, texto.length()) <= ancho;
        }

        StaticLayout layout = new StaticLayout(texto, paint, ancho, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        // A maxLines of zero or less applies no line limit here, only the height.
        if (maxLineas > 0 && layout.getLineCount() > maxLineas) {
            return false;
        }
        return layout.getHeight() <= alto;
    }
}
