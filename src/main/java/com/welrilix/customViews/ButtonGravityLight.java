package com.welrilix.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button of the screens that use the original design's GravityLight font. The project does not include
 * that font, so it keeps the default typeface.
 */
public class ButtonGravityLight extends Button {

    public ButtonGravityLight(Context context) {
        super(context);
    }

    /**
     * The two- and three-argument constructors let this button be declared in XML layouts with its
     * attributes and style.
     */
    public ButtonGravityLight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonGravityLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
