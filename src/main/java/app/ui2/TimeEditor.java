/*
 * Lets the user pick a duration on four single-digit pickers, or, for the cycles and tabatas
 * kinds, a two-digit count, and stores it under kind. onClose builds the view and seeds the
 * pickers from initial. For count kinds it also hides the minute digits and the extra options. On
 * save, the picker values are summed with place-value weights. Cached values in AdvancedUtils are
 * then cleared, state is persisted and menus are refreshed. Clicks not handled here go to the
 * superclass through onControlClick.
 */
package app.ui2;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import advanced.cycle.AdvancedUtils;
import app.info.SoundPickerDialog;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.QuarotiaTimerView;

public class TimeEditor extends QuarotiaTimerView {

	private final NumberPicker[] pickers = new NumberPicker[4];
	private final int kind;
	private final int[] initial;
	private final int titleId;
	private boolean showOptions = true;
	/**
	 * Row key cleared on save when set through the three-argument constructor; -1 means none.
	 */
	private long editId = -1;

	public TimeEditor(int kind, int[] initial) {
		super(kind, Integer.MIN_VALUE, Integer.MIN_VALUE,
				QuarotiaDatabase.setSoundByLabel(kind), false);
		this.kind = kind;
		this.initial = initial;
		this.advanced = false;
		titleId = StringStore.indexOfText(kind);
	}

	public TimeEditor(int kind, int[] initial, long rowId) {
		this(kind, initial);
		this.editId = rowId;
	}

	/**
	 * Even-index time digits are tens of minutes or tens of seconds and stay within 0 to 5; every
	 * other picker spans 0 to 9.
	 */
	private static void setPickerRange(NumberPicker picker, boolean minute) {
		picker.setMaxValue(minute ? 5 : 9);
		picker.setMinValue(0);
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
	}

