package com.welrilix.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView de las pantallas con la fuente GravityLight del diseño original. El proyecto no incluye
 * esa fuente, así que conserva la tipografía por defecto.
 */
public class TextViewGravityLight extends TextView {

    public TextViewGravityLight(Context context) {
        super(context);
    }

    public TextViewGravityLight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewGravityLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
