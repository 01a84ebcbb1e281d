/*
 * Draws a circular progress ring: a full track circle in trackColor and, over it, a bar arc in
 * barColor that starts at the top and sweeps clockwise by progress degrees. Progress comes either
 * from setProgress or from a ValueAnimator that run() builds. That animator goes linearly from 0
 * to 360 over durationSeconds and feeds each frame to onAnimationUpdate. The start methods and
 * cancelAnimation post their work to the Handler given by setHandler, so setHandler must be called
 * first, and the animator is then built and started on that handler's thread. onMeasure makes the
 * view square, and onSizeChanged recomputes the paddings and the arc rectangle that onDraw uses.
 */
package com.zenmelin.ios.timer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import app.ui2.ErrorLogger;
import app.ui2.StyleableIds;

public class ProgressView extends View implements ValueAnimator.AnimatorUpdateListener,Runnable {


	private ValueAnimator animator;
	
	
	private static final int BASE_PADDING = 5;
	private int paddingTop = BASE_PADDING;
	private int paddingBottom = BASE_PADDING;
	private int paddingLeft = BASE_PADDING;
	private int paddingRight = BASE_PADDING;
	private int width;
	private int height;
	private int strokeWidth = 20;
	private int barColor = 0xaa000000;
	private int trackColor = 0xaadddddd;

	private final Paint paint;

	
	
	private final RectF arcBounds;
	
	
	/**
	 * Sweep angle in degrees, passed straight to drawArc; the animator drives it from 0 to 360.
	 */
	float progress;
	
	

	/**
	 * When false, onSizeChanged leaves the paddings and arcBounds unchanged.
	 */
	public boolean autoLayout = true;
	
	
	
