/*
 * Opens a one-page PagedInfoDialog with the "my exercise" title, -1 for the text, and the given
 * picture.
 */
package app.backup2;

import com.zenmelin.workout.quarotia.R;

import app.tts.events.PagedInfoDialog;

/**
 * A one-page how-to: the given picture under the "my exercise" title.
 */
public class HowToFragment extends PagedInfoDialog {

	public HowToFragment(int imageResId) {
		super(R.string.my_exercise, -1, imageResId);
	}
}
