/*
 * Draws, over the ImageView's content, a thin stroked wedge outline on the left side and a large
 * filled circle inset 25dp from the edges, both in the identity colour. The colour is read from
 * the app-wide identity on every draw, so getIdentidad() must not be null while the view is drawn.
 */
package com.welrilix.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welrilix.utiles.AppFideliza;
import com.welrilix.utiles.Helpers;

public class MainMenuBackGroundView extends ImageView {
	private Context _context;

	public MainMenuBackGroundView(Context context){
		super(context);
		_context=context;
	}

	public MainMenuBackGroundView(Context context,AttributeSet attrs){
		super(context,attrs);
		_context=context;
	}

	public MainMenuBackGroundView(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		_context=context;
	}
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		float density = Helpers.getScreenDensity(_context);
		//Sombra
		
		int color=AppFideliza.getInstance().getIdentidad().getColor();
		
		Paint p = new Paint(); 
		p.setAntiAlias(true); 
		p.setStyle(Paint.Style.STROKE);
		p.setColor(color); 
		p.setStrokeWidth(5);
		
		Path arc2=new Path();
		arc2.moveTo(getWidth()/2,getHeight()/2);
		// The wedge runs clockwise from 180° (the left side) for 10°, toward the top. close() adds
		// the line back to the centre, giving a narrow outlined wedge.
		arc2.arcTo(new RectF(0+(density*10),0+(density*10),getWidth()-(10*density), getHeight()-(10*density)), 180  , 10);
		arc2.close();

		canvas.drawPath(arc2, p);

		//Linea
		
		Path innerCircle = new Path();
		innerCircle.moveTo(getWidth()/2,getHeight()/2);
		// With a width of 300 at density 2, the radius is 150 - 50 = 100px. FILL_AND_STROKE at
		// width 5 widens the disc by 2.5px.
		innerCircle.addCircle(getWidth()/2,getHeight()/2,(getWidth()/2)-(25*density), Path.Direction.CCW);
		innerCircle.close();

		p.setStyle(Paint.Style.FILL_AND_STROKE);
		p.setStrokeWidth(5);
		canvas.drawPath(innerCircle, p);

	}
}
