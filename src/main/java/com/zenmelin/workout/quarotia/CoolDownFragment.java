/*
 * Edits the cool-down duration and its on/off flag. Four wrapping digit steppers feed a
 * MinSecTime, whose formatted value appears in a label, and the OK button writes the duration and
 * flag to both QuarotiaSettings and QuarotiaDatabase. onClose builds the screen and fills the
 * steppers from the stored duration, so it must run before any handler that reads steppers. Timer
 * callbacks from QuarotiaTimerView switch the label between stopwatch and countdown text. Starting
 * a countdown saves the flag in savedEnabled and forces it on, and onCountdownShown restores it.
 */
package com.zenmelin.workout.quarotia;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import advanced.cycle.AdvancedUtils;
import app.info.SoundPickerDialog;
import app.music2.MusicSelectFragment;
import app.tts.events.ShadowDrawableBuilder;
import app.ui2.ErrorLogger;
import app.ui2.MinSecTime;
import app.ui2.PermissionUtil;

/**
 * Implements MusicSelectListener so that the MusicSelectFragment opened from the music button can
 * report back through onSelectionDone.
 */
public class CoolDownFragment extends QuarotiaTimerView implements MusicSelectFragment.MusicSelectListener {

	CoolDownFragment() {
		super(R.string.cool_down, Integer.MIN_VALUE, Integer.MIN_VALUE, 6, false);
		// screenTag is the value passed to PermissionUtil.requestIfNeeded when media permissions
		// are missing.
		screenTag = 358970;
	}
	
	/**
	 * Filled on every onClose; the handlers read .value from each entry, so they rely on onClose
	 * having run.
	 */
	private final NumberStepper[] steppers = new NumberStepper[4];
	
	/**
	 * enabled is the flag being edited. savedEnabled keeps the value from before a countdown
	 * forced enabled on.
	 */
	private
	boolean enabled, savedEnabled;
	
	private
	int activeIndex = -1;
	
	private
	void setEnabledState(boolean state) {
		
		// Only updates the field and the toggle's text and icon; nothing is stored until
		// saveAndExit or the overview button.
		enabled = state;
		
		if (enabled) {
			
			BaseScreen.setTextResource(rootView, R.id.enabled, R.string.enabled);
			BaseScreen.setTextAndDrawable(rootView, R.id.enabled, R.string.enabled, R.drawable.menu_enabled, 1);
			
		} else {
			
			BaseScreen.setTextResource(rootView, R.id.enabled, R.string.disabled);
			BaseScreen.setTextAndDrawable(rootView, R.id.enabled, R.string.disabled, R.drawable.menu_disabled, 1);
			
		}
		
	}
	
	private final MinSecTime ms = new MinSecTime();
	
	private
	void saveAndExit() {
		
		try {
			
			// Rebuilds ms from the steppers first, so the values written below match what the user
			// sees.
			refreshLabel();
			
			if (enabled) {
				
				// The flag is stored as on only when enabled and either the duration is nonzero or
				// mode is 1. For example, enabled with 00:00 and mode 0 is saved as disabled. The
				// duration is written in every branch.
				if (ms.totalSeconds() > 0 || mode == 1) {
					
					QuarotiaSettings.putPreferenceInt("cool0805down", ms.totalSeconds());
					QuarotiaSettings.putPreferenceBoolean("cool0805eanble", true);
					QuarotiaDatabase.setRestTime(ms.totalSeconds());
					QuarotiaDatabase.setCoolDown(true);
					
				} else {
					
					QuarotiaSettings.putPreferenceInt("cool0805down", ms.totalSeconds());
					QuarotiaSettings.putPreferenceBoolean("cool0805eanble", false);
					QuarotiaDatabase.setRestTime(ms.totalSeconds());
					QuarotiaDatabase.setCoolDown(false);
					
				}
				
			} else {
				
				QuarotiaSettings.putPreferenceInt("cool0805down", ms.totalSeconds());
				QuarotiaSettings.putPreferenceBoolean("cool0805eanble", false);
				QuarotiaDatabase.setRestTime(ms.totalSeconds());
				QuarotiaDatabase.setCoolDown(false);
				
			}
			
			// After storing, the screen is rebuilt through onClose, which reloads the steppers and
			// flag from QuarotiaDatabase.
			QuarotiaActivity.updateIconTint(false);
			
			persistState();
			
			onClose();
			
		} catch (Exception err) {
			ErrorLogger.log(err);
		}
		
	}
	
