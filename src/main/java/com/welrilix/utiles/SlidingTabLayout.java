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
 * Tira de pestañas sobre un ViewPager: una pestaña por página del adaptador con su getPageTitle
 * como texto. Pulsar una pestaña cambia de página; al pasar de página el indicador (una barra bajo
 * la pestaña actual, del color que da el TabColorizer) la sigue y la tira se desplaza para dejarla
 * a la vista.
 */
public class SlidingTabLayout extends HorizontalScrollView {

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
    private int _estadoScroll = ViewPager.SCROLL_STATE_IDLE;

    private final ViewPager.OnPageChangeListener _pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position < 0 || position >= _tabStrip.getChildCount()) {
                return;
            }
            _tabStrip.moverIndicador(position, positionOffset);
            View tab = _tabStrip.getChildAt(position);
            int extra = (tab != null) ? (int) (positionOffset * tab.getWidth()) : 0;
            scrollToTab(position, extra);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            _estadoScroll = state;
        }

        @Override
        public void onPageSelected(int position) {
            // Sin arrastre ni animación (setCurrentItem sin suavizado) no llega onPageScrolled
            // que mueva el indicador.
            if (_estadoScroll == ViewPager.SCROLL_STATE_IDLE) {
                _tabStrip.moverIndicador(position, 0f);
                scrollToTab(position, 0);
            }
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
        setHorizontalScrollBarEnabled(false);
        // Con pocas pestañas la tira ocupa todo el ancho.
        setFillViewport(true);
        TabStrip tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        return tabStrip;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        _distributeEvenly = distributeEvenly;
    }

    /**
     * Layout de cada pestaña y el id de su TextView; con textViewId 0 la raíz del layout es el
     * TextView. Se aplica en el siguiente setViewPager.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        _tabViewLayoutId = layoutResId;
        _tabViewTextViewId = textViewId;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        _tabStrip.setTabColorizer(tabColorizer);
    }

    public void setViewPager(ViewPager viewPager) {
        _tabStrip.removeAllViews();
        if (_viewPager != null) {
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
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView tabTitle;
            if (_tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(_tabViewLayoutId, _tabStrip, false);
                tabTitle = (_tabViewTextViewId != 0) ? (TextView) tabView.findViewById(_tabViewTextViewId) : (TextView) tabView;
            } else {
                tabTitle = crearTabPorDefecto();
                tabView = tabTitle;
            }
            if (tabTitle != null) {
                tabTitle.setText(adapter.getPageTitle(i));
            }

            // Un layout inflado con la tira como padre ya trae LinearLayout.LayoutParams.
            LinearLayout.LayoutParams lp = (tabView.getLayoutParams() instanceof LinearLayout.LayoutParams)
                    ? (LinearLayout.LayoutParams) tabView.getLayoutParams()
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            if (_distributeEvenly) {
                lp.width = 0;
                lp.weight = 1;
            }
            final int posicion = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _viewPager.setCurrentItem(posicion);
                }
            });
            _tabStrip.addView(tabView, lp);
        }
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
            // Deja la pestaña actual a la izquierda, con un margen del ancho de una pestaña.
            int destino = tab.getLeft() + extra;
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
            scrollToTab(_viewPager.getCurrentItem(), 0);
        }
    }

    private int dp(int valor) {
        return (int) (valor * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Fila de pestañas que pinta el indicador bajo la pestaña actual; durante el arrastre lo
     * desplaza hacia la siguiente según positionOffset.
     */
    private static class TabStrip extends LinearLayout {

        private final Paint _paint = new Paint();
        private final int _alto;
        private TabColorizer _colorizer;
        private int _posicion;
        private float _offset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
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
            if (_posicion < 0 || _posicion >= getChildCount()) {
                return;
            }
            View tab = getChildAt(_posicion);
            float izquierda = tab.getLeft();
            float derecha = tab.getRight();
            int color = color(_posicion);
            if (_offset > 0f && _posicion < getChildCount() - 1) {
                View siguiente = getChildAt(_posicion + 1);
                izquierda = izquierda + _offset * (siguiente.getLeft() - izquierda);
                derecha = derecha + _offset * (siguiente.getRight() - derecha);
                color = mezclar(color(_posicion + 1), color, _offset);
            }
            _paint.setColor(color);
            canvas.drawRect(izquierda, getHeight() - _alto, derecha, getHeight(), _paint);
        }

        /**
         * Mezcla dos colores: ratio 1 da color1 y ratio 0 da color2.
         */
        private static int mezclar(int color1, int color2, float ratio) {
            float inverso = 1f - ratio;
            int a = (int) (((color1 >>> 24) * ratio) + ((color2 >>> 24) * inverso));
            int r = (int) ((((color1 >> 16) & 0xFF) * ratio) + (((color2 >> 16) & 0xFF) * inverso));
            int g = (int) ((((color1 >> 8) & 0xFF) * ratio) + (((color2 >> 8) & 0xFF) * inverso));
            int b = (int) (((color1 & 0xFF) * ratio) + ((color2 & 0xFF) * inverso));
            return (a << 24) | (r << 16) | (g << 8) | b;
        }
    }
}
