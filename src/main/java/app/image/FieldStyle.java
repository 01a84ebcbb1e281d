/*
 * Text watcher that passes the full text of a field to its callback after each edit, tagged with
 * the field id given at construction.
 */
package app.image;

import android.text.Editable;
import android.text.TextWatcher;

import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;

public class FieldStyle implements TextWatcher {
	
	private final BaseScreen callback;
	private final int fieldId;
	
	public FieldStyle(BaseScreen callback, int fieldId) {
		
		this.callback = callback;
		this.fieldId = fieldId;
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	@Override
	public void afterTextChanged(Editable editable) {
		
		try {
			
			if(editable != null) {
				// The callback must be non-null; a null one throws here, and the exception is only
				// logged.
				this.callback.onEvent(this.fieldId, editable.toString());
			}
		} catch(Exception e) {

			ErrorLogger.logException(e);
		}
	}
}
