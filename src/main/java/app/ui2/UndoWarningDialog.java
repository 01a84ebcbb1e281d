/*
 * Shows a warning that an action cannot be undone. OK sends event 36431947 with requestCode to the
 * callback, and any button then calls onClose.
 */
package app.ui2;

import android.view.View;
import android.view.ViewGroup;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

public class UndoWarningDialog extends BaseScreen {

	private final EventListener callback;
	private final int requestCode;
	
	public UndoWarningDialog(EventListener callback, int requestCode){
		this.callback = callback;
		this.requestCode = requestCode;
	}
	
	@Override
	public final void onClose() {
		 ViewGroup v = (ViewGroup)showLayout(R.layout.layout_canot_undo);
		 this.rootView = v;

		 if (v != null){
		 setClickListenerIds(v, UndoWarningDialog.this, R.id.ok, R.id.cancel);
		 }
	}

	@Override
	public void onClick(View v) {
		 try {
			if (this.screenId == -1)
				return;

			// Cancel, or OK with a null callback, only runs onClose.
			if (v.getId() == R.id.ok && this.callback != null)
				this.callback.onEvent(36431947, this.requestCode);

			this.onClose();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

}
