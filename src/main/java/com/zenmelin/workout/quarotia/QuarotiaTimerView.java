/*
 * Screen for one workout stage that switches between a countdown view (mode 0) and a stopwatch
 * view (any other mode), driven by control clicks and events. mode starts at Integer.MAX_VALUE as
 * an unset marker: the first refreshMode loads it from QuarotiaDatabase, and outside legacy mode
 * persistState saves nothing while it is unset. The stopwatch is a CountDownTimer whose ticks
 * advance elapsedSeconds while running is true; refreshMode cancels it before building a new one.
 * Subclasses hook in through getVariant, onStopwatchTick, onCountdownShown and onTimerStarted.
 */
package com.zenmelin.workout.quarotia;

import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import app.alert.TextSpeaker;
import app.alert.TrackState;
import app.alert.TtsSettingsFragment;
import app.ui2.ErrorLogger;

public class QuarotiaTimerView extends BaseScreen{

	protected int mode = Integer.MAX_VALUE;
	
	private CountDownTimer timer;
		
	/**
	 * The value the next tick displays; reset to 1 each time the stopwatch view is built.
	 */
	protected int elapsedSeconds;
	
	/**
	 * Pauses only the display and the count; the underlying timer keeps ticking.
	 */
	protected boolean running;

	protected final int quarotiaType;
	
	protected final int stageId;

	private final int firstValue;

	private final int secondValue;

	protected boolean advanced;

	private int numericType;
	
	/**
	 * Integer.MIN_VALUE in either value is stored as 0. A stageId of -1 makes type the
	 * quarotiaType; otherwise the stage determines it, while numericType always comes from type.
	 */
	public QuarotiaTimerView(int stageId, int firstValue, int secondValue, int type, boolean textToSpeech) {
		this.stageId = stageId;
		this.firstValue = firstValue != Integer.MIN_VALUE ? firstValue : 0;
		this.secondValue = secondValue != Integer.MIN_VALUE ? secondValue : 0;
		this.quarotiaType = stageId != -1 ? QuarotiaDatabase.setSoundByLabel(stageId): type;
		this.advanced = textToSpeech;
		this.numericType = QuarotiaDatabase.toPhaseType(type);
	}

