/*
 * Edits the rest time between cycles with four digit selectors and two checkboxes that choose
 * whether that rest is excluded or included. Each digit click updates savedTime through
 * updateCounters. OK saves through saveAllCycles in legacy mode and otherwise through
 * saveSettings; both store the checkbox flag and the time, refresh the menus, persist state and
 * call onClose. onClose builds the layout and fills the selectors and checkboxes, so it must run
 * before any of them is used.
 */
package app.ui2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import advanced.cycle.AdvancedUtils;
import app.alert.TtsSettingsFragment;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.QuarotiaLearnMoreView;
import com.zenmelin.workout.quarotia.QuarotiaOverviewScreen;
import com.zenmelin.workout.quarotia.QuarotiaTimerView;

public class RestBetweenCyclesFragment extends QuarotiaTimerView implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Holds the time being edited: loaded from the database in the constructor and changed by
	 * every digit click.
	 */
	private final MinSecTime savedTime = new MinSecTime();
	
	/**
	 * Index 0 to 3 matches selector_4 down to selector_1 in onClose and the same index of
	 * savedTime.digits().
	 */
	private final NumberSelector[] selectors = new NumberSelector[4];
	private final CheckBox[] checkBoxes = new CheckBox[2];
	
	private final int excludedIndex;
	private final int includedIndex;


	public RestBetweenCyclesFragment() {
		super(R.string.between_tabatas_rest, Integer.MIN_VALUE, Integer.MIN_VALUE, 5, false);
		excludedIndex = 0;
		includedIndex = 1;
		savedTime.setTotalSeconds(QuarotiaDatabase.getBetweenRestTime());
		
		// Keeps the loaded value so the save methods copy per-set or per-round times only when the
		// user changed it.
		originalSeconds = savedTime.totalSeconds();
	}

	private final int originalSeconds;
	
	private void saveSettings() {

		try {
			// Before onClose has bound the checkboxes this throws; the exception is swallowed and
			// the flag is left unchanged.
			boolean checked = checkBoxes[0].isChecked();
			QuarotiaDatabase.setRestExcludedFlag(checked);
		} catch (Exception e) {}
		
		int seconds = savedTime.totalSeconds();
		
		QuarotiaDatabase.setBetweenRest(seconds);
		
		try {
			
			if (AdvancedUtils.isAdvancedEnabled()) {
				// Only when the time changed are sets 2 through getSetsCount given the new value;
				// for example with 4 sets and 90 changed to 60, sets 2, 3 and 4 get 60.
				if (seconds != originalSeconds) {
					
					int sets = QuarotiaDatabase.getSetsCount();
					
					for (int i = 2; i <= sets; i++) {
						AdvancedUtils.setBetweenRest(i, seconds);
					}
				}
					
				
			}
			
		} catch (Exception e) {
			ErrorLogger.log(e);
			
		}
		
		QuarotiaActivity.refreshMenus();
		
		persistState();
		
		onClose();
	}

	private void saveAllCycles() {
		
		try {

			boolean checked = checkBoxes[0].isChecked();
			QuarotiaDatabase.setRestExcludedFlag(checked);
			
		} catch (Exception e) {}

		try {
			int seconds = savedTime.totalSeconds();

			// Save default time
			QuarotiaDatabase.setRoundSetting(1, false, seconds );
			
			try {
				if (QuarotiaDatabase.isSoundOn() && seconds != originalSeconds) {
					int max = QuarotiaDatabase.getSetRounds(true);
					for (int i = 2; i <= max; i++) {
						QuarotiaDatabase.setRoundSetting(i, true, seconds );
					}
				}
				
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			
			QuarotiaActivity.refreshMenus();
			
			persistState();
			
			onClose();
			
		} catch (Exception e) {

			ErrorLogger.log(e);
		}

	}

	/**
	 * Ids missing from the layout are skipped.
	 */
	private void setTextForIds(String text, int... ids) {
		for (int id : ids) {
			TextView tv = (TextView) rootView.findViewById(id);
			if (tv != null)
				tv.setText(text);
		}
	}

	private void bindCycleLabels() {

		String cycleSettings = StringStore.textOrDefault(5, R.string.cycle);
		int lastCycle = QuarotiaDatabase.getCycleCount();
		
		// For example, with the label "Cycle" and a cycle count of 4, the last-cycle labels read
		// "Cycle 4" and the count labels read "x3".
		String lastText = cycleSettings + " " + lastCycle;
		setTextForIds(lastText, R.id.excluded_last_cycle, R.id.included_last_cycle);

		setTextForIds("x" + (lastCycle - 1), R.id.excluded_cycles, R.id.included_cycles);

		checkBoxes[0] = (CheckBox) rootView.findViewById(R.id.excluded_checkbox);
		checkBoxes[1] = (CheckBox) rootView.findViewById(R.id.included_checkbox);

		// Exactly one box starts checked, chosen by isRestExcluded(-1).
		if (QuarotiaDatabase.isRestExcluded(-1)) {
			checkBoxes[0].setChecked(true);
			checkBoxes[1].setChecked(false);
		} else {
			checkBoxes[0].setChecked(false);
			checkBoxes[1].setChecked(true);
		}
		
		// Listeners are attached after the initial setChecked calls, so setting up the boxes does
		// not trigger onCheckedChanged.
		checkBoxes[0].setOnCheckedChangeListener(this);
		checkBoxes[1].setOnCheckedChangeListener(this);
	}

	/**
	 * Called whenever a digit changes
	 */
	private void updateCounters() {
		

		try {
			// Exceptions are ignored, which covers clicks arriving before the selectors are all
			// built.
			savedTime.set(selectors[0].value, selectors[1].value, selectors[2].value, selectors[3].value);

		} catch (Exception e) {
		}

	}

	@Override
	public void onEvent(int eventType, Object... data) {
		
		switch (eventType) {
		
		case 25443431:
			
			// Both timer-type labels show countdown when mode is 0 and stopwatch otherwise, in
			// parentheses.
			String timerType = "(" + getString2(mode == 0 ? R.string.timer_countdown : R.string.timer_stopwatch) + ")";
			setTextString(rootView, R.id.excluded_timer_type, timerType);
			setTextString(rootView, R.id.included_timer_type, timerType);
			
			break;
			
		default: super.onEvent(eventType, data);
		
		}
		
	}
	
	@Override
	public final void onClose() {

		rootView = showLayout(R.layout.layout_rest_between_cycle);

		// With no layout the timer is cancelled and nothing else is built.
		if (rootView == null) {
			cancelTimer();
			return;
		}

		applyVisibilityIds(View.GONE, rootView, R.id.choose_one_of_the_following);

		final int selectors[] = { R.id.selector_4, R.id.selector_3, R.id.selector_2, R.id.selector_1 };

		int array[] = savedTime.digits();
		
		for (int i=0; i < 4; i++) {

			// Each selector starts from the digit at the same index, so the display matches
			// savedTime.
			this.selectors[i] = new NumberSelector(i, (ViewGroup) rootView.findViewById(selectors[i]), array[i]);
		}

		// Ids not handled in onClick go to super.onControlClick.
		setClickListeners(R.id.ok, R.id.text_to_speach, R.id.overview, R.id.timer_advanced, R.id.excluded_timer_type_layout, R.id.included_timer_type_layout);

		bindCycleLabels();

		setBackgroundById(rootView, R.id.numbers_cardview, makeRoundedBackground(0xFF424242, 0, 0, 4.0f));

		refreshMode();
		updateTtsButton();
		updateAdvancedToggle();
		
		BaseScreen.setHeader(rootView, R.string.between_tabatas_rest_title, 0xFF43A047);
		
		String tabhata = StringStore.textOrDefault(6, R.string.quarotia);
		
		BaseScreen.setTextString(rootView, R.id.exclude_quarotia_1, tabhata + " 1");
		BaseScreen.setTextString(rootView, R.id.exclude_quarotia_1_2, tabhata + " 1");
		BaseScreen.setTextString(rootView, R.id.exclude_quarotia_2, tabhata + " 2");
		
		
		BaseScreen.setTextString(rootView, R.id.include_quarotia_1, tabhata + " 1");
		BaseScreen.setTextString(rootView, R.id.include_quarotia_1_2, tabhata + " 1");
		BaseScreen.setTextString(rootView, R.id.include_quarotia_2, tabhata + " 2");
		
		BaseScreen.setBackgroundById(rootView, R.id.excluded_layout_1, BaseScreen.makeRoundedBackground(0xFFF7F7F7, 1f, 0xFF9E9E9E, 4f));
		BaseScreen.setBackgroundById(rootView, R.id.included_layout_1, BaseScreen.makeRoundedBackground(0xFFF7F7F7, 1f, 0xFF9E9E9E, 4f));
		
		BaseScreen.setBackgroundById(rootView, R.id.excluded_layout_2, BaseScreen.makeRoundedBackground(0xFFF7F7F7, 1f, 0xFFF44336, 4f));
		BaseScreen.setBackgroundById(rootView, R.id.included_layout_2, BaseScreen.makeRoundedBackground(0xFFF7F7F7, 1f, 0xFF43A047, 4f));
		
	}

	
	
	@Override
	public void onCheckedChanged(CompoundButton cb, boolean check) {
		// Keeps exactly one box checked. Checking one unchecks the other, and that fires this
		// method again with check false; it returns at once because the first box is checked.
		// Unchecking a box while the other is unchecked checks it again.
		if (check) {
			if (cb == checkBoxes[0]) 
				checkBoxes[1].setChecked(false);
			else 
				checkBoxes[0].setChecked(false);
		} else {
			if (cb == checkBoxes[0]) {
				if (checkBoxes[1].isChecked())
					return;
				else 
					checkBoxes[0].setChecked(true);
			} else {
				if (checkBoxes[0].isChecked())
					return;
				else 
					checkBoxes[1].setChecked(true);
			}
		}


	}
	
	@Override
	public void onClick(View v) {

		try {
			if (screenId != -1) {

				int id = v.getId();

				// QuarotiaDatabase.legacyMode chooses which save path runs.
				if (id == R.id.ok) {

					if (QuarotiaDatabase.legacyMode)
						saveAllCycles();
					else
						saveSettings();
					
				} else if (id == R.id.overview) {
					
					new QuarotiaOverviewScreen(25734701).onClose();
					
				} else if (id == R.id.text_to_speach) {
					
					// The current state of the excluded box is passed along to the speech settings
					// screen.
					new TtsSettingsFragment(R.string.between_tabatas_rest, 0, 0, this, QuarotiaDatabase.getWorkCount(0, 0, 5, false),
							5, false, checkBoxes[0].isChecked()).onClose();
				
				} else if (id == R.id.excluded_timer_type_layout || id == R.id.included_timer_type_layout) {
					
					new QuarotiaLearnMoreView(this, 0,0, R.string.between_tabatas_rest, mode, quarotiaType, savedTime.totalSeconds()).onClose();
					
				} else 
					super.onControlClick(id);
					

				
			}

		} catch (Exception e) {

			ErrorLogger.log(e);
		}

	}

	/**
	 * Child 0 and child 2 of the layout are the step buttons, and child 1 shows the digit; each
	 * button's tag holds the step amount.
	 */
	private class NumberSelector implements View.OnClickListener {

		final int maxValue;
		final TextView valueView;

		int value;

		public NumberSelector(int selectorNumber, ViewGroup layout, int initialValue) {

			layout.getChildAt(0).setOnClickListener(this);
			layout.getChildAt(2).setOnClickListener(this);

			valueView = (TextView) layout.getChildAt(1);

			this.value = initialValue;

			valueView.setText("" + value);

			// Even selector numbers cycle from 0 to 9 and odd ones from 0 to 5.
			maxValue = (selectorNumber) % 2 == 0 ? 9 : 5;
		}

		/**
		 * Wraps around: 9 plus 1 on a 0 to 9 selector gives 0, and 0 minus 1 gives 9. A step that
		 * overshoots by more than one still resets to 0 or to the maximum.
		 */
		private void step(int _amt) {

			value += _amt;

			if (value > maxValue)
				value = 0;

			if (value < 0)
				value = maxValue;

			valueView.setText("" + value);
		}

		@Override
		public void onClick(View v) {
			try {
				// A tag that does not parse as an integer throws; the exception is swallowed and
				// no digit changes.
				step(Integer.valueOf(v.getTag().toString()));

				updateCounters();
			} catch (Exception e) {
			}

		}

	}

	
	
}