	private
	void refreshLabel() {
		
		try {
			
			ms.set(steppers[0].value, steppers[1].value, steppers[2].value, steppers[3].value);
			
			BaseScreen.setTextString(rootView, R.id.cooldown_label, "(" + BaseScreen.getString2(R.string.timer_countdown) + "  " + ms.format() + ")");
			
		} catch (Exception err) {
			ErrorLogger.log(err);
		}
		
	}
	
	@Override
	public
	void onEvent(int what, Object... extra) {
		
		// One event code refreshes the TTS button and the other clears activeIndex.
		if (what == 24648269) {
			
			updateTtsButton();
			
		} else if (what == 20235976) {
			
			activeIndex = -1;
			
		}
		
	}
	
	@Override
	protected
	void onStopwatchTick() {
		
		// Shows the raw elapsedSeconds count, not a MinSecTime-formatted value like the countdown
		// label.
		BaseScreen.setTextString(rootView, R.id.cooldown_label, "(" + BaseScreen.getString2(R.string.timer_stopwatch) + "  " + elapsedSeconds + ")");
		
	}

	@Override
	protected
	void onCountdownShown() {
		
		ms.set(steppers[0].value, steppers[1].value, steppers[2].value, steppers[3].value);
		
		// Undoes the forced enable from onTimerStarted, so a countdown run does not change the
		// user's choice.
		enabled = savedEnabled;
		
		setEnabledState(enabled);
		
		BaseScreen.setTextString(rootView, R.id.cooldown_label, "(" + BaseScreen.getString2(R.string.timer_countdown) + "  " + ms.format() + ")");
		
	}

	@Override
	protected
	void onTimerStarted(boolean stopwatch) {
		
		// Only a countdown forces the flag on; a stopwatch start leaves it alone.
		if (!stopwatch) {
			
			savedEnabled = enabled;
			
			setEnabledState(true);
			
		}
		
	}
	
	@Override
	public final
	void onClose() {
		
		rootView = showLayout(R.layout.layout_cooldown);
		
		// If showLayout returns null the screen cannot be built, and the running timer is
		// cancelled instead.
		if (rootView != null) {
			
			setClickListeners(R.id.ok, R.id.cooldown_ringtone, R.id.cooldown_music, R.id.enabled, R.id.text_to_speach, R.id.overview, R.id.timer_advanced, R.id.cooldown_textview_layout);
			
			// Listed in reverse, so steppers[0] is bound to selector_4 and steppers[3] to
			// selector_1, matching the order of ms.digits().
			final int[] selectors = { R.id.selector_4, R.id.selector_3, R.id.selector_2, R.id.selector_1 };
			
			// Seeds the steppers from the stored duration; -1 is passed as shown to
			// QuarotiaDatabase.getDownTime.
			ms.setTotalSeconds(QuarotiaDatabase.getDownTime(-1));
			
			final int[] digits = ms.digits();
			
			for (int n = 0; n < steppers.length; ++n) {
				
				steppers[n] = new NumberStepper(n, (ViewGroup) rootView.findViewById(selectors[n]), digits[n]);
				
			}
			
			// Both fields start from the stored flag, so a countdown restore before any toggle
			// returns to the stored state.
			enabled = savedEnabled = QuarotiaDatabase.isCoolEnabled();
			
			setEnabledState(QuarotiaDatabase.isCoolEnabled());
			
			int icon_id;
			
			// The icon shows whether a track is stored under the same key that the music button
			// later hands to MusicSelectFragment.
			if (AdvancedUtils.getString(1470815666406L) != null) {
				
				icon_id = R.drawable.menu_music_new_on;
				
			} else {
				
				icon_id = R.drawable.menu_music_new;
				
			}
			
			BaseScreen.setTextDrawableTop(rootView, R.id.cooldown_music, -1, icon_id);
			
			final ShadowDrawableBuilder scrollBuilder = new ShadowDrawableBuilder(1, "757575", 6);
			
			BaseScreen.setBackgroundById(rootView, R.id.scrollview, scrollBuilder.addLayer(6, Color.WHITE).build());
			
			BaseScreen.setBackgroundById(rootView, R.id.numbers_cardview, BaseScreen.makeRoundedBackground(0xff424242, 0, 0, 4));
			
			refreshMode();
			
			updateTtsButton();
			
			updateAdvancedToggle();
			
			BaseScreen.setHeader(rootView, R.string.cool_down, 0xff43a047);
			
		} else {
			
			// Reached only when the layout could not be shown.
			cancelTimer();
			
		}
		
	}
	
