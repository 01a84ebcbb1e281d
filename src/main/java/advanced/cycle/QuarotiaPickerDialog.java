/*
 * Lists the quarotias as tappable rows in a dialog and reports the tapped number to the listener.
 * It can also hand the current quarotia to QuarotiaCopyDialog. Each row carries its number as a
 * tag, which onClick reads back. The dialog always closes itself before calling the listener or
 * opening the copy dialog.
 */
package advanced.cycle;

import static app.ui2.StringStore.textOrDefault;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.R;

import app.ui2.ErrorLogger;

/**
 * Picks one quarotia (1 .. sets). With allowAll the list starts with entry 0, "All (tabatas)",
 * which the callers read as "every quarotia at once". A copyMode of 0 or more also offers the copy
 * button, which opens QuarotiaCopyDialog for that mode with the current quarotia as its source;
 * -1 hides it (the copy dialog itself picks with -1).
 */
public class QuarotiaPickerDialog extends BaseScreen {

	public interface NumberPickedListener {
		void onNumberPicked(int number);
	}

	private static final int QUAROTIA_SMALL_CAPTION = 6;

	private final NumberPickedListener listener;
	private final int current;
	private final boolean allowAll;
	private final int copyMode;

	public QuarotiaPickerDialog(NumberPickedListener listener, int current, boolean allowAll, int copyMode) {
		this.listener = listener;
		this.current = current;
		this.allowAll = allowAll;
		this.copyMode = copyMode;
		this.animated = false;
	}

	/**
	 * Inflates one list row. The number is kept as its tag for onClick, and the row for the
	 * current number is marked selected with a grey background.
	 */
	private final void addEntry(ViewGroup container, int number) {
		TextView row = (TextView) inflater.inflate(R.layout.spinner_item, container, false);
		if (number == 0) {
			row.setText(getString2(R.string.all) + " (" + textOrDefault(4, R.string.tabatas) + ")");
		} else {
			row.setText(textOrDefault(QUAROTIA_SMALL_CAPTION, R.string.quarotia) + " " + number);
		}
		row.setTag(number);
		row.setSelected(number == current);
		row.setBackgroundColor(number == current ? 0xffe0e0e0 : 0);
		// Rows share this dialog's onClick; the copy and cancel buttons do too, and are told apart
		// by view id.
		row.setOnClickListener(this);
		container.addView(row);
	}

	@Override
	public final void onClose() {
		rootView = showLayout(R.layout.layout_quarotia_picker);
		if (rootView != null) {
			setHeader(rootView, R.string.tabatas, 0xff43a047);
			ViewGroup container = findViewGroup(rootView, R.id.container);
			if (allowAll) {
				addEntry(container, 0);
			}
			// Entries 1 to sets follow the optional entry 0. For example, with 4 sets and allowAll
			// the list shows 0, 1, 2, 3, 4.
			int sets = QuarotiaDatabase.getSetsCount();
			for (int i = 1; i <= sets; i++) {
				addEntry(container, i);
			}
			// Copying needs a single source quarotia and at least one other to copy to.
			if (copyMode < 0 || current == 0 || sets < 2) {
				applyVisibilityIds(View.GONE, rootView, R.id.copy);
			}
			setClickListeners(R.id.copy, R.id.cancel);
			setCardTouchId(rootView, R.id.cardview);
		}
	}

	@Override
	public final void onClick(View v) {
		// A click while screenId is -1 is dropped, as in the other screens.
		if (screenId == -1)
			return;
		try {
			int id = v.getId();
			// The dialog closes before the listener runs, so a listener that opens a new dialog
			// opens it on top.
			onClose();
			if (id == R.id.copy) {
				new QuarotiaCopyDialog(current, listener, copyMode).onClose();
			} else if (id != R.id.cancel && v.getTag() != null) {
				// The tag is read back through its text, so tag 3 gives "3" and then the number 3.
				listener.onNumberPicked(Integer.valueOf(v.getTag().toString()));
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
}
