/*
 * Runs a multi-Quarotia interval workout. A background thread wakes every 50 ms and, about once a
 * second, posts TickTask to a shared handler. Each tick counts the current phase down or up,
 * refreshes the countdown, progress wheel and total clock, and fires sound, speech and music cues.
 * When a phase reaches zero, TickTask calls the transition for that phase: startWork,
 * nextRestOrEnd, nextQuarotia, startCoolDown or finishOrContinue. Almost all state sits in static
 * fields shared by the UI side, the ticker thread and short-lived worker threads, and the one
 * object is kept in instance to serve as listener and animator callback. initCollections must run
 * before attach builds the instance, and initSounds before start, because both touch the
 * collections and sound arrays those calls create.
 */
package com.zenmelin.workout.quarotia;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import advanced.cycle.AdvancedUtils;
import app.ui2.ConfigDatabase;
import app.ui2.ErrorLogger;
import app.ui2.HintDialog;
import app.ui2.PermissionUtil;
import app.ui2.Preferences;
import app.ui2.StringStore;
import app.calendar2.DailyCalendarView;
import app.calendar2.DailyDatabase;
import app.calendar2.DailyDetailDatabase;
import app.calendar2.JournalDatabase;
import app.valrerix.HistoryEntryEditor;
import app.alert.TextSpeaker;
import stats.WorkoutStats;

import com.squareup.timessquare.CalendarPickerView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * WorkoutTimer - Timer and workout control class.
 * <p>
 * This class manages the Quarotia workout timer, including countdown phases (preparation,
 * work, rest), cycle management, audio cues, and workout history recording. It runs
 * as a separate thread that posts a tick to the UI handler once a second.
 * </p>
 * <p>
 * Phases: 1 prepare, 2 work, 3 rest, 4 finished, 5 prepare for the next Quarotia,
 * 6 cool down, 7 rest between Tabatas, 9 rest before cool down.
 * </p>
 */
public class WorkoutTimer extends Thread implements View.OnTouchListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, ValueAnimator.AnimatorUpdateListener {

    // Time spent per phase and in total
    static int prepareSeconds, workSeconds, restSeconds, coolDownSeconds;
    /**
     * Whole-workout seconds counted by tickTime. A first start sets it to 0 when counting down and
     * to 1 when counting up.
     */
    static int elapsedSeconds;
    /**
     * Written by tickTime once the total passes a minute. displayedMinutes starts at -1 in the
     * constructor, so the first minute value always counts as a change.
     */
    static int minutesShown, secondsShown, displayedMinutes;
    /**
     * Time of the last posted tick. run posts again once now minus this reaches 1000, so 0 forces
     * an immediate tick, and now minus 250 makes the next tick come about 750 ms later.
     */
    static long lastTickMillis;
    // Workout state variables
    static int phase;
    /**
     * Ticks taken in the current phase. TickTask turns it into the displayed value, and TickTask
     * and skipPhase reset it to 0 before moving to another phase.
     */
    static int tickCount;
    /**
     * Length of the current phase in seconds. In countdown mode it also sets how long one spinner
     * sweep lasts.
     */
    static int phaseDuration;
    /**
     * Value from the latest tick: seconds left when counting down, seconds so far when counting
     * up. tickTime and the per-second cues act only while it is positive.
     */
    static int remainingSeconds;
    /**
     * Set in start from AdvancedUtils.isAdvancedEnabled. When true, cycle counts, work and rest
     * lengths and the between-Quarotia rest come from AdvancedUtils for each Quarotia number.
     */
    static boolean customPlan;
    /**
     * nextRestOrEnd sets it after the last Tabata, and every tick clears it before any transition.
     * That way only the closing tick's cycle announcement sees it true.
     */
    static boolean finalCycle;
    /**
     * Set by initVoice when any cycle from 0 to cycleTotal has its on/off voice flag stored under
     * soundDir.
     */
    static boolean voiceEnabled;
    /**
     * loadAndPlayTitle clears it when it shows a hint, and startWork and start set it again.
     * TickTask loads a hint only while it is true, so each prepare or rest stretch shows at most
     * one hint.
     */
    static boolean sessionReady;
    /**
     * run posts ticks only while this is true; start turns it on.
     */
    static boolean tickEnabled;
    /**
     * Loop flag for the ticker thread. onAnimationUpdate also checks it, so the wheel only moves
     * while the workout runs.
     */
    static boolean running;
    static boolean voiceReady;
    /**
     * start runs its full setup when the thread is not running or this is false, but resets totals
     * and launches the thread only when it is true. finishOrContinue clears it to chain another
     * setting without resetting totals.
     */
    static boolean firstStart = true;
    static WorkoutTimer instance;
    /**
     * Set when finishOrContinue chains into another setting, so the end of the workout knows to
     * restore currentPreset.
     */
    static boolean pendingRecord;
    public static boolean recordingEnabled;
    static boolean needsRefresh;
    static boolean showClock = true;
    static String soundName;
    /**
     * Setting id read in the constructor. finishOrContinue restores it once the chained settings
     * are done.
     */
    static int currentPreset;
    /**
     * Hint folder name for the current Quarotia. It prefixes the voice preference keys and names
     * the folders for cue text and images; start falls back to "dir_hint" when AdvancedUtils gives
     * null.
     */
    public static String soundDir = "dir_hint";
    static int workoutCounter;
    static int speechMode = 61;
    static int speechRepeat;
    static int speechDelay;
    static int speechDelayFlag;
    /**
     * Tabata count read at start. updateStopwatch compares cycleIndex with it to tell whether
     * another Quarotia follows the current one.
     */
    static int totalSets;
    /**
     * Seconds of the next work phase. Plain plans read it once in start; custom plans recompute it
     * with updateCycleCounts.
     */
    static int workDuration;
    /**
     * Seconds used for rest phases 3, 7 and 9. start reads the plain value, and custom plans
     * overwrite it in updateCycleCounts.
     */
    static int restDuration;
    /**
     * Holds QuarotiaDatabase.isRestExcluded(-1) as read in start, and updateStopwatch relies on
     * that snapshot for the whole run.
     */
    static boolean cycleAfterRest;
    /**
     * Cycles in the current Quarotia; the cycle label shows cycleNumber over this value.
     */
    static int cycleTotal;
    /**
     * When true, loadAndPlayTitle also speaks the hint text through TextSpeaker.
     */
    static boolean voiceOn;
    /**
     * 1-based number of the Quarotia now running. nextQuarotia raises it and it selects
     * per-Quarotia values in custom plans.
     */
    static int quarotiaNumber;
    /**
     * 1-based cycle within the current Quarotia; it selects voice files, hint files and custom
     * durations for that cycle.
     */
    static int cycleNumber;
    /**
     * Quarotias not yet started, counting the current one. Labels show total minus this plus one,
     * so 3 total with 2 left reads "2/3".
     */
    static int tabatasRemaining;
    /**
     * Decremented by nextRestOrEnd at the end of each Tabata; reaching 0 leads to cool down or the
     * finish.
     */
    static int cyclesRemaining;
    /**
     * 1-based Quarotia position passed to QuarotiaDatabase lookups; nextQuarotia raises it.
     */
    private static int cycleIndex;
    /**
     * Work-phase counter inside a Quarotia passed to QuarotiaDatabase lookups. setPhase raises it
     * on each work phase, and startWork zeroes it when work follows a prepare phase.
     */
    private static int setIndex;
    private static boolean prepareReady;
    /**
     * Read from a stored default in start. When true, setPhase leaves the ticker's timing alone
     * and lets the next tick restart the spinner; when false, setPhase wakes the thread at once.
     */
    private static boolean timerThreadMode;
    /**
     * True when QuarotiaDatabase.getWorkCount reports mode 0, meaning phases count down to zero.
     * Otherwise ticks count up from 1.
     */
    private static boolean countDown = true;
    /**
     * Asks the next tick to rebuild the spinner animator so it starts in step with the tick rather
     * than at setPhase time.
     */
    private static boolean restartSpinner;
    /**
     * Read from a stored default in start. When true, work opens with "Go!" and a shifted tick;
     * when false, it shows the full duration at once.
     */
    private static boolean soundOn = true;
    // The sound settings master switch; like its "sound_all_switch" preference it starts on.
    public static boolean soundEnabled = true;
    /**
     * Set when music was paused at a phase change, so a later updateMusic call resumes it once.
     */
    private static boolean cuePending;
    // Announcement settings
    public static boolean announceEnabled = true;
    /**
     * Seconds from which announceCountdown beeps. In range mode it beeps every second from here
     * down to 1; otherwise only at exactly this value.
     */
    static int countdownLimit = 3;
    static int announceLimit = 3;
    /**
     * Second at which checkCycleAnnounce plays the cycle cue. cycleRangeMode widens this to every
     * second at or below it.
     */
    static int cycleAnnounceAt;
    static boolean rangeCountdown = true;
    static boolean rangeAnnounce = true;
    static boolean cycleRangeMode;
    static boolean restAnnounce = true;
    static boolean countdownEnabled = true;
    static boolean cycleAnnouncing = true;
    static boolean quarotiaAnnouncing = true;
    static boolean startCueEnabled = true;
    static boolean hasExtraSound;
    /**
     * Tick spacing for beep pattern 4. updateStopwatch loads it from the current slot; the
     * starting maximum keeps pattern 4 silent in practice until then.
     */
    static int beepEvery = Integer.MAX_VALUE;
    /**
     * Per-second speech pattern from QuarotiaDatabase.getLevelFlag: 0 none, 1 every second, 2 even
     * seconds, 3 odd seconds, 4 every beepEvery ticks.
     */
    static int beepPattern;
    static int beepCount;
    /**
     * savedSounds and savedMessages are handed to TextSpeaker.queueSpeech with a second or tick
     * index.
     */
    static SparseArray<String> savedSounds;
    static SparseArray<String> savedMessages;
    /**
     * Ten counters indexed by a second modulo 10. A positive slot makes TickTask call queueSpeech
     * for that index; the constructor zeroes all of them.
     */
    static int[] savedCounts;
    /**
     * Setting ids already chained by finishOrContinue, so a setting is played at most once per
     * workout.
     */
    private static SparseBooleanArray playedTabatas;
    // UI components
    static ProgressWheel progressWheel;
    static TextView message;
    /**
     * Large per-phase countdown display.
     */
    static SimpleText countdownText;
    /**
     * Running total clock, formatted by tickTime.
     */
    static SimpleText totalTimeText;
    static SimpleText elapsedText;
    private static View rootView;
    /**
     * Hint dialog now on screen, or null. startWork and any touch close it, and TickTask shows a
     * new one only while it is null.
     */
    private static HintDialog countdownNotifier;
    private static ValueAnimator spinAnimator;
    /**
     * 0 means TickTask sets the wheel each second, 1 hides the wheel, 2 means the ValueAnimator
     * spins it.
     */
    private static int progressStyle;
    /**
     * These fields hold drawable resource ids, not colors, filled by loadColorFor. 0 means unset,
     * and start fills in defaults.
     */
    public static int prepareColor;
    public static int workColor;
    public static int restColor;
    public static int cyclesColor;
    public static int quarotiaColor;
    /**
     * Countdown text size captured the first time the view is built (0 means not captured), so
     * applyTextSize can restore it.
     */
    public static float baseTextSize;
    private static int textSizeSettingId = 3761559;
    // Sound management
    private static MediaPlayer player;
    /**
     * The four sound arrays each have six slots, indexed by the sound ids 0 to 5 that soundPath
     * also uses.
     */
    private static String[] soundPaths;
    private static int[] soundIds;
    private static boolean[] soundLoaded;
    private static boolean[] soundPlayed;
    private static SoundPool soundPool;
    private static SoundListener soundListener;
    /**
     * True once the player finished preparing. playSound uses the MediaPlayer path only after
     * that.
     */
    private static boolean beeperReady;
    /**
     * Tells SoundListener.onPrepared to start playback as soon as preparation ends; queueSound
     * clears it to preload silently.
     */
    private static boolean startOnPrepared;
    /**
     * Sound id last loaded or requested, or -1. queueSound uses it to skip preparing the same
     * sound twice.
     */
    private static int pendingSound = -1;
    private static MediaPlayer voicePlayer;
    /**
     * Playback volume from 0 to 1, taken from the "volume_ringtone" percentage, so 80 gives 0.8.
     */
    public static float volume = 1.0F;
    /**
     * Music track last chosen by refreshTitle, or null. A new track is loaded only when it differs
     * from this.
     */
    private static String pendingTitle;
    private static Preferences voiceSettings;
    /**
     * TickTask is posted to this shared handler, and its view updates run wherever that handler
     * delivers them.
     */
    private final Handler handler = BaseScreen.handler;
    /**
     * One TickTask object reused for every tick.
     */
    final TickTask ticker = new TickTask();
    /**
     * Thread.start may run only once per thread, so this flag lets start() be called again to
     * chain settings without starting the thread twice.
     */
    private boolean threadNotStarted = true;

