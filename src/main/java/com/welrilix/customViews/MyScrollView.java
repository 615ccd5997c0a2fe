/*
 * A ScrollView that reports every change of scroll offset to an OnScrollViewListener.
 */
package com.welrilix.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.welrilix.listeners.OnScrollViewListener;

public class MyScrollView extends ScrollView {
    private OnScrollViewListener mListener;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(OnScrollViewListener listener) {
        mListener = listener;
    }

    @Override
    protected void  onScrollChanged(int l, int t, int oldl, int oldt){
        // The listener is called before the base handling and without a null check, so setListener
        // must be called before the view can scroll.
        mListener.onScrollChanged(this, l, t, oldl, oldt);
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