	@Override
	public
	void onClick(View v) {
		
		// Clicks are ignored while screenId is -1.
		if (screenId != -1) {
			
			final int id = v.getId();
			
			try {
				
				if (id == R.id.ok) {
					
					saveAndExit();
					
				} else if (id == R.id.cooldown_ringtone) {
					
					final SoundPickerDialog dialog = new SoundPickerDialog(R.string.cool_down);
					
					dialog.onClose();
					
				} else if (id == R.id.cooldown_music) {
					
					// Without all media permissions the picker is not opened; permission is
					// requested with screenTag instead.
					if (PermissionUtil.hasAllMediaPermissions()) {
						
						final MusicSelectFragment fragment = new MusicSelectFragment(this, 0, 0, 1470815666406L);
						
						fragment.onClose();
						
					} else {
						
						PermissionUtil.requestIfNeeded(screenTag);
						
					}
					
				} else if (id == R.id.enabled) {
					
					setEnabledState(!enabled);
					
				} else if (id == R.id.overview) {
					
					// Writes the current duration and flag to QuarotiaDatabase only, without the
					// preferences or the zero-duration rule of saveAndExit, before opening the
					// overview.
					ms.set(steppers[0].value, steppers[1].value, steppers[2].value, steppers[3].value);
					
					QuarotiaDatabase.setRestTime(ms.totalSeconds());
					QuarotiaDatabase.setCoolDown(enabled);
					
					persistState();
					
					final QuarotiaOverviewScreen screen = new QuarotiaOverviewScreen(25662543);
					
					screen.onClose();
					
				} else if (id == R.id.cooldown_textview_layout) {
					
					final QuarotiaLearnMoreView learnMore = new QuarotiaLearnMoreView(this, Integer.MIN_VALUE, Integer.MIN_VALUE, R.string.cool_down, mode, quarotiaType, ms.totalSeconds());
					
					learnMore.onClose();
					
				} else {
					
					// Any id not handled here, such as text_to_speach or timer_advanced, goes to
					// the base class.
					super.onControlClick(id);
					
				}
				
			} catch (Exception err) {
				ErrorLogger.log(err);
			}
			
		}
		
	}

	@Override
	public
	void onSelectionDone(String track) {
		
		int icon_id;
		
		// The icon comes from the stored value for the key, not from the track argument.
		if (AdvancedUtils.getString(1470815666406L) != null) {
			
			icon_id = R.drawable.menu_music_new_on;
			
		} else {
			
			icon_id = R.drawable.menu_music_new;
			
		}
		
		BaseScreen.setTextDrawableTop(rootView, R.id.cooldown_music, -1, icon_id);
		
	}
	
	private
	class NumberStepper implements View.OnClickListener {
		
		final TextView valueView;
		final int maxValue;
		int value;
		
		public
		NumberStepper(int n, ViewGroup selectorLayout, int value) {
			
			valueView = (TextView) selectorLayout.getChildAt(1);
			
			selectorLayout.getChildAt(0).setOnClickListener(this);
			selectorLayout.getChildAt(2).setOnClickListener(this);
			
			this.value = value;
			
			valueView.setText("" + value);
			
			// Even indexes allow 0–9 and odd indexes 0–5, so steppers[0] and [2] go up to 9 while
			// [1] and [3] stop at 5.
			maxValue = (n % 2 == 0 ? 9 : 5);
			
		}
		
		private
		void step(int delta) {
			
			// Wraps in both directions. On a 0–5 stepper, 5 + 1 becomes 0 and 0 − 1 becomes 5.
			value += delta;
			
			if (value > maxValue) {
				
				value = 0;
				
			}
			
			if (value < 0) {
				
				value = maxValue;
				
			}
			
			valueView.setText("" + value);
			
		}
		
		@Override
		public
		void onClick(View v) {
			
			try {
				
				// The step size is read from the clicked button's tag, so each button's tag must
				// parse as an int such as 1 or -1.
				final int delta = Integer.valueOf(v.getTag().toString());
				
				step(delta);
				
				refreshLabel();
				
				// Any nonzero duration switches the flag on, but stepping back to zero does not
				// switch it off.
				if (ms.totalSeconds() > 0) {
					
					setEnabledState(true);
					
				}
				
			} catch (Exception err) { }
			
		}
		
	}
	
}