    /**
     * Private constructor for WorkoutTimer.
     * <p>
     * Initializes the WorkoutTimer with the provided root view and sets up all
     * necessary UI components, sound management, and workout state variables.
     * </p>
     *
     * @param rootView The root ViewGroup containing the workout timer UI elements
     */
    private WorkoutTimer(ViewGroup rootView) {
        // Kept static so the static helpers can find views without the instance.
        WorkoutTimer.rootView = rootView;
        running = false;
        TextSpeaker.clearQueue();
        // Zeroed so start can tell which colors loadColorFor filled and default the rest.
        quarotiaColor = cyclesColor = restColor = workColor = prepareColor = 0;
        // Initialize UI components and sound system
        if (QuarotiaActivity.portrait){
            countdownText = (SimpleText) rootView
                    .findViewById(R.id.countdown);
            message = (TextView) rootView.findViewById(R.id.msg);
            progressWheel = (ProgressWheel) rootView.findViewById(R.id.progress);
        }else{
            countdownText = (SimpleText) rootView
                    .findViewById(R.id.countdown_landscape);
            message = (TextView) rootView.findViewById(R.id.msg_landscape);
            progressWheel = (ProgressWheel) rootView.findViewById(R.id.progress_landscape);
        }
        progressWheel .setBarColor(0xFFE71D1D);
        totalTimeText = (SimpleText) rootView.findViewById(R.id.total_time_bottom);
        elapsedText = (SimpleText)rootView.findViewById(R.id.total_time_bottom_1);
        elapsedText.enableZeroPadding();
        elapsedText.setText(0);
        displayedMinutes = -1;
        // A missing or unreadable font asset is logged and the default typeface stays.
        try {
            Typeface font = Typeface.createFromAsset(BaseScreen.activity.getAssets(),
                    "fonts/simple.ttf");
            if (font != null) countdownText.setTypeface(font);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // Captured only while baseTextSize is 0, so a rebuilt view keeps the first size until
        // initCollections resets it.
        if (baseTextSize == 0) baseTextSize = countdownText.getTextSize();
        applyTextSize(false);
        message.setText(getLabel(R.string.prepare));
        tickCount = 0;
        phase = 1;
        AdvancedUtils.migrateAdvanced();
        loadMusicChoice(false);
        countdownNotifier = null;
        // Drops the old voice player; initVoice creates a fresh one when voice is enabled.
        voicePlayer = resetPlayer(voicePlayer, true);
        firstStart = true;
        soundName = QuarotiaDatabase.getCurrentSettingName();
        currentPreset = QuarotiaDatabase.currentSettingId;
        pendingRecord = false;
        needsRefresh = true;
        // Stops any spinner left from an earlier instance before new phases start.
        controlSpinner(3, false);
        workoutCounter = 0;
        BaseScreen.setBackgroundById(rootView, R.id.stopwatch_control_layout,
                BaseScreen.makeRoundedBackground(0x80000000, 1.0F, 0xFFFFFF, 5.0F));
        // Clears per-second speech data from an earlier run. savedMessages and friends must
        // already exist, so initCollections has to run first.
        if (savedCounts != null)
            for (int i = 0; i < savedCounts.length; ++i)
                savedCounts[i] = 0;
        savedMessages.clear();
        savedSounds.clear();
        playedTabatas.clear();
    }

    /**
     * Configure MediaPlayer with asset file.
     * @param id Sound asset identifier
     */
    private static void setAssetSource(int id) {
        // Fallback data source using the built-in asset for the id. The descriptor is closed right
        // after setDataSource, which keeps its own reference to the file.
        try {
            AssetManager assetManager = BaseScreen.activity.getAssets();
            AssetFileDescriptor fd = assetManager.openFd(soundPath(id));
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                    fd.getLength());
            fd.close();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Play sound asynchronously.
     * @param soundId Sound to play
     */
    public static void playSoundAsync(final int soundId) {
        // Runs on a new thread so loading or playing never blocks the caller. It resets the player
        // first, which drops anything queueSound preloaded.
        new Thread() {
            @Override
            public void run() {
                try {
                    resetPlayer(player, false);
                    // Sound not in the pool: prepare it in the MediaPlayer with startOnPrepared
                    // set, so SoundListener starts it once ready.
                    if (soundIds[soundId] == -1) {
                        pendingSound = soundId;
                        startOnPrepared = true;
                        prepareSound(soundId);
                    } else {
                        // Pool sound: same volume on both channels, priority 1, no loop, normal
                        // rate.
                        soundPool.play(soundIds[soundId], volume, volume, 1, 0,
                                1.0f);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }.start();
    }

    /**
     * Queue sound to play.
     * @param soundId Sound to queue
     */
    public static void queueSound(final int soundId) {
        // Preloads a sound into the MediaPlayer without playing it, so a later playSound can start
        // it at once. Calling it again for the sound already pending does nothing.
        if (soundIds[soundId] == -1) {
            if (pendingSound != soundId) {
                resetPlayer(player, false);
                beeperReady = false;
                startOnPrepared = false;
                pendingSound = soundId;
                // Marks one prepared, unplayed copy; playSound clears it when it starts that copy.
                soundPlayed[soundId] = true;
                prepareSound(soundId);
            }
        } else {
            pendingSound = soundId;
        }
    }

    /**
     * Announce countdown timer value.
     * @param seconds Countdown seconds
     */
    public static void announceCountdown(int seconds) {
        // Countdown beep (sound 0) for prepare phases 1 and 5. With countdownLimit 3 in range mode
        // it beeps at 3, 2 and 1, never at 0; otherwise it beeps only at 3.
        if (countdownEnabled) {
            if (rangeCountdown) {
                if (seconds <= countdownLimit && (seconds > 0 || !restAnnounce)) {
                    if (seconds > 0) playSound(0);
                }
            } else if (seconds == countdownLimit) {
                playSound(0);
            }
        }
    }

    /**
     * Record completed Quarotia workout.
     */
    public static void recordQuarotia() {
        // The stored duration is the sum of the four phase counters, for example 10 + 160 + 70 + 0
        // = 240 seconds.
        recordingEnabled = true;
        GregorianCalendar pastCal = new GregorianCalendar();
        int year = pastCal.get(Calendar.YEAR);
        int month = pastCal.get(Calendar.MONTH);
        int day = pastCal.get(Calendar.DAY_OF_MONTH);
        WorkoutStats.addSession(pastCal, prepareSeconds + workSeconds + restSeconds + coolDownSeconds);
        long entryId;
        int seconds;
        try {
            // Before the record migration flag equals 1, the day goes into a plain text file as
            // "year month day" with a 0-based month, and nothing else is stored. showCalendar
            // reads the same file.
            if (Preferences.system().readInt("record_migrate", 0) != 1) {
                File f2 = new File(BaseScreen.getDirectory("dir_my_quarotia"), "my.quarotia");
                BufferedWriter bwr = new BufferedWriter(new FileWriter(f2, true));
                bwr.write(year + " " + month + " " + day + "\n");
                bwr.close();
                return;
            }
            // -- Save the Quarotia into the DailyCalendar DB --
            JournalDatabase dlyDb = new JournalDatabase(BaseScreen.activity);
            dlyDb.recordDay(year, month, day);
            dlyDb.close();
            String icon = QuarotiaDatabase.getIcon();
            if (icon != null) {
                DailyDatabase dailyDb = new DailyDatabase(BaseScreen.activity);
                dailyDb.setIcon(pastCal, icon);
                dailyDb.close();
            }
            // In legacy mode the classic calendar reads its day counts and icons from
            // QuarotiaDatabase, so the entry and its running time are saved there instead.
            if (QuarotiaDatabase.legacyMode) {
                HistoryEntryEditor.addEntry(pastCal, prepareSeconds + workSeconds + restSeconds + coolDownSeconds);
                return;
            }
            try {
                DailyDetailDatabase dailyDetail = new DailyDetailDatabase(BaseScreen.activity);
                entryId = dailyDetail.insertEntry(pastCal, icon);
                dailyDetail.close();
                // insertEntry returning -1 means no row was written, so no running time is stored.
                if (entryId == -1L)
                    return;
                seconds = prepareSeconds + workSeconds + restSeconds + coolDownSeconds;
            } catch (Exception e) {
                ErrorLogger.log(e);
                return;
            }
        } catch (Exception e) {
            // Any failure before the entry exists ends recording quietly.
            return;
        }
        try {
            // -- Save the time this entry was running for --
            ConfigDatabase cdb1 = new ConfigDatabase();
            // The running time is stored as text under "dlptt_" plus the entry id, for example
            // "dlptt_12" with value "240".
            cdb1.setConfig("dlptt_" + entryId, "" + seconds);
            cdb1.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialize voice announcement system.
     */
    private static void initVoice() {
        // Voice is turned on if any cycle from 0 to cycleTotal has its on/off flag under soundDir;
        // the scan stops at the first one.
        try {
            String sharedKey = "voice_987pref_150607";
            voiceSettings = new Preferences(sharedKey);
            int i = 0;
            for (; i <= cycleTotal; ++i) {
                if (voiceSettings.getBool(soundDir + "_onoff_" + i)) {
                    voiceEnabled = true;
                    break;
                }
            }
            if (voiceEnabled) {
                voiceReady = true;
                try {
                    // The instance is the completion and prepared listener, so playVoiceCue only
                    // needs prepareAsync and onPrepared starts playback.
                    voicePlayer = new MediaPlayer();
                    voicePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    voicePlayer.setOnCompletionListener(instance);
                    voicePlayer.setOnPreparedListener(instance);
                    voicePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                } catch (Exception e) {
                    // If the player cannot be built, voice is switched off for this run.
                    voicePlayer = resetPlayer(voicePlayer, true);
                    voiceReady = false;
                }
                if (!voiceReady) {
                    voiceEnabled = false;
                }
            } else
                voicePlayer = resetPlayer(voicePlayer, true);
        } catch (Exception e) {
            voiceEnabled = false;
            voicePlayer = resetPlayer(voicePlayer, true);
        }
    }

    /**
     * Helper to refresh audio title.
     */
    private static void refreshTitle(int mode, int quarotiaNum, int cycleNum) {
        // mode follows the update types: 1 prepare, 2 work, 3 rest, 6 cool down. Any other mode
        // picks no track.
        String track = null;
        switch(mode){
            case 3: {
                track = AdvancedUtils.getStringForIndexes(1470803327789L, quarotiaNum, cycleNum);
                break;
            }
            case 2: {
                track = AdvancedUtils.getStringForIndexes(1470803248656L, quarotiaNum, cycleNum);
                break;
            }
            case 1: {
                // The first Quarotia's prepare phase clears the title and turns on looping before
                // its track is chosen.
                if (quarotiaNum == 1){
                    pendingTitle = null;
                    MusicPlayerManager.setLooping(true);
                }
                track = AdvancedUtils.getStringForIndexes(1470815627527L, quarotiaNum, 0);
                break;
            }
            case 6: {
                track = AdvancedUtils.getStringForIndexes(1470815666406L, 0, 0);
                break;
            }
        }
        // With no track for this phase, music started for an earlier title is released. A
        // different track is loaded and resumed, and the same track keeps playing undisturbed.
        String current = pendingTitle;
        if (track == null){
            if (current != null && MusicPlayerManager.isPlaying())
                MusicPlayerManager.releasePlayer(false);
            pendingTitle = track;
        }else if (!track.equals(current)){
            pendingTitle = track;
            MusicPlayerManager.ensurePlayer();
            MusicPlayerManager.loadTrack(track);
            MusicPlayerManager.resume();
        }
    }

    /**
     * Update music playback for workout phase.
     */
    public static void updateMusic(final int type, final int currentQuarotia, final int currentCycle,  final boolean forced) {
        // Runs on a new thread. It goes ahead only when the music flag is set and the user is not
        // playing music by hand, or when forced as cool down does.
        new Thread() {
            @Override
            public void run() {
                try {
                    if (QuarotiaSettings.hasFlag(1470577674112L) && !MusicPlayerManager.isPlayingManually() || forced) {
                        // Per-phase titles are used when cycle music is on or the call is forced;
                        // otherwise one playlist runs across phases.
                        if (isCycleMusicOn() || forced) {
                            refreshTitle(type, currentQuarotia, currentCycle);
                        } else {
                            File file = QuarotiaSettings.getRecordFile(1470631458781L);
                            if (file.exists()) {
                                if (MusicPlayerManager.isPlaying()) {
                                    // While the playlist plays, play mode 1 pauses it on work, 0
                                    // pauses it on rest, and -2 (unset) never pauses.
                                    int j = getPlayMode();
                                    if (j != -2) {
                                        boolean bst = false;
                                        if (j == 1)
                                            bst = (type == 2);
                                        else if (j == 0)
                                            bst = (type == 3);
                                        if (bst) {
                                            cuePending = true;
                                            MusicPlayerManager.pause();
                                        }
                                    }
                                } else if (MusicPlayerManager.isStarted()) {
                                    // A started but paused playlist resumes only if this code
                                    // paused it.
                                    if (cuePending){
                                        cuePending = false;
                                        MusicPlayerManager.resume();
                                    }
                                }else {
                                    // Not started yet: start mode 0 starts on prepare. Start mode
                                    // 1 starts on work when play mode is -2 or 0, and on rest when
                                    // it is 1. Play mode -1 never starts.
                                    int mode = getSoundMode();
                                    boolean vTrue = false;
                                    if (mode == 0) vTrue = (type == 1);
                                    else if (mode == 1){
                                        int playMode = getPlayMode();
                                        if (type == 2){
                                            vTrue = (playMode == -2 || playMode == 0);
                                        }else if (type == 3) vTrue = (playMode == 1);
                                    }
                                    if (vTrue && getPlayMode() != -1){
                                        cuePending = false;
                                        MusicPlayerManager.setPlayMode(QuarotiaSettings.recordExists(1470633547185L)?1:0);
                                        MusicPlayerManager.setLooping(false);
                                        MusicPlayerManager.startPlaylist(file, getMusicIndex(), true);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }.start();
    }

    /**
     * Set countdown layout background.
     * @param resourceId Background resource ID
     */
    private static void setCountdownBackground(int resourceId) {
        // Text turns near-white on the black background and black on every other one, so it stays
        // readable.
        try {
            View range = rootView;
            int layoutId = QuarotiaActivity.portrait ? R.id.countdown_layout : R.id.countdown_layout_landscape;
            range.findViewById(layoutId).setBackgroundResource(resourceId);
                if (resourceId == R.drawable.z_black) countdownText
                        .setTextColor(0xFFF7F7F7);
                else
                    countdownText.setTextColor(0xFF000000);
        } catch (Exception e1) {
            ErrorLogger.log(e1);
        }
    }

    /**
     * Update stopwatch display and progress.
     */
    private static void updateStopwatch() {
        try {
            // Mode is read on the calling thread because countDown and the progress style below
            // depend on it at once. The database work runs on a worker thread that reads the
            // shared fields when it runs.
            final int currentMode = QuarotiaDatabase.getWorkCount(cycleIndex, setIndex, phase, customPlan);
            new Thread() {
                @Override
                public void run() {
                    int cycleNum = cycleNumber;
                    int setNum = setIndex;
                    int counter = setIndex;
                    final int cycleNum2 = cycleIndex;
                    final int setNum3 = setIndex;
                    final boolean isLast = setNum3 == cycleTotal;
                    final boolean cond = cycleNum2 < totalSets;
                    // Custom plans also prepare a type-8 entry: speech for work, and a setting for
                    // prepare phases 1 and 5.
                    if (customPlan) {
                        int current = phase;
                        if (current == 2) {
                            QuarotiaDatabase.prepareSpeech(cycleNum2, setNum3, 8,
                                    cycleNum, true, currentMode);
                        }else if (current == 1 || current == 5) {
                            QuarotiaDatabase.getOrCreateSetting(cycleNum2, setNum3, current,
                                    8, cycleNum, true, currentMode);
                        }
                    }
                    int current = phase;
                    // The between-Quarotia prepare phase 5 is keyed by Quarotia index, and other
                    // phases by set index.
                    int partIndex = current == 5 ? cycleNum2 : setNum;
                    int type = 3;
                    // During rest the setting is built for the next work set, one index ahead.
                    if (current == 3) ++counter;
                    QuarotiaDatabase.prepareSpeech(cycleNum2, setNum3, current, partIndex, customPlan, currentMode);
                    prepareReady = QuarotiaDatabase.isActiveSlot(cycleNum2, setNum3,
                            phase, customPlan);
                    // On the last cycle of a Quarotia (outside prepare phases), the next setting is
                    // either for the next Quarotia (type 5 or stored type) or for cool down (type
                    // -1, nothing created below).
                    if (isLast && phase != 1 && phase != 5) {
                        // cond means more Quarotias follow this one, since cycleIndex is still
                        // below the Tabata count.
                        if (cond) {
                            // The next-Quarotia setting is created on work when rest is excluded,
                            // and on the between-Quarotia rest otherwise.
                            if (cycleAfterRest ? phase == 2 : phase == 7) {
                                type = customPlan ? 5
                                        : QuarotiaDatabase.getIntOrDefault(0, 2, 1);
                                cycleNum = quarotiaNumber + 1;
                            }
                        } else {
                            if (QuarotiaDatabase.isCoolEnabled() && phase != 6
                                    && (cycleAfterRest || phase == 9)) {
                                QuarotiaDatabase.getOrCreateSetting(0, 0, phase, 6, cycleNum, false, currentMode);
                            }
                            type = -1;
                        }
                    } else {
                        switch (phase) {
                            case 2:
                                type = 3;
                                break;
                            case 1:
                            case 3:
                            case 5:
                                type = 2;
                                break;
                            case 7:
                                type = customPlan ? 5
                                        : QuarotiaDatabase.getIntOrDefault(0, 2, 1);
                                break;
                            default:
                                type = -1;
                                break;
                        }
                    }
                    // Type -1 means nothing comes next in this Quarotia, so no setting is created.
                    if (type != -1) {
                        int key = QuarotiaDatabase.getOrCreateSetting(cycleNum2, counter, phase, type, cycleNum, customPlan, currentMode);
                        // In mode 1 with the between-Quarotia rest excluded, the key returned by
                        // the database is taken out of savedSounds.
                        if (currentMode == 1) {
                            if (cycleAfterRest)
                                savedSounds.remove(key);
                        }
                    }
                    beepPattern = QuarotiaDatabase.getLevelFlag(phase, cycleNum2, setNum3, customPlan);
                    // Pattern 4 also restarts its counter and reads its spacing from the second
                    // value of the slot pair.
                    if (beepPattern != 0) {
                        hasExtraSound = true;
                        if (beepPattern == 4) {
                            beepCount = 0;
                            beepEvery = QuarotiaDatabase.getSlotPair(phase, cycleNum2, setNum3, customPlan)[1];
                        }
                    } else {
                        hasExtraSound = false;
                    }
                }
            }.start();
            // Countdown mode hides the stopwatch controls and defaults to a tick-driven wheel (0).
            // Count-up mode shows them and defaults to the spinner (2).
            countDown = currentMode == 0;
            switch (currentMode) {
                case 0:
                    progressStyle = QuarotiaDatabase.getOrDefaultInt(currentMode, 0);
                    BaseScreen.applyVisibilityIds(View.GONE, rootView, R.id.stopwatch_control_layout);
                    break;
                default:
                    progressStyle = QuarotiaDatabase.getOrDefaultInt(currentMode, 2);
                    BaseScreen.applyVisibilityIds(View.VISIBLE, rootView, R.id.stopwatch_control_layout);
                    break;
            }
            progressWheel.setVisibility(progressStyle == 1 ? View.INVISIBLE : View.VISIBLE);
        } catch (Exception e1) {
            ErrorLogger.log(e1);
        }
    }

    /**
     * Reset workout cycle for new phase.
     */
    private static void resetCycle() {
        // Restarts the current Quarotia's opening phase, as skipPhase does when stepping back from
        // the first cycle. The first Quarotia also resets every Tabata counter.
        tickCount = 0;
        int totalTabatas = QuarotiaDatabase.getSetsCount();
        int msg;
        // Only the first Quarotia uses preparation time. Later Tabatas use the between-Quarotia rest.
        if (quarotiaNumber == 1) {
            // The first Quarotia starts with the preparation time.
            tabatasRemaining = totalTabatas;
            cycleNumber = quarotiaNumber = 1;
            cyclesRemaining = totalTabatas;
            msg = R.string.preparation;
        } else {
            msg = R.string.between_tabatas_rest;
            cycleNumber = 1;
        }
        int count;
        if (customPlan) {
            cycleTotal = AdvancedUtils.getCycleCount(quarotiaNumber);
            count = AdvancedUtils.getBetweenRest(quarotiaNumber);
        } else {
            // Plain plans look the length up by the label's string id: preparation for the first
            // Quarotia, between-Tabata rest for later ones.
            count = QuarotiaDatabase.getTypeCount(msg);
        }
        try {
            countdownText.setText(count + "");
        } catch (Exception e){
        }
        progressWheel.setBarColor(0xFFE71D1D);
        setCountdownBackground(prepareColor);
        message.setText(getLabel(R.string.prepare));
        // The phase is set to prepare after the screen text, so updateStopwatch below sees phase
        // 1.
        phaseDuration = count;
        phase = 1;
        clearMessage();
        updateMusic(1, quarotiaNumber, 1, false);
        updateStopwatch();
        controlSpinner(0, false);
    }

    /**
     * Read file into string.
     * @param file File to read
     * @return File contents or null
     */
    public static String readFile(File file) {
        // Each line is followed by "\n", so a non-empty file always comes back ending in a
        // newline. Any failure, including a missing file, returns null.
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();
            String line;
            String nl = "\n";
            while ((line = reader.readLine()) != null) {
                sb.append(line).append(nl);
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stop and release timer threads.
     */
    private void releasePlayers(){
        // The sound player is reset but kept for reuse; the voice player is released and its
        // reference dropped. Clearing running ends the thread loop.
        resetPlayer(player, false);
        voicePlayer = resetPlayer(voicePlayer, true);
        running = false;
        TextSpeaker.stop();
    }

    /**
     * Read file into a trimmed string.
     * @param file File to read
     * @return File contents or null
     */
    public static String readFileTrimmed(File file) {
        // Same as readFile but trimmed, so a one-line path or URL comes back without its trailing
        // newline.
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();
            String line;
            String nl = "\n";
            while ((line = reader.readLine()) != null) {
                sb.append(line).append(nl);
            }
            reader.close();
            return sb.toString().trim();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Set up next workout phase with visual updates.
     * @param phaseId Phase identifier
     * @param duration Duration in seconds
     * @param statusText Status text to display
     * @param seconds Seconds text
     * @param progressColor Progress bar color
     * @param bgResource Background resource ID
     */
    private static void setPhase(int phaseId, int duration,
                                 String statusText, String seconds, int progressColor, int bgResource) {
        // Every phase change goes through here: it stores the phase and length, redraws, then
        // refreshes database-driven settings and the spinner.
        phase = phaseId;
        phaseDuration = duration;
        countdownText.setText(seconds);
        progressWheel.setBarColor(progressColor);
        switch (phaseId) {
            case 2:
                // Counts work phases within the Quarotia; startWork zeroes it after a prepare
                // phase, so the first work of a Quarotia gets 1.
                setIndex++;
                try {
                    if (customPlan) {
                        // Custom plans can name a Quarotia, and that name replaces the work label;
                        // a null name or any failure keeps the label.
                        String quarotiaMsg = AdvancedUtils.getQuarotiaName(
                                quarotiaNumber, cycleNumber);
                        message.setText(quarotiaMsg == null ? statusText : quarotiaMsg);
                    } else {
                        message.setText(statusText);
                    }
                } catch (Exception e) {
                    message.setText(statusText);
                }
                break;
            default:
                message.setText(statusText);
        }
        setCountdownBackground(bgResource);
        // Must come after phase is stored, because updateStopwatch keys its lookups on the new
        // phase.
        updateStopwatch();
        if (timerThreadMode) {
            // Thread mode restarts the spinner now only when soundOn is off and the phase is not
            // rest; otherwise the next tick restarts it.
            if (!soundOn && phase != 3){
                controlSpinner(0, false);
            }else restartSpinner = true;
        } else {
            // Without thread mode, zeroing lastTickMillis and interrupting the sleeping thread
            // makes the new phase's first tick post almost at once.
            lastTickMillis = 0L;
            controlSpinner(0, false);
            try {
                instance.interrupt();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Release the MediaPlayer used for sounds.
     */
    static void releaseBeeper() {
        // After this, MediaPlayer sounds need createPlayer again before they can play.
        try {
            resetPlayer(player, true);
            soundListener = null;
            player = null;
        } catch (Exception e) {
        }
    }

    /**
     * Start workout cooldown phase.
     */
    private static void startCoolDown() {
        // Cool-down sound is id 5. The music call is forced so the cool-down track loads even when
        // music would otherwise be skipped.
        if (announceEnabled)
            playCoolDownCue();
        updateMusic(6, quarotiaNumber, 0, true);
        int count = QuarotiaDatabase.getDownTime(-1);
        message.setText(R.string.cool_down);
        tickCount = 0;
        --cycleNumber;
        // The cycle label reads "-" because cool down belongs to no cycle.
        setCycleText(R.id.cycle_value, R.id.cycle_value_landscape, "-");
        String msg = BaseScreen.activity.getString(R.string.cool_down);
        setPhase(6, count, msg, "-", 0xFFE71D1D,
                prepareColor);
        // Replaces the prepare background set by setPhase just before with the cool-down drawable.
        setCountdownBackground(R.drawable.state_cooldown);
    }

    /**
     * Reset MediaPlayer to initial state.
     * @param player MediaPlayer to reset
     * @return null
     */
    private static MediaPlayer resetPlayer(MediaPlayer player, boolean releaseIt){
        // Stops if playing, resets, and optionally releases; each step catches its own error so
        // later steps still run. It returns null so callers can write x = resetPlayer(x, true) and
        // drop a released player.
        if (player == null)
            return null;
        if (player.isPlaying()){
            try {
                player.stop();
            } catch (Exception e1) {
                ErrorLogger.log(e1);
            }
        }
        try {
            player.reset();
        } catch (Exception e1) {
            ErrorLogger.log(e1);
        }
        // Without release the player stays usable but idle, and needs a new data source and
        // prepare before it plays.
        if (releaseIt) {
            try {
                player.release();
            } catch (Exception e1) {
                ErrorLogger.log(e1);
            }
        }
        return null;
    }

    /**
     * Create and configure MediaPlayer for sounds.
     */
    static void createPlayer() {
        // Any old player is released first; the new one reports completion, preparing and errors
        // to a fresh SoundListener.
        player = resetPlayer(player, true);
        player = new MediaPlayer();
        soundListener = new SoundListener();
        player.setOnCompletionListener(soundListener);
        player.setOnPreparedListener(soundListener);
        player.setOnErrorListener(soundListener);
    }

    /**
     * Clearing the title makes the next refreshTitle reload its track even if it is the same one,
     * and looping is switched off.
     */
    public static void clearMessage(){
        pendingTitle = null;
        MusicPlayerManager.setLooping(false);
    }


    /**
     * Get application directory.
     * @param name Directory name
     * @param create Whether to create directory
     * @return Directory file or null
     */
    public static File getOrCreateDir(String name, boolean create) {
        // Uses the app's private directory mode; the folder is created only when asked. Any
        // exception returns null.
        try {
            File dir = BaseScreen.activity.getDir(name, 0);
            if (dir != null && !dir.exists() && create)
                dir.mkdir();
            return dir;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Announce rest countdown.
     * @param cycleValue Current countdown value
     */
    public static void announceQuarotia(int cycleValue) {
        // Rest-phase cue (sound 4). When sound 4 is not in the pool it is preloaded 1 or 2 seconds
        // early: with announceLimit 3 it is queued at 5 and 4, then in range mode it plays at 3, 2
        // and 1.
        if (quarotiaAnnouncing) {
            final int offSet = cycleValue - announceLimit;
            if (soundIds[4] == -1){
                if (offSet <= 2 && offSet > 0){
                    queueSound(4);
                }
            }
            if (rangeAnnounce) {
                if (cycleValue <= announceLimit && cycleValue > 0) {
                    playSound(4);
                }
            } else {
                // Outside range mode it plays once at exactly announceLimit; a limit of 0 plays
                // only when restAnnounce is off.
                if (cycleValue == announceLimit) {
                    if (cycleValue > 0 || !restAnnounce) playSound(4);
                }
            }
        }
    }

    /**
     * Finish Quarotia workout and show results.
     */
    private static void finishQuarotia() {
        // Steps cycleNumber back from one past the last cycle, marks the workout finished (phase
        // 4), plays the end cue and stops the ticker loop.
        try {
            --cycleNumber;
            phase = 4;
            if (announceEnabled)
                playRestCue();
            countdownText.setText("-");
            countdownNotifier = null;
            voicePlayer = resetPlayer(voicePlayer, true);
            running = false;
            WellDoneDialog welldone;
            // With the stored default entry present, the workout goes through
            // WellDoneDialog.onClose and the activity reset, and recordQuarotia is not called
            // here. Otherwise the activity resets, the workout is recorded, and the calendar opens
            // as a new entry.
            if (DefaultRecords.hasDefaultEntry(1472013378448L)){
                welldone = new WellDoneDialog();
                welldone.onClose();
                QuarotiaActivity myActivity_ = (QuarotiaActivity) BaseScreen.activity;
                myActivity_.resetAll();
            }else{
                QuarotiaActivity myActivity_ = (QuarotiaActivity) BaseScreen.activity;
                myActivity_.resetAll();
                recordQuarotia();
                showCalendar(true);
            }
        } catch (Exception e) {
            // On any failure the dialog path is tried so the activity still resets.
            try {
                WellDoneDialog welldone = new WellDoneDialog();
                welldone.onClose();
                QuarotiaActivity myActivity_ = (QuarotiaActivity) BaseScreen.activity;
                myActivity_.resetAll();
            } catch (Exception e1) {
                ErrorLogger.log(e1);
            }
            ErrorLogger.log(e);
        }
    }

    /**
     * Skip to next or previous phase manually.
     * @param forward True for forward, false for backward
     */
    public static void skipPhase(boolean forward) {
        // Skipping forward starts the next phase at once. Skipping back steps one cycle back, and
        // from the first cycle it restarts the Quarotia's preparation.
        try {
            // Speech is made interruptible and the spinner and wheel are stopped before any phase
            // change.
            TextSpeaker.interruptible = true;
            controlSpinner(3, false);
            progressWheel.setProgress(0);
            final QuarotiaActivity myActivity = (QuarotiaActivity) BaseScreen.activity;
            myActivity.ensureRunning();
            if (forward) {
                tickCount = 0;
                // Queued per-second speech is flushed with index -1 before leaving the phase.
                TextSpeaker.queueSpeech(savedSounds, -1, savedCounts);
                // Forward mirrors TickTask's zero-second transitions; phase 4 (finished) has no
                // next step.
                switch (phase) {
                    case 9:
                        startCoolDown();
                        break;
                    case 6:
                        finishOrContinue();
                        break;
                    case 1:
                    case 3:
                    case 5:
                        startWork();
                        break;
                    case 2:
                        nextRestOrEnd();
                        break;
                    case 7:
                        nextQuarotia();
                        break;
                    default:
                        break;
                }
            } else if (cycleNumber <= 1) {
                // From work in the first cycle, cycleNumber drops to 0 before resetCycle, which
                // sets it back to 1.
                if (phase == 2) {
                    tickCount = 0;
                    cycleNumber--;
                }
                resetCycle();
            } else {
                // Example: from work in cycle 3, cycleNumber drops to 2, and nextRestOrEnd raises
                // it back to 3, so the rest before cycle 3 restarts.
                tickCount = 0;
                cycleNumber--;
                // Custom plans recompute work and rest for the new cycle number before the phase
                // restarts.
                if (customPlan)
                    updateCycleCounts();
                switch (phase) {
                    case 1:
                    case 3:
                        // From rest, setIndex is lowered so setPhase's increment lands on the work
                        // set just finished, which then replays.
                        if (phase == 3) setIndex--;
                        startWork();
                        break;
                    case 2:
                        setIndex--;
                        nextRestOrEnd();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Store the flag read by isMusicEnabled.
     *
     * @param enabled True to enable, false to disable
     */
    public static void setMusicEnabled(boolean enabled) {
        // Any storage error is swallowed.
        try{
            QuarotiaSettings.recordFlag(1470577674112L, enabled);
        }catch (Exception ex){
        }
    }

    /**
     * Safely set background resource.
     */
    private static void setBackgroundSafe(View target, int resourceId) {
        try {
            target.setBackgroundResource(resourceId);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Load workout cue from file.
     * @param cueTableId Cue table ID
     * @param cueName Cue directory name
     * @param setIndex Set index
     * @return Cue text or null
     */
    public static String loadCueText(int cueTableId, String cueName,
                                     int setIndex) {
        // Cue text comes from one of three sources: the set name in legacy mode, the per-name
        // folder before the v2 flag is set, or the shared v2 folder after it. The result is null
        // when cueName is null or nothing matches.
        if (cueName != null) {
            if (QuarotiaDatabase.legacyMode) {
                if (cueTableId >= 0) {
                    return QuarotiaDatabase.getNameOfSet(cueTableId, setIndex);
                }
            } else {
                if (!Preferences.isFlagSet("action_v2_mi680360126")){
                    // Before the v2 flag, the file is named by set index inside the folder named
                    // cueName.
                    return readFile(new File(getOrCreateDir(cueName, false), "" + setIndex));
                }
                File subAct = getOrCreateDir("act_v2_5463782910dir_20150605", true);
                File file = new File(subAct, cueName);
                if (file.exists() && file.isDirectory()){
                    file = new File(file, ""+setIndex);
                    if (file.exists()){
                        return readFile(file);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Set layout weight for portrait mode.
     */
    private static void setWeightLayout(View parentContainer) {
        // Portrait only. A parent without LinearLayout parameters throws a cast error, which is
        // ignored.
        try {
            // Cycle indicator weight
            if (QuarotiaActivity.portrait&&parentContainer!=null){
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parentContainer
                        .getLayoutParams();
                params.weight = 2.0f;
                parentContainer.setLayoutParams(params);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Store the flag read by isCycleMusicOn.
     */
    public static void setCycleMusicOn(boolean enabled) {
        QuarotiaSettings.recordFlag(1470630788116L,
                enabled);
    }

    /**
     * Release sound pool resources.
     */
    static void releaseSoundPool() {
        // The player is released too, so sounds need initSounds or createPlayer before playing
        // again.
        player = resetPlayer(player, true);
        try {
            soundPool.release();
            soundPool = null;
        } catch (Exception e) {
        }
    }

    /**
     * Set the pending audio title.
     */
    public static void setTitle2(String title) {
        pendingTitle = title;
    }

    /**
     * Set background by resource name.
     */
    public static int setBackgroundByName(TextView target, String name) {
        // Looks up a drawable named "z_" plus the name, so "teal" becomes z_teal. It returns the
        // id, or 0 when none exists, and applies it only when found and the view is not null.
        try {
            String dn = "z_" + name;
            int id = BaseScreen.activity.getResources().getIdentifier(dn,
                    "drawable", BaseScreen.activity.getPackageName());
            if (id != 0) {

                if (target != null)
                    target.setBackgroundResource(id);
            }
            return id;
        } catch (Exception e1) {
            return 0;
        }
    }

    // -- Control the workout spinner: 0 start, 1 pause, 2 resume, 3 stop --
    private static void controlSpinner(int actionType, boolean skip) {
        // Only progress style 2 uses the animator; any other style just cancels an animator that
        // is still running.
        try {
            if (progressStyle == 2) {
                switch (actionType) {
                    case 0:
                        restartSpinner = false;
                        try {
                            if (spinAnimator != null)
                                spinAnimator.cancel();
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                        // A new 0 to 360 animator each start. Counting down, one sweep lasts the
                        // whole phase, so a 20-second phase takes 20000 ms. Counting up, it
                        // repeats one-second sweeps.
                        spinAnimator = ValueAnimator.ofFloat(0, 360);
                        if (countDown)
                            spinAnimator.setDuration(1000 * phaseDuration);
                        else {
                            spinAnimator.setDuration(1000);
                            spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
                        }
                        spinAnimator.addUpdateListener(instance);
                        spinAnimator.setInterpolator(new LinearInterpolator());
                        spinAnimator.start();
                        break;
                    case 1:
                        spinAnimator.pause();
                        break;
                    case 2:
                        spinAnimator.resume();
                        break;
                    case 3:
                        spinAnimator.cancel();
                }
            } else if (spinAnimator != null) {
                if (spinAnimator.isRunning())
                    spinAnimator.cancel();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The stored path names the preferences of the current setting; without one the system
     * preferences are used.
     */
    public static Preferences currentSettings() {
        Preferences store = Preferences.system();
        String path = store.getString("current_settting_quarotia", null);
        if (path == null) return store;
        return new Preferences(path);
    }

    /**
     * Start sound pool loader for audio resources.
     */
    public static void startSoundLoader() {
        // Clears the pending id so queueSound prepares again after the loader fills the pool ids.
        pendingSound = -1;
        new SoundLoader(soundPaths, soundLoaded, soundPool,
                soundIds).start();
    }

    /**
     * Get asset path for sound ID.
     */
    private static String soundPath(int id) {
        // Ids 0 and 4 share one file and ids 2 and 5 share another; any other id gives null.
        String path = null;
        switch (id) {
            case 0:
                path = "sound/gong-played1.mp3";
                break;
            case 1:
                path = "sound/roll-finish1.mp3";
                break;
            case 3:
                path = "sound/trumpet1.mp3";
                break;
            case 2:
            case 5:
                path = "sound/gong-played2.mp3";
                break;
            case 4:
                path = "sound/gong-played1.mp3";
                break;
        }
        return path;
    }

    // Show the Calendar
    public static void showCalendar(final boolean isNewEntry) {
        // After migration the day calendar view is used. Otherwise the text file written by
        // recordQuarotia is shown in a read-only multi-select calendar.
        if (Preferences.system().readInt("record_migrate", 0) == 1) {
            View target = new View(BaseScreen.activity);
            target.setId(R.id.calendar);
            DailyCalendarView dcv = new DailyCalendarView();
            dcv.onClose();
        } else {
            try {
                File f2 = new File(BaseScreen.getDirectory("dir_my_quarotia"), "my.quarotia");
                List<Date> dates = new ArrayList<Date>();
                Date firstDate = null;
                if (f2.exists()) {
                    try {
                        BufferedReader br = new BufferedReader(new FileReader(f2));
                        String line;
                        Set<String> datesArr = new HashSet<String>();
                        while ((line = br.readLine()) != null) {
                            String tmps[] = line.split("\\s+");
                            // Lines without exactly three fields are skipped. A non-numeric field
                            // throws outside the IOException catch, so the outer catch ends the
                            // method without a dialog.
                            if (tmps.length != 3) continue;
                            // GregorianCalendar also counts months from 0, which matches how
                            // recordQuarotia wrote them.
                            Calendar cal = new GregorianCalendar(Integer.valueOf(tmps[0]),
                                    Integer.valueOf(tmps[1]), Integer.valueOf(tmps[2]));
                            // Duplicate lines are counted once, so the title count is the number
                            // of distinct days.
                            if (datesArr.add(line)) {
                                dates.add(cal.getTime());
                            }
                        }
                        Collections.sort(dates, new Comparator<Date>() {
                            @Override
                            public int compare(Date lhs, Date rhs) {
                                return lhs.compareTo(rhs);
                            }
                        });
                        br.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    // The calendar starts at the earliest recorded day, or yesterday when there is
                    // none, and ends two days after today.
                    if (dates.size() != 0) {
                        firstDate = dates.get(0);
                    } else {
                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DATE, -1);
                        firstDate = cal.getTime();
                    }
                } else {
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, -1);
                    firstDate = cal.getTime();
                }
                Calendar cal2 = Calendar.getInstance();
                cal2.add(Calendar.DATE, 2);
                final View v = BaseScreen.activity.getLayoutInflater().inflate(R.layout.calendar_old, null, false);
                CalendarPickerView cp = (CalendarPickerView) v;
                cp.init(firstDate, cal2.getTime())
                        .inMode(CalendarPickerView.SelectionMode.MULTIPLE).displayOnly().withSelectedDates(dates);
                String name = BaseScreen.activity.getString(R.string.my_quarotia);
                Dialog dialog = new AlertDialog.Builder(BaseScreen.activity)
                        .setTitle(name + " (" + dates.size() + ")")
                        .setView(v)
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The rating prompt follows a new entry only while the stored
                                // answer is still 0.
                                if (isNewEntry) {
                                    Preferences store = Preferences.system();
                                    if (store.getOrCreateInt(R.string.rate_this_app, 0) == 0)
                                        showRateDialog(BaseScreen.activity);
                                }
                            }
                        }).create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        final CalendarPickerView cal = (CalendarPickerView) v;
                        // fixDialogDimens runs after the dialog is shown, once its window exists.
                        cal.fixDialogDimens();
                    }
                });
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                layoutParams.windowAnimations = R.style.DialogAlpha;
                dialog.show();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Get directory by name.
     */
    public static File getDirectory(String name) {
        // Like getOrCreateDir but always creates the folder; failure returns null.
        try {
            File file = BaseScreen.activity.getDir(name, 0);
            if (file != null && !file.exists())
                file.mkdir();
            return file;
        } catch (Exception e3) {
            return null;
        }
    }

    /**
     * Show rate dialog.
     */
    private static void showRateDialog(final Context context) {
        // "Rate now" stores 1 and opens this package's store page, and "No thanks" stores -1;
        // either nonzero value stops future prompts. "Later" stores nothing, so the prompt returns
        // after the next new entry.
        final Preferences store = Preferences.system();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.rate_this_app);
        builder.setMessage(R.string.rta_dialog_message);
        builder.setPositiveButton(R.string.rate_now,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        store.saveResourceValue(R.string.rate_this_app, 1);
                        String packageName = context.getPackageName();
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id="
                                        + packageName));
                        context.startActivity(intent);
                        dialog.dismiss();
                    }
                });
        builder.setNeutralButton(R.string.rate_later,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.no_thanks,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        store.saveResourceValue(R.string.rate_this_app, -1);
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Get directory for image files.
     * @param name Directory name
     * @param setIndex Set index
     * @param create Whether to create
     * @return Directory file or null
     */
    public static File getImageDir(String name, int setIndex, boolean create) {
        // Returns the set's image folder only when the timer's folder already exists. The set
        // folder is created only on request, and otherwise the result is null.
        try {
            File subAct = getDirectory("act_img_20151228");
            File file = new File(subAct, name);
            if (file.exists()){
                file = new File(file, ""+setIndex);
                if (!file.exists()&&create)
                    file.mkdir();
                if (file.exists())
                    return file;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return null;
    }

    /**
     * Play cool down cue.
     */
    public static void playCoolDownCue() {
        playSoundAsync(5);
    }

    /**
     * Get highest image index for timer.
     * @param name Timer name
     * @param setIndex Set index
     * @return Highest index or -1
     */
    public static int maxImageIndex(String name, int setIndex) {
        // Largest numeric file name in the set's image folder: files 0, 1 and 4 give 4. Names that
        // are not numbers are logged and skipped, and an empty or missing folder gives -1.
        int idx = -1;
        try {
            File file = WorkoutTimer.getImageDir(name, setIndex, false);
            if (file != null) {
                String[] names = file.list();
                if (names != null) {
                    for (String str : names) {
                        try {
                            int val = Integer.valueOf(str);
                            if (val > idx) idx = val;
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return idx;
    }

    /**
     * Play the cue used at the end of the workout.
     */
    public static void playRestCue() {
        // Sound 3 plays only when the start cue setting is on.
        if (startCueEnabled)
            playSoundAsync(3);
    }

    /**
     * Load cue content from book/image.
     * @param tableId Table ID (optional)
     * @param timerName Timer name
     * @param setIndex Set index
     * @param lineIndex Line index
     * @return Cue text or null
     */
    public static String loadImageText(int tableId, String timerName,
                                       int setIndex, int lineIndex) {
        // Legacy mode takes line lineIndex of the set's note, resolving the id by name when it is
        // -1. Otherwise it reads the first trimmed line of the file named lineIndex.
        // loadAndPlayTitle treats the result as an image file path.
        try {
            String cueText = null;
            if (QuarotiaDatabase.legacyMode) {
                if (tableId == -1) {
                    tableId = QuarotiaDatabase.findIdByName(timerName);
                }
                if (tableId >= 0) {
                    String markupText = QuarotiaDatabase.getNoteRaw(tableId,
                            setIndex);
                    if (markupText != null) {
                        String[] lines = QuarotiaDatabase.splitLines(markupText);
                        if (lineIndex < lines.length) {
                            cueText = lines[lineIndex];
                        }
                    }
                }
            } else {
                File file = getDirectory("act_img_20151228");
                file = new File(file, timerName);
                if (file.exists()){
                    File file2 = new File(file, ""+setIndex);
                    if (file2.exists()){
                        File file3 = new File(file2, ""+lineIndex);
                        if (file3.exists()){
                            cueText = readFirstLine(file3);
                        }
                    }
                }
            }
            return cueText;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    /**
     * Convert dimension resource value to DP.
     * @param resId Dimension resource ID
     * @return Value in DP
     */
    public static int dimensionToDp(int resId) {
        // Pixels divided by screen density, truncated: 48 px at density 2 gives 24. On failure it
        // returns the raw pixel size, and that call can fail again.
        final Resources resources = BaseScreen.resources;
        float dp;
        try {
            float pixels = resources.getDimensionPixelSize(resId);
            final DisplayMetrics metrics = resources.getDisplayMetrics();
            dp = pixels / metrics.density;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return resources.getDimensionPixelSize(resId);

        }
        return (int) dp;
    }

    /**
     * Attach the timer to a root view, creating the instance if needed.
     *
     * @param rootView The root ViewGroup containing the workout timer UI elements
     * @param forceNew Whether to force creation of a new instance
     */
    public static void attach(ViewGroup rootView, boolean forceNew) {
        // An existing instance always loses its players, even when it is kept; a new one is built
        // only when none exists or one is forced.
        if (instance != null) instance.releasePlayers();
        if (instance == null || forceNew) {
            instance = new WorkoutTimer(rootView);
        }
    }

    /**
     * Prepare sound with fallback handling.
     * @param soundId Sound ID to prepare
     */
    private static void prepareSound(int soundId){
        // Source order: an existing file, then a "sound/" asset, then an http URL while online,
        // then the built-in asset for the id. prepareAsync finishes in SoundListener.onPrepared.
        try {
            String resPath = soundPaths[soundId];
            resetPlayer(player, false);
            if (new File(resPath).exists()) {
                player.setDataSource(resPath);
            } else {
                try {
                    if (resPath.startsWith("sound/")) {
                        AssetManager assetManager = BaseScreen.activity.getAssets();
                        AssetFileDescriptor fd = assetManager.openFd(resPath);
                        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                                fd.getLength());
                        fd.close();
                    } else if (resPath.startsWith("http") && BaseScreen.isOnline(false)){
                        player.setDataSource(resPath);
                    } else {
                        setAssetSource(soundId);
                    }
                } catch (Exception e2) {
                    ErrorLogger.log(e2);
                    setAssetSource(soundId);
                }
            }
            player.prepareAsync();
        } catch (Exception e) {
            // If anything fails, the player is reset and the built-in asset is prepared instead.
            ErrorLogger.log(e);
            resetPlayer(player, false);
            setAssetSource(soundId);
            player.prepareAsync();
        }
    }

    /**
     * Get stored music play mode.
     * @return Play mode, -2 if not set
     */
    public static int getPlayMode(){
        return QuarotiaSettings.readIntRecordOr(1470590246609L, -2);
    }

    /**
     * Get localized string for resource ID.
     */
    public static String getLabel(int id) {
        // Labels for prepare, work, rest, cycles and Tabatas can be customised through StringStore
        // slots 0 to 4. If the lookup fails, fixed English words are used, and "" for any other
        // id.
        try {
            if (id == R.string.workout || id == R.string.work)
                return StringStore.textOrDefault(1, id);
            if (id == R.string.rest)
                return StringStore.textOrDefault(2, id);
            if (id == R.string.prepare || id == R.string.preparation)
                return StringStore.textOrDefault(0, id);
            if (id == R.string.cycles)
                return StringStore.textOrDefault(3, id);
            if (id == R.string.tabatas)
                return StringStore.textOrDefault(4, id);
            return BaseScreen.getString2(id);
        } catch (Exception e) {
            if (id == R.string.preparation) return "Preparation";
            else if (id == R.string.work) return "Work";
            else if (id == R.string.rest) return "Rest";
            else if (id == R.string.cycles) return "Cycle";
            else if (id == R.string.tabatas) return "Tabatas";
            else return "";
        }
    }

    /**
     * Get stored music start mode.
     * @return Sound mode, 0 if not set
     */
    public static int getSoundMode(){
        return QuarotiaSettings.readIntRecordOr(1470590237793L, 0);
    }

    private static void setCycleText(int resIdPortrait, int resIdLandscape, String seconds) {
        try {
            View parent;
            parent = rootView;
            int layoutId = QuarotiaActivity.portrait ? resIdPortrait : resIdLandscape;
            TextView ellipsisView = (TextView) parent
                    .findViewById(layoutId);
            ellipsisView.setText(seconds);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Initialize collections and resources.
     */
    static void initCollections() {
        // Must run before the constructor, which clears these collections. It also resets
        // baseTextSize so the next view captures its size again.
        try {
            savedSounds = new SparseArray<String>(1);
            savedMessages = new SparseArray<String>(1);
            savedCounts = new int[10];
            playedTabatas = new SparseBooleanArray();
            baseTextSize = 0f;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Enable keep screen awake setting.
     */
    public static void enableKeepAwake() {
        DefaultRecords.setDefaultFlag(1470578931039L, true);
    }

    /**
     * Transition to cooldown phase from timer.
     */
    static void coolDownFromTick() {
        startCoolDown();
    }

    /**
     * Apply background from color setting key.
     */
    public static int applyBackgroundKey(TextView view, String colorKey) {
        // A stored drawable name wins, through setBackgroundByName, even when that returns 0.
        // Otherwise each known key maps to a built-in drawable, and an unknown or null key gives
        // 0.
        String st = QuarotiaSettings.getPreferenceString(colorKey);
        if (st != null) return WorkoutTimer.setBackgroundByName(view, st);
        int bgResId = 0;
        if ("bgc_prepare".equals(colorKey))           bgResId = R.drawable.state_yellow;
        else if ("bgc_work".equals(colorKey))        bgResId = R.drawable.state_red;
        else if ("bgc_rest".equals(colorKey))        bgResId = R.drawable.state_green;
        else if ("bgc_cycle".equals(colorKey))       bgResId = R.drawable.state_cycles;
        else if ("bgc_set".equals(colorKey))         bgResId = R.drawable.state_cycles;
        else if ("theme_top_menu".equals(colorKey)||
                "theme_bottom_menu".equals(colorKey))    bgResId = R.drawable.bg_top_menu;

        if (bgResId != 0 && view != null) {
            view.setBackgroundResource(bgResId);
        }
        return bgResId;
    }

    /**
     * Disable keep screen awake setting.
     */
    public static void disableKeepAwake(){
        DefaultRecords.setDefaultFlag(1470578931039L, false);
    }

    /**
     * Transition to work phase from tick.
     */
    static void startWorkFromTick() {
        startWork();
    }

    /**
     * Maps both the portrait and landscape id of each control to one color key and stores the
     * drawable id found in the matching field. start calls it with a null view just to fill those
     * fields.
     */
    public static void loadColorFor(final TextView voiceLabel, final int tableId) {
        try {
            String key;
            if (tableId == R.id.config_prepare || tableId == R.id.config_prepare_landscape) {
                key = "bgc_prepare";
            } else if (tableId == R.id.config_work || tableId == R.id.config_work_landscape) {
                key = "bgc_work";
            } else if (tableId == R.id.config_rest || tableId == R.id.config_rest_landscape) {
                key = "bgc_rest";
            } else if (tableId == R.id.cycle || tableId == R.id.cycle_landscape) {
                key = "bgc_cycle";
            } else if (tableId == R.id.tabatas || tableId == R.id.tabatas_landscape) {
                key = "bgc_set";
            } else {
                key = null;
            }
            int resId = applyBackgroundKey(voiceLabel, key);
            if (resId!=0) {
                if (tableId == R.id.config_prepare || tableId == R.id.config_prepare_landscape) {
                    prepareColor = resId;
                } else if (tableId == R.id.config_work || tableId == R.id.config_work_landscape) {
                    workColor = resId;
                    // With a real view, the work drawable is also painted on the music control.
                    if (voiceLabel != null){
                        BaseScreen.activity.findViewById(
                                R.id.music).setBackgroundResource(resId);
                    }
                } else if (tableId == R.id.config_rest || tableId == R.id.config_rest_landscape) {
                    restColor = resId;
                } else if (tableId == R.id.cycle || tableId == R.id.cycle_landscape) {
                    cyclesColor = resId;
                } else if (tableId == R.id.tabatas || tableId == R.id.tabatas_landscape) {
                    quarotiaColor = resId;
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Update elapsed time display and tracking.
     */
    private static void tickTime(){
        // Runs only while the phase still has seconds left. It shows the total before adding this
        // second, then adds the second to the phase's counter; phase 5 counts as rest and phase 4
        // counts nowhere.
        try {
            if (remainingSeconds > 0){
                if (showClock){
                    int second = elapsedSeconds;
                    if (second < 60){
                        // Under a minute it shows "00:ss", so 7 seconds reads "00:07"; from 60 on,
                        // formatDuration takes over.
                        totalTimeText.setText("00:" + (elapsedSeconds >= 10?(elapsedSeconds):("0" + elapsedSeconds)));
                    } else {
                        // -- Display min/sec separately --
                        int min = (minutesShown = second / 60);
                        secondsShown = second %60;
                        if (displayedMinutes != min){
                            displayedMinutes = min;
                        }
                        totalTimeText.setText(BaseScreen.formatDuration(second));
                    }
                }
                // -- Keep updating the time --
                ++elapsedSeconds;
                switch (phase){
                    case 2:
                        ++workSeconds;
                        break;
                    case 3:
                    case 5:
                    case 7:
                    case 9:
                        ++restSeconds;
                        break;
                    case 1:
                        ++prepareSeconds;
                        break;
                    case 6:
                        ++coolDownSeconds;
                        break;
                }
            }
        }catch (Exception ignored){
        }
    }

    /**
     * Load sound resources and initialize audio system.
     */
    public static void initSounds(){
        // Six sound slots and a pool of six streams are rebuilt from scratch; any old player and
        // pool are freed first. Volume comes from the stored percentage, and falls back to 1.0 on
        // failure.
        try {
            soundPaths = new String[6];
            soundIds = new int[6];
            soundLoaded = new boolean[6];
            soundPlayed = new boolean[6];
            try {
                if (player != null) {
                    if (player.isPlaying()) player.stop();
                    player.reset();
                    player.release();
                    player = null;
                }
            } catch (Exception e1) {
                ErrorLogger.log(e1);
            }
            for (int i = 0; i < 6; i++) {
                soundPaths[i] = null;
                soundLoaded[i] = false;
            }
            if (soundPool != null) {
                try {
                    soundPool.release();
                    soundPool = null;
                } catch (Exception e1) {
                    ErrorLogger.log(e1);
                }
            }
            soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
            beeperReady = false;
            startOnPrepared = false;
            pendingSound = -1;
            Preferences store = Preferences.system();
            volume = store.readInt("volume_ringtone", 100) / 100f;
        } catch (Exception e1) {
            volume = 1f;
            ErrorLogger.log(e1);
        }
    }

    /**
     * Reset text rendering for timer views.
     */
    public static void resetTexts(){
        try {
            if (totalTimeText != null){
                totalTimeText.invalidateLayout();
                elapsedText.invalidateLayout();
                countdownText.invalidateLayout();
            }
        }catch (Exception ex){
            ErrorLogger.log(ex);
        }
    }

    /**
     * Calculate work and rest durations when using advanced plan.
     */
    private static void updateCycleCounts(){
        // Rest is looked up for the previous cycle and work for the current one, since the rest
        // before cycle n follows cycle n-1.
        restDuration = AdvancedUtils.getRestSeconds(quarotiaNumber, cycleNumber - 1);
        workDuration = AdvancedUtils.getWorkoutSeconds(quarotiaNumber, cycleNumber);
    }

    /**
     * Update cycle label.
     */
    private static void updateCycleLabel(boolean quarotiaName){
        // A custom Quarotia name replaces the "n/total" cycle text and hides its label; otherwise
        // the text reads like "2/8" and the label shows.
        boolean isNumber = true;
        if (quarotiaName){
            try {
                if (customPlan) {
                    String quarotiaNameStr = AdvancedUtils.getQuarotiaName(quarotiaNumber, cycleNumber);
                    if (quarotiaNameStr != null) {
                        isNumber = false;
                        setCycleText(R.id.cycle_value, R.id.cycle_value_landscape, quarotiaNameStr);
                        hideView(R.id.cycles_label, R.id.cycles_label);
                    }
                }
            } catch (Exception ex) {
            }
        }
        if (isNumber) {
            try {
                setCycleText(R.id.cycle_value, R.id.cycle_value_landscape, cycleNumber + "/" + cycleTotal);
                showView(R.id.cycles_label, R.id.cycles_label);
            } catch (Exception exp2) {
                ErrorLogger.log(exp2);
            }
        }
    }

    private static void hideView(int resIdPortrait, int resIdLandscape) {
        try {
            View parent;
            parent = rootView;
            int layoutId = QuarotiaActivity.portrait ? resIdPortrait : resIdLandscape;
            parent.findViewById(layoutId).setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Apply user-defined text size to timer display.
     */
    public static void applyTextSize(boolean useDefaultSize){
        // The stored flag is 0 only on the very first call, and every call sets it to 1. On that
        // first call a saved size below the captured base size is deleted, so with a base of 120 a
        // saved 90 is dropped.
        try {
            boolean setTexts = QuarotiaDatabase.getDefaultValue(textSizeSettingId, 0) == 1;
            QuarotiaDatabase.setDefaultValue(textSizeSettingId, 1);
            int size = Preferences.system().readIntDefault("ctd_textsize", -1);
            if (setTexts){
                // Later calls with no saved size change nothing, unless asked to restore the
                // captured base size.
                if (size == -1){
                    if (useDefaultSize){
                        if (baseTextSize != 0){
                            countdownText.setTextSize((int)baseTextSize);
                        }
                    }
                    return;
                }
                countdownText.setTextSize(size);
                countdownText.requestLayout();
            }else{
                if (size == -1) return;
                if (size < baseTextSize){
                    SharedPreferences.Editor editor = Preferences.system().getEditor();
                    editor.remove("ctd_textsize").apply();
                    editor.apply();
                    return;
                }
                countdownText.setTextSize(size);
                countdownText.requestLayout();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * True only for a name that is not an existing file and starts with "http" or "music/".
     */
    public static boolean isRemoteOrMusic(String musicBox){
        try{
            if (musicBox!=null&&!new File(musicBox).exists()){
                return musicBox.startsWith("http")||musicBox.startsWith("music/");
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return false;
    }

    private static void showView(int resIdPortrait, int resIdLandscape) {
        try {
            View parent;
            parent = rootView;
            int layoutId = QuarotiaActivity.portrait ?
                        resIdPortrait : resIdLandscape;
            parent.findViewById(layoutId).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Whether the keep screen awake setting is stored.
     */
    public static boolean isKeepAwake(){
        return DefaultRecords.isDefaultStored(1470578931039L);
    }

    /**
     * Plays the cycle's recorded voice when voice is on for cycleNumber, the stored type matches
     * mode (0 for prepare or rest, 1 for work) and the tick matches the stored second, default 1.
     */
    public static void playVoiceCue(int mode) {
        try {
            if (voiceEnabled && voiceReady && soundDir != null
                    && voiceSettings.getBool(soundDir + "_onoff_" + cycleNumber)
                    && mode == voiceSettings.readIntDefault(soundDir + "_type_" + cycleNumber, 0)
                    && tickCount == voiceSettings.readIntDefault(soundDir + "_time_" + cycleNumber, 1)) {
                File subDir = new File(getOrCreateDir("voice_v1_50318604dir_150607", true), soundDir);
                File file;
                String audioUrl;
                if (subDir.exists() && subDir.isDirectory()
                        && (file = new File(subDir, "" + cycleNumber)).exists()) {
                    // The cycle's file holds a path or URL, read trimmed and handed to the voice
                    // player. onPrepared starts it once preparation ends.
                    audioUrl = readFileTrimmed(file);
                } else {
                    audioUrl = null;
                }
                if (audioUrl != null) {
                    try {
                        resetPlayer(voicePlayer, false);
                        voicePlayer.setDataSource(audioUrl.trim());
                        voicePlayer.prepareAsync();
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public static boolean isMusicEnabled(){
        return QuarotiaSettings.hasFlag(1470577674112L);
    }

    /**
     * Work-phase cycle cue (sound 2). In range mode it fires at every second at or below
     * cycleAnnounceAt, including the closing second 0.
     */
    public static void checkCycleAnnounce(int seconds) {
        if (cycleAnnouncing) {
            // Same lead-in as announceQuarotia: the cycle sound is queued 1 or 2 seconds before
            // cycleAnnounceAt when it is not in the pool.
            final int offSet = seconds - cycleAnnounceAt;
            if (soundIds[2] == -1){
                if (offSet <= 2 && offSet > 0){
                    queueSound(2);
                }
            }
            if (cycleRangeMode) {
                if (seconds <= cycleAnnounceAt) {
                    announceCycle(seconds);
                }
            } else {
                if (seconds == cycleAnnounceAt) {
                    announceCycle(seconds);
                }
            }
        }
    }

    public static boolean isCycleMusicOn(){
        return QuarotiaSettings.hasFlag(1470630788116L);
    }

    /**
     * At second 0 of the last cycle, the cycle sound plays only when the start cue is off, because
     * the finish then plays its own cue. Either way the flag is cleared.
     */
    private static void announceCycle(int currentCycle) {
        if (currentCycle > 0 || !finalCycle) {
            playSound(2);
        } else {
            if (!startCueEnabled)
                playSound(2);
            finalCycle = false;
        }
    }

    /**
     * First line of the file, trimmed; null for a missing or empty file or a read error.
     */
    public static String readFirstLine(File file){
        String markupText = null;
        try{
            if (file!=null&&file.exists()){
                BufferedReader bf = new BufferedReader(new FileReader(file));
                markupText = bf.readLine();
                bf.close();
                if (markupText!=null) markupText = markupText.trim();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return markupText;
    }

    /**
     * 0-based index of the first trimmed line equal to line: "b" in lines "a" and "b" gives 1.
     * With no match or a read error, currentIndex comes back unchanged.
     */
    public static int findLineIndex(File file, String line, int currentIndex){
        try{
            if (line!=null&&file!=null&&file.exists()){
                BufferedReader bf = new BufferedReader(new FileReader(file));
                String ln;
                int i = 0;
                while ((ln = bf.readLine())!=null){
                    ln = ln.trim();
                    if (line.equals(ln)){
                        currentIndex = i;
                        break;
                    }
                    ++i;
                }
                bf.close();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return currentIndex;
    }

    /**
     * Load and show the hint for the current cycle.
     */
    private static void loadAndPlayTitle() {
        // Shows the hint for the current cycle when there is cue text or an existing image file
        // and storage permission is granted. Clearing sessionReady stops later ticks of this phase
        // from showing it again.
        try {
            int id = QuarotiaDatabase.findIdByName(soundDir);
            final String quarotiaText = loadCueText(id, soundDir, cycleNumber);
            final String imageText = loadImageText(id, soundDir, cycleNumber, 0);
            boolean exists = (imageText != null)?(new File(imageText).exists()):false;
            if (quarotiaText != null || exists) {
                if (PermissionUtil.hasStoragePermissions()) {
                    sessionReady = false;
                    BaseScreen.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The dialog is built on the UI thread. Its last arguments give
                                // the highest image index: note lines minus one in legacy mode,
                                // otherwise the largest file number, or -1 without an image.
                                countdownNotifier = new HintDialog(instance);
                                countdownNotifier.showHint(quarotiaText,
                                        imageText, soundDir, cycleNumber, imageText==null?-1:(QuarotiaDatabase.legacyMode
                                        ? QuarotiaDatabase.splitLines(QuarotiaDatabase.getNoteRaw(id, cycleNumber)).length - 1
                                        : maxImageIndex(soundDir, cycleNumber)));
                                if (voiceOn) { TextSpeaker.speakOrQueue(quarotiaText); }
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                    });
                    int wave = prepareColor;

                    // Dark prepare backgrounds get light grey countdown text while the hint shows;
                    // all others get black.
                    if (wave == R.drawable.z_brown ||
                            wave == R.drawable.z_deep_purple ||
                            wave == R.drawable.z_blue_grey ||
                            wave == R.drawable.z_black ||
                            wave == R.drawable.z_teal)
                        countdownText.setTextColor(0xFFC7C7CC);
                    else countdownText.setTextColor(0xFF000000);
                }else if (needsRefresh) needsRefresh = false;
            }
        } catch (Exception e1) {
            ErrorLogger.log(e1);
        }
    }

    /**
     * Copies the setting's "Music" track into the music records once, or again when forced. Start
     * mode becomes 1, and play mode becomes 0 or -2 depending on "play_music_during". The import
     * is marked done even without a track.
     */
    public static void loadMusicChoice(boolean force) {
        try {
            if (QuarotiaSettings.isAbsent(1470550292496L) || force) {
                Preferences prefs = currentSettings();
                String track = prefs.getString("Music", null);
                if (track != null) {
                    QuarotiaSettings.writeRecord(1470633547185L, track);
                    QuarotiaSettings.writeRecord(1470631458781L, track);
                    setSoundMode(1);
                    if (Preferences.system().readInt("play_music_during", 0) == 0)
                        setMusicMode(0);
                    else setMusicMode(-2);
                    setMusicEnabled(true);
                    QuarotiaSettings.recordFlag(1470577674112L, true);
                }
                QuarotiaSettings.recordFlag(1470550292496L, true);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Position of the current track in the playlist file, looked up from the first record, or the
     * other record when the first is missing. It falls back to 0.
     */
    public static int getMusicIndex() {
        int ret = 0;
        try {
            File file1 = QuarotiaSettings.getRecordFile(1470633547185L);
            File file3;
            String txt;
            if (file1.exists()) {
                file3 = QuarotiaSettings.getRecordFile(1470631458781L);
                txt = readFirstLine(file1);
            }else{
                File file2 = QuarotiaSettings.getRecordFile(1470633602057L);
                if (!file2.exists()){
                    return ret;
                }
                file3 = QuarotiaSettings.getRecordFile(1470631458781L);
                txt = readFirstLine(file2);
            }
            ret = findLineIndex(file3, txt, 0);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        return ret;
    }

    public static void setMusicMode(int mode){
        QuarotiaSettings.recordIntValue(1470590246609L, mode);
    }

    public static void setSoundMode(int mode){
        QuarotiaSettings.recordIntValue(1470590237793L, mode);
    }

    /**
     * Advance to next cycle within current Quarotia.
     */
    private static void nextCycle() {
        // next cycle
        if (customPlan) {
            // Custom plans refresh work and rest for the new cycle before the rest phase reads
            // restDuration.
            updateCycleCounts();
        }
        BaseScreen.applyVisibilityIds(View.VISIBLE, rootView,
                QuarotiaActivity.portrait ? R.id.cycles_next : R.id.cycles_next_landscape);
        setCycleText(R.id.cycle_value, R.id.cycle_value_landscape, cycleNumber + "/" + cycleTotal);
        updateCycleLabel(true);
        tickTime();
        String msg2 = getLabel(R.string.rest);
        // Rest uses restDuration, and its music cue is keyed to the cycle just finished.
        setPhase(3, restDuration, msg2, "-", 0xFFE71D1D, restColor);
        updateMusic(3, quarotiaNumber, cycleNumber - 1, false);
    }

    /**
     * Start next Quarotia in multi-Quarotia workout.
     */
    private static void nextQuarotia() {
        // next quarotia
        cycleNumber = 1;
        --tabatasRemaining;
        ++quarotiaNumber;
        ++cycleIndex;
        setIndex = 1;
        updateMusic(1, quarotiaNumber, 1,
                false);
        int n = 0;
        // Advanced plans take cycle count and between-rest length per Quarotia number. The plain
        // plan uses one stored value for all.
        if (customPlan) {
            updateCycleCounts();
            cycleTotal = AdvancedUtils.getCycleCount(quarotiaNumber);
            n = AdvancedUtils.getBetweenRest(quarotiaNumber);
        } else {
            n = QuarotiaDatabase.getTypeCount(R.string.between_tabatas_rest);
        }
        int totalTabatas = QuarotiaDatabase.getSetsCount();
        if (QuarotiaActivity.portrait){
            BaseScreen.setTextString(rootView, R.id.quarotia_value,
                    (totalTabatas - tabatasRemaining + 1) + "/" + totalTabatas);
            // next_cycle visibility
            BaseScreen.applyVisibilityIds(View.VISIBLE, rootView, R.id.cycles_next);
            BaseScreen.setTextString(rootView, R.id.cycle_value, cycleNumber + "/" + cycleTotal);
        }else{
            BaseScreen.setTextString(rootView, R.id.quarotia_value_landscape,
                    (totalTabatas - tabatasRemaining + 1) + "/" + totalTabatas);
            BaseScreen.applyVisibilityIds(View.VISIBLE, rootView, R.id.cycles_next_landscape);
            BaseScreen.setTextString(rootView, R.id.cycle_value_landscape, cycleNumber + "/" + cycleTotal);
        }
        updateCycleLabel(true);
        // The prepare text names the Quarotia about to start, so the second of three reads
        // "Quarotia 2".
        setPhase(5, n, getLabel(R.string.prepare) + "\nQuarotia " + (totalTabatas - tabatasRemaining + 1), "-", 0xFFE71D1D, prepareColor);
        // The hint folder changes per Quarotia, so the cues and voice files looked up next come from
        // that Quarotia's hint.
        soundDir = AdvancedUtils.getHint(quarotiaNumber);
    }

    /**
     * Finish workout or continue to next Quarotia.
     */
    private static void finishOrContinue() {
        // resolvePage(-1) gives the next setting to chain, or -1. A new, existing one becomes
        // current and start() runs again with firstStart cleared, which keeps totals and the
        // running thread.
        int nextId = QuarotiaDatabase.resolvePage(-1);
        if (nextId != -1 && !playedTabatas.get(nextId)) {
            // A Quarotia is never replayed, otherwise this would loop forever.
            if (QuarotiaDatabase.settingExists(nextId) ) {
                playedTabatas.put(nextId, true);
                QuarotiaDatabase.setCurrentSetting(nextId);
                firstStart = false;
                finalCycle = false;
                pendingRecord = true;
                tickCount = 0;
                phase = 1;
                message.setText(BaseScreen.activity.getString(R.string.preparation));
                MusicPlayerManager.stop(true);
                instance.start();
                return;
            }
        } else if (pendingRecord) {
            // With no further setting to chain after earlier chaining, the original preset becomes
            // current again before finishing.
            QuarotiaDatabase.setCurrentSetting(currentPreset);
        }
        finishQuarotia();
    }

    /**
     * Start work phase.
     */
    private static void startWork() {
        // preparations done!
        if (announceEnabled && restAnnounce && soundOn)
            playSoundAsync(1);
        hideView(R.id.cycles_next, R.id.cycles_next_landscape);
        updateCycleLabel(false);
        // Coming from rest (phase 3), setIndex keeps counting within the Quarotia. From any prepare
        // phase it restarts at 0, and setPhase raises it to 1.
        if (phase != 3) {
            setIndex = 0;
        }
        // Counting down without soundOn shows the full work length. Thread mode then counts the
        // first second at once, so the next tick shows one less, for example 19 of 20.
        if (countDown) {
            if (!soundOn) {
                setPhase(2, workDuration, getLabel(R.string.work),
                        "" + workDuration, 0xFF62EE62, workColor);
                if (timerThreadMode) {
                    tickCount = 1;
                    ++elapsedSeconds;
                    ++workSeconds;
                }
            } else {
                // Showing "Go!" and backdating the last tick by 250 ms moves the first work tick
                // about 750 ms ahead. Without thread mode, setPhase zeroes lastTickMillis
                // afterwards.
                lastTickMillis = System.currentTimeMillis() - 250;
                setPhase(2, workDuration, getLabel(R.string.work),
                        "Go!", 0xFF62EE62, workColor);
            }
        } else {
            if (!soundOn) {
                // Counting up without soundOn starts from "1" unless the work count for this set
                // is 0.
                int count = QuarotiaDatabase.getWorkCount(cycleIndex,
                        setIndex, 2, customPlan);
                if (count == 0) {
                    setPhase(2, workDuration, getLabel(R.string.work),
                            "" + workDuration, 0xFF62EE62, workColor);
                } else {
                    lastTickMillis = 0;
                    setPhase(2, workDuration, getLabel(R.string.work),
                            "1", 0xFF62EE62, workColor);
                }
            } else {
                lastTickMillis = System.currentTimeMillis() - 250;
                setPhase(2, workDuration, getLabel(R.string.work),
                        "Go!", 0xFF62EE62, workColor);
            }
        }

        // A hint still showing from prepare or rest is closed when work begins.
        HintDialog notifier2 = countdownNotifier;
        if (notifier2 != null) {
            notifier2.onClose();
            countdownNotifier = null;
        }
        sessionReady = true;
        updateMusic(2, quarotiaNumber, cycleNumber, false);
    }

    /**
     * Transition to next rest or end of workout.
     */
    private static void nextRestOrEnd() {
        // Runs at the end of each work phase: it either rests before the next cycle, moves toward
        // the next Quarotia, or ends the workout.
        progressWheel.setBarColor( 0xFFE71D1D);
        // cycleNumber goes one past cycleTotal when the last cycle ends. startCoolDown and
        // finishQuarotia step it back by one.
        if (++cycleNumber <= cycleTotal) {
            nextCycle();
            return;
        }
        // cyclesRemaining starts at the number of Tabatas, so this counts Tabatas left, not
        // cycles. Example: 3 Tabatas enter between-Quarotia rest twice and then fall through to the
        // end.
        if (--cyclesRemaining > 0) {
            if (customPlan)
                updateCycleCounts();
            // When the between-Quarotia rest is excluded, the next Quarotia starts at once.
            if (QuarotiaDatabase
                    .isRestExcluded(-1)) {
                nextQuarotia();
                return;
            } else {
                // Between-Quarotia rest shows "-" for the cycle and uses phase 7, which TickTask
                // then hands to nextQuarotia.
                setCycleText(R.id.cycle_value, R.id.cycle_value_landscape, "-");
                setPhase(7, restDuration,
                        getLabel(R.string.rest), "-", 0xFFE71D1D,
                        restColor);
                return;
            }
        }
        finalCycle = true;
        // Without cool down the workout finishes or chains to the next setting at once.
        if (!QuarotiaDatabase.isCoolEnabled()) {
            finishOrContinue();
            return;
        }
        if (QuarotiaDatabase.isRestExcluded(-1)) {
            startCoolDown();
        } else {
            setCycleText(R.id.cycle_value, R.id.cycle_value_landscape, "-");
            // Phase 9 is a rest before cool down; at zero TickTask starts cool down.
            setPhase(9, restDuration,
                    getLabel(R.string.rest), "-", 0xFFE71D1D,
                    restColor);
        }
    }

    static void loadTitle() {
        loadAndPlayTitle();
    }

    /**
     * Pause the workout spinner animation.
     */
    public static void pauseSpinner(){
        try {
            controlSpinner(1, false);
        } catch (Exception e){
            ErrorLogger.log(e);
        }
    }

    /**
     * Synchronized on the class so concurrent calls do not start the shared player twice. A sound
     * not in the pool plays only once the player is prepared: a preloaded unplayed copy starts at
     * once, and otherwise it loads and plays on another thread.
     */
    public synchronized static void playSound(final int soundId) {
        try {
            if (soundIds[soundId] == -1) {
                if (beeperReady) {
                    try {
                        if (soundPlayed[soundId]) {
                            soundPlayed[soundId] = false;
                            player.start();
                        } else playSoundAsync(soundId);
                    } catch (Exception e1) {
                        ErrorLogger.log(e1);
                        resetPlayer(player, false);
                    }
                }
            } else {
                // Pool sounds reset the MediaPlayer first, dropping any preloaded sound, then play
                // on a new thread.
                resetPlayer(player, false);
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            soundPool.play(soundIds[soundId], volume, volume, 1, 0, 1.0f);
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }
                }.start();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Stops the loop and drops the instance before freeing the pool and both players.
     */
    public final void releaseAll(){
        running = false;
        instance = null;
        releaseSoundPool();
        releasePlayers();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator runs from 0 to 360, and that value becomes the wheel progress directly.
        try {
            if (running) {
                float progress = (float) animation.getAnimatedValue();
                progressWheel.setProgress(progress);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so the player does not go on to report
        // completion.
        try {
            mp.stop();
            mp.reset();
        } catch (Exception exp) {
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts the voice player, which is the only player given this listener; on failure the
        // prepared player is reset.
        try {
            if (!voicePlayer.isPlaying()) {
                voicePlayer.start();
            }
        } catch (Exception exp) {
            mp.reset();
        }
    }

    @SuppressLint("ClickableViewAccessibility") @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch on the timer closes the hint. Returning false lets the event go on to other
        // handlers.
        HintDialog notifier = countdownNotifier;
        if (notifier != null) {
            notifier.onClose();
            countdownNotifier = null;
        }
        return false;
    }

    @Override
    public final void run() {
        // The loop checks the clock every 50 ms, so ticks post about a second apart; interrupt
        // only cuts a sleep short.
        running = true;
        lastTickMillis = 0;
        BaseScreen.activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        while (running) {
            final long now = System.currentTimeMillis();
            // Ticks post only while tickEnabled and showClock are both set.
            if (now - lastTickMillis >= 1000) {
                if (tickEnabled && showClock) {
                    // Post the timer task to the handler
                    lastTickMillis = now;
                    handler.post(ticker);
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // ignored
            }
        }
    }

    @Override
    public final void start(){
        try {
            // start() runs again for each chained setting, so all setup lives here and the thread
            // itself is launched only once.
            System.gc();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        tickEnabled = true;
        sessionReady = true;
        // Full setup runs when the timer is not running, or when firstStart was cleared by
        // finishOrContinue to chain into another Quarotia setting. Otherwise this only resumes the
        // spinner.
        if (!running || !firstStart) {
            // Thread mode is on when the stored default is 0, its starting value.
            timerThreadMode = QuarotiaDatabase.getDefaultValue(23156594,
                    0) == 0 ? true : false;
            showClock = true;
            loadColorFor(null, R.id.config_prepare);
            loadColorFor(null, R.id.config_work);
            loadColorFor(null, R.id.config_rest);
            loadColorFor(null, R.id.cycle);
            loadColorFor(null, R.id.tabatas);

            // Drawable defaults for any color not supplied by loadColorFor.
            if (prepareColor == 0)
                prepareColor = R.drawable.state_yellow_real;
            if (workColor == 0)
                workColor = R.drawable.state_red_real;
            if (restColor == 0)
                restColor = R.drawable.state_green_real;
            if (cyclesColor == 0)
                cyclesColor = R.drawable.state_cycles;
            if (quarotiaColor == 0)
                quarotiaColor = R.drawable.state_cycles;
            // Plain rest length is read even for custom plans; updateCycleCounts replaces it
            // there.
            restDuration = QuarotiaDatabase
                    .getTypeCount(R.string.rest);
            // -- Tracks the total tabatas planned AND initializes the counter. --
            int totalTabatas = QuarotiaDatabase.getSetsCount();
            totalSets = QuarotiaDatabase.getSetsCount();
            tabatasRemaining = totalTabatas;
            cycleNumber = quarotiaNumber = 1;
            cyclesRemaining = totalTabatas;
            int prepareTime;
            // The advanced-plan flag is stored in customPlan and chooses where cycle count,
            // preparation time and first work length come from.
            if ((customPlan = AdvancedUtils.isAdvancedEnabled())){
                cycleTotal = AdvancedUtils.getCycleCount(1);
                prepareTime = AdvancedUtils.getBetweenRest(quarotiaNumber);
                workDuration = AdvancedUtils.getWorkoutSeconds(1, cycleNumber);
            }else{
                cycleTotal = QuarotiaDatabase.getTypeCount(
                        R.string.cycles);
                prepareTime = QuarotiaDatabase.getTypeCount(R.string.preparation);
                workDuration = QuarotiaDatabase.getTypeCount(R.string.workout);
            }
            // Both indexes start at 1, and updateStopwatch reads them right after.
            cycleIndex = setIndex = 1;
            // cycleAfterRest is read once per start. updateStopwatch uses it to decide whether the
            // next-Quarotia setting is created on work (phase 2) or on between-Quarotia rest (phase
            // 7).
            cycleAfterRest = QuarotiaDatabase.isRestExcluded(-1);
            updateStopwatch();
            if (QuarotiaActivity.portrait){
                BaseScreen.applyVisibilityIds(View.INVISIBLE, rootView,
                        R.id.tabatas, R.id.cycle);
                BaseScreen.applyVisibilityIds(View.VISIBLE, rootView,
                        R.id.cycles_next);
                setBackgroundSafe(BaseScreen.setTextString(rootView, R.id.cycle_value,
                        "1/"+cycleTotal), cyclesColor);
                // A single-Tabata workout shows just the count; more show "1/n".
                setBackgroundSafe(BaseScreen.setTextString(rootView, R.id.quarotia_value,
                        totalTabatas > 1 ?"1/"+totalTabatas:totalTabatas+""), quarotiaColor);
            }else{
                BaseScreen.applyVisibilityIds(View.INVISIBLE, rootView,
                        R.id.tabatas_landscape, R.id.cycle_landscape);
                BaseScreen.applyVisibilityIds(View.VISIBLE, rootView,
                        R.id.cycles_next_landscape);
                setBackgroundSafe(BaseScreen.setTextString(rootView, R.id.cycle_value_landscape,
                        "1/"+cycleTotal), cyclesColor);
                setBackgroundSafe(BaseScreen.setTextString(rootView, R.id.quarotia_value_landscape,
                        totalTabatas > 1 ?"1/"+totalTabatas:totalTabatas+""), quarotiaColor);
            }
            progressWheel.setBarColor(0xFFE71D1D);
            progressWheel.setProgress(0);
            try {
                // Counting down shows the preparation length, and counting up starts at "1".
                countdownText.setText(countDown?(""+prepareTime):"1");
            } catch (Exception ex){

            }
            // -- Read the workout's starting hints --
            String hintName = soundDir = AdvancedUtils.getHint(1);
            // Hint speech is chosen from the first Quarotia's hint before soundDir falls back to
            // "dir_hint".
            voiceOn = QuarotiaDatabase.isSoundSetting(hintName);
            if (soundDir == null) soundDir = "dir_hint";
            SoundLoader.loadRadioSettings();
            updateCycleLabel(true);

            initVoice(); // -- Initiate the voice settings --

            tickCount = 0;
            setCountdownBackground(prepareColor);
            finalCycle = false;
            // Preloads the countdown beep so prepare's first beep plays without delay when it is
            // not in the pool.
            queueSound(0);

            phaseDuration = prepareTime;
            soundOn = DefaultRecords.hasDefaultEntry(1483618989774L);

            if (firstStart) {
                prepareSeconds = workSeconds = restSeconds = coolDownSeconds = 0;
                // Counting up starts the total at 1 to match ticks that begin at 1.
                elapsedSeconds = (countDown)?0:1;
                controlSpinner(0, false);
                // super.start is guarded because start() can be called again to chain another
                // Quarotia setting.
                if (threadNotStarted) {
                    threadNotStarted = false;
                    super.start();
                }
            }
            clearMessage();
            updateMusic(1, quarotiaNumber, 1,
                    false);
            // Restored so a later start() while running only resumes the spinner.
            firstStart = true;
        } else {
            // Already running and not chaining: only the paused spinner resumes.
            controlSpinner(2, false);
        }
        if (QuarotiaActivity.portrait){
            setWeightLayout(BaseScreen.activity
                    .findViewById(R.id.cycle_layout));
        }
    }

    /**
     * One tick on the handler: it derives the phase's value, redraws, fires per-second speech and
     * beeps, moves on at zero, then plays announcements and voice cues.
     */
    final class TickTask implements Runnable {
        /**
         * Snapshot of the phase taken before any transition, so the cues after a zero-second
         * transition still belong to the phase that ended.
         */
        int phase;
        int seconds;
        int minutes;
        boolean beepOn;

        @Override
        public void run() {
            int value;
            if (countDown) {
                // Counting down from 20 gives 20, 19, and so on down to 0; 0 ends the phase.
                // Counting up gives 1, 2, 3 and never reaches the else branch, so those phases end
                // only through skipPhase.
                value = phaseDuration - tickCount++;
            } else {
                value = tickCount + 1;
                tickCount = value;
            }
            remainingSeconds = value;

            // Handle spinner
            if (WorkoutTimer.restartSpinner) controlSpinner(0, false);
            finalCycle = false;
            // -- Handle the timer --
            phase = WorkoutTimer.phase;
            elapsedText.invalidateLayout();
            if (remainingSeconds > 0) {
                if (WorkoutTimer.soundDir != null){
                    int current = WorkoutTimer.phase;
                    // Hints load only in prepare, rest and next-Quarotia prepare phases, when none
                    // is showing, after the phase allows one.
                    if ((current==1||current==3||current==5) &&
                            WorkoutTimer.countdownNotifier == null &&
                            WorkoutTimer.sessionReady && WorkoutTimer.showClock){
                        WorkoutTimer.loadTitle();
                    }
                }
                if (showClock){
                    // From a minute up the display is m:ss, so 75 seconds reads "1:15".
                    if (remainingSeconds < 60){
                        countdownText.setText(remainingSeconds);
                        this.seconds = remainingSeconds;
                    }else{
                        this.seconds = remainingSeconds %60;
                        minutes = remainingSeconds /60;
                        countdownText.setText(minutes + ":" + (this.seconds>9?this.seconds:("0" + this.seconds)));
                    }
                    if (progressStyle == 0) {
                        // Wheel progress is the fraction used times 360: 5 of 20 seconds left
                        // gives 270.
                        progressWheel.setProgress((int) ((1.0d - remainingSeconds / (double) phaseDuration) * 360.0d));
                    }
                } else {
                    if (remainingSeconds < 60) this.seconds = remainingSeconds;
                    else {
                        this.seconds = remainingSeconds %60;
                        minutes = remainingSeconds /60;
                    }
                }
                // -- Keep updating the time --
                tickTime();
                try{
                    beepOn = true;
                    if (WorkoutTimer.countDown){
                        // Counting down, messages are keyed by ticks already taken in the phase
                        // (first tick 0). Counting up, they are keyed by the current count; each
                        // is matched through its slot modulo 10.
                        if (WorkoutTimer.savedCounts[(WorkoutTimer.tickCount - 1)%10]>0){
                            TextSpeaker.queueSpeech(WorkoutTimer.savedMessages, WorkoutTimer.tickCount - 1, savedCounts);
                        }
                    }else{
                        if (WorkoutTimer.savedCounts[remainingSeconds%10]>0){
                            TextSpeaker.queueSpeech(WorkoutTimer.savedMessages, remainingSeconds, savedCounts);
                        }
                    }
                    // Sounds are keyed by the displayed value in both modes.
                    if (WorkoutTimer.savedCounts[remainingSeconds%10]>0){
                        TextSpeaker.queueSpeech(WorkoutTimer.savedSounds, remainingSeconds, savedCounts);
                    }

                    if (beepOn && hasExtraSound){
                        // seconds here is the value within the minute, so pattern 2 speaks 58, 56
                        // and so on, and pattern 3 speaks 59, 57.
                        switch(beepPattern){
                            case 1:{
                                TextSpeaker.speakQueued(seconds + "");
                                break;
                            }
                            case 2:{
                                if ((seconds % 2) == 0) {
                                    TextSpeaker.speakQueued(seconds + "");
                                }
                                break;
                            }
                            case 3:{
                                if ((seconds % 2) == 1) {
                                    TextSpeaker.speakQueued(seconds + "");
                                }
                                break;
                            }
                            case 4:{
                                // With beepEvery 5 the counter starts at 0, first speaks on the
                                // sixth tick, then every fifth tick.
                                if (beepCount == beepEvery) {
                                    beepCount = 0;
                                    TextSpeaker.speakQueued(seconds + "");
                                }
                                ++beepCount;
                                break;
                            }
                        }
                    }
                }catch (Exception ex){
                    ErrorLogger.log(ex);
                }
            } else {
                // At zero the tick count and wheel reset before the transition. The new phase's
                // first value comes on the next tick.
                WorkoutTimer.tickCount = 0;
                minutes = 0;
                progressWheel.setProgress(0);
                switch (WorkoutTimer.phase) {
                    case 2:
                        WorkoutTimer.nextRestOrEnd();
                        break;
                    case 9:
                        WorkoutTimer.coolDownFromTick();
                        break;
                    case 6:
                        WorkoutTimer.finishOrContinue();
                        break;
                    case 7:
                        WorkoutTimer.nextQuarotia();
                        break;
                    // Phases 1, 3 and 5 (prepare, rest, prepare for next Quarotia) all lead into
                    // work.
                    default:
                        WorkoutTimer.startWorkFromTick();
                        break;
                }
            }
            // Announcements follow the snapshot phase: countdown beeps in prepare phases 1 and 5,
            // the cycle cue in work, the Quarotia cue in rest; phases 6, 7 and 9 have none.
            if (WorkoutTimer.announceEnabled) {
                // voice
                switch (phase) {
                    case 1: {
                        WorkoutTimer.announceCountdown(remainingSeconds);
                        break;
                    }
                    case 2: {
                        WorkoutTimer.checkCycleAnnounce(remainingSeconds);
                        break;
                    }
                    case 3: {
                        WorkoutTimer.announceQuarotia(remainingSeconds);
                        break;
                    }
                    case 5: {
                        WorkoutTimer.announceCountdown(remainingSeconds);
                        break;
                    }
                }
            }
            // Voice files play in work (type 1) and in prepare or rest (type 0); the next-Quarotia
            // prepare phase 5 plays none.
            switch (phase) {
                case 2: {
                    WorkoutTimer.playVoiceCue(1);
                    break;
                }
                case 3:
                case 1: {
                    WorkoutTimer.playVoiceCue(0);
                    break;
                }
            }
        }
    }

    /**
     * Listener for the sound player only; the voice player uses the outer instance instead.
     */
    private static class SoundListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
            MediaPlayer.OnPreparedListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Errors are marked handled, so no completion callback follows.
            return true;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Playback starts here only when playSoundAsync asked for it. A queueSound preload
            // stays prepared and is marked ready for playSound.
            if (startOnPrepared){
                try {
                    player.start();
                } catch (Exception e1) {
                    resetPlayer(player, false);
                }
            }
            beeperReady = true;
            startOnPrepared = false;
        }
    }

}
