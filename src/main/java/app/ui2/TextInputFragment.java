/*
 * Shows a dialog with one text field and OK, cancel and delete buttons. OK sends the trimmed text
 * to the listener and closes the dialog, as cancel also does. Delete opens a
 * ConfirmDeletionDialog, which calls accept on this object; only a matching key calls onDeleted
 * and closes the input.
 */
package app.ui2;

import android.view.View;
import android.widget.EditText;

import app.tts.events.ConfirmDeletionDialog;
import app.tts.events.LongKeyMap;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

public class TextInputFragment extends BaseScreen implements LongKeyMap.ValueAcceptor {

	public interface InputListener {
		void onTextEntered(String text);
		void onDeleted();
	}
	
	private final InputListener listener;
	private EditText editText;
	private final String initialText;
	private boolean allowDelete;
	
	public TextInputFragment(InputListener l, String initText, boolean  allowDelete) {
		this.listener = l;
		this.initialText = initText;
		this.allowDelete = allowDelete;
	}
	
	private final void closeInput() {
		hideKeyboard(editText);
		onClose();
	}

	@Override
	public void accept(LongKeyMap keys) {
		try {
			long key = keys.getKey();
	
			// Only this exact key from the confirmation dialog counts as a confirmed deletion; any
			// other key leaves the dialog open.
			if (key == 1533177138935L) {
				if (listener != null)
					listener.onDeleted();
				closeInput();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	
	@Override
	public final void onClose() {
		
		rootView = showLayout(R.layout.dialog_simple_text_input);
		
		if (rootView != null) {
			
			setClickListeners(R.id.ok, R.id.cancel, R.id.delete);
			
			editText = (EditText) rootView.findViewById(R.id.edit);
			editText.clearFocus();
			editText.requestFocus();
			
			if (initialText != null) {
				editText.setText(initialText);
			}
			// Delete is shown only when initial text was given and allowDelete is true.
			applyVisibilityIds(initialText == null ? View.GONE : View.VISIBLE, rootView, R.id.delete);
			
			if (!allowDelete) {
				applyVisibilityIds(View.GONE, rootView, R.id.delete);
			}

			
			showKeyboard(editText);
			
			
			setCardTouch(rootView);
		}
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		if (id == R.id.ok) {
			if (listener != null) {
				try {
					listener.onTextEntered(editText.getText().toString().trim());
				} catch (Exception e) {
					// If reading the text throws, the listener gets null instead.
					listener.onTextEntered(null);
				}
			}
		} else if (id != R.id.cancel) {
			// Delete does not close the input here; it closes only after the confirmation comes
			// back through accept.
			if (id == R.id.delete) {
				new ConfirmDeletionDialog(this).onClose();
			}
			return;
		}

		// Both ok and cancel close the input
		closeInput();

	}

	
	
	
}