	@Override
	public void onEvent(int event, Object... args) {
		try {

			// Event 25137984 re-applies the title; every event, this one included, is then passed
			// to the superclass.
			if (event == 25137984) {
				if (kind == R.string.between_tabatas_rest) {
					setTextResource(rootView, com.google.android.gms.auth.api.R.id.title,
							R.string.between_tabatas_rest_title);
				} else
					setTextString(rootView, com.google.android.gms.auth.api.R.id.title, StringStore
							.textOrDefault(titleId, kind));
			}

			super.onEvent(event, args);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	protected int getVariant() {
		// Uses the same weights as the save branch of onClick; returns the partial sum if reading
		// a picker throws.
		int value = 0;

		try {

			for (int i = 0; i < pickers.length; i++) {
				int nval = pickers[i].getValue();
				int multiplier;

				// Time kinds read the pickers as MM:SS with weights 600, 60, 10 and 1, so 0,1,3,0
				// gives 90 seconds and the maximum 5,9,5,9 gives 3599. Count kinds use weights 10,
				// 60, 10 and 1; with the hidden first two at zero, 2 and 5 give 25.
				if (i % 2 == 0) {
					if (kind == R.string.cycles || kind == R.string.tabatas) {
						multiplier = 10;
					} else {
						multiplier = (i == 0) ? 600 : 10;
					}
				} else {
					multiplier = (i == 1) ? 60 : 1;
				}

				value += multiplier * nval;
			}

		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}

		return value;
	}

	@Override
	public final void onClose() {
		ViewGroup v = (ViewGroup) showLayout(R.layout.time_number_picker);
		this.rootView = v;

		// When showLayout returns null, the timer is cancelled instead.
		if (v != null) {

			if (kind == R.string.between_tabatas_rest) {
				setTextResource(rootView, com.google.android.gms.auth.api.R.id.title,
						R.string.between_tabatas_rest_title);
			} else
				setTextString(v, com.google.android.gms.auth.api.R.id.title, StringStore.textOrDefault(
						titleId, kind));

			pickers[0] = (NumberPicker) rootView.findViewById(R.id.n1);
			pickers[1] = (NumberPicker) rootView.findViewById(R.id.n2);
			pickers[2] = (NumberPicker) rootView.findViewById(R.id.n3);
			pickers[3] = (NumberPicker) rootView.findViewById(R.id.n4);

			// Only as many pickers as initial has values get a range and a value.
			for (int i = 0; i < this.initial.length; i++) {
				setPickerRange(pickers[i], i % 2 == 0
						&& kind != R.string.cycles && kind != R.string.tabatas);
				pickers[i].setValue(this.initial[i]);
			}

			View ringViewDelete = rootView.findViewById(R.id.ringtone);

			// Count kinds hide the minute pickers, the colon and the ringtone, and set showOptions
			// to false so that refreshMode is skipped.
			if (kind == R.string.cycles || kind == R.string.tabatas) {
				pickers[0].setVisibility(View.INVISIBLE);
				pickers[1].setVisibility(View.INVISIBLE);
				rootView.findViewById(R.id.colon)
						.setVisibility(View.INVISIBLE);

				ringViewDelete.setVisibility(View.GONE);
				showOptions = false;

				applyVisibilityIds(View.GONE, rootView, new int[] { R.id.desc,
						R.id.text_to_speach, R.id.learn_more_about,
						R.id.timer_advanced,
						R.id.choose_one_of_the_following });

			} else {
				if (kind == R.string.between_tabatas_rest) {
					ringViewDelete.setVisibility(View.GONE);
				} else {
					ringViewDelete.setVisibility(View.VISIBLE);
				}

				updateAdvancedToggle();

				if (kind == R.string.preparation) {
					applyVisibilityIds(View.VISIBLE, rootView,
							new int[] { R.id.rest_between_layout });

					// The preparation screen previews the between-cycle rest. It shows the
					// formatted rest time when getWorkCount returns 0 and the stopwatch label
					// otherwise. The closing parenthesis is added once, below.
					String str = (QuarotiaDatabase.getWorkCount(
							Integer.MIN_VALUE, Integer.MIN_VALUE, 5, false) == 0) ? (getString2(R.string.between_tabatas_rest_title)
							+ " (" + formatDuration(QuarotiaDatabase
										.getBetweenRestTime()))
							: (getString2(R.string.between_tabatas_rest_title)
									+ " (" + getString2(R.string.timer_stopwatch));
					setTextString(rootView, R.id.rest_between, str + ")");
				}
			}

			setClickListenerIds(rootView, this, R.id.save, R.id.cancel,
					R.id.ringtone, R.id.text_to_speach, R.id.translate,
					R.id.timer_advanced, R.id.learn_more_about_textview,
					R.id.rest_between);

			setBackgroundById(rootView, R.id.layouts, makeRoundedBackground(
					Color.WHITE, 1.2f, Color.WHITE, 4));
			setBackgroundById(rootView, R.id.title_layout,
					makeDrawable(0xffeeeeee, 0, 0xffffff,
						new float[]{4,4,4,4,0,0,0,0}));
			setBackgroundById(rootView, R.id.footer,
					makeDrawable(0xfffafafa, 0, 0xffffff,
						new float[]{0,0,0,0,4,4,4,4}));

			if (this.showOptions) {
				refreshMode();
				updateTtsButton();
			} else {
				applyVisibilityIds(View.GONE, rootView, new int[] {
						R.id.timer_layout, R.id.desc });
			}

		} else
			cancelTimer();
	}

	@Override
	public void onClick(View v) {
		if (this.screenId == -1)
			return;

		int id = v.getId();

		if (id == R.id.save) {
			int value = 0;

			// Must use the same weights as getVariant.
			for (int i = 0; i < pickers.length; i++) {
				int multiplier = 0;
				int nval = pickers[i].getValue();

				if (i % 2 == 0) {
					if (kind == R.string.cycles || kind == R.string.tabatas) {
						multiplier = 10;
					} else {
						multiplier = (i == 0) ? 600 : 10;
					}
				} else {
					multiplier = (i == 1) ? 60 : 1;
				}

				value += multiplier * nval;
			}

			// A quarotia count of zero is stored as 1.
			if (kind == R.string.tabatas && value <= 0) {
				value = 1;
			}

			QuarotiaDatabase.setSetValue2(kind, value);

			// Clears the value AdvancedUtils keeps for this kind; for cycles it clears a fixed key
			// and syncs.
			if (kind == R.string.workout)
				AdvancedUtils.clearWorkoutSeconds();
			else if (kind == R.string.rest)
				AdvancedUtils.clearRestSeconds();
			else if (kind == R.string.cycles)
				AdvancedUtils.clearKeyAndSync(1470744000032L);

			if (this.editId != -1) {
				AdvancedUtils.clearKey(editId);
			}

			persistState();
			QuarotiaActivity.refreshMenus();
			// Detaches the save, cancel and ringtone listeners before onClose.
			setClickListenerIds(rootView, null, R.id.save, R.id.cancel,
					R.id.ringtone);
			this.onClose();
		} else if (id == R.id.cancel) {
			setClickListenerIds(rootView, null, R.id.save, R.id.cancel,
					R.id.ringtone);
			this.onClose();
		} else if (id == R.id.ringtone) {
			new SoundPickerDialog(this.kind).onClose();
		} else if (id == R.id.translate) {
			new TranslationEditorDialog(this, this.titleId).onClose();
		} else if (id == R.id.rest_between) {
			// Runs this screen's onClose before the rest-between screen opens.
			this.onClose();
			new RestBetweenCyclesFragment().onClose();
		} else {
			super.onControlClick(id);
		}
	}

}
