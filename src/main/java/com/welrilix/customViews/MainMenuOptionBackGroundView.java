/*
 * Draws the round background of a main menu option as a stack of filled shapes, all centred on the
 * view and coloured with the identity's primary colour from AppFideliza. Each shape is painted
 * twice: first in the primary colour, then under a white overlay with its own alpha, so the layers
 * differ in lightness while keeping one hue. The paint order matters because later shapes cover
 * earlier ones. The result is a ring of two lighter wedges between a faintly tinted outer rim and
 * a faintly tinted inner disc.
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

public class  MainMenuOptionBackGroundView extends ImageView{
    /**
     * Kept from the constructor so onDraw can look up the screen density.
     */
    private Context _context;
    public MainMenuOptionBackGroundView(Context context) {
        super(context);
        _context = context;
    }

    public MainMenuOptionBackGroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
    }

    public MainMenuOptionBackGroundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _context = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // radius below is a density-scaled inset. At density 2.0 it is 12 px, so the wedge
        // rectangle is inset 6 px on every side and the inner disc has a radius 12 px smaller than
        // the outer one.
        float dens=Helpers.getScreenDensity(_context);
        int primaryColor = AppFideliza.getInstance().getIdentidad().getColor();

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(primaryColor);
        paint.setStrokeWidth(5f);


        float radius=dens*6f;

        Path path=new Path();
        path.moveTo(getWidth()/2,getHeight()/2);
        // Outer disc. Its radius comes from the width only, halved with integer division, so a 101
        // px wide view gets a 50 px radius.
        path.addCircle(getWidth()/2,getHeight()/2,getWidth()/2, Path.Direction.CCW);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(5f);
        paint.setColor(primaryColor);
        canvas.drawPath(path, paint);

        path=new Path();
        path.moveTo(getWidth()/2,getHeight()/2);
        path.addCircle(getWidth()/2,getHeight()/2,getWidth()/2, Path.Direction.CCW);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(5f);
        // Parsed as #AARRGGBB, this is white at partial alpha, laid over the primary fill to
        // lighten it slightly.
        paint.setColor(Color.parseColor("#3DFFFFFF"));
        canvas.drawPath(path, paint);

        path=new Path();
        path.moveTo(getWidth()/2,getHeight()/2);
        // The pen starts at the centre, so arcTo draws a line out to the arc start and close()
        // returns to the centre, giving a pie wedge. Android measures angles clockwise from the
        // positive x axis, so 10° to 170° covers the lower half and leaves 20° gaps at the left
        // and right where the outer disc shows.
        path.arcTo(new RectF(radius/2, radius/2, getWidth()-(radius/2), getHeight()-(radius/2)), 10f, 160f);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(primaryColor);
        canvas.drawPath(path, paint);

        path=new Path();
        path.moveTo(getWidth()/2,getHeight()/2);
        path.arcTo(new RectF(radius/2, radius/2, getWidth()-(radius/2), getHeight()-(radius/2)), 10f, 160f);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        // This white is more opaque than the outer disc's overlay, which makes the wedges the
        // lightest layer.
        paint.setColor(Color.parseColor("#AAFFFFFF"));
        canvas.drawPath(path, paint);

        path=new Path();
        path.moveTo(getWidth()/2,getHeight()/2);
        // Mirror wedge over the upper half, from 190° to 350°.
        path.arcTo(new RectF(radius/2, radius/2, getWidth()-(radius/2), getHeight()-(radius/2)), 190f, 160f);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(primaryColor);
        canvas.drawPath(path, paint);

        path=new Path();
        path.moveTo(getWidth()/2,getHeight()/2);
        path.arcTo(new RectF(radius/2, radius/2, getWidth()-(radius/2), getHeight()-(radius/2)), 190f, 160f);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#AAFFFFFF"));
        canvas.drawPath(path, paint);

        path=new Path();
        path.moveTo(getWidth()/2,getHeight()/2);
        // The inner disc is drawn last and covers the wedge points at the centre. The wedges
        // therefore show only as a band about radius/2 wide, between this disc and the outer rim.
        path.addCircle(getWidth()/2,getHeight()/2,(getWidth()/2)-radius, Path.Direction.CCW);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(primaryColor);
        canvas.drawPath(path, paint);

        path=new Path();
        path.moveTo(getWidth()/2,getHeight()/2);
        path.addCircle(getWidth()/2,getHeight()/2,(getWidth()/2)-radius, Path.Direction.CCW);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#3DFFFFFF"));
        canvas.drawPath(path, paint);
    }
}
