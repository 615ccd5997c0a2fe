/*
 * Paints a decorative overlay on top of the ImageView's own image, sized from the view's current
 * width and height. It draws, in order, a filled wedge from the centre out to an arc between 70°
 * and 110° (the bottom of the view), a 20px ring, and a smaller filled disc inside the ring. One
 * Paint is reused throughout, so the style and colour must be set again before each draw. Later
 * layers paint over earlier ones.
 */
package com.welrilix.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.welrilix.fideliza.R;
import com.welrilix.utiles.Helpers;

public class ButtonScannerFrontView extends ImageView {
	private Context _context;

	public ButtonScannerFrontView(Context context){
		super(context);
		_context=context;
	}

	public ButtonScannerFrontView(Context context,AttributeSet attrs){
		super(context,attrs);
		_context=context;
	}

	public ButtonScannerFrontView(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		_context=context;
	}
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		// Converts the dp insets below to pixels; at density 2, for example, the 15dp inset
		// becomes 30px.
		float density = Helpers.getScreenDensity(_context);

		//Sombra
		Paint p = new Paint(); 
		p.setAntiAlias(true); 
		// Only the STROKE draws of the ring use this width; FILL ignores it.
		p.setStrokeWidth(20); 

		Path arc=new Path();
		arc.moveTo(getWidth()/2,getHeight()/2);
		// The path starts at the centre, so arcTo adds a line from there to the arc start, which
		// gives a pie wedge when filled. Angles run clockwise from the positive x axis, so 70 to
		// 110 degrees spans the bottom of the view.
		arc.arcTo(new RectF(15*density,15*density,getWidth()-(15*density), getHeight()-(15*density)), 70  , 40);

		p.setStyle(Paint.Style.FILL);
		p.setColor(getResources().getColor(R.color.colorDefault)); 
		canvas.drawPath(arc, p);

		// Linea
		Path arc2=new Path();
		arc2.moveTo(getWidth()/2,getHeight()/2);
		arc2.arcTo(new RectF(0+(15*density),0+(15*density),getWidth()-(15*density), getHeight()-(15*density)), 70  , 40);
		arc2.close();

		p.setStyle(Paint.Style.FILL);
		// This wedge has the same bounds and angles as the first, so the translucent white tints
		// the coloured wedge beneath it.
		p.setColor(Color.parseColor ("#3dffffff")); 
		canvas.drawPath(arc2, p);

		//Sombra
		Path circle = new Path();
		circle.moveTo(getWidth()/2,getHeight()/2);
		// The radius comes from the width alone. With a width of 200px at density 2 it is 100 - 70
		// = 30px.
		circle.addCircle(getWidth()/2,getHeight()/2,(getWidth()/2)-(35*density), Path.Direction.CCW);
		circle.close();

		// The stroke is centred on the circle, so the 20px ring reaches 10px to either side of the
		// radius.
		p.setStyle(Paint.Style.STROKE); 
		p.setColor(getResources().getColor(R.color.colorDefault)); 
		canvas.drawPath(circle, p); 

		//Linea
		Path innerCircle = new Path();
		innerCircle.moveTo(getWidth()/2,getHeight()/2);
		innerCircle.addCircle(getWidth()/2,getHeight()/2,(getWidth()/2)-(35*density), Path.Direction.CCW);
		innerCircle.close();

		p.setStyle(Paint.Style.STROKE); 
		// The same circle is stroked again in translucent white over the coloured ring.
		p.setColor(Color.parseColor("#AAFFFFFF")); 
		canvas.drawPath(innerCircle, p);


		Path innerDisc = new Path();
		innerDisc.moveTo(getWidth()/2,getHeight()/2);
		// This disc is 5dp smaller in radius than the ring's centre line, so part of the ring's
		// inner half stays visible around it.
		innerDisc.addCircle(getWidth()/2,getHeight()/2,(getWidth()/2)-(40*density), Path.Direction.CCW);
		innerDisc.close();

		p.setStyle(Paint.Style.FILL); 
		p.setColor(getResources().getColor(R.color.colorDefault)); 
		canvas.drawPath(innerDisc, p); 



	}
}
