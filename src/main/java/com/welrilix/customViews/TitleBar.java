/*
 * A title bar that inflates its layout and wires a back button and a menu button to a listener.
 * The attribute-set constructor reads the title and two flags from the TitleBar styleable and
 * passes them to init, while the plain constructor passes a fixed title with both flags 0. A flag
 * of 0 shows its button and attaches a handler; any other value hides the button and clears its
 * handler. A hidden back button still keeps its space in the layout, and a hidden menu button does
 * not.
 */
package com.welrilix.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.welrilix.fideliza.R;
import com.welrilix.listeners.IOnTitleBarListener;

public class TitleBar extends LinearLayout {

    private ImageButton _back;
    private ImageButton _menu;
    private AutoResizeTextView _text;
    private LinearLayout _layout;
    private IOnTitleBarListener _listener;

    public void setListener(IOnTitleBarListener listener) {
        _listener = listener;
    }

    public void setTitle(String title) {
        _text.setText(title);
    }

    public void setColor(int color) {
        _layout.setBackgroundColor(color);
    }

    /**
     * Changes only visibility, using GONE where init uses INVISIBLE; the click handler stays as
     * init set it.
     */
    public void setBackVisible(boolean visible) {
        if (visible) {
            _back.setVisibility(VISIBLE);
        } else {
            _back.setVisibility(GONE);
        }
    }

    public TitleBar(Context context) {
        super(context);
        init("Título", 0, 0);

    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleBar, 0, 0);

        // These defaults stand only if a read throws; a missing title attribute makes getString
        // return null.
        String titulo = "";
        int showBack = 0, showMenu = 0;

        try {
            // Styleable indices: 0 = showBack, 1 = showMenu, 2 = titulo
            titulo = a.getString(2);
            showBack = a.getInt(0, 0);
            showMenu = a.getInt(1, 0);
        } finally {
            // Recycling in finally returns the TypedArray even when a read fails.
            a.recycle();
        }
        init(titulo, showBack, showMenu);
    }

    private void init(String titulo, int showBack, int showMenu) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_title_bar, this, true);
        _layout = this.findViewById(R.id.titlebar_layout);
        _back = this.findViewById(R.id.titlebar_back);
        _menu = this.findViewById(R.id.titlebar_menu);
        _text = this.findViewById(R.id.titlebar_text);
        this.setTitle(titulo);

        if (showBack == 0) {
            _back.setVisibility(VISIBLE);
            _back.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             // The listener is looked up at tap time, so setListener can come
                             // after construction as long as it comes before any tap.
                             _listener.onBack();
                         }
                     });

        } else {
            _back.setVisibility(INVISIBLE);
            _back.setOnClickListener(null);
        }
        if (showMenu == 0) {
            _menu.setVisibility(VISIBLE);
            _menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _listener.onMenu();
                }
            });
        } else {
            _menu.setVisibility(GONE);
            _menu.setOnClickListener(null);
        }

    }


}
