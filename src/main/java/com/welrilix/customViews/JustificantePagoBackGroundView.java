/*
 * Draws a paper-slip shape with jagged top and bottom edges, plus a drop shadow, behind or over
 * the ImageView's own content. onDraw rebuilds two lists of segments from the current width and
 * height: one for the shadow outline and one for the cream background. Each list becomes a filled
 * polygon that starts at a moveTo and then follows the stop point of every segment in order; start
 * points are never read. The shadow is drawn first and shifted 10px right and down, so the cream
 * shape covers all of it except the offset edge.
 */
package com.welrilix.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

public class JustificantePagoBackGroundView extends ImageView {
	/**
	 * A segment with a start and an end point. The two-argument constructor makes a zero-length
	 * segment at a single point.
	 */
	private class Line
	{
		public Line(float startx,float starty, float stopx, float stopy) {
			this.startX=startx;
			this.startY=starty;
			this.stopX=stopx;
			this.stopY=stopy;
		}
		public Line(float x,float y) {
			this(x,y,x,y);
		}
		float startX;
		float startY;
		float stopX;
		float stopY;
	}
	public JustificantePagoBackGroundView(Context context) {
		super(context);
	}
	public JustificantePagoBackGroundView(Context context,AttributeSet attrs){
		super(context,attrs);
	}
	public JustificantePagoBackGroundView(Context context, AttributeSet attrs, int defStyle){
		super(context,attrs,defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas){       
		super.onDraw(canvas);
		int sombreado=Color.parseColor("#4d000000");
		int fondo=Color.parseColor("#f1efd2");
		// This keeps a 10px margin on the right and bottom, so the outline shifted by 10px for the
		// shadow still reaches the view edge. For a width of 400, maxx is 390 and the shifted
		// right edge lands at 400.
		float maxx=getWidth()-10;
		float maxy=getHeight()-10;
		ArrayList<Line> lineasSombra=new ArrayList<Line>();
		// The top edge zigzags between y = 5 and y = 35, with corners at 30%, 40% and 70% of maxx.
		// For maxx = 390 these are x = 117, 156 and 273.
		lineasSombra.add(new Line(20,0,(float)(0.3*maxx),5));
		lineasSombra.add(new Line((float)(0.3*maxx),5,(float)(0.3*maxx),20));
		lineasSombra.add(new Line((float)(0.3*maxx),20,(float)(0.4*maxx),5));
		lineasSombra.add(new Line((float)(0.4*maxx),5,(float)(0.4*maxx),35));
		lineasSombra.add(new Line((float)(0.4*maxx),35,(float)(0.7*maxx),5));
		lineasSombra.add(new Line((float)(0.7*maxx),5,(float)(0.7*maxx+10),35));
		lineasSombra.add(new Line((float)(0.7*maxx+10),35,maxx,5));
		lineasSombra.add(new Line(maxx,5,maxx,maxy));
		// The bottom edge runs from right to left, with corners placed back from maxx, between y =
		// maxy and y = maxy - 40.
		lineasSombra.add(new Line(maxx,maxy,maxx-(0.075f*maxx),maxy-30));
		lineasSombra.add(new Line(maxx-(0.075f*maxx),maxy-30,maxx-(0.325f*maxx),maxy));
		lineasSombra.add(new Line(maxx-(0.325f*maxx),maxy,maxx-(0.500f*maxx),maxy-35));
		lineasSombra.add(new Line(maxx-(0.5f*maxx),maxy-35,maxx-(0.5f*maxx),maxy));
		lineasSombra.add(new Line(maxx-(0.5f*maxx),maxy,maxx-(0.575f*maxx),maxy-40));
		lineasSombra.add(new Line(maxx-(0.575f*maxx),maxy-40,maxx-(0.925f*maxx),maxy));
		lineasSombra.add(new Line(maxx-(0.925f*maxx),maxy,20f,maxy-30));
		// The left edge of the shadow runs up at x = 20 and ends at (20, 60), which is where the
		// shadow path's moveTo starts, so the polygon closes there.
		lineasSombra.add(new Line(20,maxy-30,20,60));

		ArrayList<Line> lineasFondo=new ArrayList<Line>();
		// The background outline matches the shadow except on the left side, where it sits at x =
		// 5 and the top corner is at y = 40.
		lineasFondo.add(new Line(5,40,(float)(0.3*maxx),5));
		lineasFondo.add(new Line((float)(0.3*maxx),5,(float)(0.3*maxx),20));
		lineasFondo.add(new Line((float)(0.3*maxx),20,(float)(0.4*maxx),5));
		lineasFondo.add(new Line((float)(0.4*maxx),5,(float)(0.4*maxx),35));
		lineasFondo.add(new Line((float)(0.4*maxx),35,(float)(0.7*maxx),5));
		lineasFondo.add(new Line((float)(0.7*maxx),5,(float)(0.7*maxx+10),35));
		lineasFondo.add(new Line((float)(0.7*maxx+10),35,maxx,5));
		lineasFondo.add(new Line(maxx,5,maxx,maxy));
		lineasFondo.add(new Line(maxx,maxy,maxx-(0.075f*maxx),maxy-30));
		lineasFondo.add(new Line(maxx-(0.075f*maxx),maxy-30,maxx-(0.325f*maxx),maxy));
		lineasFondo.add(new Line(maxx-(0.325f*maxx),maxy,maxx-(0.500f*maxx),maxy-35));
		lineasFondo.add(new Line(maxx-(0.5f*maxx),maxy-35,maxx-(0.5f*maxx),maxy));
		lineasFondo.add(new Line(maxx-(0.5f*maxx),maxy,maxx-(0.575f*maxx),maxy-40));
		lineasFondo.add(new Line(maxx-(0.575f*maxx),maxy-40,maxx-(0.925f*maxx),maxy));
		lineasFondo.add(new Line(maxx-(0.925f*maxx),maxy,5,maxy-30));
		lineasFondo.add(new Line(5,maxy-30,5,40));

		Paint p = new Paint(); 
		p.setAntiAlias(true); 
		p.setStyle(Paint.Style.FILL); 
		p.setColor(sombreado); 
		p.setStrokeWidth(0); 

		Path sombra=new Path();
		sombra.reset();
		// This must equal the last stop of lineasSombra, which is (20, 60), for the polygon to end
		// where it began.
		sombra.moveTo(20, 60);

		// Shadow is the outline shifted by 10px, clamped to the view bounds
		for(Line l:lineasSombra)
		{
			// Each stop is shifted 10px right and down. With maxx = 390, the first stop (117, 5)
			// becomes (127, 15).
			float stopx=l.stopX+10;
			float stopy=l.stopY+10;
			// Limits shifted points to the view size so the shadow never draws past the right or
			// bottom edge.
			if(stopx>getWidth()){
				stopx=getWidth();
			}
			if(stopy>getHeight()){
				stopy=getHeight();
			}
			sombra.lineTo(stopx, stopy);
		}
		// The shadow must be drawn before the background, because the background fill paints over
		// it.
		canvas.drawPath(sombra, p);

		p.setAntiAlias(true); 
		p.setStyle(Paint.Style.FILL); 
		p.setColor(fondo); 
		p.setStrokeWidth(0);

		Path fondoPath=new Path();
		fondoPath.reset();
		// Matches the last stop of lineasFondo, (5, 40).
		fondoPath.moveTo(5, 40);

		for(Line l:lineasFondo)
		{
			fondoPath.lineTo(l.stopX,l.stopY);
		}

		canvas.drawPath(fondoPath, p);
	}
}
