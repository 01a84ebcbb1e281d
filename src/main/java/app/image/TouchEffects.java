/*
 * Gives touch feedback by lowering alpha to 0.6 on press and restoring 1.0 on release or cancel.
 * The views dimmed on press are kept in fields so the release can restore them, and each press
 * overwrites them. initSharedListener creates one shared instance; getSharedListener returns null
 * before that call.
 */
package app.image;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.R;

public class TouchEffects implements View.OnTouchListener {
	
	private View actionView = null;
	private View pairedView = null;
	
	private static View.OnTouchListener sharedListener;
	
	public TouchEffects() {
	}

	public static void initSharedListener() {
		
		sharedListener = new TouchEffects();
	}
	
	public static View.OnTouchListener getSharedListener() {
		
		return sharedListener;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		
		try {
			switch(event.getActionMasked()) {
				
				case MotionEvent.ACTION_DOWN:
					final int id = view.getId();
					// A view with a child action view dims only that child; a view that is itself
					// the action view, or has no such child, dims itself.
					this.actionView = (id != R.id.action ? view.findViewById(R.id.action) : null);
					this.pairedView = null;
					if(this.actionView == null) {
						if(id == R.id.ok) {
							// ok and the back title dim together when both sit in the same parent.
							this.pairedView = ((View) view.getParent()).findViewById(R.id.navigation_bar_title_back);
						} else if(id == R.id.navigation_bar_title_back) {
							this.pairedView = ((View) view.getParent()).findViewById(R.id.ok);
						}
						view.setAlpha(0.6f);
						if(this.pairedView != null) {
							this.pairedView.setAlpha(0.6f);
						}
					} else {
						this.actionView.setAlpha(0.6f);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					view.setAlpha(1.0f);
					if(this.actionView != null) {
						this.actionView.setAlpha(1.0f);
					}
					if(this.pairedView != null) {
						this.pairedView.setAlpha(1.0f);
					}
					break;
			}
		} catch(Exception e) {

			ErrorLogger.logException(e);
		}
		
		// Returning false leaves the event unconsumed, so the view's own click handling still
		// runs.
		return false;
	}
}
