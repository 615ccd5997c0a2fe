package com.welrilix.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText de las pantallas con la fuente GravityLight del diseño original. El proyecto no incluye
 * esa fuente, así que conserva la tipografía por defecto.
 */
public class EditTextGravityLight extends EditText {

    public EditTextGravityLight(Context context) {
        super(context);
    }

    public EditTextGravityLight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextGravityLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
