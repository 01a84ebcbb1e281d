/*
 * Edits and saves the spoken cues for one timer phase, identified by a mode type, a cycle and a
 * set: a spoken text, a counting-numbers mode, an advance-or-start trigger time and a label
 * translation. The constructor picks the template label and derives the storage key from the mode.
 * onClose does two jobs: when showLayout returns a view it builds and fills the screen; otherwise
 * it stops the number preview and notifies the owner. Clicks and dialog callbacks change shared
 * fields such as selectedMode, ttsEnabled, triggerSide and triggerTimes, and the refresh methods
 * redraw from those fields. The OK button calls saveAndClose to encode and write them, and then
 * onClose. When the database's legacyMode flag is set, a second set of per-phase values, keyed by
 * modeCode, is read, shown and written back as well.
 */
package app.alert;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;


import app.tts.events.LongKeyMap;

import app.ui2.EditValueDialog;
import app.ui2.ErrorLogger;
import app.ui2.MinSecTime;
import app.ui2.NumberSelectorDialog;
import app.ui2.PrecedenceEditor;
import app.ui2.PrecedenceFragment;
import app.ui2.StringStore;
import app.ui2.TextInputFragment;

// -----------------------------------------------------------------------------

public class TtsSettingsFragment extends BaseScreen implements TextInputFragment.InputListener, NumberSelectorDialog.SelectionListener, LongKeyMap.ValueAcceptor
{
	/**
	 * Receives the closing event from onClose, with the spoken text when the mode type is 8.
	 */
	private final BaseScreen parentFragment;
	/**
	 * 0 selects countdown; onTick also reads it, counting the preview down by 1 for 0 and up by 1
	 * for any other value.
	 */
	private final int timerDirection;
	/**
	 * Taken from the constructor's canEdit flag. When it is true and cycleIndex is 0, saving
	 * repeats the writes for every round from 1 to getSetsCount().
	 */
	private final boolean multiCycle;
	private final int cycleIndex;
	private final int setIndex;
	private final boolean countdownMode;
	/**
	 * Only indices 0 and 2 are used. Index 0 is the right panel's start time and index 2 is the
	 * left panel's advance time. A side tag (0 or 2) indexes the array directly.
	 */
	private int[] triggerTimes = new int[3];
	private int[] triggerModes;
	private String cycleLabel;
	private boolean ttsStringEnabled;
	private boolean numberEnabled;
	/**
	 * Derived from modeType by toPhaseType in loadLibraryFlags; all custom-mode reads and writes
	 * are keyed by it.
	 */
	private int modeCode;
	private int modeType;
	private int cycleCount;
	private String defaultText;
	private int startOffset;
	private boolean prefixEnabled;
	private boolean customMode;
	/**
	 * Paired by position with numberButtonIds. onClose stores each value as its button's tag, so
	 * clicking a button makes its tag the new selectedMode: the first button 1, odd 3, even 2,
	 * every-at 4.
	 */
	private final int[] numberButtonTags = { 1, 3, 2, 4 };
	private final int[] numberButtonIds = {
		com.google.android.gms.auth.api.R.id.all,
		R.id.odd_numbers,
		R.id.even_numbers,
		R.id.every_at
	};
	/**
	 * 0 is off; the preview in startPlayback speaks every number for 1, odd numbers for 3, even
	 * numbers for 2 and multiples of everyAtSeconds for 4. It is saved as the tens digit of the
	 * level value.
	 */
	private int selectedMode = 0;
	/**
	 * Tells onSelected which picker answered: true for the every-at interval, false for a trigger
	 * time.
	 */
	private boolean everyAtPending;
	/**
	 * Interval for mode 4; a stored 0 is read back as 5.
	 */
	private int everyAtSeconds = 5;
	private String setLabelPrefix;
	/**
	 * 0 puts the cue on the right panel (triggerTimes[0]) and 2 on the left panel
	 * (triggerTimes[2]).
	 */
	private int triggerSide = 0;
	/**
	 * Stays null until loadSettings unless a constructor overload supplies it; loadSettings keeps
	 * a text that is already set.
	 */
	private String ttsText = null;
	/**
	 * When false, the text is spoken without the template label, and the label is shown struck
	 * through.
	 */
	private boolean ttsTranslated = true;
	/**
	 * Set only in saveAndClose, before updateCycleSettings reads it: true when spoken text or a
	 * number mode is on.
	 */
	private boolean triggerActive;
	private int countdownValue;
	private CountDownTimer countDownTimer;
	/**
	 * Label id passed to getLabel; the constructor switches it to 28432051 for modes 1 and 5.
	 */
	private int templateCode = 28262251;
	private boolean useRestTemplate = true;
	private boolean startsWithWork;
	/**
	 * Text view that receives the edited text when event 36046968 arrives; set by whichever text
	 * view was clicked.
	 */
	private int pendingTextId;
	/**
	 * Cleared when the caller supplies the text, so restoreCustomState doesn't replace it with the
	 * stored default.
	 */
	private boolean useDefaultText = true;
	private boolean minSecEnabled;
	private int adjustedSet;
	/**
	 * -1 means no title; loadSettings then falls back to a blank text.
	 */
	private int titleResId;
	private boolean ttsEnabled;

	// -------------------------------------------------------------------------
	
	public TtsSettingsFragment(int resId, int cycle, int set, BaseScreen owner, int direction, int mode, boolean canEdit)
	{
		// resId = -1 if not needed
		
		this.titleResId = resId;
		this.parentFragment = owner;
		this.timerDirection = direction;
		// Countdown mode governs the preview's starting value and the timer_type caption.
		if (timerDirection == 0)
			this.countdownMode = true;
		else
			this.countdownMode = false;
		
		this.cycleIndex = cycle;
		this.setIndex = set;
		this.modeType = mode;
		this.multiCycle = canEdit;
		// Set 0 shows as " N " and any other set as its number; refreshTtsText substitutes this
		// value for "^" in the template.
		this.setLabelPrefix = set == 0 ? " N ": "" + set;
		this.cycleLabel = cycle == 0 ? " N" : "" + cycle;
		TextSpeaker.initTts(false, this);
		// Default read from the database; the overload with opt_startsWithWork overrides it.
		this.startsWithWork = QuarotiaDatabase.isRestExcluded(-1);

		// Only modeType changes here; the branches below still test the original mode parameter,
		// so an editable mode 1 with cycle 3 keeps mode 1's settings but is stored as type 5.
		if (canEdit && mode == 1 && cycle > 1)
			this.modeType = 5;
		// Must run after the modeType change above, since modeCode is derived from modeType.
		loadLibraryFlags();
		if (mode == 1)
		{
			templateCode = 28432051;
			triggerModes = new int[] { 2, 7 };
			useRestTemplate = false;
		}
		else if (mode == 2)
		{
			if (canEdit)
			{
				if (set == 0 || set == 1)
					triggerModes = new int[] { 1, 3 };
				else
					triggerModes = new int[] { 3 };
			}
			else
				triggerModes = new int[] { 1, 3, 5 };
		}
		else if (mode == 3)
			triggerModes = new int[] { 2 };
		else if (mode == 5)
		{
			templateCode = 28432051;
			triggerModes = new int[] { 2, 7 };
			useRestTemplate = false;
		}
		else if (mode == 6)
		{
			// Mode 6 turns on the same stored flag that the prefix toggle writes, so its template
			// label is placed first.
			QuarotiaDatabase.setFlag(28262251, mode, true);
			triggerModes = new int[] { 2, 3 };
		}
		else if (mode == 8)
		{
			if (set == 1)
				triggerModes = new int[] { 1 };
			else
				triggerModes = new int[] { 3 };
		}
		// Sets 0, 1 and Integer.MIN_VALUE are kept as they are; any other set is reduced by one,
		// e.g. 4 becomes 3.
		adjustedSet = set == 0 || set == Integer.MIN_VALUE || set == 1 ? set : set - 1;
		if (resId == R.string.between_tabatas_rest)
			titleResId = R.string.preparation;
	}

