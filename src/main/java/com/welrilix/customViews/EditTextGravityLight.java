package com.welrilix.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText of the screens that use the original design's GravityLight font. The project does not include
 * that font, so it keeps the default typeface.
 */
public class EditTextGravityLight extends EditText {

    public EditTextGravityLight(Context context) {
        super(context);
    }

    /**
     * The two- and three-argument constructors let this field be declared in XML layouts with its
     * attributes and style.
     */
    public EditTextGravityLight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextGravityLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
