/*
 * Turns touches on a view into left and right swipe callbacks. onTouch passes every event to a
 * GestureDetector whose listener compares the fling's start and end points and calls onSwipeLeft
 * or onSwipeRight, which callers override. The detector's context is BaseScreen.activity, so that
 * must be set before construction.
 */
package app.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zenmelin.workout.quarotia.BaseScreen;

public class SwipeTouchListener implements View.OnTouchListener{

	private final GestureDetector gestureDetector;
	
	private final class SwipeListener extends GestureDetector.SimpleOnGestureListener{

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean ret=false;
			
			try{
				float diffX = e2.getX() - e1.getX();
				float diffY = e2.getY() - e1.getY();
				// A fling counts as horizontal only when its x distance beats its y distance; e.g.
				// diffX -40, diffY 10, velocityX -200 leads to onSwipeLeft.
				if(Math.abs(diffX) > Math.abs(diffY)){
					if(Math.abs(diffX) > 15 && Math.abs(velocityX) > 15){					
						if (diffX > 0)
		            		onSwipeRight();
		            	else
		            		onSwipeLeft();
					}
				}else if(Math.abs(diffY) > 15 && Math.abs(velocityY) > 15){
					
				}
				// True whenever no exception occurred, even if no swipe callback ran.
				ret=true;
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return ret;
		}
		
	}
	
	
	public SwipeTouchListener(){
		gestureDetector=new GestureDetector(BaseScreen.activity,new SwipeListener());
	}
	
	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		 // onTouch consumes every event, so the click is raised here on release.
		 if(arg1.getAction() == MotionEvent.ACTION_UP)
			 arg0.performClick();
		gestureDetector.onTouchEvent(arg1);
        return true;
	}
	
	
	
	/**
	 * Empty hooks that a subclass overrides to react to swipes.
	 */
	public void onSwipeLeft(){}
	public void onSwipeRight(){}
}