	// -------------------------------------------------------------------------
	
	public TtsSettingsFragment(int resId, int cyc, int set, BaseScreen owner, int direction, int mode, boolean canEdit, String text_not_from_db)
	{
		// The caller's text replaces the stored one, because loadSettings only fills ttsText when
		// it is null.
		this(resId, cyc, set, owner, direction, mode, canEdit);
		ttsText = text_not_from_db;
		useDefaultText = false;
	}

	// -------------------------------------------------------------------------
	
	public TtsSettingsFragment(int resId, int cyc, int set, BaseScreen owner, int direction, int mode, boolean canEdit, boolean opt_startsWithWork)
	{
		this(resId, cyc, set, owner, direction, mode, canEdit);
		this.startsWithWork = opt_startsWithWork;
	}

	// -------------------------------------------------------------------------
	
	private void cancelTimer()
	{
		// Any failure while cancelling the preview is logged and does not stop the click handling
		// that follows.
		try
		{
			if (countDownTimer != null)
			{
				countDownTimer.cancel();
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	// -------------------------------------------------------------------------
	
	private void refreshNumberButtons()
	{
		// The loop relies on the tags that onClose assigns, so it must run after that setup.
		View numberLayouts = BaseScreen.findViewGroup(rootView, R.id.number_layouts);
		
		if (numberLayouts != null)
		{
			for (int rbId : numberButtonIds)
			{
				View v = numberLayouts.findViewById(rbId);
				int val = Integer.valueOf(v.getTag().toString());
				
				// Marks checked only the button whose tag equals selectedMode; with mode 0 every
				// button is unchecked.
				if (selectedMode == val)
					BaseScreen.setTextWithDrawable(rootView, rbId, Color.WHITE, R.drawable.new_checked_on_small);
				else
					BaseScreen.setTextWithDrawable(rootView, rbId, Color.WHITE, R.drawable.new_checked_off_small);
			}
		}
			
		BaseScreen.setTextAndDrawable(rootView, R.id.number_enable, selectedMode == 0 ? R.string.disabled : R.string.enabled, selectedMode == 0 ? R.drawable.new_checked_off_small : R.drawable.new_checked_on_small, 1);
		// The number preview button appears only when a number mode is selected.
		BaseScreen.applyVisibilityIds(selectedMode != 0 ? View.VISIBLE : View.GONE, rootView, R.id.play_number);
		if (selectedMode != 0)
		{
			BaseScreen.applyVisibilityIds(View.VISIBLE, rootView, R.id.min_sec_enable);
			BaseScreen.setTextAndDrawable(rootView, R.id.min_sec_enable, minSecEnabled ? R.string.enabled : R.string.disabled,
				minSecEnabled ? R.drawable.menu_enabled : R.drawable.menu_disabled, 1);
		}
		else
			BaseScreen.applyVisibilityIds(View.INVISIBLE, rootView, R.id.min_sec_enable);
	}

	// -------------------------------------------------------------------------
	
	private void toggleDefaultState()
	{
		// The switch counts as on when either spoken text or a number mode is active. Turning it
		// on enables the text (kept off if the text view is empty) and selects mode 1; turning it
		// off clears both.
		boolean isTriggerOn = ttsEnabled || selectedMode != 0;
		if (!isTriggerOn)
		{
			setTtsEnabled(true, -2);
			setTtsEnabled(true, 1);
		}
		else
		{
			setTtsEnabled(false, -2);
			setTtsEnabled(false, 0);
		}
		refreshNumberButtons();
	}

	// -------------------------------------------------------------------------
	
	private void toggleEnabled()
	{
		try
		{
			// Both flags move together: if the switch shows "Enabled", both go off; otherwise both
			// go on.
			boolean bl_value = !getString2(R.string.enabled).equals(BaseScreen.getTrimmedText(rootView, R.id.enabled));
			numberEnabled = bl_value;
			this.ttsStringEnabled = bl_value;
			// ttsEnabled follows the same value so that the trigger icons and the play button
			// agree with the custom switches.
			this.ttsEnabled = numberEnabled;
			refreshTtsString();
			refreshNumberSelection();
			refreshPlayState();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	// -------------------------------------------------------------------------
	
	private String formatTemplate(int pattern) 
	{
		if(customMode) 
		{
			// In custom mode the per-phase pattern replaces the template label, with each "|"
			// turned into a space.
			String labelStr = QuarotiaDatabase.getCyclePattern(modeCode, cycleCount, setIndex, multiCycle);
			return labelStr.replace("|", " ");
        }
		return QuarotiaDatabase.getLabel(pattern);
	}

	// -------------------------------------------------------------------------
	
	private void loadSettings()
	{
		// Row layout as read here: t[0] is the packed value, t[1] the text, t[2] whether a row
		// exists.
		Object[] t = QuarotiaDatabase.getSpeechRow(cycleIndex, setIndex, modeType, multiCycle);
		boolean hasSet = Boolean.valueOf(t[2].toString());
		long mergedVal = 0;
		if (hasSet)
		{
			mergedVal = Long.valueOf(t[0].toString());
			// Level encoding: the tens digit is the number mode and the ones digit the text state
			// (5 off, 1 untranslated, 2 translated). For example, 32 means odd numbers with
			// translated text enabled, mirroring saveAndClose.
			int levVal = QuarotiaDatabase.getKey(mergedVal);
			ttsEnabled = levVal % 10 != 5;
			ttsTranslated = levVal % 10 != 1;
			triggerSide = QuarotiaDatabase.getSpeechType(mergedVal);
			selectedMode = levVal / 10;
			// The flag argument selects which of the two packed times is returned: true for the
			// left (advance) time, false for the right (start) time.
			triggerTimes[2] = QuarotiaDatabase.getFlag(mergedVal, true);
			triggerTimes[0] = QuarotiaDatabase.getFlag(mergedVal, false);
			everyAtSeconds = QuarotiaDatabase.getIndex(mergedVal);
			if (everyAtSeconds == 0)
				everyAtSeconds = 5;
			if (ttsText == null)
				ttsText = t[1].toString();
			minSecEnabled = QuarotiaDatabase.isActiveSlot(cycleIndex, setIndex, modeType, multiCycle);
		}
		else
		{
			ttsEnabled = false;
			triggerSide = 0;
			selectedMode = 0;
			ttsTranslated = true;
			// Without a stored row, the start time is 0 and the advance time 3, which match the
			// default labels set by setupTriggerLayout.
			triggerTimes[0] = 0; triggerTimes[2] = 3;
			minSecEnabled = true;
		}
		
		// Overwrites the mode decoded from the row in both branches, so the slot level stored by
		// updateCycleSettings is the one shown.
		selectedMode = QuarotiaDatabase.getLevelFlag(this.modeType, cycleIndex, setIndex, multiCycle);
		// For mode 4 the interval comes from the slot pair's second entry; if that read fails, the
		// earlier value stays.
		if (selectedMode == 4)
			try
		{
			int[] pair = QuarotiaDatabase.getSlotPair(this.modeType, cycleIndex, setIndex, multiCycle); 
			everyAtSeconds = pair[1];
		}
		catch (Exception e)
		{
		}
		
		if (ttsText == null)
			ttsText = titleResId != -1 ? getString2(titleResId) + " " + getString2(R.string.start) : "        ";
		
		BaseScreen.setTextAndDrawable(rootView, R.id.tts_str_enable, ttsEnabled ? R.string.enabled : R.string.disabled, ttsEnabled ? R.drawable.menu_enabled : R.drawable.menu_disabled, 1);
		BaseScreen.setTextString(rootView, R.id.every_at_value, "" + everyAtSeconds);
		try
		{
			BaseScreen.setTextString(rootView, R.id.every_at_value_examp, activity.getString(R.string.every_arg_seconds, everyAtSeconds));
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		// Mode 6 hides the prefix controls and forces untranslated speech; mode 8 hides the
		// number, translation and title sections.
		if (modeType == 6)
		{
			BaseScreen.applyVisibilityIds(View.GONE, rootView, R.id.text_to_speach_text_prefix, R.id.text_to_speach_text_prefix_add);
			ttsTranslated = false;
		}
		else if (modeType == 8)
			BaseScreen.applyVisibilityIds(View.GONE, rootView, R.id.number_layout, R.id.translate_layout, com.google.android.gms.auth.api.R.id.title);
		
		// Redraws everything from the loaded fields, with the text views last, after ttsTranslated
		// has its final value.
		refreshNumberButtons();
		refreshTriggerDisplay();
		refreshEnabledState();
		refreshTranslation();
		refreshTtsText();
	}

	// -------------------------------------------------------------------------
	
	private void loadLibraryFlags()
	{
		this.cycleCount = this.cycleIndex;
		this.modeCode = QuarotiaDatabase.toPhaseType(this.modeType);
		// A static database switch; when true, the custom-mode handlers and writers become active.
		this.customMode = QuarotiaDatabase.legacyMode;

		// Loads the custom per-phase values: text switch, number switch, default text, signed
		// start offset and prefix flag.
		this.ttsStringEnabled = QuarotiaDatabase.isNextOn(this.modeCode, this.cycleCount, this.setIndex, this.multiCycle);
		this.numberEnabled = QuarotiaDatabase.isTimerOn(this.modeCode, this.cycleCount, this.setIndex, this.multiCycle);
		this.defaultText = QuarotiaDatabase.getStartText(this.modeCode, this.cycleCount, this.setIndex, this.multiCycle);
		this.startOffset = QuarotiaDatabase.getInterval(this.modeCode, this.cycleCount, this.setIndex, this.multiCycle);
		this.prefixEnabled = QuarotiaDatabase.isBool(this.modeCode, this.cycleCount, this.setIndex, this.multiCycle);
	}

	// -------------------------------------------------------------------------
	
	private void setupTriggerLayout(int layoutId, int activeIdx, int otherIdx)
	{
		// Each panel's trigger_layouts group holds child tabs at 0 and 2. This hides the tab at
		// otherIdx and sets up the tab at activeIdx, whose index also serves as its side tag.
		try
		{
			View itemView = rootView.findViewById(layoutId);
			ViewGroup triggerGroup = (ViewGroup)rootView.findViewById(layoutId).findViewById(R.id.trigger_layouts);
			View disabledTabView = triggerGroup.getChildAt(otherIdx);
			
			disabledTabView.setVisibility(View.INVISIBLE);
			View activeTab = triggerGroup.getChildAt(activeIdx);
			TextView tabLabel = (TextView)activeTab.findViewById(R.id.trigger_time);
			String labelStr = "0";
			
			// Index 2 is the advance tab, with a default shown time of "3"; the other branch is
			// the start tab with "0". loadSettings later replaces these with the stored times.
			if (activeIdx == 2)
			{
				BaseScreen.setTextResource(activeTab, R.id.trigger_label, R.string.in_advance);
				// Set 0 stands for all sets, so titles use "N - 1" instead of a concrete previous
				// set.
				if (setIndex == 0)
				{
					String introStr = getString2(R.string.cycle) + " N - 1";
					BaseScreen.setTextString(itemView, R.id.triggle_title, introStr);
					if (modeType == 6)
						setTriggerTitle(28262251, "" + QuarotiaDatabase.getCycleCount(), itemView, true, R.string.workout);
					else if (modeType == 5)
						setTriggerTitle(28432051, "N - 1", itemView, true, startsWithWork ? R.string.workout : R.string.rest);
					else if (modeType == 2)
						setTriggerTitle(28262251, "N - 1", itemView, false, R.string.rest, " ", R.string.or_text, "\n", R.string.preparation);
					else if (modeType == 3)
						setTriggerTitle(28262251, "N - 1", itemView, true, R.string.workout);
				}
				else
				{
					if (modeType == 2 || modeType == 8)
					{
						if (setIndex == 1)
						{
							String introStr = getString2(R.string.preparation);
							BaseScreen.setTextString(itemView, R.id.triggle_title, introStr);
						}
						else
							setTriggerTitle(28262251, "" + (setIndex - 1), itemView, true, R.string.rest);
					}
					else if (modeType == 3)
					{
						String introStr = getString2(R.string.cycle) + " " + setIndex + ": " + getString2(R.string.workout);
						BaseScreen.setTextString(itemView, R.id.triggle_title, introStr);
					}
					else if (modeType == 1 && multiCycle && cycleIndex == 0)
						setTriggerTitle(28432051, "N - 1", itemView, true, startsWithWork ? R.string.workout : R.string.rest);
				}
				labelStr = "3";
			}
			else
			{
				BaseScreen.setTextResource(activeTab, R.id.trigger_label, R.string.default_setting);
				String introStr = getString2(R.string.cycle) + " " + setLabelPrefix + ": " + getString2(titleResId);
				BaseScreen.setTextString(itemView, R.id.triggle_title, introStr);
				if (modeType == 6)
					BaseScreen.setTextString(itemView, R.id.triggle_title, getString2(titleResId));
				else if (modeType == 5)
					setTriggerTitle(28432051, cycleLabel, itemView, true, titleResId);
				else if (modeType == 1)
				{
					if (multiCycle)
						setTriggerTitle(28432051, cycleLabel, itemView, true, R.string.preparation);
				}
				else
					setTriggerTitle(28262251, setLabelPrefix, itemView, true, titleResId);
			}
			
			// The click handlers read the tag back as the side, so it must equal the index into
			// triggerTimes.
			tabLabel.setText(labelStr);
			tabLabel.setOnClickListener(this);
			tabLabel.setTag(activeIdx);
			View ttsButton = itemView.findViewById(R.id.trigger_tts);
			ttsButton.setOnClickListener(this);
			ttsButton.setTag(activeIdx);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	// -------------------------------------------------------------------------
	
	private void setupTriggers()
	{
		// The left panel keeps child 2 (advance) and the right keeps child 0 (start), matching
		// findTriggerView.
		setupTriggerLayout(R.id.trigger_left_layout, 2, 0);
 		setupTriggerLayout(R.id.trigger_right_layout, 0, 2);
	}
	
	// -------------------------------------------------------------------------
	
	private boolean isPrefixEnabled(int code, int type) 
	{
		// In custom mode the flag held in memory wins over the stored per-template flag.
		if(customMode)
			return this.prefixEnabled;
		return QuarotiaDatabase.isPending(code, type);
	}
	
	// -------------------------------------------------------------------------
	
	private void restoreCustomState()
	{
		// Custom mode fixes the start time at 0 and turns the signed offset into a side. An offset
		// of 0 or more selects the right side; -4 selects the left side with 4 seconds.
		if (customMode)
			try
		{
			BaseScreen.applyVisibilityOf(View.GONE, rootView, R.id.translate_layout);
			TextView timeLabel = (TextView)rootView.findViewById(R.id.trigger_right_layout).findViewById(R.id.trigger_time);
			timeLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			triggerTimes[0] = 0;
			
			if (startOffset >= 0)
				triggerSide = 0;
			else
			{
				triggerSide = 2;
				triggerTimes[2] = Math.abs(startOffset);
			}
			// Hides the "all" number button and the try_best section, so in custom mode only odd,
			// even and every-at can be picked.
			BaseScreen.applyVisibilityOf(View.GONE, rootView, com.google.android.gms.auth.api.R.id.all, R.id.try_best_layout);
			refreshTtsString();
			refreshNumberSelection();
			refreshTriggerTimes();
			refreshPlayState();
			// Loads the stored default text unless the caller supplied a text.
			if (useDefaultText)
				ttsText = defaultText;
			ttsTranslated = QuarotiaDatabase.isBeepEnabled(modeCode, cycleCount, setIndex, multiCycle);
			refreshTtsText();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}
	
	// -------------------------------------------------------------------------
	
	private void saveAndClose()
	{
		// Text counts as enabled only when it is non-empty.
		this.ttsEnabled = ttsText.length() > 0 && ttsEnabled;
		int levelValue = selectedMode * 10;
		// && binds tighter than ||, so this reads (text non-empty and enabled) or a number mode is
		// set.
		triggerActive = ttsText.length() > 0 && ttsEnabled || levelValue > 0;
		// Runs before saveTimer and needs triggerActive, which is set on the line above.
		updateCycleSettings();
		
		// Inverse of the decoding in loadSettings: for example, even numbers (2) with untranslated
		// text enabled give 20 + 1 = 21.
		int slotKey = ttsEnabled ? (ttsTranslated ? 2 : 1) : 5;
		int numericLevel = levelValue + slotKey;
		int flag = isPrefixEnabled(this.templateCode, this.modeType) ? 1 : 0;
		pushCustomSettings();
		QuarotiaDatabase.saveTimer(this.modeType, this.cycleIndex, this.setIndex, this.everyAtSeconds, this.triggerSide, this.triggerTimes[2], this.triggerTimes[0], numericLevel, this.ttsText, flag, false, this.multiCycle, this.useRestTemplate, this.modeType);
		// The minute/second option is kept only while some cue is active, and is always off in
		// custom mode.
		minSecEnabled = triggerActive && minSecEnabled;
		if (customMode)
			minSecEnabled = false;
		QuarotiaDatabase.setSpeechOn(this.cycleIndex, this.setIndex, this.modeType, this.multiCycle, minSecEnabled);
		if (this.multiCycle)
		{
			// Cycle 0 stands for every cycle, so each round's speech set is reset to 0.
			if (this.cycleIndex == 0)
			{
				int maxRounds = QuarotiaDatabase.getSetsCount();
				int round = 1;
				
				for (; round <= maxRounds; round++)
					QuarotiaDatabase.setSpeechSet(round, 0);
			}
		}
		else
		{
			// Only a single-cycle mode-5 phase updates set value 0: to 5 when a cue is active,
			// otherwise to 1.
			int workoutType = this.modeType;
			if (workoutType != 1)
				if (workoutType == 5)
				{
					if (triggerActive)
						QuarotiaDatabase.setSetValue(0, 5, 2);
					else
						QuarotiaDatabase.setSetValue(0, 1, 2);
				}
		}
	}

	// -------------------------------------------------------------------------
	
	private void pushCustomSettings()
	{
		if (customMode)
        {
            final int mCode = this.modeCode;
            final int mCurrentSet = this.cycleCount, mSetIndex = this.setIndex;
            final boolean saveToAll = this.multiCycle;
            QuarotiaDatabase.saveSettingWithFlag(mCode, mCurrentSet, mSetIndex, saveToAll, this.ttsStringEnabled);
            QuarotiaDatabase.saveSetting(mCode, mCurrentSet, mSetIndex, saveToAll, this.defaultText);
            QuarotiaDatabase.saveTimerPair(mCode, mCurrentSet, mSetIndex, saveToAll, this.numberEnabled);
            // Inverse of restoreCustomState: a left-side cue is stored as the negated advance
            // time, e.g. 4 s becomes -4; a right-side cue is stored as 0.
            int levelValue = this.triggerSide == 2 ? -this.triggerTimes[2] : 0;
            QuarotiaDatabase.setLevels(mCode, mCurrentSet, mSetIndex, saveToAll, levelValue);
            QuarotiaDatabase.saveFlags(mCode, mCurrentSet, mSetIndex, saveToAll, this.prefixEnabled);
            QuarotiaDatabase.saveRound(mCode, mCurrentSet, mSetIndex, saveToAll, this.ttsTranslated);
        }
	}

	// -------------------------------------------------------------------------
	
	private void updateCycleSettings()
	{
		// An inactive phase stores level 0 whatever mode was picked. The timed flag is true only
		// for mode 4, but the interval is saved in both cases.
		if (triggerActive)
			QuarotiaDatabase.setSlotLevel(modeType, cycleIndex, setIndex, multiCycle, selectedMode);
		else
			QuarotiaDatabase.setSlotLevel(modeType, cycleIndex, setIndex, multiCycle, 0);
		if (selectedMode == 4)
			QuarotiaDatabase.saveTimed(modeType, cycleIndex, setIndex, multiCycle, true, 1, everyAtSeconds);
		else
			QuarotiaDatabase.saveTimed(modeType, cycleIndex, setIndex, multiCycle, false, 1, everyAtSeconds);
		// Cycle 0 applies to all cycles, so the same values are copied to each round from 1 to
		// getSetsCount().
		if (multiCycle && cycleIndex == 0)
		{
			int maxRounds = QuarotiaDatabase.getSetsCount();
			for (int round = 1; round <= maxRounds; round++)
			{
				if (triggerActive)
					QuarotiaDatabase.setSlotLevel(modeType, round, setIndex, multiCycle, selectedMode);
				else
					QuarotiaDatabase.setSlotLevel(modeType, round, setIndex, multiCycle, 0);
				if (selectedMode == 4)
					QuarotiaDatabase.saveTimed(modeType, round, setIndex, multiCycle, true, 1, everyAtSeconds);
				else
					QuarotiaDatabase.saveTimed(modeType, round, setIndex, multiCycle, false, 1, everyAtSeconds);
			}
			if (modeType == 1)
				for (int rnd = 1; rnd <= maxRounds; rnd++)
				{
					// Mode 1 writes its values again under type 1 for round 1 and type 5 for later
					// rounds, matching the constructor's switch to 5 when cycle > 1.
					int ttsType = rnd == 1 ? 1 : 5;
					if (triggerActive)
						QuarotiaDatabase.setSlotLevel(ttsType, rnd, setIndex, multiCycle, selectedMode);
					else
						QuarotiaDatabase.setSlotLevel(ttsType, rnd, setIndex, multiCycle, 0);
					if (selectedMode == 4)
						QuarotiaDatabase.saveTimed(ttsType, rnd, setIndex, multiCycle, true, 1, everyAtSeconds);
					else
						QuarotiaDatabase.saveTimed(ttsType, rnd, setIndex, multiCycle, false, 1, everyAtSeconds);
				}
		}
	}

	// -------------------------------------------------------------------------

	private void handleViewClick(View clickedView)
	{
		// Called at the end of onClick for every click, so in custom mode these assignments
		// replace whatever onClick's own branch set.
		if (customMode)
            try
		{
			int viewId = clickedView.getId();
			if (viewId == R.id.tts_str_enable)
			{
				boolean newVal = !ttsStringEnabled;
				this.ttsStringEnabled = newVal;
				// Ties the visible text state to the custom switch, undoing the toggle onClick
				// just made through setTtsEnabled.
				this.ttsEnabled = newVal;
				refreshTtsString();
			}
			else if (viewId == R.id.trigger_time)
			{
				int clickSlotValue = parseNegative(clickedView.getTag().toString());
				// Clicking the right (start) time in custom mode only selects that side; onClick
				// skips the picker, because that time is fixed at 0.
				if (clickSlotValue == 0)
				{
					triggerSide = 0;
					refreshTriggerTimes();
				}
			}
			else if (viewId == R.id.text_to_speach_text_prefix_add)
			{
				boolean newVal = !prefixEnabled;
				this.prefixEnabled = newVal;
				QuarotiaDatabase.setFlag(this.templateCode, this.modeType, newVal);
				refreshTtsText();
			}
			else if (viewId == R.id.number_enable)
			{
				numberEnabled = !numberEnabled;
				refreshNumberSelection();
			}
			else if (viewId == R.id.odd_numbers || viewId == R.id.even_numbers || viewId == R.id.every_at)
			{	
				// Stored slot values differ from mode values: odd is slot 1 and mode 3, even is
				// slot 2 and mode 2, every-at is slot 3 and mode 4.
				int slotVal = 3;
				if (viewId == R.id.odd_numbers)
				{
					slotVal = 1;
					selectedMode = 3;
				}
				else if (viewId == R.id.even_numbers)
				{
					slotVal = 2;
					selectedMode = 2;
				}
				else
					selectedMode = 4;
				
				QuarotiaDatabase.setWorkSet(modeCode, cycleCount, setIndex, multiCycle, slotVal);
				refreshNumberSelection();
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	// -------------------------------------------------------------------------
	
	private void startPlayback(int buttonId)
	{
		try
		{
			// Spoken text is assembled in TextSpeaker.segments and played by speakPending at the
			// end. The null in slot 2 ends the list.
			if (buttonId == R.id.play_text)
			{
				if (!ttsEnabled)
					return;
				// Untranslated text is spoken alone, without the template label.
				if (!ttsTranslated)
				{
					TextSpeaker.speakNow(ttsText);
					return;
				}
				String tplStr = formatTemplate(templateCode);
				// "^" becomes " 1 " so the preview sounds like the first set.
				tplStr = tplStr.replace("^", " 1 ");
				
				// The prefix flag decides order: template label then text, or text then template
				// label.
				if (isPrefixEnabled(templateCode, modeType))
				{
					TextSpeaker.segments[0] = tplStr;
					TextSpeaker.segments[1] = ttsText;
				}
				else
				{
					TextSpeaker.segments[0] = ttsText;
					TextSpeaker.segments[1] = tplStr;
				}
				TextSpeaker.segments[2] = null;
			}
			else if (buttonId == R.id.play_trans)
			{
				// Translation preview speaks the two set labels, but only when the segments array
				// already exists.
				if (TextSpeaker.segments == null)
					return;
				
				TextSpeaker.segments[0] = QuarotiaDatabase.getSetLabelPair(1, 0);
				TextSpeaker.segments[1] = QuarotiaDatabase.getSetLabelPair(2, 0);
			}
			else
			{
				// A stopwatch starts at 0 and a countdown at 10. Mode 4 runs longer, 3 + 3 ×
				// interval seconds (18 s for an interval of 5), to reach several multiples.
				countdownValue = 0;
				int startSeconds = 10;
				if (countdownMode)
					countdownValue = startSeconds;

				if (selectedMode == 4)
					startSeconds = 3 + everyAtSeconds * 3;

				BaseScreen.applyVisibilityIds(View.VISIBLE, rootView, R.id.timer_type, R.id.numbers, R.id.example);
				final TextView numbersView = (TextView)rootView.findViewById(R.id.numbers);
				numbersView.setText("");

				// Ticks every second; the number views stay visible until onFinish hides them or
				// the next click calls cancelTimer.
				countDownTimer = new CountDownTimer(1000 * startSeconds, 1000)
				{
					@Override
					public void onFinish()
					{
						BaseScreen.applyVisibilityIds(View.INVISIBLE, rootView, R.id.timer_type, R.id.numbers, R.id.example);
					}

					@Override
					@SuppressLint("SetTextI18n")
					public void onTick(long countdown)
					{
						try
							{
							countdownValue += (TtsSettingsFragment.this.timerDirection == 0 ? -1 : 1);
							// Only positive values are shown, so a countdown stops showing numbers
							// after 1 while the timer still runs.
							if (countdownValue > 0)
							{
								// For example, in stopwatch mode 4 with an interval of 5, the
								// values 5, 10 and 15 are spoken and drawn bold.
								boolean play_voice = selectedMode == 1 || (selectedMode == 3 ? countdownValue % 2 == 1 : (selectedMode == 2 ? countdownValue % 2 == 0 : (selectedMode == 4 && countdownValue % everyAtSeconds == 0)));
								numbersView.setText("" + countdownValue);
								if (play_voice)
								{
									numbersView.setTypeface(null, android.graphics.Typeface.BOLD);
									TextSpeaker.speakNow(countdownValue + "");
								}
								else
									numbersView.setTypeface(null, android.graphics.Typeface.NORMAL);
							}
						}
						catch (Exception e)
						{
							ErrorLogger.log(e);
						}
					}
				}.start();
				// Returns early because the number preview speaks from onTick, not through
				// speakPending.
				return;
			}

			TextSpeaker.speakPending();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	// -------------------------------------------------------------------------
	
	private void setTriggerTitle(int templateCode, String tail, View itemView, boolean includeSet, Object... suffixValues)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			// Template -1 skips the label. Otherwise "^" becomes the tail padded by spaces,
			// followed by ": " when includeSet is true.
			if (templateCode != -1)
			{
				String input = tail;
				sb.append(QuarotiaDatabase.getLabel(templateCode).replace("^", " " + input + " "));
				if (includeSet)
					sb.append(": ");
			}
			
			// String parts are appended verbatim; anything else is read as a string resource id.
			// For example, rest, " ", or, "\n", preparation gives two lines joined by "or".
			for (Object obj: suffixValues)
				if (obj instanceof String)
					sb.append(obj);
				else
					sb.append(BaseScreen.getString2(Integer.valueOf(obj.toString())));
			BaseScreen.setTextString(itemView, R.id.triggle_title, sb.toString());
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	// -------------------------------------------------------------------------
	
	private View findTriggerView(boolean isRight, boolean numeric)
	{
		View panel = isRight ? rootView.findViewById(R.id.trigger_right_layout) : rootView.findViewById(R.id.trigger_left_layout);
		if (numeric)
		{
			ViewGroup vg = (ViewGroup)panel.findViewById(R.id.trigger_layouts);
			// With numeric true it returns the time tab: child 0 for the right panel, child 2 for
			// the left, matching setupTriggers.
			return vg.getChildAt(isRight ? 0 : 2);
		}
		return panel;
	}
	
	// -------------------------------------------------------------------------
	
	private void setTtsEnabled(boolean turnOn, int mode)
    {
        // -2 switches the spoken text, any other value selects the number mode
        if(mode == -2) 
        {
            // When the text view is empty, turning on falls back to off and the switch drawable is
            // left unchanged.
            this.ttsEnabled = turnOn;
            if(!turnOn)
                BaseScreen.setTextAndDrawable(this.rootView, R.id.tts_str_enable, R.string.disabled, R.drawable.menu_disabled, 1);
            else if(BaseScreen.getTrimmedText(this.rootView, R.id.text_to_speach_text).length() <= 0)
                this.ttsEnabled = false;
            else
                BaseScreen.setTextAndDrawable(this.rootView, R.id.tts_str_enable, R.string.enabled, R.drawable.menu_enabled, 1);
            BaseScreen.applyVisibilityIds(this.ttsEnabled ? View.VISIBLE : View.GONE, this.rootView, R.id.play_text);
        }
        else
            this.selectedMode = mode;
        // Redraws the master switch and trigger icons after either kind of change.
        refreshEnabledState();
    }

	// -------------------------------------------------------------------------
	
	private void refreshEnabledState()
	{
		// Master switch for the default mode: on while spoken text or any number mode is active.
		boolean state = ttsEnabled || selectedMode != 0;
		BaseScreen.setTextAndDrawable(rootView, R.id.enabled, state ? R.string.enabled : R.string.disabled, state ? R.drawable.menu_enabled : R.drawable.menu_disabled, 1);
		BaseScreen.applyVisibilityIds(ttsEnabled ? View.VISIBLE : View.GONE, rootView, R.id.play_text);
		refreshTriggerDisplay();
	}

	// -------------------------------------------------------------------------
	
	private void refreshPlayState()
	{
		// Custom-mode variant: the switch follows the two custom flags, while the play button
		// still follows ttsEnabled.
		boolean isChecked = ttsStringEnabled || numberEnabled;
		BaseScreen.setTextAndDrawable(rootView, R.id.enabled, isChecked ? R.string.enabled : R.string.disabled, isChecked ? R.drawable.menu_enabled : R.drawable.menu_disabled, 1);
		
		BaseScreen.applyVisibilityIds(ttsEnabled ? View.VISIBLE : View.GONE, rootView, R.id.play_text);
		refreshTriggerDisplay();
	}

	// -------------------------------------------------------------------------
	
	private void setToggleView(boolean turnOn, int toggleId)
    {
        if(customMode)
            try
            {
                if(turnOn)
                    BaseScreen.setTextAndDrawable(this.rootView, toggleId, R.string.enabled, R.drawable.menu_enabled, 1);
                else
                    BaseScreen.setTextAndDrawable(this.rootView, toggleId, R.string.disabled, R.drawable.menu_disabled, 1);
            }
            catch(Exception exception)
            {
                ErrorLogger.log(exception);
            }
    }

	// -------------------------------------------------------------------------
	
	private void refreshTriggerTimes()
	{
		BaseScreen.setImageResourceById(rootView.findViewById(R.id.trigger_left_layout), R.id.trigger_tts, R.drawable.tts_off);
		BaseScreen.setImageResourceById(rootView.findViewById(R.id.trigger_right_layout), R.id.trigger_tts, R.drawable.tts_off);
		// Clears both icons, then lights only the selected side, and only while spoken text is on.
		int targetViewId = triggerSide == 0 ? R.id.trigger_right_layout : R.id.trigger_left_layout;
		if (ttsEnabled)
		{
			View targetView = rootView.findViewById(targetViewId);
			BaseScreen.setImageResourceById(targetView, R.id.trigger_tts, R.drawable.tts_on);
		}
		
		View rightPanel = findTriggerView(true, true);
		BaseScreen.setTextString(rightPanel, R.id.trigger_time, "" + triggerTimes[0]);
		View leftPanel = findTriggerView(false, true);
		BaseScreen.setTextString(leftPanel, R.id.trigger_time, "" + triggerTimes[2]);
	}

	// -------------------------------------------------------------------------
	
	private void refreshTtsString()
	{
		if (customMode)
			try
		{
			boolean enabledState = this.ttsStringEnabled;
			setToggleView(enabledState, R.id.tts_str_enable);
			refreshPlayState();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	// -------------------------------------------------------------------------
	
	private void refreshTtsText()
	{
		int clickEventTarget = R.id.text_to_speach_text_prefix;
		int promptTextId = R.id.text_to_speach_text;
		boolean prefixed = isPrefixEnabled(this.templateCode, this.modeType);
		// The prefix flag swaps the two text views: without it the prefix view holds the user's
		// text and the main view the template; with it, the reverse.
		if (prefixed)
		{
			clickEventTarget = R.id.text_to_speach_text;
			promptTextId = R.id.text_to_speach_text_prefix;
		}
		
		BaseScreen.setTextString(rootView, clickEventTarget, ttsText);
		String templateText = formatTemplate(templateCode);
		// For example, set 3 renders "^" as "3", and set 0 as " N ".
		templateText = templateText.replace("^", setLabelPrefix);
		BaseScreen.setTextString(rootView, promptTextId, templateText);
		TextView exampleView = (TextView)rootView.findViewById(promptTextId);
		int flags = exampleView.getPaintFlags();
		// Strike-through marks a template label that won't be spoken because the text is
		// untranslated.
		if (ttsTranslated)
			flags &= ~Paint.STRIKE_THRU_TEXT_FLAG;
		else
			flags |= Paint.STRIKE_THRU_TEXT_FLAG;
		exampleView.setPaintFlags(flags);
	}

	// -------------------------------------------------------------------------


	private void refreshNumberSelection()
    {
        if(customMode)
            try
            {
                boolean switchState = this.numberEnabled;
                setToggleView(switchState, R.id.number_enable);
                if(switchState)
                {
                    // Each radio is checked when its slot key equals the stored slot, and
                    // selectedMode takes the matching mode; if no key matches, selectedMode keeps
                    // its previous value.
                    int primarySlot = QuarotiaDatabase.getSlotSetting(this.modeCode, this.cycleCount, this.setIndex, this.multiCycle);
                    final int[] radioIds = { R.id.odd_numbers, R.id.even_numbers, R.id.every_at };
                    int[] slotKeys = { 1, 2, 3 };
                    int[] typeValues = { 3, 2, 4 };
                    int slotIndex = 0;

                    for(int ri = 0; ri < radioIds.length; ri++) 
                    {
                        int currentRadio = radioIds[ri];
                        if(slotKeys[slotIndex] == primarySlot)
                        {
                            this.selectedMode = typeValues[slotIndex];
                            BaseScreen.setTextWithDrawable(this.rootView, currentRadio, Color.WHITE, R.drawable.new_checked_on_small);
                        }
                        else
                            BaseScreen.setTextWithDrawable(this.rootView, currentRadio, Color.WHITE, R.drawable.new_checked_off_small);
                        slotIndex++;
                    }

                    // The every-at slot also reloads its stored interval and caption.
                    if(primarySlot == 3) 
                    {
                        this.everyAtSeconds = QuarotiaDatabase.getFlagLevel(this.modeCode, this.cycleCount, this.setIndex, this.multiCycle);
                        BaseScreen.setTextString(this.rootView, R.id.every_at_value, "" + this.everyAtSeconds);
                        BaseScreen.setTextString(this.rootView, R.id.every_at_value_examp, this.activity.getString(R.string.every_arg_seconds, this.everyAtSeconds));
                    }
                } 
                else
                    selectedMode = 0;
                refreshPlayState();
            }
            catch(Exception err)
            {
                ErrorLogger.log(err);
            }
    }

    // -------------------------------------------------------------------------
	
	@SuppressLint("SetTextI18n")
	private void refreshTranslation()
	{
		try
		{
			TextView translationView = (TextView)rootView.findViewById(R.id.translate_value);
			final int countVal = 35357810;
			final int roundVal = 35357817;
			String left = QuarotiaDatabase.getLabelPlain(countVal);
			String right = QuarotiaDatabase.getLabelPlain(roundVal);
			// When this stored flag is on, only the first label is shown; otherwise both are
			// shown, separated by " / ".
			boolean reverse = QuarotiaDatabase.isFlagOn(35983971, false);
			if (reverse)
				translationView.setText(left);
			else
				translationView.setText(left + " / " + right);
			int flags = translationView.getPaintFlags();
			flags = flags | Paint.UNDERLINE_TEXT_FLAG;
			translationView.setPaintFlags(flags);
			BaseScreen.setTextString(rootView, R.id.trans_example, ": 1 " + left + " /  2 " + right);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	// -------------------------------------------------------------------------
	
	private void refreshTriggerDisplay()
	{
		BaseScreen.setImageResourceById(rootView.findViewById(R.id.trigger_left_layout), R.id.trigger_tts, R.drawable.tts_off);
		BaseScreen.setImageResourceById(rootView.findViewById(R.id.trigger_right_layout), R.id.trigger_tts, R.drawable.tts_off);
		int iconId = triggerSide == 0 ? R.id.trigger_right_layout : R.id.trigger_left_layout;
		if (ttsEnabled)
		{
			View targetView = rootView.findViewById(iconId);
			BaseScreen.setImageResourceById(targetView, R.id.trigger_tts, R.drawable.tts_on);
		}
		
		View rightLabel = findTriggerView(true, true);
		String rightStr = triggerTimes[0] + "";
		BaseScreen.setTextString(rightLabel, R.id.trigger_time, rightStr);
		View leftLabel = findTriggerView(false, true);
		String leftStr = triggerTimes[2] + "";
		BaseScreen.setTextString(leftLabel, R.id.trigger_time, leftStr);
	}

	// -------------------------------------------------------------------------
	
	@Override
	public void onEvent(int eventCode, Object... payload)
	{
		// 35657680 redraws the translation labels; 28338545 carries the new translated flag as a
		// Boolean in payload[0].
		if (eventCode == 35657680)
			refreshTranslation();
		else if (eventCode == 28338545)
		{
			this.ttsTranslated = (Boolean)payload[0];
			refreshTtsText();
		}
		else if (eventCode == 36046968)
		{
			// Edited text goes into the view that was clicked, turns spoken text on and becomes
			// the default text that custom saving writes back.
			ttsText = payload[0].toString();
			BaseScreen.setTextString(rootView, pendingTextId, ttsText);
			setTtsEnabled(true, -2);
			defaultText = ttsText;
		}
	}

	// -------------------------------------------------------------------------
	
	@Override
	public void accept(LongKeyMap arg0)
	{}

	// -------------------------------------------------------------------------
	
	@Override
	public void onTextEntered(String str)
	{
		boolean enabled;
		
		// Null or empty input clears and disables the text. Otherwise the trimmed text is kept,
		// while the view shows the input as typed.
		if (str == null || str.length() <= 0)
		{
			enabled = false;
			ttsText = "";
			BaseScreen.setTextString(rootView, R.id.text_to_speach_text, "");
		}
		else
		{
			enabled = true;
			this.ttsText = str.trim();
			BaseScreen.setTextString(rootView, R.id.text_to_speach_text, str);
		}
		setTtsEnabled(enabled, -2);
	}

	// -------------------------------------------------------------------------
	
	@Override
	public void onClose()
	{
		// A non-null view means the screen is being opened; a null one sends control to the
		// closing path below.
		rootView = (ViewGroup)showLayout(R.layout.layout_timer_tts);
		if (rootView != null)
		{
			// Opens the TTS engine screen first when no engine name is stored under key 3.
			if (QuarotiaDatabase.getNameOrDefault(3, null) == null)
				new advanced.cycle.TtsSettingsFragment(this).onClose();
			
			// Without a title id, the title view keeps its layout text.
			if (this.titleResId != -1)
			{
				String titleName = StringStore.textFor(this.titleResId);
				BaseScreen.setTextString(rootView, com.google.android.gms.auth.api.R.id.title, titleName);
			}
			
			// Panels must be set up before loadSettings fills their time labels.
			setupTriggers();
			View numberLayouts = BaseScreen.findViewGroup(rootView, R.id.number_layouts);
			if (numberLayouts != null)
			{
				int ind = 0;
				
				// Tags must be assigned before loadSettings, because refreshNumberButtons converts
				// each tag to a number.
				for (int wID: numberButtonIds)
				{
					View v = numberLayouts.findViewById(wID);
					v.setTag(numberButtonTags[ind]);
					v.setOnClickListener(this);
					ind = ind + 1;
				}
			}
			loadSettings();
			BaseScreen.setBackgrounds(Color.WHITE, 1, 0xff757575, 5, rootView, R.id.title_layout, R.id.number_layout, R.id.translate_layout, R.id.trigger_left_layout, R.id.trigger_right_layout);

			BaseScreen.setHeader(rootView, R.string.text_to_speach, 0xff43a047);
			String nmText = "(" + getString2(countdownMode ? R.string.timer_countdown : R.string.timer_stopwatch) + ")";
			BaseScreen.setTextString(rootView, R.id.timer_type, nmText);
			BaseScreen.setTextString(rootView, R.id.text_to_speach_text_prefix_add, "+");
			BaseScreen.appendText(rootView, R.id.example, ": ");
			try
			{
				TextView tv = (TextView)rootView.findViewById(R.id.text_to_speach_text);
				int updFlags = tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG;
				tv.setPaintFlags(updFlags);
			}
			catch (Exception e)
			{
				ErrorLogger.log(e);
			}
			setClickListeners(R.id.ok, R.id.text_to_speach_text, R.id.tts_str_enable, R.id.setting, R.id.enabled, R.id.start_at_value, R.id.play_text, R.id.play_number, R.id.number_enable, R.id.translate_value, R.id.play_trans, R.id.every_at_value, R.id.text_to_speach_text_prefix_add, R.id.text_to_speach_text_prefix, R.id.try_best_layout, R.id.min_sec_enable);
			String minStr = "(" + getString2(R.string.english) + " : " + getString2(R.string.minute_minutes_seconds) + ")";
			BaseScreen.setTextString(rootView, R.id.english, minStr);
			String tryStr = " (" + getString2(R.string.try_best_not_guarantee) + ")";
			BaseScreen.setTextString(rootView, R.id.try_best, tryStr);
			// Runs last so the custom-mode values replace what loadSettings showed.
			restoreCustomState();
			
			return;
		} 
		// Closing path: stops any number preview, then tells the owner.
		cancelTimer();
		if (parentFragment != null)
		{
			// Mode 8 with non-blank text hands the text back with event 28562480; every other case
			// sends 24648269 alone.
			if (this.modeType != 8)
				parentFragment.onEvent(24648269);
			else if (ttsText == null || ttsText.trim().length() <= 0)
				parentFragment.onEvent(24648269);
			else
				parentFragment.onEvent(28562480, ttsText);
		}
	}
	
	// -------------------------------------------------------------------------

	@Override
	public void onSelected(MinSecTime time)
	{
		try
		{
			if (everyAtPending)
			{
				// A zero interval is ignored.
				if (time.totalSeconds() > 0)
				{
					selectedMode = 4;
					everyAtSeconds = time.totalSeconds();
					BaseScreen.setTextString(this.rootView, R.id.every_at_value, everyAtSeconds + "");
					refreshNumberButtons();
					BaseScreen.setTextString(this.rootView, R.id.every_at_value_examp, activity.getString(R.string.every_arg_seconds, everyAtSeconds));
					if (customMode)
					{
						// Custom mode also stores slot 3 (every-at) and the interval, then redraws
						// from the stored slot.
						QuarotiaDatabase.setWorkSet(modeCode, cycleCount, setIndex, multiCycle, 3);
						QuarotiaDatabase.setTimerWith(modeCode, cycleCount, setIndex, multiCycle, everyAtSeconds);
						refreshNumberSelection();
					}
				}
				
			}
			else
			{
				if (!ttsEnabled)
					setTtsEnabled(true, -2);
				// time.none holds the side tag that onClick put in it, so picking 7 s on the left
				// panel sets side 2 and triggerTimes[2] = 7.
				triggerSide = time.none;
				triggerTimes[time.none] = time.totalSeconds();
				refreshTriggerDisplay();
			}
			refreshEnabledState();
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	// -------------------------------------------------------------------------
	
	@Override
	public void onDeleted()
	{
		BaseScreen.setTextString(this.rootView, R.id.text_to_speach_text, "");
		setTtsEnabled(false, -2);
	}

	// -------------------------------------------------------------------------
	
	@Override
	public void onClick(View clickedView)
	{
		// Any click stops a running number preview and hides its views.
		cancelTimer();

		try
		{
			BaseScreen.applyVisibilityIds(View.INVISIBLE, rootView, R.id.timer_type, R.id.numbers, R.id.example);
			int viewId = clickedView.getId();

			if (viewId == R.id.ok)
			{
				saveAndClose();
				// onClose() after saving closes the screen, since the layout is already open.
				onClose();
			}
			else if (viewId == R.id.text_to_speach_text)
			{
				pendingTextId = R.id.text_to_speach_text;
				// With the prefix on, this view holds the user's text and opens the text editor;
				// otherwise it shows the template and opens the template editor.
				boolean prefixed = isPrefixEnabled(templateCode, modeType);
				if (prefixed)
				{
					int pendingDefault = titleResId;
					String template = getString2(pendingDefault) + " " + getString2(R.string.start);
					String pendingText = BaseScreen.getTrimmedText(rootView, R.id.text_to_speach_text);
					// The editor gets the current text plus a default of title + "start".
					EditValueDialog dialProcessor = new EditValueDialog(this, pendingText, template);
					dialProcessor.onClose();
				}
				else
				{
					PrecedenceEditor dialPedence = new PrecedenceEditor(this, templateCode, ttsTranslated, false, modeCode, cycleCount, setIndex, multiCycle, customMode);
					dialPedence.onClose();
				}
			}
			else if (viewId == R.id.text_to_speach_text_prefix)
			{
				// Mirror of the branch above, since refreshTtsText swaps what the two views hold.
				pendingTextId = R.id.text_to_speach_text_prefix;
				if (!isPrefixEnabled(templateCode, modeType))
				{
					int pendingDefault = titleResId;
					String template = getString2(pendingDefault) + " " + getString2(R.string.start);
					String pendingText = BaseScreen.getTrimmedText(rootView, R.id.text_to_speach_text_prefix);
					EditValueDialog dialProcessor = new EditValueDialog(this, pendingText, template);
					dialProcessor.onClose();
				}
				else
				{
					PrecedenceEditor dialPedence = new PrecedenceEditor(this, templateCode, ttsTranslated, false, modeCode, cycleCount, setIndex, multiCycle, customMode);
					dialPedence.onClose();
				}
			}
			else if (viewId == R.id.tts_str_enable)
				setTtsEnabled(!ttsEnabled, -2);
			else if (viewId == R.id.setting)
				new advanced.cycle.TtsSettingsFragment(this).onClose();
			
			else if (viewId == R.id.enabled)
				if (customMode)
					toggleEnabled();
				else
					toggleDefaultState();
			
			else if (viewId == R.id.every_at_value) 
			{
				// The picker's none is set to 4, and everyAtPending routes its answer to the
				// interval branch of onSelected.
				everyAtPending = true;
				MinSecTime minSecTime = new MinSecTime();
				minSecTime.setTotalSeconds(everyAtSeconds);
				minSecTime.none = 4;
				new NumberSelectorDialog(this, minSecTime).onClose();
			}
			else if (viewId == R.id.play_text || viewId == R.id.play_trans || viewId == R.id.play_number)
			{
				startPlayback(viewId);
			}
			else if (viewId == R.id.number_enable)
			{
				// Toggles between off and mode 1 (every number).
				selectedMode = selectedMode == 0 ? 1 : 0;
				refreshNumberButtons();
			}
			else if (viewId == R.id.translate_value)
			{
				BaseScreen dialKeywords = new PrecedenceFragment(this);
				dialKeywords.onClose();
			}
			else if (viewId == R.id.trigger_tts)
			{
				// Choosing a side also turns spoken text on, so the cue has something to speak.
				if (!ttsEnabled)
					setTtsEnabled(true, -2);
				triggerSide = parseNegative(clickedView.getTag().toString());
				refreshTriggerDisplay();
			}
			else if (viewId == R.id.trigger_time)
			{
				boolean showDialog = true;
				if (customMode)
				{
					int clickSlotValue = parseNegative(clickedView.getTag().toString());
					if (clickSlotValue == 0)
						showDialog = false;
				}
				if (showDialog)
				{
					everyAtPending = false;
					TextView triggerView = (TextView)clickedView;
					int sidePicked = parseNegative(clickedView.getTag().toString());

					MinSecTime minSecTime = new MinSecTime();
					// The picker starts from the time shown on the clicked label, and its none
					// carries the side tag back to onSelected.
					minSecTime.setTotalSeconds(parseNegative(triggerView.getText().toString()));
					minSecTime.none = sidePicked;
					new NumberSelectorDialog(this, minSecTime).onClose();
				}
			}
			else if (viewId == R.id.text_to_speach_text_prefix_add)
			{
				// Flips the stored prefix flag for this template and mode type; refreshTtsText
				// then swaps the two views.
				int optedCode = templateCode;
				int optedType = modeType;
				boolean enabled = !isPrefixEnabled(optedCode, optedType);
				QuarotiaDatabase.setFlag(optedCode, optedType, enabled);
				refreshTtsText();
			}
			else if (viewId == R.id.try_best_layout)
				new DayClickListener().onClose();
			
			else if (viewId == R.id.min_sec_enable)
			{
				minSecEnabled = !minSecEnabled;
				BaseScreen.setTextAndDrawable(this.rootView, R.id.min_sec_enable, minSecEnabled ? R.string.enabled : R.string.disabled, minSecEnabled ? R.drawable.menu_enabled : R.drawable.menu_disabled, 1);
			}
			else
			{
				try
				{
					// Remaining clicks are the number buttons, whose tags hold the mode values; a
					// view without a numeric tag throws and is logged.
					selectedMode = Integer.valueOf(clickedView.getTag().toString());
					refreshNumberButtons();
					refreshEnabledState();
					BaseScreen.applyVisibilityIds(selectedMode != 0 ? View.VISIBLE : View.INVISIBLE, rootView, R.id.play_number);
				}
				catch (Exception e)
				{
					ErrorLogger.log(e);
				}
			}
			
			// Runs after every branch; it acts only in custom mode.
			handleViewClick(clickedView);
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	// -------------------------------------------------------------------------

}
