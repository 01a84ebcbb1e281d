/*
 * Opens a PagedInfoDialog with one title string and one text string, and -1 in the picture slot.
 */
package app.alert;

import com.zenmelin.workout.quarotia.R;

import app.tts.events.PagedInfoDialog;

/**
 * Explains the note beside the spoken minute and second units: the speech engine is asked for the
 * singular and plural forms, which it tries its best to say but cannot guarantee.
 */
public class DayClickListener extends PagedInfoDialog {

	public DayClickListener() {
		super(R.string.minute_minutes_seconds, R.string.try_best_not_guarantee, -1);
	}
}
