/*
 * Lays out the main menu as a central points panel with up to four option views around it, and
 * forwards their clicks to an IOnClickMenuListener as eOpcion values. init inflates the layout and
 * wires each option. After layout, onResume pushes the options out to points on a circle once and
 * slides them in with staggered fades, and startAnimation starts the rotating images. The
 * fidelizar option is shown, animated and rotated only when the current card's platform reports
 * getFidelizar() == 1. setPuntos writes the points text through DecimalFormat and addPuntos parses
 * it back, so the two formats must stay in step.
 */
package com.welrilix.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welrilix.entidades.eOpcion;
import com.welrilix.fideliza.R;
import com.welrilix.listeners.IOnClickMenuListener;
import com.welrilix.listeners.IOnClickViewListener;
import com.welrilix.utiles.AppFideliza;

import java.text.DecimalFormat;

public class MainMenuView extends RelativeLayout {
    private IOnClickMenuListener _listener;
    /**
     * Set by the first onResume so the outward shift is applied only once. Without it, each later
     * call would push the options further out.
     */
    boolean _isloaded;
    TextViewGravityLight _txtpuntos;
    RelativeLayout _rlpuntos;
    MainMenuOptionView _rlmovimientos;
    MainMenuOptionView _rlbonos;
    MainMenuOptionView _rlfidelizar;
    MainMenuOptionView _rlpromociones;
    AppFideliza _delegate;
    private ImageView _back;
    private ImageView _front;
    private Animation _rotatefront;
    private Animation _rotateback;
    Context _context;

    public void setListener(IOnClickMenuListener value){
        _listener=value;
    }

    /**
     * Zero is written as a plain "0". Other values use "#.00", which always prints two decimals
     * and drops a zero integer part, so 12.5 gives "12.50" and 0.5 gives ".50". A null argument
     * throws when it is unboxed for the comparison.
     */
    public void setPuntos(Double puntos){
        if(puntos==0){
            _txtpuntos.setText("0");
        }else {
            DecimalFormat df = new DecimalFormat( "#.00" );
            _txtpuntos.setText(df.format(puntos));
        }
    }

    public void addPuntos(Double puntos) {

        // Zero and negative amounts are ignored. The text must already hold a number, such as one
        // written by setPuntos, or parseDouble throws.
        if(puntos>0) {
            // DecimalFormat uses the default locale's decimal separator, which may be a comma, so
            // the comma is turned into a dot before parsing. For example, "12,50" becomes 12.5,
            // and adding 3 shows 15.50 in the locale's format.
            double actual = Double.parseDouble(_txtpuntos.getText().toString().replace(",", "."));
            if (actual >= 0) {
                DecimalFormat df = new DecimalFormat("#.00");
                _txtpuntos.setText(df.format(actual + puntos));
            }
        }
    }

    public MainMenuView(Context context) {
        super(context);
        init(context);
    }

