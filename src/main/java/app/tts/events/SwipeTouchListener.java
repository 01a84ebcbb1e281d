/*
 * Turns touches on a view into left and right swipe callbacks through a GestureDetector, and still
 * performs a click when a touch ends without the detector handling it. Subclasses override
 * onSwipeLeft and onSwipeRight, which do nothing by default.
 */
package app.tts.events;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.ui2.ErrorLogger;
import com.zenmelin.workout.quarotia.BaseScreen;

public class SwipeTouchListener implements View.OnTouchListener
{
        /**
         * Minimum horizontal travel in pixels, and speed in pixels per second, for a fling to
         * count as a swipe.
         */
        private static final float SWIPE_THRESHOLD = 15.0F;
        private static final float SWIPE_VELOCITY_THRESHOLD = 15.0F;

        private final GestureDetector gestureDetector = new GestureDetector( BaseScreen.activity, new FlingListener() );
	
	/**
    * Передаёт касания детектору жестов.
    */
	@Override
	public boolean onTouch( final View v, final MotionEvent event ) 
	{
        // onDown returns true, so the detector claims the gesture from ACTION_DOWN and the view
        // keeps receiving its events.
        final boolean downFlag = gestureDetector.onTouchEvent( event );

		// Если палец поднят нет нажатия перемещения - полноценный клик.
		if ( event.getAction() == MotionEvent.ACTION_UP && !downFlag ) 
		v.performClick();

                return downFlag;
	}

        public void onSwipeRight() {}

	public void onSwipeLeft() {}

	private final class FlingListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDown( final MotionEvent e )
		{
			return true;
		}
		
		@Override
		public boolean onFling( final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY ) 
		{
			if ( e1 == null || e2 == null )
			return false;

			try {
				final float diffY = e2.getY() - e1.getY();
				final float diffX = e2.getX() - e1.getX();

				// Example: moving 40 px left and 5 px down at 300 px/s passes all three tests and
				// calls onSwipeLeft. Any fling that gets this far returns true, so lifting the
				// finger never triggers a click.
				if ( Math.abs( diffX ) > Math.abs( diffY ) && Math.abs( diffX ) > SWIPE_THRESHOLD && Math.abs( velocityX ) > SWIPE_VELOCITY_THRESHOLD )
				{
					if ( diffX > 0.0f )
					  onSwipeRight();
					else
					  onSwipeLeft();
				}
				 
				return true;
				 
				}catch ( final Exception err )
				{
				ErrorLogger.log( err );
				}

			return false;
		}
	}
}