	private void fadeOutMessage() {
		try {
			final View stopwatchMsg = rootView.findViewById(R.id.stopwatch_msg);
			// Clearing first restarts the one-second hold and fade when the message is shown again
			// quickly.
			stopwatchMsg.clearAnimation();
			Animation fadeOut = new AlphaAnimation(1, 0);
			fadeOut.setInterpolator(new DecelerateInterpolator());
			fadeOut.setStartOffset(1000);
			fadeOut.setDuration(1000);
			fadeOut.setAnimationListener(new Animation.AnimationListener() {
				
				public void onAnimationStart(Animation animation) {
					
				}
				public void onAnimationRepeat(Animation animation) {
					
				}
				public void onAnimationEnd(Animation animation) {
					// Without this, the view returns to full opacity once the alpha animation
					// ends, because that animation does not persist its end state.
					applyVisibilityIds(View.INVISIBLE, rootView, R.id.stopwatch_msg);
				}
			});
			stopwatchMsg.startAnimation(fadeOut);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	@Override
	public void onEvent(int eventId, Object... params) {
		if(eventId == 24648269){
			updateTtsButton();
		} else {
			try {
				if (eventId == 19074614) {
					if (params.length > 0) {
						// A non-Integer parameter throws ClassCastException, which is logged.
						int newMode = (Integer) params[0];
						// An unchanged mode causes no refresh and no pulse. Example: mode 0
						// receiving 1 rebuilds the stopwatch view and pulses R.id.stopwatch,
						// shrinking to 60% over 200 ms and then growing back over 200 ms.
						if(newMode != mode){
							mode = newMode;
							refreshMode();
							final TextView counter = (TextView) rootView.findViewById(mode == 0 ?  R.id.countdown: R.id.stopwatch);
							counter.animate()
				            .scaleX(0.6f)
				            .scaleY(0.6f)
				            .setDuration(200)
				            .withEndAction(new Runnable() {
								public void run() {
									counter.animate().scaleX(1).scaleY(1).setDuration(200);
								}
							});
						}
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}
	
	protected void cancelTimer(){
		try {
			if(timer != null){
				timer.cancel();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	protected void onControlClick(int id){
		if (id == R.id.text_to_speach) {
			new TtsSettingsFragment(stageId, firstValue, secondValue, this, mode, quarotiaType, advanced).onClose();
		} else if(id == R.id.countdown_label_layout || id == R.id.stopwatch_label_layout){
			// refreshMode rebuilds the view even if this mode is already shown, which restarts the
			// stopwatch at 1.
			mode = id == R.id.countdown_label_layout ? 0 : 1;
			refreshMode();
		} else if (id == R.id.stopwatch_forward || id == R.id.stopwatch_backward || id == R.id.stopwatch_start_pause) {
			final int msg;
			if (id == R.id.stopwatch_start_pause) {
				int icon;
				// running is flipped first, so the message reflects the new state: resuming shows
				// R.string.resume and pausing shows R.string.pause.
				running = !running;
				if (running) {
					icon = R.drawable.forward_backward_pause;
					msg = R.string.resume;
				} else {
					icon = R.drawable.forward_backward_play;
					msg = R.string.pause;
				}
				ImageView view = (ImageView) rootView.findViewById(R.id.stopwatch_start_pause);
				if (view != null) {
					view.setImageResource(icon);
				}
			} else {
				// In this class, forward and backward only show a message; they do not change the
				// timer.
				msg = id == R.id.stopwatch_forward ? R.string.to_go_to_the_next_time_period : R.string.to_go_the_previous_period;
			}
			setTextResource(rootView, R.id.stopwatch_msg, msg);
			applyVisibilityIds(View.VISIBLE, rootView, R.id.stopwatch_msg);
			fadeOutMessage();
		} else if (id == R.id.timer_advanced) {
			// Flips the level between 0 and 1 based on the current unlock state, then redraws the
			// toggle to match.
			QuarotiaDatabase.setLevel(15953771, QuarotiaDatabase.isUnlocked(15953771) ? 0 : 1);
			updateAdvancedToggle();
		} else if (id == R.id.learn_more_about || id == R.id.learn_more_about_textview) {
			(new QuarotiaLearnMoreView(this, firstValue, secondValue, stageId, mode, quarotiaType, getVariant())).onClose();
		}
	}

	/**
	 * Passed to QuarotiaLearnMoreView; subclasses override it to change that screen.
	 */
	protected int getVariant() {
		return 0;
	}

	protected void onStopwatchTick() {
		
	}
	
	protected void onCountdownShown() {
		
	}
	
	protected void onTimerStarted(boolean first) {
		
	}
	
	/**
	 * In legacy mode the mode is saved as a boolean, true for countdown. Otherwise nothing is
	 * saved until a mode has been chosen. Saving outside advanced mode also deletes the set settings for
	 * this type.
	 */
	protected void persistState() {
		if (QuarotiaDatabase.legacyMode) {
			// Uses numericType here, while the other branch uses quarotiaType.
			QuarotiaDatabase.setTimerRest(numericType, firstValue, secondValue, advanced, mode == 0);
		} else {
			if (mode != Integer.MAX_VALUE) {
				QuarotiaDatabase.saveRound3(firstValue, secondValue, quarotiaType, mode, advanced);
				if (!advanced) {
					QuarotiaDatabase.deleteSetSettings(quarotiaType, true);
				}
			}
		}
	}
	
	protected void updateTtsButton() {
		boolean on;
		// In advanced mode, the button state comes from the filled TrackState. Otherwise it
		// is the return value of loadSlot.
		if (advanced) {
			TrackState ttsState = new TrackState();
			QuarotiaDatabase.loadSlot(firstValue, secondValue, quarotiaType, advanced, ttsState);
			on = ttsState.isEnabledFor(true);
		} else {
			on = QuarotiaDatabase.loadSlot(firstValue, secondValue, quarotiaType, advanced, null);
		}
		setTextAndDrawable(rootView, R.id.text_to_speach, -1, on ? R.drawable.tts_on: R.drawable.tts_off, 1);
		try {
			// Checked after the drawable is set, so missing TTS data hides the button; if the
			// check throws, the button stays visible.
			if (TextSpeaker.isTtsDataMissing()) {
				applyVisibilityIds(View.GONE, rootView, R.id.text_to_speach);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	protected void refreshMode() {
		try {
			boolean firstTime = false;
			// Cancelling first keeps only one stopwatch timer alive; otherwise an old timer would
			// keep incrementing elapsedSeconds as well.
			cancelTimer();
			if(mode == Integer.MAX_VALUE){
				firstTime = true;
				mode = QuarotiaDatabase.getWorkCount(firstValue, secondValue, quarotiaType, advanced);
				// Backgrounds are built only on the first refresh, when mode is loaded.
				final Drawable bgDrawable = makeRoundedBackground(Integer.MIN_VALUE, 1, 16777215, 5);
				setBackgroundById(rootView, R.id.stopwatch_control_layout,bgDrawable);
				setBackgroundById(rootView, R.id.stopwatch_msg,
						makeDrawable(-1, 1, -5526613, new float[]{4f,4f,4f,4f,4f,4f,4f,4f}));
			}
			final int descriptionId;
			final int labelId;
			final int otherLabelId;
			if(mode == 0){
				applyVisibilityIds(View.VISIBLE, rootView, R.id.numbers_cardview, R.id.countdown_numbers_layout);
				applyVisibilityIds(View.INVISIBLE, rootView, R.id.stopwatch_layout);
				descriptionId = R.string.timer_countdown_desc;
				labelId = R.id.countdown;
				otherLabelId = R.id.stopwatch;
				onCountdownShown();
			} else {
				applyVisibilityIds(View.INVISIBLE, rootView, R.id.numbers_cardview,R.id.countdown_numbers_layout);
				applyVisibilityIds(View.VISIBLE, rootView, R.id.stopwatch_layout);
				descriptionId = R.string.timer_stopwatch_desc;
				elapsedSeconds = 1;
				running = true;
				labelId = R.id.stopwatch;
				otherLabelId = R.id.countdown;
				onTimerStarted(firstTime);
				// 86,400,000 ms is 24 hours, with one tick every 1000 ms. onFinish is empty, so
				// the stopwatch stops updating after a day.
				timer = new CountDownTimer(86400000, 1000) {
					
					public void onTick(long millisUntilFinished) {
						if(running){
							try {
								onStopwatchTick();
								// Shows the count before incrementing it, so successive ticks
								// display 1, 2, 3 and so on.
								setTextString(rootView, R.id.stopwatch_value, formatDuration(elapsedSeconds));
								elapsedSeconds++;
							} catch (Exception e) {
								ErrorLogger.log(e);
							}
						}
					}
					
					public void onFinish() {
						
					}
				}.start();
			}
			setTextResource(rootView, R.id.desc, descriptionId);
			setTextAndDrawable(rootView, labelId, -1, R.drawable.new_checked_on_small, 0);
			// Clear the inactive label's checkbox drawable.
			((TextView) rootView.findViewById(otherLabelId)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			setClickListeners(R.id.countdown_label_layout, R.id.stopwatch_label_layout, 
	    			R.id.stopwatch_backward, R.id.stopwatch_forward, R.id.stopwatch_start_pause, R.id.text_to_speach);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		// Sits outside the try, so it runs even if the refresh failed. This class's onEvent
		// ignores this id, so only an override acts on it.
		onEvent(25443431);
	}
	
	protected void updateAdvancedToggle() {
		try {
			if(QuarotiaDatabase.isUnlocked(15953771)){
				setTextAndDrawable(rootView, R.id.timer_advanced, -1, R.drawable.switch_on_new, 0);
				applyVisibilityIds(View.VISIBLE, rootView,
						R.id.timer_layout, R.id.learn_more_about, R.id.desc, R.id.timers_divider);
				// The between-tabatas-rest stage uses its own heading view.
				if (stageId != R.string.between_tabatas_rest) {
					applyVisibilityIds(View.VISIBLE, rootView, R.id.choose_one_of_the_following);
				} else {
					applyVisibilityIds(View.VISIBLE, rootView, R.id.choose_one_of_the_following_between);
				}
			} else {
				// Turning advanced off forces countdown mode; refreshMode also cancels any running
				// stopwatch.
				mode = 0;
				refreshMode();
				setTextAndDrawable(rootView, R.id.timer_advanced, -1, R.drawable.switch_off_new, 0);
				applyVisibilityIds(View.GONE, rootView,
						R.id.timer_layout,R.id.learn_more_about, R.id.desc,
						R.id.choose_one_of_the_following, R.id.timers_divider);
				if (stageId == R.string.between_tabatas_rest) {
					applyVisibilityIds(View.GONE, rootView, R.id.choose_one_of_the_following_between);
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
}
