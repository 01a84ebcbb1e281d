/*
 * Runs a classic workout and opens the volume panel and the countdown text size panel from its
 * running menu. Each panel pauses the timer (WorkoutTimer.tickEnabled false), saves its value to
 * the system Preferences and to WorkoutTimer, and resumes the timer when it closes. The text size
 * test ends with a real touch to show that the open panel leaves its footer button reachable.
 */
package com.zenmelin.workout.quarotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.ui2.Preferences;
import app.ui2.TextSizeDialog;
import app.ui2.VolumeDialog;

/** J11: the volume and countdown text size panels of a running workout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J11VolumeAndTextSizeTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    @Test
    public void volumePausesTheRunSavesTheSoundLevelAndResumes() throws Exception {
        QuarotiaActivity main = J3RunWorkoutTest.startClassic();
        TestApp.tap(main, R.id.start);
        TestApp.tap(main, R.id.running_menu);
        TestApp.tap(main, R.id.running_volume);
        VolumeDialog volume = (VolumeDialog) BaseScreen.findScreenById(R.layout.layout_volume);
        assertNotNull(volume);
        assertFalse(WorkoutTimer.tickEnabled);                       // paused while it is open
        TestApp.screenshot(main, "j11_volume");

        SeekBar sounds = volume.rootView.findViewById(R.id.volume_ringtone);
        // onStopTrackingTouch is called by hand because no real drag happens. After it, progress
        // 40 reads as volume 0.4 and is stored as 40 under volume_ringtone, whose default is 100.
        sounds.setProgress(40);
        volume.onStopTrackingTouch(sounds);                         // the finger lifts
        assertEquals(0.4f, WorkoutTimer.volume, 0.001f);
        assertEquals(40, Preferences.system().readInt("volume_ringtone", 100));

        TestApp.tap(main, R.id.running_volume);                     // open already: not twice
        assertTrue(volume.rootView.findViewById(R.id.ok).performClick());
        TestApp.idle(500);
        assertNull(BaseScreen.findScreenById(R.layout.layout_volume));
        assertTrue(WorkoutTimer.tickEnabled);                        // resumed
        logged.assertNone();
    }

    @Test
    public void textSizePanelPausesSetsTheCountdownSizeAndUndoes() throws Exception {
        QuarotiaActivity main = J3RunWorkoutTest.startClassic();
        TestApp.tap(main, R.id.start);
        TestApp.tap(main, R.id.running_menu);
        ViewGroup footers = main.findViewById(R.id.running_footers);
        // The footer at index 2 is the "Text size" button.
        assertTrue(footers.getChildAt(2).performClick());            // "Text size"
        TestApp.idle(500);
        TextSizeDialog panel = (TextSizeDialog) BaseScreen.findScreenById(R.layout.layout_running_text_size);
        assertNotNull(panel);
        assertFalse(WorkoutTimer.tickEnabled);

        SeekBar size = panel.rootView.findViewById(R.id.seekbar);
        // Called directly with fromUser true, so 120 is stored under ctd_textsize and becomes the
        // countdown's text size in pixels.
        panel.onProgressChanged(size, 120, true);
        assertEquals(120, Preferences.system().readIntDefault("ctd_textsize", -1));
        assertEquals(120f, WorkoutTimer.countdownText.getTextSize(), 0.5f);
        TestApp.screenshot(main, "j11_text_size");

        // Undo removes the stored size, so reading it falls back to -1, and the countdown returns
        // to baseTextSize.
        assertTrue(panel.rootView.findViewById(R.id.seekbar_undo).performClick());
        assertEquals(-1, Preferences.system().readIntDefault("ctd_textsize", -1));
        assertEquals(WorkoutTimer.baseTextSize, WorkoutTimer.countdownText.getTextSize(), 0.5f);

        // A real tap at the button's centre: the open panel must not cover it.
        View button = TestApp.findText(main.getWindow().getDecorView(), "Text size");
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // The button's centre in window coordinates: its left edge plus half its width, and its
        // top edge plus half its height.
        float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and then up at the same point, sent through the decor view so the tap reaches
            // whichever view is on top there.
            main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        TestApp.idle(500);                                          // closes it and resumes
        assertNull(BaseScreen.findScreenById(R.layout.layout_running_text_size));
        assertTrue(WorkoutTimer.tickEnabled);
        logged.assertNone();
    }
}
