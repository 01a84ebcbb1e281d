/*
 * Tracks the soft keyboard by reading the window's visible frame on each global layout of the
 * registered view. The largest frame bottom seen becomes the baseline, and a bottom below it
 * counts as the keyboard shown. Changes reach the callback as -1 for shown and 0 for hidden.
 * Nothing is tracked until register attaches the listener, and unregister detaches it from the
 * same view.
 */
package app.image;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;

public class KeyboardHelper implements ViewTreeObserver.OnGlobalLayoutListener {
	
	private final BaseScreen callback;
	
	/**
	 * Stays zero until the first nonzero bottom is measured; that first reading only sets the
	 * baseline and fires no event.
	 */
	private int baselineBottom = 0;
	private int lastBottom = 0;
	private View watchedView;
	private final Rect visibleFrame = new Rect();
	
	private boolean keyboardHidden = true;
	
	public KeyboardHelper(BaseScreen callback) {
		
		this.callback = callback;
	}
	
	public final boolean isKeyboardHidden() {
		
		return this.keyboardHidden;
	}
	
	public final void unregister() {

		try {
			this.watchedView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		} catch(Exception e) {
			
			ErrorLogger.logException(e);
		}
	}
	
	public final void register(View view) {
		
		this.watchedView = view;
		
		try {
			this.watchedView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		} catch(Exception e) {
			
			ErrorLogger.logException(e);
		}
	}

	@Override
	public void onGlobalLayout() {

		try {
			if(this.watchedView != null) {
				
				this.watchedView.getWindowVisibleDisplayFrame(this.visibleFrame);
				
				int bottom = this.visibleFrame.bottom;
	
				// A bottom of zero or a repeat of the last bottom is skipped. For example, bottoms
				// 1920, 1100, 1100, 1920 set the baseline, report -1 once, skip the repeat, then
				// report 0.
				if(bottom != 0 && bottom != this.lastBottom) {
	
					boolean fire = false;
					int statusEvent = 0;
	
					if(bottom >= this.baselineBottom) {
	
						statusEvent = 0;
	
						if(this.baselineBottom == 0) {
	
							fire = false;
	
						} else {
	
							fire = true;
						}
	
						this.baselineBottom = bottom;
					} else {
	
						// The visible area shrank below the baseline: the keyboard is shown.
						statusEvent = -1;
	
						fire = true;
					}
					
					this.lastBottom = bottom;
					
					if(fire) {
						
						this.keyboardHidden = (statusEvent == 0);

						this.callback.onEvent(30748983, statusEvent);
					}
				}
			}
			
		} catch(Exception e) {

			ErrorLogger.logException(e);
		}
	}
}
