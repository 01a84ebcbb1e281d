/*
 * Turns touch gestures on a view into next and previous calls on the owning screen, which receives
 * them as two event ids through onEvent. onTouch passes every event to a GestureDetector, and
 * onFling decides the direction.
 */
package app.image;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zenmelin.workout.quarotia.BaseScreen;

public class SwipeListener implements View.OnTouchListener {

    private final GestureDetector detector;
    private final BaseScreen owner;

    public SwipeListener(BaseScreen owner) {
        this.detector =  new GestureDetector(BaseScreen.activity, new SwipeGestureListener());
        this.owner = owner;
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true lets the detector keep tracking the gesture so onFling can fire.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean doubleResult = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Only the longer axis counts, and both distance and speed must exceed 100: a drag
                // of -150 px in x and 20 px in y at -800 px/s goes to next, a drag to the right to
                // previous. Vertical flings change nothing.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            previous();
                        } else {
                            next();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                        if (diffY < 0) {
                            //  Do nothing
                        }
                    }
                }
                doubleResult = true;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return doubleResult;
        }
    }

    public void next() {
        owner.onEvent(11532003);
    }

    public void previous() {
        owner.onEvent(11532019);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Consumes every event and calls performClick on lift so click handling still runs.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            view.performClick();
        }
        detector.onTouchEvent(motionEvent);
        return true;
    }

}
