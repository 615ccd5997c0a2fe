/*
 * Paints the same layered overlay as the scanner front view, a bottom wedge, a 20px ring and an
 * inner disc, but in the colour of the app-wide identity. Each layer is first drawn in that
 * colour, and the wedge and ring are then drawn again in translucent white over it. One Paint is
 * reused, with its style and colour reset before each draw. getIdentidad() must be non-null on
 * every draw.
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

import com.welrilix.utiles.AppFideliza;
import com.welrilix.utiles.Helpers;

public class MainMenuFrontView extends ImageView {
	private Context _context;

	public MainMenuFrontView(Context context){
		super(context);
		_context=context;
	}

	public MainMenuFrontView(Context context,AttributeSet attrs){
		super(context,attrs);
		_context=context;
	}

	public MainMenuFrontView(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
		_context=context;
	}
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		float density = Helpers.getScreenDensity(_context);
		// Read on each draw, so a new identity colour shows on the next redraw.
		int color=AppFideliza.getInstance().getIdentidad().getColor();
		//Sombra
		Paint p = new Paint(); 
		p.setAntiAlias(true); 
		// Affects only the ring strokes; the FILL draws ignore it.
		p.setStrokeWidth(20); 

		Path arc=new Path();
		arc.moveTo(getWidth()/2,getHeight()/2);
		// Starting at the centre, arcTo draws a line to the arc start, so the closed path is a
		// wedge covering 70° to 110°, the bottom of the view.
		arc.arcTo(new RectF(15*density,15*density,getWidth()-(15*density), getHeight()-(15*density)), 70  , 40);
		arc.close();

		p.setStyle(Paint.Style.FILL);
		p.setColor(color); 
		canvas.drawPath(arc, p);

		// Linea
		Path arc2=new Path();
		arc2.moveTo(getWidth()/2,getHeight()/2);
		arc2.arcTo(new RectF(0+(15*density),0+(15*density),getWidth()-(15*density), getHeight()-(15*density)), 70  , 40);
		arc2.close();

		p.setStyle(Paint.Style.FILL);
		// The same wedge is filled again in translucent white over the coloured one.
		p.setColor(Color.parseColor ("#3dffffff"));
		canvas.drawPath(arc2, p);

		//Sombra
		Path circle = new Path();
		circle.moveTo(getWidth()/2,getHeight()/2);
		// The radius comes from the width alone. With a width of 200px at density 2 it is 30px.
		circle.addCircle(getWidth()/2,getHeight()/2,(getWidth()/2)-(35*density), Path.Direction.CCW);
		circle.close();

		p.setStyle(Paint.Style.STROKE); 
		p.setColor(color); 
		canvas.drawPath(circle, p); 

		//Linea
		Path innerCircle = new Path();
		innerCircle.moveTo(getWidth()/2,getHeight()/2);
		innerCircle.addCircle(getWidth()/2,getHeight()/2,(getWidth()/2)-(35*density), Path.Direction.CCW);
		innerCircle.close();

		p.setStyle(Paint.Style.STROKE); 
		p.setColor(Color.parseColor("#AAFFFFFF")); 
		// The ring is stroked again in translucent white over its coloured stroke.
		canvas.drawPath(innerCircle, p);


		Path innerDisc = new Path();
		innerDisc.moveTo(getWidth()/2,getHeight()/2);
		// The disc radius is 5dp smaller than the ring's centre line, so it covers only part of
		// the ring's inner half.
		innerDisc.addCircle(getWidth()/2,getHeight()/2,(getWidth()/2)-(40*density), Path.Direction.CCW);
		innerDisc.close();

		p.setStyle(Paint.Style.FILL); 
		p.setColor(color); 
		canvas.drawPath(innerDisc, p); 



	}
}
