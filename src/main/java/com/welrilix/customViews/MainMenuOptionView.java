/*
 * Builds one main menu option by inflating a layout that holds a rotating background, an icon, a
 * notification counter and a click button. init reads the option number and rotation direction
 * from XML attributes. The option chosen there decides the icon, whether the counter can appear,
 * and what a click clears. Notifications come from the shared map in AppFideliza, keyed by the
 * current card's platform name, and only the promotions option reads or removes them. A click is
 * passed on through IOnClickViewListener before any pending notification is dismissed.
 */
package com.welrilix.customViews;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welrilix.entidades.Notificacion;
import com.welrilix.entidades.eOpcion;
import com.welrilix.fideliza.R;
import com.welrilix.listeners.IOnClickViewListener;
import com.welrilix.utiles.AppFideliza;

public class MainMenuOptionView extends RelativeLayout {
    private AppFideliza _delegate;
    ImageView _icon;
    TextViewGravityLight _notificaciones;
    ButtonGravityLight _button;
    MainMenuOptionBackGroundView _background;
    /**
     * Which menu entry this view stands for, set once during init.
     */
    private eOpcion _opcion;
    private Animation _rotateleft;
    private Animation _rotateright;
    private Context _context;
    /**
     * A value of 0 selects the left rotation in startAnimation and any other value selects the
     * right one. It is 0 when the attribute is absent.
     */
    private int _rotate;
    NotificationManager _notificationManager;

    private IOnClickViewListener _listener;
    public void setListener(IOnClickViewListener value){
        _listener=value;
    }

    /**
     * Maps the XML option number as 1 to Movimientos, 2 to Bonos, 3 to Promociones and 4 to
     * Fidelizar. The default 0, used when no attribute is given, and any other number give
     * Unknown.
     */
    private void setOpcion(int value){
        switch (value){
            case 1: _opcion= eOpcion.Movimientos;break;
            case 2: _opcion= eOpcion.Bonos;break;
            case 3: _opcion= eOpcion.Promociones;break;
            case 4: _opcion= eOpcion.Fidelizar;break;
            default:_opcion= eOpcion.Unknown;break;
        }
    }

    /**
     * Unknown matches no case, so the icon keeps whatever background the layout gave it. The 0.65
     * alpha is applied in every case.
     */
    private void setIcon(){
        switch (_opcion){
            case Movimientos: _icon.setBackgroundResource(R.drawable.btn_transacciones);break;
            case Promociones: _icon.setBackgroundResource(R.drawable.btn_promociones);break;
            case Bonos: _icon.setBackgroundResource(R.drawable.btn_bonos);break;
            case Fidelizar: _icon.setBackgroundResource(R.drawable.btn_fidelizar);break;
        }
        _icon.setAlpha(0.65f);
    }

    /**
     * Shows the counter only for the promotions option, and only when the platform's notification
     * has type "Bono" and lists the current card number; any missing link hides it. For example,
     * if the tarjetas map links card 1234 to 3 and the current card is 1234, the label reads 3.
     * MainMenuView calls this again later to refresh the counter.
     */
    public void setNotificaciones(){
        Notificacion notificacion;
        int numero;
        switch (_opcion){
            case Promociones:
                notificacion = _delegate.getNotificaciones().get(_delegate.getIdentidad().getTarjeta().getPlataforma().getNombre());
                if (notificacion != null){
                    if (notificacion.getTipo().equals("Bono")){
                        if (notificacion.getTarjetas().containsKey(_delegate.getIdentidad().getTarjeta().getNumeroTarjeta())){
                            // The containsKey check above ensures the entry exists before its
                            // value is unboxed into an int.
                            numero=notificacion.getTarjetas().get(_delegate.getIdentidad().getTarjeta().getNumeroTarjeta());
                            _notificaciones.setText(String.format("%d", numero));
                            _notificaciones.setVisibility(VISIBLE);
                        }else{
                            _notificaciones.setVisibility(GONE);
                        }
                    }else{
                        _notificaciones.setVisibility(GONE);
                    }
                }else{
                    _notificaciones.setVisibility(GONE);
                }

                break;
            default:
                _notificaciones.setVisibility(GONE);
                break;
        }
    }

    public MainMenuOptionView(Context context) {
        super(context);
        init(context, null);
    }

    public MainMenuOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MainMenuOptionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Children must be inflated and found before anything sets icons or text on them, which is why
     * the attributes are read last.
     */
    private void init(Context context, AttributeSet attrs) {
        _delegate=AppFideliza.getInstance();
        _context = context;
        Context appContext = context.getApplicationContext();
        // Kept so a click can cancel the promotions notification in the status bar.
        _notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_main_menu_option_view, this, true);
        _background= (MainMenuOptionBackGroundView) findViewById(R.id.main_menu_option_background);
        _icon = (ImageView) findViewById(R.id.main_menu_option_icon);
        _notificaciones = (TextViewGravityLight) findViewById(R.id.main_menu_option_numNotificaciones_label);
        _button = (ButtonGravityLight) findViewById(R.id.main_menu_option_btn);

        _rotateleft = AnimationUtils.loadAnimation(_context,R.anim.anin_option_menu_left);
        _rotateright = AnimationUtils.loadAnimation(_context,R.anim.anin_option_menu_right);
        _rotateleft.setInterpolator(new LinearInterpolator());
        _rotateright.setInterpolator(new LinearInterpolator());

        // The outer listener runs first, even when no notification exists. The counter is hidden
        // on every click, whatever the option.
        _button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_listener!=null){
                    _listener.onClick();
                }
                // Only the promotions option dismisses a pending notification. It is cancelled by
                // its id and then dropped from the shared map, so a later setNotificaciones call
                // finds nothing and keeps the counter hidden.
                if (_opcion==eOpcion.Promociones && _delegate.getNotificaciones().containsKey(_delegate.getIdentidad().getTarjeta().getPlataforma().getNombre())) {
                    Notificacion notificacion = _delegate.getNotificaciones().get(_delegate.getIdentidad().getTarjeta().getPlataforma().getNombre());
                    _notificationManager.cancel(notificacion.getId());
                    _delegate.getNotificaciones().remove(_delegate.getIdentidad().getTarjeta().getPlataforma().getNombre());
                    }
                _notificaciones.setVisibility(GONE);
            }
        });

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MainMenuOptionView, 0, 0);
        try {
            // attribute index 1: option, index 2: rotation direction
            setOpcion(a.getInt(1, 0));
            setIcon();
            setNotificaciones();
            _rotate=a.getInt(2,0);

        } finally {
            // Calling recycle in finally releases the TypedArray even if one of the calls above
            // throws.
            a.recycle();
        }
    }

    /**
     * Starts the background rotation in the direction read from the attributes in init.
     */
    public void startAnimation(){
        if(_rotate==0){
            _background.startAnimation(_rotateleft);
        }else {
            _background.startAnimation(_rotateright);
        }
    }

    public ButtonGravityLight getButton(){
        return _button;
    }
}