    public MainMenuView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public MainMenuView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Both dimensions are built from the width spec with EXACTLY mode, so the view is measured
        // square at its given width.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.EXACTLY));
    }

    private void init(Context context) {
        _delegate=AppFideliza.getInstance();
        _context=context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_main_menu_view, this, true);
        _rlpuntos=(RelativeLayout) findViewById(R.id.main_menu_rlpuntos);
        _rlpromociones = (MainMenuOptionView) findViewById(R.id.main_menu_rlpromociones);
        _rlmovimientos = (MainMenuOptionView) findViewById(R.id.main_menu_rlmovimientos);
        _rlfidelizar=(MainMenuOptionView) findViewById(R.id.main_menu_rlfidelizar);
        _rlbonos=(MainMenuOptionView) findViewById(R.id.main_menu_rlbonos);
        _txtpuntos=(TextViewGravityLight) findViewById(R.id.main_menu_puntos);
        TextViewGravityLight textoPuntos=(TextViewGravityLight) findViewById(R.id.main_menu_texto_puntos);
        textoPuntos.setText(_delegate.getIdentidad().getTextoRecompensa());

        // Each option reports its own eOpcion. The null check means clicks are ignored until a
        // listener is set.
        _rlmovimientos.setListener(new IOnClickViewListener() {
            @Override
            public void onClick() {
                if (_listener!=null){
                    _listener.onClick(eOpcion.Movimientos);
                }
            }
        });

        _rlbonos.setListener(new IOnClickViewListener() {
            @Override
            public void onClick() {
                if (_listener!=null){
                    _listener.onClick(eOpcion.Bonos);
                }
            }
        });

        _rlpromociones.setListener(new IOnClickViewListener() {
            @Override
            public void onClick() {
                if (_listener!=null){
                    _listener.onClick(eOpcion.Promociones);
                }
            }
        });

        _rlfidelizar.setListener(new IOnClickViewListener() {
            @Override
            public void onClick() {
                if (_listener!=null){
                    _listener.onClick(eOpcion.Fidelizar);
                }
            }
        });
            // The option is hidden with GONE when the flag is not 1. onResume and startAnimation
            // repeat this check so a hidden option is never animated.
            if (_delegate.getIdentidad().getTarjeta().getPlataforma().getFidelizar()==1) {
                _rlfidelizar.setVisibility(View.VISIBLE);
            }else{
                _rlfidelizar.setVisibility(View.GONE);
            }

        _back = (ImageView) findViewById(R.id.main_menu_back);
        _front = (ImageView) findViewById(R.id.main_menu_front);
        // These animations are loaded once here and restarted by startAnimation on the front and
        // back images.
        _rotatefront = AnimationUtils.loadAnimation(context, R.anim.anim_button_scanner_front);
        _rotateback = AnimationUtils.loadAnimation(context, R.anim.anim_button_scanner_back);
        _rotatefront.setInterpolator(new LinearInterpolator());
        _rotateback.setInterpolator(new LinearInterpolator());
    }

    /**
     * This must run after layout, because the widths read below are 0 before that and would give
     * zero offsets. The guard would then block any later attempt.
     */
    public void onResume(){
        if (_isloaded){ return;}

        // r is half the points panel width. dx and dy place the three diagonal options at 45° on
        // that circle, corrected by half the bonos width and a fifth of the bonos height, which
        // stand in for the size of every option. Example: r = 200 and a 100×100 bonos view give dx
        // ≈ 141.4 − 50 = 91.4 and dy ≈ 141.4 − 20 = 121.4.
        double r=_rlpuntos.getWidth()/2;
        double dx=(r*Math.cos(Math.PI/4)) - (_rlbonos.getWidth()/2);
        double dy=(r*Math.sin(Math.PI/4)) - (_rlbonos.getHeight()/5);

        // Movimientos moves right and up, promociones right and down, and fidelizar left and down,
        // since screen y grows downward.
        _rlmovimientos.setX((float) (_rlmovimientos.getX()+dx));
        _rlmovimientos.setY((float) (_rlmovimientos.getY()-dy));
        _rlpromociones.setX((float) (_rlpromociones.getX()+dx));
        _rlpromociones.setY((float) (_rlpromociones.getY()+dy));
        _rlfidelizar.setX((float) (_rlfidelizar.getX()-dx));
        _rlfidelizar.setY((float) (_rlfidelizar.getY()+dy));

        // Bonos sits at 0°, straight to the right. With the numbers above it moves 200 − 50 = 150
        // px.
        double dxBonos=(r*Math.cos(0)) - (_rlbonos.getWidth()/2);
        _rlbonos.setX((float) (_rlbonos.getX()+dxBonos));
        // Each animation starts at the negated shift, which is the option's spot before the shift,
        // and slides to its new place while fading in. Start offsets of 0, 300, 500 and 700 ms
        // stagger the four options.
        translateFadeInAnimation(_rlbonos, 600, 0, (float) -dxBonos, 0, 0, 0);
        translateFadeInAnimation(_rlmovimientos, 600, 300, (float) -dx, 0, (float) dy, 0);
        translateFadeInAnimation(_rlpromociones, 600, 500, (float) -dx, 0, (float) -dy, 0);
        // translateFadeInAnimation sets the view VISIBLE, so calling it for fidelizar without this
        // check would show an option that init hid.
        if (_delegate.getIdentidad().getTarjeta().getPlataforma().getFidelizar()==1) {
            translateFadeInAnimation(_rlfidelizar, 600, 700, (float) dx, 0, (float) -dy, 0);
        }

        _isloaded=true;
    }

    /**
     * Starts the front and back rotations and the background rotation of each option that is
     * shown. Each option's direction comes from its own XML attribute.
     */
    public void startAnimation(){
        _front.startAnimation(_rotatefront);
        _back.startAnimation(_rotateback);
        _rlmovimientos.startAnimation();
        _rlbonos.startAnimation();
        _rlpromociones.startAnimation();
        if (_delegate.getIdentidad().getTarjeta().getPlataforma().getFidelizar()==1) {
            _rlfidelizar.startAnimation();
        }
    }



    /**
     * The translation values are offsets from the view's laid-out position, and both parts share
     * the same duration and start offset. The set shares one interpolator, and setFillAfter keeps
     * the end state, in place at full alpha, after the animation finishes.
     */
    private void translateFadeInAnimation(View v, long duration, long delayStart, float fromX, float toX, float fromY, float toY) {
        v.setVisibility(View.VISIBLE);
        AnimationSet set = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(fromX, toX, fromY, toY);
        translateAnimation.setDuration(duration);
        translateAnimation.setStartOffset(delayStart);
        set.addAnimation(translateAnimation);
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(duration);
        alpha.setStartOffset(delayStart);
        set.addAnimation(alpha);
        set.setFillAfter(true);
        v.startAnimation(set);
    }

    /**
     * Refreshes only the promotions counter, since that is the only option that shows one. The
     * null check covers a layout where findViewById found no such view.
     */
    public void updateNotifications(){
        if (_rlpromociones==null){
            return;
        }
        _rlpromociones.setNotificaciones();
    }

    /**
     * Returns the window x of the top-left corner of the option named "movs", "prom", "bons" or
     * "fid"; any other key gives 0. Because this overload takes a String, View.getX() itself is
     * unchanged.
     */
    public float getX(String part){
        int location[] = new int[2];
        switch (part){
            case "movs":_rlmovimientos.getLocationInWindow(location);return location[0];
            case "prom":_rlpromociones.getLocationInWindow(location);return location[0];
            case "bons":_rlbonos.getLocationInWindow(location);return location[0];
            case "fid":_rlfidelizar.getLocationInWindow(location);return location[0];
            default:return 0;
        }
    }

    /**
     * Uses the same keys as getX(String) but returns the window y; unknown keys give 0.
     */
    public float getY(String part){
        int location[] = new int[2];
        switch (part){
            case "movs":_rlmovimientos.getLocationInWindow(location);return location[1];
            case "prom":_rlpromociones.getLocationInWindow(location);return location[1];
            case "bons":_rlbonos.getLocationInWindow(location);return location[1];
            case "fid":_rlfidelizar.getLocationInWindow(location);return location[1];
            default:return 0;
        }
    }

}
