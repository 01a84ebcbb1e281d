/*
 * Confirmation screen for a deletion: onClose shows the confirmation layout and wires its ok and
 * cancel buttons to this object, and a tap on ok forwards an event to the host screen before
 * onClose runs again.
 */
package app.image;

import android.view.View;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import app.ui2.ErrorLogger;

public class ConfirmDeletionListener extends BaseScreen {

	private final BaseScreen host;
	
	public ConfirmDeletionListener(BaseScreen host) {
		
		this.host = host;
	}
	
	@Override
	public final void onClose() {

		rootView = showLayout(R.layout.layout_confirm_deletion);
		if(rootView != null) {
	    	setClickListenerIds(rootView, this, R.id.ok, R.id.cancel);
	    	setCardTouchId(rootView, R.id.cardview);
		}
	}
	
	@Override
	public void onClick(View view) {
		
		try {
			// With a null host, ok behaves like cancel.
			if(view.getId() == R.id.ok && this.host != null) {
				this.host.onEvent(2956803);
			}
			onClose();
		} catch(Exception e) {
			
			ErrorLogger.logException(e);
		}
	}
}
