/*
 * End action that applies the typeface held by its TypefaceAnimation to that animation's TextView
 * in the normal style.
 */
package com.zenmelin.workout.quarotia;

import android.graphics.Typeface;

class TypefaceApplier implements Runnable {
	
	final TypefaceAnimation host;
	
	TypefaceApplier(TypefaceAnimation host) {
		this.host = host;
	}
	
	@Override
	public
	void run() {
		
		host.view.setTypeface(host.fognt, Typeface.NORMAL);
		
	}
	
}
