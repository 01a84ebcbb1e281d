/*
 * Animates a TextView's scale back to 1 over 400 ms, then swaps in the stored typeface through a
 * TypefaceApplier end action.
 */
package com.zenmelin.workout.quarotia;

import android.graphics.Typeface;
import android.widget.TextView;

import app.ui2.ErrorLogger;

class TypefaceAnimation implements Runnable {
	
	final TextView view;
	final Typeface fognt;
	
	TypefaceAnimation(TextView view, Typeface fognt) {
		this.view = view;
		this.fognt = fognt;
	}
	
	@Override
	public
	void run() {
		
		try {
			
			view.animate().scaleX(1).scaleY(1).setDuration(400).withEndAction(new TypefaceApplier(this));
			
		} catch (Exception err) {
			ErrorLogger.log(err);
		}
		
	}
	
}
