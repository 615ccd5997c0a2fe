package com.welrilix.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView of the screens that use the original design's GravityLight font. The project does not include
 * that font, so it keeps the default typeface.
 */
public class TextViewGravityLight extends TextView {

    public TextViewGravityLight(Context context) {
        super(context);
    }

    /**
     * The two- and three-argument constructors let this label be declared in XML layouts with its
     * attributes and style.
     */
    public TextViewGravityLight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewGravityLight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
