/*
 * An interval workout timer screen that moves through a sequence of phases: start (-1),
 * preparation (0), work (1), rest (2), rest between sets (5) and cool down (6). Settings for every
 * phase, cycle and rep come from QuarotiaDatabase. A TickThread checks the wall clock, counts
 * seconds and formats the display strings, then posts this screen's run() to the UI handler so the
 * views get updated. When a phase runs out, the thread blocks on a latch until advancePhase has
 * run on the handler thread. advancePhase picks the next phase, its colour, its voice note and its
 * cue sounds, and sets dirty flags that ViewUpdater applies later. onClose and restartTimer run
 * the init methods in the same fixed order, and startTimer always comes last, because advancePhase
 * needs the progress views to be bound first.
 */
package app.screens2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.zenmelin.ios.timer.ProgressView;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.alert.TextSpeaker;
import app.image.ImageLoader;
import app.playlist.ProgramMusicDb;
import app.ui2.ErrorLogger;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class IosTimerScreen extends BaseScreen implements Runnable, ViewTreeObserver.OnGlobalLayoutListener,  CompoundButton.OnCheckedChangeListener {
		
	/**
	 * Default phase colours, stored as packed ARGB ints. They are static, so every instance shares
	 * them. loadColors overwrites all five from the database before the counters are built.
	 */
	private static int restColor = -11751600;
	private static int workColor = -769226;
	private static int betweenRestColor = -13124453;
	private static int coolDownColor = -11549705;
	private static int prepareColor = -19712;
	
	private ProgressView progressView;
	private ProgressView secondProgressView;
	private TextView timerText;
	private TextView timerTextSmall;
	private TextView cycleText;
	private TextView cycleTextNextLabel;
	private TextView totalText;
	private TextView stateText;
	private TextView repsText;
	private TextView setsText;

	private boolean audioEnabled;
	private int cycleTotal;
	private int repsPerSet;
	
	private int planId;
	private int workoutId;
	private boolean roundSoundEnabled;
	private ImageView actionImage;
	private TextView actionTimerText;
	private TextView actionText;
	private View actionTextLayout;
	private View actionImageLayout;
	private View actionLayout;

	private String actionImageUrl;
	private String actionTitle;

	private String alertSound;
	/**
	 * Keeps TickThread's loop alive. It is volatile because the UI thread clears it in showResults
	 * and restartTimer while the tick thread reads it on every pass.
	 */
	public volatile boolean running = false;
	private TickThread tickThread;
	private int phaseSeconds;
	private int elapsedSeconds;
	private int counter;
	/**
	 * When false, the tick loop stops counting. It is read together with tickState to carry out
	 * the pause/resume handshake with the tick thread.
	 */
	private volatile boolean timerRunning = true;
	private long lastTickTime;
	private int firstCueId;
	private int secondCueId;
	private final String workoutLabel = getString(R.string.workout);
	private final String restLabel = getString(R.string.rest);
	private String cueText = null;
	private ValueAnimator blinkAnimator;
	private final ViewUpdater viewUpdater = new ViewUpdater();
	private boolean stateChanged;

	private String displayText;
	private boolean labelsChanged;
	private int cueIndex;
	private boolean showingAction;
	private boolean soundEnabled;
	private boolean resumeSoundOnPlay = false;
	private boolean cueTextChanged;

	private boolean cueActive;
	private int viewHeight;
	private boolean countersChanged;
	private boolean setsChanged;
	private View totalLayoutBackground;
	private boolean suspended;
	/**
	 * Pause/resume handshake with the tick thread. pauseTimer writes 1; the loop then saves the
	 * unfinished part of the current second as its next delay and writes -1. resumeTimer writes 2;
	 * the loop then resets lastTickTime and sets timerRunning back to true.
	 */
	private volatile int tickState = 0;
	/**
	 * Starts at -1 so that the first advancePhase call enters preparation (phase 0).
	 */
	private int phase = -1;
	/**
	 * Amount added to counter on each tick: -1 for a timed countdown and +1 for an untimed phase
	 * that counts up from zero.
	 */
	private int countStep = 1;
	private String totalTimeText = "00:00";
	private int sessionCount = 0;
	private int preparationSeconds = 0;
	private int workSeconds = 0;
	private int restSeconds = 0;
	private int betweenRestSeconds = 0;
	private int coolDownSeconds = 0;
	private int elapsedTotal = 0;
	private final ActionUpdater actionUpdater = new ActionUpdater();
	private int cycleNo = 1;
	private int repNo = 1;
	private int actionIndex = -1;
	int pendingValue = 0;
	private boolean skipAnimation = false;
	private boolean resetPending = false;
	
	private boolean showHints = true;
	
	/**
	 * startCue is loaded with the id of the current phase and endCue with the id of the upcoming
	 * phase. Both are reloaded by the tick thread after every phase change.
	 */
	private final CuePlayer startCue = new CuePlayer();
	private final CuePlayer endCue = new CuePlayer();
	/**
	 * Counter value at which alertSound is spoken. Integer.MAX_VALUE means the counter never
	 * reaches it.
	 */
	private int cueAtCounter = Integer.MAX_VALUE;
	private boolean cueNeeded = false;
	private boolean exitAllowed = true;
	private boolean autoHideAllowed = true;
	private boolean layoutChangePending = false;
	private View stateBackground;
	private int actionImageSize = 0;
	private int cueThreshold = 3;
	private CuePlayer activeCuePlayer;
	/**
	 * Shared background-music player obtained from QuarotiaDatabase. pauseTimer pauses it, and
	 * ViewUpdater plays or pauses it per phase.
	 */
	private final ExoPlayer soundPlayer = QuarotiaDatabase.getPlayer();
	private boolean exitCuePending;
	private CuePlayer exitCuePlayer;
	/**
	 * Index captured at construction. showResults writes it back as the current setting when the
	 * session ends.
	 */
	private final int sessionId;
	private final BaseScreen hostScreen;
	private boolean finished = false;
	
	/**
	 * Captures the host screen and the current index, then calls initState so the counters and the
	 * action data are ready before the layout is shown. The action image gets a third of the
	 * screen width; for example, 1080 px gives 360 px.
	 */
	public IosTimerScreen(final BaseScreen host) {
		
		hostScreen = host;
		sessionId = QuarotiaDatabase.getCurrentIndex();
		actionImageSize = screenWidth / 3;
		
		keepOnBack = true;
		
		initState();
	}
	
	/**
	 * Clears both loop flags, so the tick thread exits after its current pass, and restores
	 * sessionId as the current setting. On the UI thread it then cancels both progress animations
	 * and opens CalendarScreen. advancePhase passes true here at the natural end of a plan; the
	 * confirmed exit passes false.
	 */
	private void showResults(final boolean save) {
		
		try {
			timerRunning = false;
			running = false;
			QuarotiaDatabase.setCurrentSetting(sessionId);
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					try {
						
						progressView.cancelAnimation();
						secondProgressView.cancelAnimation();
						(new CalendarScreen(IosTimerScreen.this, workoutId, save)).onClose();
						
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
				
			});
			
			
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	// roundedSides holds two corner-radius indexes as its tens and ones digits
	private static TextView findRoundedText(View rootView, int id, int color, int roundedSides) {
		
		// Eight radii make up four corner pairs; two of the slots get a radius of 6. For example,
		// 67 fills r[6] and r[7], and 1 fills r[0] and r[1] (1/10 = 0, 1%10 = 1). Each digit must
		// be between 0 and 7, or the array store throws.
		float[] r = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
		r[roundedSides/10] = 6;
		r[roundedSides%10] = 6;
		
		TextView text = (TextView) rootView.findViewById(id);
		
		setBackgroundRounded(text, color, r);
		
		return text;
	}
	
	
	/**
	 * Returns the timer screen registered under the ios_timer layout. A failed cast is logged, and
	 * the method then returns null.
	 */
	public static IosTimerScreen findInstance() {
		
		try {
			BaseScreen s = findScreenById(R.layout.ios_timer);
			
			if (s != null) return (IosTimerScreen) s;
			
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		
		return null;
	}
	
	@Override
	public void onLayerHidden() {
	
	}
	
	/**
	 * Resets per-run state. It is called from the constructor and again from restartTimer. A new
	 * TickThread is created each time because a Java thread can be started only once. elapsedTotal
	 * and the per-phase second totals are not reset here, so they keep accumulating across
	 * restarts.
	 */
	private void initState() {
		
		planId = QuarotiaDatabase.getCurrentIndex();
		
		audioEnabled = QuarotiaDatabase.isSoundOn();
		cycleTotal = QuarotiaDatabase.getSetRounds(audioEnabled);
		
		repsPerSet = QuarotiaDatabase.getSetsOf(1, audioEnabled);
		workoutId = QuarotiaDatabase.getDefaultId();
			
		roundSoundEnabled = QuarotiaDatabase.isSoundEnabledFor(planId, 1);
		soundEnabled = QuarotiaDatabase.isRestEnabled();
		
		tickThread = new TickThread();
		++sessionCount;
		running = false;
		timerRunning = true;
		elapsedSeconds = 0;
		tickState = 0;
		phase = -1;
		cycleNo = 1;
		repNo = 1;
		
		skipAnimation = false;
		resetPending = false;
		cueText = null;
		alertSound = null;
		cueAtCounter = Integer.MAX_VALUE;
		cueNeeded = false;
		exitAllowed = true;
		autoHideAllowed = true;
		
		actionIndex = -1;
		cueActive = false;
		// first is true, so this looks up the action index for cycle 1 and loads the notes for rep
		// 1.
		loadAction(true, 1);
		
		resumeSoundOnPlay = false;
		
	}
	
	public static boolean isActive() {
		
		try {	
			BaseScreen s = findScreenById(R.layout.ios_timer);
			
			if (s != null ) {
				
				return true;
			}
				
			
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		
		return false;
	}
	
	/**
	 * Three seconds after start, sets finished so that run() writes the total into the large
	 * totalText instead of total_small. It then flips totalText with a scaleX shrink and grow,
	 * setting the text when the shrink starts. After that it fades the controls out. If the user
	 * paused in the meantime, autoHideAllowed is false, so the controls stay visible and the flag
	 * is reset for the next time.
	 */
	private void scheduleControlsHide() {
		
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try {
					finished = true;
					
					if (rootView != null) {
					applyVisibilityOf(View.INVISIBLE, rootView, R.id.total_small);
					final ObjectAnimator animShrink = ObjectAnimator.ofFloat( totalText, "scaleX", 1f, 0f);
					final ObjectAnimator animGrow = ObjectAnimator.ofFloat( totalText, "scaleX", 0f, 1f);
				
					animShrink.setInterpolator(new DecelerateInterpolator());
					animGrow.setInterpolator(new AccelerateDecelerateInterpolator());
				
					animShrink.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationStart(Animator animation) {
							totalText.setText(totalTimeText);
						}
					
						@Override
						public void onAnimationEnd(Animator animation) {
							super.onAnimationEnd(animation);
						
							animGrow.start();
						
							if (autoHideAllowed) {
								
								if (rootView.findViewById(R.id.timer_pause).getVisibility() == View.VISIBLE) {
								// The previous, pause and next buttons fade too only when
								// showHints is true, that is, in a timed countdown phase.
								if (showHints) {
									animateIds(R.anim.fade_out, 8, rootView, R.id.exit, R.id.exit_label, R.id.timer_pause, R.id.timer_previous, R.id.timer_next);
								} else {
									animateIds(R.anim.fade_out, 8, rootView, R.id.exit, R.id.exit_label);
								}
								}
							} else {
								
								autoHideAllowed = true;
							}
						}
					
					});
				
					animShrink.start();
					}
					
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		}, 3000L);
		
	}
	
	/**
	 * Static entry point for pausing or resuming the screen from outside. It does nothing when no
	 * timer screen is registered.
	 */
	public static void setSuspended(boolean suspend) {
		try {
			BaseScreen s = findScreenById(R.layout.ios_timer);
			
			if (s != null) {
				IosTimerScreen screen = ((IosTimerScreen) s);
				if (suspend) screen.suspend(); else screen.resume();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Saves the current root height, turns off auto layout on both progress views and pauses the
	 * timer. The suspended flag marks the pause as external, so that resume can tell it apart from
	 * a pause made by the user.
	 */
	private void suspend() {
		
		try {
		
			viewHeight = rootView.getHeight();
			progressView.autoLayout = false;
			secondProgressView.autoLayout = false;
			suspended = true;
			pauseTimer();
		
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	private void resume() {
		
		try {
		// resumeTimer runs only if suspend set the flag, so an outside resume does not restart a
		// timer the user paused.
		if (suspended == true) {
			
			suspended = false;
			
			resumeTimer();
			
		}
		
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Clears the suspended flag without resuming. A later setSuspended(false) then does nothing.
	 */
	public static void clearSuspended() {
		try {
			BaseScreen r = findScreenById(R.layout.ios_timer);
			
			if (r != null) {
				IosTimerScreen s = (IosTimerScreen) r;
				s.progressView.autoLayout = false;
				s.secondProgressView.autoLayout = false;
				s.suspended = false;
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	private void pauseTimer() {
		
		try {
			
			// tickState is set before timerRunning is cleared, so the loop finds the pause request
			// as soon as it sees the pause. Example: a pause 300 ms after the last tick makes the
			// loop store a delay of 1000 - 300 = 700 ms.
			tickState = 1;
			progressView.pauseAnimation();
			secondProgressView.pauseAnimation();
			
			timerRunning = false;
			
			// resumeSoundOnPlay records that the music was playing, so that resumeTimer restarts
			// it only in that case.
			if (soundEnabled && soundPlayer.isPlaying() ) {
				
				soundPlayer.pause();
				resumeSoundOnPlay = true;
			}
			
			
			setImageResourceById(rootView, R.id.timer_pause, R.drawable.ios_timer_start);
		
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	
	/**
	 * Resumes the animations but only requests the counting restart through tickState = 2; the
	 * tick thread itself sets timerRunning back to true and resets lastTickTime. With the 700 ms
	 * example, the next tick then comes 700 ms after the resume.
	 */
	private void resumeTimer() {
		
		try {
			progressView.resumeAnimation();
			secondProgressView.resumeAnimation();
			
			tickState = 2;
			
			if (((ImageView) rootView.findViewById(R.id.timer_pause)).getVisibility() == View.VISIBLE && timerRunning) {
				animateIds(R.anim.fade_out_fast, 8, rootView, R.id.exit, R.id.exit_label, R.id.timer_pause, R.id.timer_previous, R.id.timer_next);
			}
			
			
			setImageResourceById(rootView, R.id.timer_pause, R.drawable.ios_timer_pause);
			
			if (soundEnabled && resumeSoundOnPlay ) {
				soundPlayer.play();
			}
		
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Stops the current loop, then on the UI thread repeats initState and the same init sequence
	 * as onClose, including a new TickThread. advancePhase calls it when a finished plan resolves
	 * to another one.
	 */
	private void restartTimer() {
		
		try {
			
			running = false;
			
			
			handler.post(new Runnable() {

					@Override
					public void run() {
						try {
							initState();
							final int startSetting = QuarotiaDatabase.getStartSetting();
							IosTimerScreen.loadColors();
							IosTimerScreen.this.initCounters();
							IosTimerScreen.this.initExitSwitch();
							IosTimerScreen.this.initProgress(startSetting);
							IosTimerScreen.this.initCycleText();
							IosTimerScreen.this.initActionViews();
							IosTimerScreen.this.loadSounds();
							IosTimerScreen.this.advancePhase();
							IosTimerScreen.this.run();
							IosTimerScreen.this.startTimer();
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
									
					}
				});
			
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * For a backward step, sets phase to the state whose advancePhase call lands on the wanted
	 * earlier state. Example: in work with repNo 3, the rep becomes 2 and the phase stays 1, so
	 * advancePhase shows the rest after rep 2. In rest with repNo 1, the phase becomes 0, so
	 * advancePhase shows work rep 1 again. From preparation, the phase becomes -1, which restarts
	 * preparation.
	 */
	private void stepPhase(boolean back) {
		
		try {
			
			// Stops counting while the phase fields change underneath the tick thread.
			timerRunning = false;
			
			if (back) {
				final int state = phase;
				boolean resetCounters = false;
				
				if (state==1) {
					
					if (repNo <= 1) {
					
						if (cycleNo == 1 ) {
							
							phase = -1;
						} else {
							
							// Back from the first rep of a later cycle: with the previous cycle's
							// counters restored, phase 2 advances into work on that cycle's last
							// rep.
							phase = 2;
							--cycleNo;
							resetCounters = true;
						}
					} else {
						
						--repNo;
						countersChanged = true;
					}
					
				} else if (state == 2) {
					
					if (repNo <= 1) {
						
						phase = 0;
					} else {
						
						--repNo;
						countersChanged = true;
					}
				} else if (state == 0) {
					
					phase = -1;
				} else if (state == 5) {
					
					phase = 1;
					--cycleNo;
					resetCounters = true;
				} else if (state == 6) {
					
					phase = 1;
					resetCounters = true;
				}
				
				
				if (resetCounters) {
					// Jumps to the last rep of cycleNo by setting both repNo and repsPerSet to its
					// rep count. setsChanged lets ViewUpdater refresh the set text too.
					repNo = repsPerSet = QuarotiaDatabase.getSetsOf(cycleNo, audioEnabled);
					countersChanged = true;
					setsChanged = true;
				}
			}
			
			advancePhase();
			
			// Restarts the one-second measurement from now and refreshes the text at once. Because
			// timerRunning ends as true, the loop counts again even if the screen was paused
			// before the step.
			lastTickTime = System.currentTimeMillis();
			handler.post(this);
			timerRunning = true;
			
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		
	}
	
	/**
	 * Binds the exercise card views. The card's close button is handled in onClick, which hides
	 * the card for the rest of the phase.
	 */
	private void initActionViews() {
		
		try {
			
			actionLayout = rootView.findViewById(R.id.action_layout);
			actionImage = (ImageView) actionLayout.findViewById(com.google.android.gms.auth.api.R.id.action_image);
			actionTimerText = (TextView) actionLayout.findViewById(R.id.action_timer_text);
			actionText = (TextView) actionLayout.findViewById(com.google.android.gms.auth.api.R.id.action_text);
			actionTextLayout = actionLayout.findViewById(R.id.action_text_layout);
			actionImageLayout = actionLayout.findViewById(R.id.action_image_layout);
		
			final ImageView closeButton = (ImageView) actionLayout.findViewById(R.id.action_exercise_close);
			closeButton.setColorFilter(-50384);
			closeButton.setOnClickListener(this);
			closeButton.setBackground(makeRoundedBackground(-14606047, 0.0f, -14606047, 5.0f));
		
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	private void initCounters() {
		
		try {
		
			// Corner codes, per the digit rule in findRoundedText: 67 rounds slots 6 and 7, 45
			// rounds slots 4 and 5, 23 rounds slots 2 and 3, and 1 rounds slots 0 and 1.
			repsText = findRoundedText(rootView, R.id.cycles, -13154481, 67);
			setsText = findRoundedText(rootView, R.id.sets, -13154481, 45);
		
			totalText = findRoundedText(rootView, R.id.total, -16738561, 23);
			setBackgroundRounded(rootView.findViewById(R.id.total_layout), -16738561, new float[]{0, 0,  6, 6,  0, 0,  0, 0});
			
	
			totalLayoutBackground = rootView.findViewById(R.id.total_layout_background);
			totalLayoutBackground.setBackgroundColor(-16738561);
		
			stateText = findRoundedText(rootView, R.id.state, prepareColor, 1);
			stateBackground = rootView.findViewById(R.id.state_background);
		
			// Initial "label x total" texts. Once countersChanged and setsChanged are set,
			// ViewUpdater replaces them with "current/total".
			setsText.setText(getString(R.string.sets) + " x " + cycleTotal);
			repsText.setText(getString(R.string.reps) + " x " + repsPerSet);
		
			((TextView)rootView.findViewById(R.id.total_small)).setText("00:00");
		
		
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Reads one colour per phase, using the same numbers as the phase field (0, 1, 2, 5, 6). It
	 * must run before initCounters, which tints the state label with prepareColor.
	 */
	private static void loadColors() {
		
		try {
			
			final int index = QuarotiaDatabase.getCurrentIndex();
			
			IosTimerScreen.prepareColor = QuarotiaDatabase.getColor(28437219, 0, index);
			IosTimerScreen.workColor = QuarotiaDatabase.getColor(28437219, 1, index);
			IosTimerScreen.restColor = QuarotiaDatabase.getColor(28437219, 2, index);
			
			
			IosTimerScreen.betweenRestColor = QuarotiaDatabase.getColor(28437219, 5, index);
			
			IosTimerScreen.coolDownColor = QuarotiaDatabase.getColor(28437219, 6, index);
		
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	private void initExitSwitch() {
		
		try {
			
			final View exitLayout = rootView.findViewById(R.id.exit_layout);
			final SwitchCompat exitSwitch = (SwitchCompat) exitLayout.findViewById(R.id.exit);
			exitSwitch.setOnCheckedChangeListener(this);
		

			// Waits for a layout pass that gives the exit switch a non-zero width. It then fixes
			// that width as the switch's minimum width and unregisters itself, so it runs only
			// once; a zero width returns early to wait for the next pass.
			ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					int width = exitSwitch.getWidth();
					if (width == 0) return;
					
					exitSwitch.setSwitchMinWidth(width);
				
					ViewTreeObserver obs = exitLayout.getViewTreeObserver();
				
					obs.removeOnGlobalLayoutListener(this);
				}
			};
			exitLayout.getViewTreeObserver().addOnGlobalLayoutListener(listener);
		
		
			setClickListenerIds(rootView, this, R.id.timer_pause, R.id.timer_previous, R.id.timer_next);
		
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	private void initCycleText() {
	
		try {

			cycleText = (TextView) rootView.findViewById(R.id.cycle_text);
			
			cycleText.setBackground(makeDrawable(0xe6212121, 0.0f, 0x80212121, new float[]{6, 6,  6, 6,  0, 0,  0, 0}));
			
			cycleTextNextLabel = (TextView) rootView.findViewById(R.id.cycle_text_next_label);
			
		
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	
	}
	
	/**
	 * Builds the music playlist only when music is on and the shared player is idle. Column 0 of
	 * each row becomes the item tag and column 1 its URI. A row that fails is logged and skipped.
	 * Items are appended to whatever the player already holds, and the phase-0 setting decides
	 * whether playback starts as soon as the player is ready.
	 */
	private void loadSounds() {
		
		if (!soundEnabled) return;
		try {
			
			if (!soundPlayer.isPlaying()) {
				
				ProgramMusicDb db = new ProgramMusicDb();
				Cursor c = db.getProgramRows();
	
				if (c != null) {
					while (c.moveToNext()) {
								
						try {
							long id	= c.getLong(0);
							String path = c.getString(1);
							
							soundPlayer.addMediaItem(new MediaItem.Builder().setTag(id).setUri(path).build());
							
						} catch (Exception e) {
							ErrorLogger.log(e);
						}	
					}
					
					c.close();
					
				}
				
				db.close();
				
				soundPlayer.setPlayWhenReady(QuarotiaDatabase.isEnabledTrue(0));
				
				soundPlayer.prepare();
				
			}
		
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	private void loadTypeface() {
		try {
			Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/simple.ttf");
			
			if (typeface != null) {
				timerText.setTypeface(typeface);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Binds both progress views to the shared handler and the timer texts. It must run before
	 * advancePhase, which starts progressView. Taps on the countdown area go to onClick, where
	 * they toggle the controls.
	 */
	private void initProgress(int initState) {
		
		try {
		
			progressView = (ProgressView) rootView.findViewById(R.id.progress);
			progressView.setHandler(handler);
		
			
			secondProgressView = (ProgressView) rootView.findViewById(R.id.second_progress);
			secondProgressView.setHandler(handler);
		
			timerText = (TextView) rootView.findViewById(R.id.timer_text);
			timerTextSmall = (TextView) rootView.findViewById(R.id.timer_text_small);
		
			loadTypeface();
		
			rootView.findViewById(R.id.countdown_layout).setOnClickListener(this);
		
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * tickThread must be the fresh one from initState. Starting the same thread a second time
	 * throws, and that is only logged here.
	 */
	private void startTimer() {
		
		
		try {
			running = true;
			tickThread.start();
			scheduleControlsHide();
		
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
			  
	/**
	 * Starts an untimed phase with a one-second fill of fractions in the small text. For example,
	 * an animated value of 0.5 shows "0.50"; Locale.US keeps the decimal point. The end, cancel
	 * and final-value paths all clear and hide the text.
	 */
	private void animateTickFade() {
		
		try {
			blinkAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
			blinkAnimator.setDuration(1000L);
		
			blinkAnimator.addListener(new AnimatorListenerAdapter() {
			
				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationStart(animation);
				
					try {
						timerTextSmall.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					
					try {
				
						timerTextSmall.setText("");
						timerTextSmall.setVisibility(View.GONE);
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
				
				
				
				@Override
				public void onAnimationCancel(Animator animation) {
					super.onAnimationCancel(animation);
				
					try {
						timerTextSmall.setText(""); 
						timerTextSmall.setVisibility(View.GONE);
									
					
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
			});
			
			blinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						
						float value = (Float) animation.getAnimatedValue();
						if (value < 1) {
							timerTextSmall.setText(String.format(Locale.US, "%.2f", value));
						} else {
							timerTextSmall.setText("");
							timerTextSmall.setVisibility(View.GONE);
						}
					}
				});
			
			blinkAnimator.start();
		
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
 
	
 	/**
 	 * The phase state machine. It runs on the handler thread, from onClose, restartTimer,
 	 * stepPhase or the tick thread's latch. It sets the next phase, colour and note text, and also
 	 * decides whether the cycle or rep advances. When isPhaseEnabled rejects the new state, it
 	 * recurses, so disabled phases are skipped: with rest disabled, work goes to rest, which is
 	 * rejected, and the recursion moves on to the next work rep. At the cool-down end it either
 	 * restarts with the next plan or shows the results.
 	 */
 	private void advancePhase() {
	
		stateChanged = true;
		
		int phaseColor = workColor;
		String previousCueText = cueText;
		cueText = null;
		boolean v = true;
		// Id of the upcoming phase whose note and interval are announced during this phase; -1
		// means there is nothing to announce.
		int nextCheckId = 6;
		
		if (phase == 1) {
			
			phase = 2;
			phaseColor = restColor;
			
			if (repNo < repsPerSet) {
				
				if (audioEnabled) {
					cueText = QuarotiaDatabase.getNoteOr(cycleNo, repNo + 1, null);
				}
				
				loadAction(false, repNo + 1);
				nextCheckId = 1;
				
			} else if (roundSoundEnabled) {
				
				if (cycleNo < cycleTotal) {
					cycleNo = cycleNo + 1;
					repNo = 1;
					
					roundSoundEnabled = QuarotiaDatabase.isSoundEnabledFor(planId, cycleNo);
					
					repsPerSet = QuarotiaDatabase.getSetsOf(cycleNo, audioEnabled);
					
					++sessionCount;
					countersChanged = true;
					setsChanged = true;
					
					phase = 5;
					phaseColor = betweenRestColor;
					
					if (audioEnabled) {
						
						cueText = QuarotiaDatabase.getNoteOr(cycleNo, repNo, null);
					}
					
					nextCheckId = 1;
				} else {
					
					phase = 6;
					phaseColor = coolDownColor;
					
					nextCheckId = -1;
				}
				
			} else if (cycleNo < cycleTotal) {
				
				// Between cycles, an exit cue of type 4 is prepared here; the tick thread plays it
				// when the current phase ends.
				if (QuarotiaDatabase.isSetUsed(workoutId, 4, true)) {
					
					exitCuePending = true;
					
					if (exitCuePlayer == null) exitCuePlayer = new CuePlayer();
					exitCuePlayer.loadCue(4, true);
					
				}
				
				nextCheckId = 5;
			}
			
		} else if (phase == 2) {
			
			countersChanged = true;
			
			if (repNo + 1 <= repsPerSet) {
				
				++repNo;
				phase = 1;
				nextCheckId = 2;
				
			} else if ((cycleNo + 1) <= cycleTotal) {
				
				++cycleNo;
				repNo = 1;
				
				roundSoundEnabled = QuarotiaDatabase.isSoundEnabledFor(planId, cycleNo);
				
				++sessionCount;
				
				repsPerSet = QuarotiaDatabase.getSetsOf(cycleNo, audioEnabled);
				setsChanged = true;
				
				phase = 5;
				phaseColor = betweenRestColor;
				
				if (audioEnabled) {
					cueText = QuarotiaDatabase.getNoteOr(cycleNo, repNo, null);
				}
				nextCheckId = 1;
			} else {
				
				phase = 6;
				phaseColor = coolDownColor;
				
				nextCheckId = -1;
			}
			
			// Leaving work or preparation hides any exercise card; layoutChangePending lets
			// ViewUpdater restore the main timer text.
			if (showingAction) {
				showingAction = false;
				layoutChangePending = true;
			}
			
		} else if (phase == 5) {
			
			phase = 1;
			nextCheckId = 2;
			
		} else if (phase == 0) {
			
			phase = 1;
			labelsChanged = true;
			countersChanged = true;
			setsChanged = true;
			
			if (showingAction) {
				showingAction = false;
				layoutChangePending = true;
			}
			
			nextCheckId = 2;
			
		} else if (phase == 6) {
			
			nextCheckId = -1;
			// v false marks the end of cool down, which ends the session instead of starting
			// another phase.
			v = false;

		} else if (phase == -1) {
			
			phase = 0;
			phaseColor = prepareColor;
			
			if (audioEnabled) {
				cueText = QuarotiaDatabase.getNoteOr(cycleNo, 1, null);
			}
			
			nextCheckId = 1;
		} else {
			
			nextCheckId = -1;
		}
		
		// When work starts with audio on, the note shown during the previous rest or preparation
		// stays on screen. cueTextChanged then fires whenever either the old or the new text
		// exists, so ViewUpdater hides or shows the note.
		if (phase == 1 && audioEnabled) cueText = previousCueText;
		
		cueTextChanged = previousCueText != null || cueText != null;
		
		if (v == true) {
			
			final int firstId = phase ;
			
			if (QuarotiaDatabase.isPhaseEnabled(firstId, cycleNo, repNo, audioEnabled)) {
				
				
				firstCueId = firstId;
				
				secondCueId = nextCheckId;
				
				if (nextCheckId != -1) {
					int cueStartCounter = Integer.MAX_VALUE;
					
					alertSound = QuarotiaDatabase.getNoteOf(nextCheckId, cycleNo, repNo, audioEnabled);
					
					if (alertSound != null) {
						// The announcement fires when the counter equals the absolute interval.
						// Example: an interval of -5 gives cueAtCounter 5, so a 30-second
						// countdown speaks the note with 5 seconds left.
						int s = Math.abs(QuarotiaDatabase.getInterval(nextCheckId, cycleNo, repNo, audioEnabled) );
						cueStartCounter = s;
					}
					
					cueAtCounter = cueStartCounter;
					cueNeeded = alertSound != null;
				}
				
				
				showHints = QuarotiaDatabase.isNotTimed(phase, cycleNo, repNo, audioEnabled);
				
				// When true, the phase counts down. Example: a value of 20 gives counter 20, shown
				// as "20"; after 20 ticks elapsedSeconds reaches 20 while the counter reaches 0,
				// and the phase ends. Otherwise the counter rises from 0 and phaseSeconds is
				// Integer.MAX_VALUE, so the phase ends only through the next button.
				if (showHints) {
					
					countStep = -1;
					counter = phaseSeconds = QuarotiaDatabase.getSettingValue2(planId, phase, cycleNo, repNo, audioEnabled);
					displayText = "" + phaseSeconds;
					progressView.startWithColor(phaseSeconds, phaseColor, false);
					
					secondProgressView.startSpinning();
					
				} else {
					progressView.startWithColor(1, phaseColor, true);
					
					
					counter = 0;
					displayText = "0";
					
					countStep = 1;
					phaseSeconds = Integer.MAX_VALUE;
					animateTickFade();
					
				}
				
				elapsedSeconds = 0;
				
				// View changes are deferred to ViewUpdater, which consumes the dirty flags set
				// above.
				handler.post(viewUpdater);
				
			} else {
				
				advancePhase();
			}
			
		} else {
			
			final int soundCode = QuarotiaDatabase.resolvePage(planId);
			
			if (soundCode != -1) {
				
				QuarotiaDatabase.setCurrentSetting(soundCode);
				
				restartTimer();
				
			} else {
				showResults(true);
			}
		}
	}
	
	
	/**
	 * When first is true, resolves the action index for the current cycle and the counter
	 * threshold at which the exercise card appears (it stays 3 if none is set). notes[0] is the
	 * title and notes[1] holds image lines. cueActive is true when either exists; with neither,
	 * layoutChangePending makes ViewUpdater hide the card.
	 */
	private void loadAction(boolean first, int number) {
		
		try {
			
			if (first) {
			
				actionIndex = QuarotiaDatabase.getCurrentPage(cycleNo);
	
				if (actionIndex != -1) {
	
					cueThreshold = Math.abs(QuarotiaDatabase.getCycleSetting(actionIndex));
				}
			}
	
			if (actionIndex != -1) {
				
	
				String[] notes = QuarotiaDatabase.getNotesList(actionIndex, number);
				
				actionTitle = notes[0];
				actionImageUrl = notes[1];
				
				cueActive = actionTitle != null || actionImageUrl != null;
				
			} else {
				cueActive = false;
			}
			
			if (!cueActive) layoutChangePending = true;
		
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Releases each cue's ExoPlayer. startCue and endCue are final, so they cannot be reused after
	 * this. The exit cue is dropped, so advancePhase would build a new one.
	 */
	public final void releaseSounds() {
	
		try {
			startCue.release();
			endCue.release();
			if (exitCuePlayer != null) {
				exitCuePlayer.release();
				exitCuePlayer = null;
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		
	}
	
	
	/**
	 * Returns the seconds accumulated in a phase by the tick thread. Code 4 returns sessionCount,
	 * which grows in initState and on each cycle change. Any other code returns 0.
	 */
	public final int getCounterForPhase(final int phase) {
		
		int value = 0;
		
		if (phase == 0) {
			
			value = preparationSeconds;
		} else if (phase == 1) {
			
			value = workSeconds;
		} else if (phase == 2) {
			
			value = restSeconds;
		} else if (phase == 5) {
			
			value = betweenRestSeconds;
		} else if (phase == 6) {
			
			value = coolDownSeconds;
		} else if (phase == 4) {
			
			value = sessionCount;
		}
		
		return value;
	}
	
	
	/**
	 * Loops without sleeping, comparing System.currentTimeMillis with lastTickTime. A tick fires
	 * once delay milliseconds have passed. Delay is 1000 except right after a pause, when it is
	 * the unfinished remainder of the second.
	 */
	private class TickThread extends Thread {
		
		@Override
		public final void run() {
		
			try {
				
			long actualTime;
			
			lastTickTime = System.currentTimeMillis();
			
			Handler h = handler;
			
			boolean checkSound = true;
			// Counter at or below which each cue is loaded: the absolute value of its setting plus
			// 2, so the media is prepared before it plays. Example: a setting of -5 gives 7; in a
			// countdown, the cue loads at 7 and plays from 5 down, as cueLength is 5. The first
			// phase uses ids 0 and 1; later phases use firstCueId and secondCueId.
			int audio1EndCounter = Math.abs(QuarotiaDatabase.getCounter(workoutId, 0, false)) + 2;
			
			boolean checkSound2 = true;
			int audio2EndCounter = Math.abs(QuarotiaDatabase.getCounter(workoutId, 1, true)) + 2;
			
			
			tickState = 0;
			long delay = 1000;
			
			

			while (running) {
				
				actualTime = System.currentTimeMillis();
				
				if (!timerRunning) {
					
					if (tickState == 1) {
					
						// Example: a pause 300 ms after the last tick gives a delay of 700.
						// Setting tickState to -1 makes sure this is computed only once.
						delay = 1000 - (actualTime - lastTickTime);
						tickState = -1;
					} else if (tickState == 2) {
				
						lastTickTime = System.currentTimeMillis();
						timerRunning = true;
						
					}
				} else if (actualTime - lastTickTime >= delay) {
					
					// One tick adds a second to the session total, to the phase time, to the
					// displayed counter (in the direction of countStep) and to the matching
					// per-phase total.
					++elapsedTotal;
					
					++elapsedSeconds;
					counter += countStep;
					
					if (phase == 1) {
						++workSeconds;
					} else if (phase == 2) {
						++restSeconds;
					} else if (phase == 5) {
						++betweenRestSeconds;
					} else if (phase == 6) {
						++coolDownSeconds;
					} else if (phase == 0) {
						
						++preparationSeconds;
					}
					
					if (checkSound) {
						if (counter <= audio1EndCounter) {
							
							startCue.loadCue(IosTimerScreen.this.firstCueId, false);
							checkSound = false;
						}
					}
					
					if (checkSound2) {
						if (counter <= audio2EndCounter) {
							
							endCue.loadCue(IosTimerScreen.this.secondCueId, true);
							checkSound2 = false;
						}
					}
					
					// Cleared on every tick, so a cue plays only on a tick that selects it. run()
					// on the UI thread consumes the selection and clears it again.
					activeCuePlayer = null;
					
					// Checks run only while the counter is positive. The start cue wins when both
					// are within their lengths and have repeats left.
					if (counter > 0) {
						
						if (counter <= startCue.cueLength && startCue.repeatsLeft > 0) {
							
							activeCuePlayer = startCue;
						} else if (counter <= endCue.cueLength && endCue.repeatsLeft > 0) {
							
							activeCuePlayer = endCue;
						}
						
						
						if (cueNeeded && counter == cueAtCounter) {
							
							cueNeeded = false;
							TextSpeaker.speakNow(alertSound);
						}
					}
					
					// Example: 3725 gives 62 minutes and 5 seconds, then 1 hour and 2 minutes,
					// shown as "1:02:05". 75 gives "01:15". Values under 60 are shown bare, such
					// as "45".
					if (counter >= 60) {
						
						int seconds = counter % 60;
						int minutes = counter / 60;
						
						if (minutes >= 60) {
							
							int hours = minutes / 60;
							minutes %= 60;
							
							displayText = "" + hours + ":";
							displayText += minutes > 9 ? minutes + ":" : "0" + minutes + ":";
							displayText += seconds > 9 ? String.valueOf(seconds) : "0" + seconds;
						} else {
							
							displayText = (minutes > 9 ? minutes + ":" : "0" + minutes + ":") + (seconds > 9 ? String.valueOf(seconds) : "0" + seconds);
						}
					} else {
						
						displayText = "" + counter;
					}
					
					// Same rule for the session total, except that values under a minute are
					// padded: 7 gives "00:07".
					if (elapsedTotal >= 60) {
						
						int seconds = elapsedTotal % 60;
						int minutes = elapsedTotal / 60;
						
						if (minutes >= 60) {
							
							int hours = minutes / 60;
							minutes %= 60;
							
							totalTimeText = hours + ":";
							totalTimeText += minutes > 9 ? minutes + ":" : "0" + minutes + ":";
							totalTimeText += seconds > 9 ? String.valueOf(seconds) : "0" + seconds;
						} else {
							
							totalTimeText = (minutes > 9 ? minutes + ":" : "0" + minutes + ":") + (seconds > 9 ? String.valueOf(seconds) : "0" + seconds);
						}
					} else
						totalTimeText = "00:" + (elapsedTotal >= 10 ? "" + elapsedTotal : "0" + elapsedTotal);
					
					
					
					
					// Phase end. In a countdown this is reached when the counter reaches 0; in a
					// count-up phase, phaseSeconds is Integer.MAX_VALUE, so only stepPhase ends
					// it.
					if (elapsedSeconds >= phaseSeconds) {
						
						// Cues with a length of 0 play at the phase end. When both qualify, the
						// start cue plays and chains the end cue through nextCue, delayed by the
						// smaller of its duration and one second.
						boolean repeatStartingAudio = startCue.cueLength == 0 && startCue.repeatsLeft > 0;
						boolean repeatEndingAudio = endCue.cueLength == 0 && endCue.repeatsLeft > 0;
						
						if (repeatStartingAudio && repeatEndingAudio) {
							
							activeCuePlayer = startCue;
							startCue.nextCue = endCue;
						} else if (repeatStartingAudio) {
							activeCuePlayer = startCue;
						} else if (repeatEndingAudio) {
							activeCuePlayer = endCue;
						}
						
						
						if (exitCuePending) {
							
							// An end cue of type 5 that would play alone is chained after the exit
							// cue instead, so the two do not play at the same time.
							if (repeatEndingAudio && !repeatStartingAudio && activeCuePlayer.cueType == 5) {
								
								exitCuePlayer.nextCue = activeCuePlayer;
								activeCuePlayer = null;
							}
							
							exitCuePlayer.scheduleRepeat();
							exitCuePending = false;
						}
						
						
						if (cueNeeded && counter == cueAtCounter) {
							
							cueNeeded = false;
							TextSpeaker.speakNow(alertSound);
						}
					
						// The tick thread waits until advancePhase has finished on the handler
						// thread, so the next tick reads the new phase, counter and cue ids.
						// countDown is in finally because an exception would otherwise leave this
						// thread waiting forever.
						final CountDownLatch phaseDone = new CountDownLatch(1);
						h.post(new Runnable() {
							@Override
							public void run() {
								try {
									advancePhase();
								} catch (Exception e) {
									ErrorLogger.log(e);
								} finally {
									phaseDone.countDown();
								}
							}
						});
						phaseDone.await();
						
						// Recomputes the cue load thresholds from the new phase's ids and re-arms
						// both one-time load checks.
						audio1EndCounter = Math.abs(QuarotiaDatabase.getCounter(workoutId, firstCueId , false)) + 2;
						
						audio2EndCounter = Math.abs(QuarotiaDatabase.getCounter(workoutId, secondCueId, true)) + 2;
						
						checkSound =  true;
						checkSound2 = true;
					} else {
						// Shows the exercise card once the counter drops to cueThreshold. Clearing
						// cueActive means the card is posted only once per loaded action.
						if (cueActive && counter <= cueThreshold) {
							
							cueActive = false;
							h.post(actionUpdater);
						}
									
					}
					
				
				// Refreshes the texts after every tick. lastTickTime becomes the observed time
				// rather than the scheduled time. Example: a tick seen 1003 ms after the last one
				// starts the next second from that moment.
				h.post(IosTimerScreen.this);
				lastTickTime = actualTime;
				delay = 1000;
				}
			
			}
			
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}
	
	/**
	 * Applies the dirty flags from advancePhase and stepPhase on the UI thread, clearing each flag
	 * as it is consumed. result holds a phase colour only when stateChanged was set in this pass;
	 * otherwise it stays opaque black.
	 */
	private class ViewUpdater implements Runnable {
		
		@Override
		public void run() {
			
			try {
			
				int result = 0xff000000;
			
				if (stateChanged) {
					stateChanged = false;
				
					if (phase == 1) {
						stateText.setText(workoutLabel);
						result = workColor;
					} else if (phase == 2) {
						stateText.setText(restLabel);
						result = restColor;
					} else if (phase == 0) {
						stateText.setText(R.string.preparation);
						result = prepareColor;
					} else if (phase == 5) {
						stateText.setText(R.string.between_tabatas_rest_title);
						result = betweenRestColor;
					} else if (phase == 6) {
						stateText.setText(R.string.cool_down);
						result = coolDownColor;
					}
				
					// Expects the state label's background to be the GradientDrawable set up by
					// findRoundedText; any other type makes the cast throw, and the exception is
					// logged.
					GradientDrawable rec = (GradientDrawable) stateText.getBackground();
					rec.setColor(result);
				}
			
				if (countersChanged) {
				
					countersChanged = false;
				
				
					repsText.setText("" + repNo + "/" + repsPerSet);
					// setsChanged is read only inside the countersChanged branch, so setting it
					// alone changes nothing on screen.
					if (setsChanged) {
						setsChanged = false;
						setsText.setText(cycleNo + "/" + cycleTotal);
					}
				
					if (labelsChanged) {
						labelsChanged = false;
					
					
						applyVisibilityOf(View.VISIBLE, rootView, R.id.sets_label, R.id.cycles_label);
					}
				}
			
				if (cueTextChanged) {
					
					cueTextChanged = false;
					
					
					if (cueText == null) {
						
						if (cycleText.getVisibility() == View.VISIBLE) {
							setVisibilityAnimated(cycleText, View.GONE, R.anim.fade_out_fast);
						}
						
						if (cycleTextNextLabel.getVisibility() == View.VISIBLE) {
							cycleTextNextLabel.setVisibility(View.GONE);
						}
						stateBackground.setVisibility(View.GONE);
						totalLayoutBackground.setVisibility(View.GONE);
						
					} else {
						if (cycleText.getVisibility() != View.VISIBLE) {
							
							setVisibilityAnimated(cycleText, View.VISIBLE, R.anim.fade_in);
						}
						
						if (phase == 1) {
							if (cycleTextNextLabel.getVisibility() == View.VISIBLE) {
								
								setVisibilityAnimated(cycleTextNextLabel, View.GONE, R.anim.fade_out_fast);
							}
						} else {
							if (cycleTextNextLabel.getVisibility() != View.VISIBLE) {
								
								setVisibilityAnimated(cycleTextNextLabel, View.VISIBLE, R.anim.fade_in);
							}
						}
						
						
						stateBackground.setBackgroundColor(result);
						stateBackground.setVisibility(View.VISIBLE);
						totalLayoutBackground.setVisibility(View.VISIBLE);
						
						cycleText.setText(cueText);
						
					}
				}
			
				if (layoutChangePending) {
					
					layoutChangePending = false;
					
					actionLayout.setVisibility(View.GONE);
					timerText.setVisibility(View.VISIBLE);
				}
			
				// Plays or pauses the music per phase according to the stored setting; preparation
				// leaves the player as it is.
				if (soundEnabled && phase != 0 ) {
					
					if (QuarotiaDatabase.isEnabledTrue(phase)) {
						
						if (!soundPlayer.isPlaying()) {
							soundPlayer.play();
						}
					} else if (soundPlayer.isPlaying()) {
						soundPlayer.pause();
					}
				}
			
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		
		}
	}
	
	/**
	 * Shows the timer layout, dismisses the host after one second and runs the start sequence.
	 * Colours load before the counters are tinted, the progress views are bound before
	 * advancePhase starts them, and run() paints the first text. startTimer comes last.
	 */
	@Override
	public void onClose() {
		
		rootView = showLayout(R.layout.ios_timer);
		
		if (rootView != null) {
			
			hostScreen.dismissDelayed(1000L);

			final int startSetting = QuarotiaDatabase.getStartSetting();
			IosTimerScreen.loadColors();
			IosTimerScreen.this.initCounters();
			IosTimerScreen.this.initExitSwitch();
			IosTimerScreen.this.initProgress(startSetting);
			IosTimerScreen.this.initCycleText();
			IosTimerScreen.this.initActionViews();
			IosTimerScreen.this.loadSounds();
			IosTimerScreen.this.advancePhase();
			IosTimerScreen.this.run();
			IosTimerScreen.this.startTimer();
		}
	}
	

	/**
	 * Only a switch to on reacts. It hides the navigation buttons, pauses and disables the switch
	 * so it cannot toggle again, then shows the confirmation sheet. The sheet's ok and cancel
	 * buttons come back through onClick.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		if (isChecked) {

			try {
				
				
				animateIds(R.anim.fade_out_fast, View.INVISIBLE, rootView, R.id.timer_previous, R.id.timer_pause, R.id.timer_next);
		
				
				exitAllowed = false;
				pauseTimer();
				
				buttonView.setEnabled(false);
				
				
				
				showActionSheetWithTitle(rootView, getString(R.string.exit) + " ?", "", R.id.layouts_container, this);
				
				setTextString(rootView, R.id.exit_label, "");
				
				
				
				
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			
		}
	}
	

	@Override
	public void onClick(View v) {
		
		try {
			
			final int id = v.getId();
			
			if (id == R.id.ok) {
				
				onClose();
				
			} else if (id == R.id.action_cancel) {
				
			
				// Cancel turns the switch back off; onCheckedChanged ignores the unchecked state.
				// It also sets timerRunning directly, so the loop resumes with whatever tickState
				// and delay the pause left.
				SwitchCompat exitSwitch = (SwitchCompat) rootView.findViewById(R.id.exit);
				exitSwitch.setEnabled(true);
				exitSwitch.setChecked(false);
			
			
				progressView.resumeAnimation();
				secondProgressView.resumeAnimation();
				timerRunning = true;
				
				exitAllowed = true;
				animateIds(R.anim.fade_out_fast, View.GONE,  rootView, R.id.exit, R.id.exit_label);
				
			} else if (id == R.id.action_ok) {
				
				showResults(false);
				
			} else if (id == R.id.timer_pause) {
				
				if (timerRunning) {
					pauseTimer();
					// A user pause blocks the pending auto-hide once, so the controls stay
					// visible.
					autoHideAllowed = false;
				} else {
					resumeTimer();
				}
			} else if (id == R.id.countdown_layout) {
				// Tapping the countdown toggles the controls, but only in countdown phases. It
				// hides them only while the timer is running.
				if (showHints) {
					
					ImageView pauseButton = (ImageView) rootView.findViewById(R.id.timer_pause);
					
					if (pauseButton.getVisibility() == View.VISIBLE) {
						
						if (timerRunning) {
							animateIds(R.anim.fade_out_fast,View.GONE,rootView,R.id.exit,R.id.exit_label,R.id.timer_pause, R.id.timer_previous, R.id.timer_next );
						}
					} else {
								
						applyVisibilityIds(View.VISIBLE, rootView, R.id.exit, R.id.exit_label, R.id.timer_pause, R.id.timer_previous, R.id.timer_next);
						setTextResource(rootView, R.id.exit_label, R.string.exit);
					
						pauseButton.setImageResource(R.drawable.ios_timer_pause);
					}
				}
			} else if (id == R.id.timer_next) {
				stepPhase(false);
			} else if (id == R.id.timer_previous) {
				
				stepPhase(true);
			} else if (id == R.id.action_exercise_close) {
				
				actionLayout.setVisibility(View.GONE);
				timerText.setVisibility(View.VISIBLE);
				
				// Hides the card for the rest of this action; clearing cueActive stops the tick
				// thread from posting it again.
				layoutChangePending = false;
				showingAction = false;
				cueActive = false;
			}
		
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Waits for a layout pass with a non-zero width, then unregisters itself, stores the width and
	 * starts the timer unless it is already running.
	 */
	@Override
	public void onGlobalLayout() {
		
		try {
			
			int width = rootView.getWidth();

			if (width == 0) return;
			
			timerText.getLayoutParams();

			rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			QuarotiaDatabase.setRoundValue(width);
			if (!running) {
				startTimer();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		
	}

	
	/**
	 * Posted by the tick thread after every tick. It plays any cue chosen on that tick, then
	 * writes the total to the large label once finished is set and to the small one before that.
	 * It also mirrors the counter on the exercise card while the card is shown.
	 */
	@Override
	public void run() {
			
		try {
		
		
		if (activeCuePlayer != null) {
			
			activeCuePlayer.repeatCue();
			activeCuePlayer = null;
		}
		
		if (finished) {
			totalText.setText(totalTimeText);
		} else {
			
			setTextString(rootView, R.id.total_small, totalTimeText);
		}
		
		timerText.setText(displayText);
			
		if (showingAction) {
			actionTimerText.setText(displayText);
		}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Fills the exercise card from the loaded title and image lines. The image at position
	 * cueIndex is loaded asynchronously; an index past the end loads nothing but still shows the
	 * image area. With no action or no data, the card is hidden and both flags are cleared.
	 */
	private class ActionUpdater implements Runnable {

		@Override
		public void run() {
			
			try {
			
			if (actionIndex != -1) {
				
				showingAction = true;
				
			
				
				if (actionTitle != null || actionImageUrl != null) {
				
				
					if (actionTitle != null) {
						
						actionText.setText(actionTitle);
						actionTextLayout.setVisibility(View.VISIBLE);
						
					} else {
						actionText.setText("");
						actionTextLayout.setVisibility(View.GONE);
						
					}
			
					if (actionImageUrl != null) {
						
						String[] images = QuarotiaDatabase.splitLines(actionImageUrl);
						
						if (cueIndex < images.length) {
							
							new ImageLoader(images[cueIndex], actionImage, actionImageSize).execute();
						}
						
						actionImageLayout.setVisibility(View.VISIBLE);
						
					} else {
						actionImage.setImageDrawable(null);
						
						actionImageLayout.setVisibility(View.GONE);
					}
					actionLayout.setVisibility(View.VISIBLE);
					timerText.setVisibility(View.INVISIBLE);
				} else {
				
					actionLayout.setVisibility(View.GONE);
					timerText.setVisibility(View.VISIBLE);
					
					showingAction = false;
					cueActive = false;
				}
			} else {
				actionLayout.setVisibility(View.GONE);
				timerText.setVisibility(View.VISIBLE);
				
				showingAction = false;
				cueActive = false;
			}
			
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	} 
	
	
	
	/**
	 * Plays one configured cue on its own ExoPlayer, which is built when the instance is created.
	 * When posted, run() prepares the media in mode 0 and plays it in mode 1. repeatsLeft caps how
	 * many times it plays: with 3, the first three repeatCue calls play the cue and later calls
	 * are ignored. nextCue chains another cue after this one.
	 */
	private class CuePlayer implements Runnable, Player.Listener {
		
		int cueType;
		boolean looping;
		private MediaItem mediaItem;
		private CuePlayer nextCue;
		private final ExoPlayer player = new ExoPlayer.Builder(activity).build();
		String videoPath = null;
		int repeatsLeft = -1;
		int cueLength = -1;
		private int cueMode = 0;
		long time = 0;
		
		public CuePlayer() {
			player.addListener(this);
		}
		
		public final void release() {
			
			try {
				if (player.isPlaying()) player.stop();
				player.release();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		
		public final void repeatCue() {
			try {
				
				if (repeatsLeft > 0) {
						
					// The first play after loadCue takes this branch and stops the player instead
					// of seeking; later plays seek back to the start.
					if (looping) {
						looping = false;
						if (player.isPlaying()) {
							player.stop();
						}
	
					} else {
						player.seekTo(0, 0L);
					}
	
					player.setPlayWhenReady(true);
					
					-- repeatsLeft;
					
					if (nextCue != null) {
						
						nextCue.cueMode = 1;
						final long timeLeft = player.getDuration();
						// The chained cue starts after the smaller of this cue's duration and one
						// second.
						BaseScreen.handler.postDelayed(nextCue, timeLeft < 1000L ? timeLeft : 1000L);
						nextCue = null;
					}
					
				}
					
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		
		public final void scheduleRepeat() {
			cueMode = 1;
			BaseScreen.handler.post(this);
		}
		
		public final void loadCue(int type, boolean isEnd) {
			
			cueType = type;
			
			// An unconfigured cue gets a repeat count and length of -1, so none of the tick
			// thread's checks ever select it.
			if (QuarotiaDatabase.isSetUsed(workoutId, type, isEnd)) {
				
				looping = true;
				
				videoPath = QuarotiaDatabase.getSoundPath(workoutId, type, isEnd, false);
				repeatsLeft = QuarotiaDatabase.getTimeValue(workoutId, type, isEnd);
				
				// The stored counter may be negative; its absolute value is the cue length in
				// seconds.
				int index = QuarotiaDatabase.getCounter(workoutId, type, isEnd);
				cueLength = index;
				if (index < 0) {
					cueLength = -index;
				}
				
				mediaItem = MediaItem.fromUri(Uri.parse(videoPath));
				cueMode = 0;
				BaseScreen.handler.post(this);
				
			} else {
				videoPath = null;
				repeatsLeft = -1;
				cueLength = -1;
			}
		}
		
		@Override
		public final void run() {
			try {
				
				if (cueMode == 0) {
					
					player.setPlayWhenReady(false);
					player.setMediaItem(mediaItem);
					player.prepare();
				} else if (cueMode == 1) {
					
					repeatCue();
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}
}
