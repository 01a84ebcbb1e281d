/*
 * Dialog that edits the text stored for one date. onClose shows the editable layout, filling the
 * field with initialText or hiding delete when there is none. OK reports the entered text through
 * DateEditListener.onDateSaved. Delete opens a ConfirmDeletionDialog given this dialog, which can
 * answer through refresh or accept; both paths report onDateDeleted with the same dateMillis.
 */
package app.calendar;

import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import app.tts.events.ConfirmDeletionDialog;
import app.tts.events.LongKeyMap;
import app.ui2.ErrorLogger;

import java.text.DateFormat;
import java.util.Calendar;

public class DateEditDialog extends BaseScreen implements Refreshable, LongKeyMap.ValueAcceptor {

	private final DateEditListener calendarView;
	/**
	 * Identifies the entry to the listener; date is used only for the title and onDateSaved.
	 */
	private final long dateMillis;
	private final String initialText;
	private final Calendar date;
	private EditText editText;
	
	public DateEditDialog(DateEditListener calendarView, long dateMillis, String initialText, Calendar date) {
		this.calendarView = calendarView;
		this.date = date;
		this.dateMillis = dateMillis;
		this.initialText = initialText;
	}
	
	private final void hideKeyboardAndShow() {
		hideKeyboard(editText);
		onClose();
	}
	
	@Override
	public void refresh() {
		onClose();
		calendarView.onDateDeleted(dateMillis);
	}
	
	@Override
	public void accept(LongKeyMap payload) {
		try {
			// Any other key is ignored; exceptions raised here are logged rather than thrown.
			long key = payload.getKey();
			// deletion was confirmed
			if(key == 1533177138935L) {
				hideKeyboardAndShow();
				calendarView.onDateDeleted(dateMillis);
			}
		}catch(Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public final void onClose() {
		rootView = showLayout(R.layout.editable_dialog);
		if(rootView != null) {
			// ADJUST_RESIZE lets the window shrink so the on-screen keyboard doesn't cover the
			// field.
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			editText = (EditText) rootView.findViewById(R.id.edit);
			if(initialText != null) {
				editText.setText(initialText);
			}else {
				rootView.findViewById(R.id.delete).setVisibility(View.GONE);
			}
			// The title uses the default locale's date format.
			setTextString(rootView, R.id.title, "" + DateFormat.getDateInstance().format(date.getTime()));
			showKeyboard(editText);
			setCardTouchId(rootView, R.id.cardview);
			setClickListeners(R.id.ok, R.id.cancel, R.id.delete);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ok :
			if(calendarView != null)
				calendarView.onDateSaved(dateMillis, editText.getText().toString(), date);
			hideKeyboardAndShow();
			break;
		case R.id.cancel :
			hideKeyboardAndShow();
			break;
		case R.id.delete :			
			(new ConfirmDeletionDialog(this)).onClose();
			break;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////
	public interface DateEditListener {
		void onDateDeleted(long dateMillis);
		void onDateSaved(long dateMillis, String text, Calendar date);
	}
}