	public ProgressView(Context context , AttributeSet attrs){
		
		super(context,attrs);
		
		progress = 0;
		
		arcBounds =  new RectF();

		paint = new Paint();
		
		
		// Indices into the styled attribute array; the stroke width falls back to 20 pixels, and
		// both colors fall back to their field defaults.
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.progressViewAttrs);
		strokeWidth = (int)a.getDimension(  2 , 20);
		barColor =  a.getColor(0, barColor);
		trackColor = a.getColor(8 , trackColor);
		a.recycle();
		
		
		
		
		paint.setColor(barColor);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		
		
		


	}
	
	
	
	/**
	 * Centers a square ring in the view: the longer side's excess is split evenly into padding,
	 * then the stroke width is inset on each side. Example: a 200x100 view with stroke 20 gives
	 * sizeNeeded 100, left/right padding 55 and top/bottom padding 5, so arcBounds runs from 75,25
	 * to 125,75.
	 */
	private void updateBounds(){
		

		final int sizeNeeded = Math.min(this.width, this.height);
		final int leftOver = this.height - sizeNeeded;
		final int leftOverVertical = leftOver / 2;
		// The leftover is added to the base padding, not to the padding of the previous call.
		paddingTop = BASE_PADDING + leftOverVertical;
		paddingBottom = BASE_PADDING + leftOverVertical;

		final int leftOverW = this.width - sizeNeeded;
		final int leftOverHorizontal = leftOverW / 2;
		paddingLeft = BASE_PADDING + leftOverHorizontal;
		paddingRight = BASE_PADDING + leftOverHorizontal;
		
		
		final int strokeWidth = this.strokeWidth;
		
		arcBounds.left = paddingLeft + strokeWidth;
		arcBounds.top = paddingTop + strokeWidth;
		arcBounds.right = getWidth() - paddingRight -  strokeWidth ;
		arcBounds.bottom = getHeight() - paddingBottom - strokeWidth  ;
		
	

		
	}
	
	public final void pauseAnimation(){
		try{
			if ( animator != null ){
				animator.pause();
			}
	
		}catch(Exception e){
			ErrorLogger.log(e);
		}
	}
	public final void resumeAnimation(){
		if ( animator != null ){
			animator.resume();
		}

	}
	
	private  boolean repeat ;
	private int durationSeconds;
	public final void startWithColor( int durationSeconds , int color , boolean repeat ) {

		this.durationSeconds = durationSeconds;
		this.repeat = repeat;
		barColor = color;
		paint.setColor(color);
		// Runs run() on the handler's thread, which rebuilds the animator with these settings; the
		// handler must already be set.
		handler.post( this );

	}
	public final void startSpinning(){
		// One full turn per second, repeating forever, keeping the current bar color.
		durationSeconds = 1;
		repeat = true;
		handler.post( this );
	}
	
	public void cancelAnimation(){
		try{
			// Posted to the same handler as the start requests, so it runs after any start queued
			// before it and cancels the animator that start created.
			handler.post( new Runnable(){

				@Override
				public void run() {
					
					if ( animator != null ){

						animator.cancel();
					}
				}
				
			} );
		}catch (Exception e){
			ErrorLogger.log(e);
		}


	}
	
	
	/**
	 * These getters return the centering paddings from updateBounds rather than the View's own
	 * padding, and onMeasure reads them.
	 */
	@Override
	public int getPaddingBottom(){
		return paddingBottom;
	}
	@Override
	public int getPaddingLeft(){
		return paddingLeft;
	}
	
	public int getPaddingRight(){
		return paddingRight;
	}
	
	public int getPaddingTop(){
		return paddingTop;
	}
	

	
	
	@Override
	public void onAnimationUpdate(ValueAnimator animation) {

		
		try{
			
			// The value is a Float in the 0..360 range set in run(); postInvalidate lets this
			// redraw request come from any thread.
			progress =  (Float) animation.getAnimatedValue();
			postInvalidate();
		}catch(Exception e){
			ErrorLogger.log(e);
		}
		
	}
	


	protected void onDraw(Canvas canvas){
		
		super.onDraw(canvas);
		
		

		 	
		 	paint.setColor(trackColor);
		 	// A start of 360 with a sweep of 360 draws the whole circle as the track.
		 	canvas.drawArc(arcBounds, 360  , 360  , false, paint);
		 	
		 	
			paint.setColor(barColor);
		 	// -90 starts the bar at the top, and a positive sweep goes clockwise.
		 	canvas.drawArc(arcBounds, -90  , progress  , false, paint);
		 	

		
	}
	/**
	 * Shrinks the measured size to a square using the smaller inner side. Example: 300x200 with
	 * padding 5 on each side gives an inner 290x190, so the view becomes 200x200.
	 */
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec,heightMeasureSpec);
		

		final int finalWidth = getMeasuredWidth();
		final int finalHeight = getMeasuredHeight();

		final int w = finalWidth - getPaddingLeft() - getPaddingRight();
		final int h = finalHeight - getPaddingTop() - getPaddingBottom();
		final int sizeNeeded = ( w > h ? h : w );

		setMeasuredDimension(
				getPaddingLeft() + sizeNeeded + getPaddingRight(),
				getPaddingTop() + sizeNeeded + getPaddingBottom());
	}
	
	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		
		super.onSizeChanged(w , h , oldw , oldh);
		

		this.width  = w;
		this.height = h;


		if ( autoLayout ) {
			updateBounds();
		}

		invalidate();
	}
	private Handler handler;
	
	
	@Override
	public void run() {
		
		try{
			
			// Cancels the previous animator so two animators never update progress at once.
			if ( animator != null ){
				animator.cancel();
			}
			 
			animator = ValueAnimator.ofFloat( 0 , 360 );
		
	        animator.setDuration( durationSeconds * 1000L) ;
	         
	        animator.addUpdateListener(this);
	        animator.setInterpolator( new LinearInterpolator() );

	        if ( repeat ){
	        	// -1 is ValueAnimator.INFINITE, so the bar restarts from 0 after each full turn.
	        	animator.setRepeatCount( -1 );
	        	 
	        }
	      
	        animator.start();
		}catch(Exception e){
			ErrorLogger.log(e);
		}
		
		
	}
	
	public final void setHandler( Handler handler ){

		this.handler = handler;
		
	}

	
	
	/**
	 * Sets the sweep in degrees directly; a value of 360 or more draws a full circle.
	 */
	public void setProgress(int value) {
		
		progress = value;
		
		postInvalidate();
		
	}
	
	public void setProgress(float value) {
		
		progress = value;
		
		postInvalidate();
		
	}
	
	
	/**
	 * Only stores the color, which shows on the next redraw, unlike setBarColorWithInvalidate.
	 */
	public void setBarColor( int c){
		barColor = c;
		paint.setColor(barColor);
	}
	
	public void setBarColorWithInvalidate(int c) {
		barColor = c;
		paint.setColor(barColor);
		postInvalidate();
	}
	
	
}
