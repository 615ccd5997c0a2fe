package com.welrilix.utiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip over a ViewPager: one tab per adapter page with its getPageTitle as the
 * text. Tapping a tab changes the page; when the page changes the indicator (a bar under
 * the current tab, in the color the TabColorizer gives) follows it and the strip scrolls to keep it
 * in view.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the indicator color for each tab position. Without one, COLOR_INDICADOR_DEFECTO is
     * used.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private static final int INDICADOR_DP = 3;
    private static final int TAB_PADDING_DP = 16;
    private static final int TAB_TEXT_SIZE_SP = 14;
    private static final int COLOR_INDICADOR_DEFECTO = 0xFF33B5E5;

    private final TabStrip _tabStrip;
    private boolean _distributeEvenly;
    private int _tabViewLayoutId;
    private int _tabViewTextViewId;
    private ViewPager _viewPager;
    /**
     * Tells onPageSelected whether onPageScrolled events will move the indicator.
     */
    private int _estadoScroll = ViewPager.SCROLL_STATE_IDLE;

    private final ViewPager.OnPageChangeListener _pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Ignores pages with no tab, for example when the adapter has more pages than the tabs
            // created.
            if (position < 0 || position >= _tabStrip.getChildCount()) {
                return;
            }
            _tabStrip.moverIndicador(position, positionOffset);
            View tab = _tabStrip.getChildAt(position);
            // The scroll follows the drag in proportion. For example, offset 0.5 on a 200 px tab
            // gives 100 px.
            int extra = (tab != null) ? (int) (positionOffset * tab.getWidth()) : 0;
            scrollToTab(position, extra);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            _estadoScroll = state;
        }

        @Override
        public void onPageSelected(int position) {
            // Without dragging or animation (setCurrentItem without smooth scrolling) no onPageScrolled
            // arrives to move the indicator.
            if (_estadoScroll == ViewPager.SCROLL_STATE_IDLE) {
                _tabStrip.moverIndicador(position, 0f);
                scrollToTab(position, 0);
            }
            // The selected state is updated whether or not the page was dragged.
            seleccionarTab(position);
        }
    };

    public SlidingTabLayout(Context context) {
        super(context);
        _tabStrip = init(context);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        _tabStrip = init(context);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _tabStrip = init(context);
    }

    private TabStrip init(Context context) {
        // Each constructor builds the strip once, so the final _tabStrip is always set.
        setHorizontalScrollBarEnabled(false);
        // With few tabs the strip fills the whole width.
        setFillViewport(true);
        TabStrip tabStrip = new TabStrip(context);
        // The strip is the scroll view's only child; HorizontalScrollView accepts just one.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        return tabStrip;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        // Read only in crearTabs, so it takes effect on the next setViewPager.
        _distributeEvenly = distributeEvenly;
    }

    /**
     * Layout of each tab and the id of its TextView; with textViewId 0 the layout's root is the
     * TextView. It takes effect on the next setViewPager.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        _tabViewLayoutId = layoutResId;
        _tabViewTextViewId = textViewId;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        _tabStrip.setTabColorizer(tabColorizer);
    }

    public void setViewPager(ViewPager viewPager) {
        // Clearing the tabs first keeps repeated calls from duplicating them. A null pager leaves
        // the strip empty.
        _tabStrip.removeAllViews();
        if (_viewPager != null) {
            // Detached so the previous pager no longer moves this strip.
            _viewPager.removeOnPageChangeListener(_pageListener);
        }
        _viewPager = viewPager;
        if (_viewPager != null) {
            _viewPager.addOnPageChangeListener(_pageListener);
            crearTabs();
        }
    }

    private void crearTabs() {
        PagerAdapter adapter = _viewPager.getAdapter();
        // A pager without an adapter gets no tabs, and they are not rebuilt if an adapter is set
        // later.
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView tabTitle;
            if (_tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(_tabViewLayoutId, _tabStrip, false);
                // If the id is not found, the title is null and the tab is added without text.
                // With id 0, the root must be a TextView or the cast throws ClassCastException.
                tabTitle = (_tabViewTextViewId != 0) ? (TextView) tabView.findViewById(_tabViewTextViewId) : (TextView) tabView;
            } else {
                tabTitle = crearTabPorDefecto();
                tabView = tabTitle;
            }
            if (tabTitle != null) {
                tabTitle.setText(adapter.getPageTitle(i));
            }

            // A layout inflated with the strip as parent already comes with LinearLayout.LayoutParams.
            LinearLayout.LayoutParams lp = (tabView.getLayoutParams() instanceof LinearLayout.LayoutParams)
                    ? (LinearLayout.LayoutParams) tabView.getLayoutParams()
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            if (_distributeEvenly) {
                // Width 0 with weight 1 splits the strip's width equally among the tabs.
                lp.width = 0;
                lp.weight = 1;
            }
            // A final copy of i is needed for use inside the click listener.
            final int posicion = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _viewPager.setCurrentItem(posicion);
                }
            });
            _tabStrip.addView(tabView, lp);
        }
        // Places the indicator and the selection on the current page without waiting for a page
        // event.
        int actual = _viewPager.getCurrentItem();
        _tabStrip.moverIndicador(actual, 0f);
        seleccionarTab(actual);
    }

    private TextView crearTabPorDefecto() {
        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        int padding = dp(TAB_PADDING_DP);
        textView.setPadding(padding, padding, padding, padding);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        return textView;
    }

    private void seleccionarTab(int position) {
        for (int i = 0; i < _tabStrip.getChildCount(); i++) {
            _tabStrip.getChildAt(i).setSelected(i == position);
        }
    }

    private void scrollToTab(int position, int extra) {
        View tab = _tabStrip.getChildAt(position);
        if (tab != null) {
            // Leaves the current tab on the left, with a margin the width of one tab.
            int destino = tab.getLeft() + extra;
            // The first tab, when not dragged, goes flush to the left edge. Otherwise 48 dp is
            // subtracted; at density 2 that is 96 px, so a tab at 400 px scrolls to 304.
            if (position > 0 || extra > 0) {
                destino -= dp(TAB_PADDING_DP * 3);
            }
            scrollTo(destino, 0);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (_viewPager != null) {
            // Restores the scroll to the current page whenever the view is attached.
            scrollToTab(_viewPager.getCurrentItem(), 0);
        }
    }

    private int dp(int valor) {
        // Rounds to the nearest pixel. For example, 3 dp at density 2.625 gives 7.875 + 0.5, which
        // truncates to 8.
        return (int) (valor * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Row of tabs that paints the indicator under the current tab; while dragging it
     * moves it towards the next one according to positionOffset.
     */
    private static class TabStrip extends LinearLayout {

        private final Paint _paint = new Paint();
        private final int _alto;
        private TabColorizer _colorizer;
        private int _posicion;
        private float _offset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; without this line the indicator is never
            // painted.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            // The indicator height in pixels, rounded the same way as dp().
            _alto = (int) (INDICADOR_DP * getResources().getDisplayMetrics().density + 0.5f);
        }

        void setTabColorizer(TabColorizer colorizer) {
            _colorizer = colorizer;
            invalidate();
        }

        void moverIndicador(int posicion, float offset) {
            _posicion = posicion;
            _offset = offset;
            invalidate();
        }

        private int color(int posicion) {
            return (_colorizer != null) ? _colorizer.getIndicatorColor(posicion) : COLOR_INDICADOR_DEFECTO;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is drawn before there are tabs, or for a position without a tab.
            if (_posicion < 0 || _posicion >= getChildCount()) {
                return;
            }
            View tab = getChildAt(_posicion);
            float izquierda = tab.getLeft();
            float derecha = tab.getRight();
            int color = color(_posicion);
            // The last tab has no next tab, so its indicator does not move with the offset.
            if (_offset > 0f && _posicion < getChildCount() - 1) {
                View siguiente = getChildAt(_posicion + 1);
                // Linear interpolation between the two tabs' edges. For example, a left edge of 0,
                // a next left edge of 200 and offset 0.25 give 50.
                izquierda = izquierda + _offset * (siguiente.getLeft() - izquierda);
                derecha = derecha + _offset * (siguiente.getRight() - derecha);
                // The next tab's color weighs as much as the offset, so at offset 0 the current
                // color is kept.
                color = mezclar(color(_posicion + 1), color, _offset);
            }
            _paint.setColor(color);
            canvas.drawRect(izquierda, getHeight() - _alto, derecha, getHeight(), _paint);
        }

        /**
         * Blends two colors: ratio 1 gives color1 and ratio 0 gives color2.
         */
        private static int mezclar(int color1, int color2, float ratio) {
            float inverso = 1f - ratio;
            // The shift >>> keeps the alpha's sign bit from spreading; the other channels are
            // masked with 0xFF. For example, mixing 0xFF with 0x00 at ratio 0.5 gives 127.
            int a = (int) (((color1 >>> 24) * ratio) + ((color2 >>> 24) * inverso));
            int r = (int) ((((color1 >> 16) & 0xFF) * ratio) + (((color2 >> 16) & 0xFF) * inverso));
            int g = (int) ((((color1 >> 8) & 0xFF) * ratio) + (((color2 >> 8) & 0xFF) * inverso));
            int b = (int) (((color1 & 0xFF) * ratio) + ((color2 & 0xFF) * inverso));
            return (a << 24) | (r << 16) | (g << 8) | b;
        }
    }
}
