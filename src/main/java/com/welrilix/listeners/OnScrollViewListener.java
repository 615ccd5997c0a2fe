package com.welrilix.listeners;

import com.welrilix.customViews.MyScrollView;

public interface OnScrollViewListener {
    /**
     * x and y are the new scroll offsets; oldX and oldY are the previous ones.
     */
    void onScrollChanged(MyScrollView scrollView, int x, int y, int oldX, int oldY);
}
