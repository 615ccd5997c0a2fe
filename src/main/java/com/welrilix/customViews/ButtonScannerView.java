/*
 * A compound RelativeLayout that inflates its own layout, holding a button, a front image, a back
 * image and a name label. Button clicks are forwarded to the listener given through setListener.
 * The no-argument startAnimation plays two animations loaded from resources, one on each image, at
 * the same time. The label shows the name from the app-wide identity and is hidden when no
 * identity is set.
 */
package com.welrilix.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welrilix.entidades.Identidad;
import com.welrilix.fideliza.R;
import com.welrilix.listeners.IOnClickViewListener;
import com.welrilix.utiles.AppFideliza;

public class ButtonScannerView extends RelativeLayout {
	
	private Animation _rotatefront;

	private Animation _rotateback;

	private Context _context;

	private ImageView _front;

	private ImageView _back;

	/**
	 * Clicks are forwarded here with no null check, so setListener must be called before the
	 * button can be tapped.
	 */
	private IOnClickViewListener _listener;

	public void setListener(IOnClickViewListener listener){
		_listener=listener;
	}

	public ButtonScannerView(Context context) {
		super(context);
		init(context,null);
	}

	public ButtonScannerView(Context context, AttributeSet attrs){
		super(context,attrs);
		init(context,attrs);
	}

	public ButtonScannerView(Context context, AttributeSet attrs, int defStyle){
		super(context,attrs,defStyle);
		init(context,attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // Square view: both dimensions take the width
	    int size= MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.EXACTLY);
	    super.onMeasure(size, size);
	}

	/**
	 * Shared by all three constructors. The attrs argument is accepted but not read here.
	 */
	private void init(Context context, AttributeSet attrs) {
		_context = context;
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot set to true, the inflated children are added directly to this layout,
		// so the findViewById calls below can find them.
		inflater.inflate(R.layout.custom_button_scanner_view,this,true);
		Button boton=(Button)findViewById(R.id.button_scanner_btn);
		boton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				_listener.onClick();

			}
			
		});
		_back =(ImageView)findViewById(R.id.button_scanner_back);
		_front =(ImageView)findViewById(R.id.button_scanner_front);
		_rotatefront = AnimationUtils.loadAnimation(_context, R.anim.anim_button_scanner_front);
		_rotateback = AnimationUtils.loadAnimation(_context, R.anim.anim_button_scanner_back);
		// A linear interpolator replaces any interpolator the animation resources define, so both
		// animations run at a constant speed.
		_rotatefront.setInterpolator(new LinearInterpolator());
		_rotateback.setInterpolator(new LinearInterpolator()); 
		
		// The cast only works if the layout declares this id as an AutoResizeTextView.
		AutoResizeTextView name=(AutoResizeTextView)findViewById(R.id.button_scanner_name);
		Identidad identidad=AppFideliza.getInstance().getIdentidad();
		// The identity is read once, at construction. GONE (rather than INVISIBLE) also removes
		// the label's space from the layout.
		if(identidad!=null)
		{
			name.setText(identidad.getNombre());
			name.setVisibility(VISIBLE);
		}
		else
		{
			name.setText("");
			name.setVisibility(GONE);
		}
	}
	/**
	 * An overload of View.startAnimation(Animation) that starts both images' animations together.
	 * It relies on the animations that init loaded.
	 */
	public void startAnimation(){
		_front.startAnimation(_rotatefront);
		_back.startAnimation(_rotateback);
	}
}
