package com.welrilix.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button de las pantallas con la fuente GravityLight del diseño original. El proyecto no incluye
 * esa fuente, así que conserva la tipografía por defecto.
 */
public class ButtonGravityLight extends Button {

    public ButtonGravityLight(Context context) {
        super(context);
    }

    public ButtonGravityLight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonGravityLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
