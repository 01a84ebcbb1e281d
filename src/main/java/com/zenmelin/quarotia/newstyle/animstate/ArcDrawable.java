/*
 * Strokes a single arc that starts at the top (-90 degrees), with a sweep set through
 * setSweepAngle, inside a square of side size. The paint and the arc rectangle are built lazily on
 * the first draw from the constructor values and then cached. One Path is reused: it is rebuilt on
 * each draw and shifted to the drawable's bounds origin.
 */
package com.zenmelin.quarotia.newstyle.animstate;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

class ArcDrawable extends Drawable{
	 
	private Path  path;
	private int size;
	private int strokeWidth;
	private int color;
	
	public ArcDrawable( int size , int strokeWidth , int color ) {
		this.size = size;
		this.strokeWidth = strokeWidth;
		this.color = color;
		
		
		startAngle = -90;
		sweepAngle = 0;
	}
	
	
	private  Paint paint;
	private RectF bounds;
	
	private  Paint getPaint(){
		if ( paint == null ){
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			

			paint.setStrokeWidth( strokeWidth );
			paint.setColor( color );
		}
		return paint;
	}

	/**
	 * Insets by half the stroke so the stroke stays within the square. Example: size 100 and
	 * stroke 10 give 5,5 to 95,95; an odd stroke of 9 rounds the inset down to 4.
	 */
	private RectF getArcBounds(){
		if ( bounds == null ){
			int halfStrokeWidth = strokeWidth / 2;
			bounds  = new RectF( halfStrokeWidth , halfStrokeWidth , getSize() - halfStrokeWidth , getSize() - halfStrokeWidth );
		}
		return bounds;
	}
	
	private float  startAngle , sweepAngle;

	public int getSize() {
		
		return size;
	}
	
	/**
	 * Only stores the angle; callers must invalidate for the new angle to be drawn.
	 */
	public void setSweepAngle( float angle ){
		this.sweepAngle = angle;
	}


	
	public void draw(Canvas c) {
		
		Rect bounds = getBounds();
		
		if ( path == null ){
			path = new Path();
		}
		path.reset();
		
		path.addArc( getArcBounds() , startAngle  , sweepAngle);
		
		// The arc is built at the origin, so offsetting places it at the bounds' top-left; the
		// width and height of the bounds are not used.
		path.offset( bounds.left  , bounds.top );
		c.drawPath(path, getPaint() );
	
	}
 

	@Override
	public int getOpacity() {
		return 1;
	}

	@Override 
	public void setAlpha(int alpha) {
		
		
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		
		
	}
	
}
