package com.zenmelin.workout.quarotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ui2.ErrorLogger;

/** Starts the app the way its users do, and watches what ErrorLogger reports. */
public final class TestApp {
    private TestApp() {
    }

    /** Saves the UI mode flag as the app version screen does, then starts the launcher activity. */
    public static QuarotiaActivity startFromLauncher(boolean newUi) throws InterruptedException {
        // The value store is a static singleton: one left open by an earlier test points at that
        // test's (deleted) files.
        app.valuestore.NewLiteStore.release();
        QuarotiaDatabase.open(RuntimeEnvironment.getApplication());
        QuarotiaDatabase.setSoundEnabled(newUi);
        QuarotiaDatabase.closeDatabase();

        ActivityController<ZenmeLin> splash = Robolectric.buildActivity(ZenmeLin.class).setup();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(20);
            idle(100);
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        assertNotNull("the splash did not start the main activity", next);
        assertEquals(QuarotiaActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        QuarotiaActivity main = Robolectric.buildActivity(QuarotiaActivity.class, next).setup().get();
        idle(2000);
        assertEquals(newUi, QuarotiaDatabase.soundEnabled);
        return main;
    }

    /** Runs the main looper, moving the clock on by the given milliseconds. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps a view of the activity's window and lets the app react. */
    public static View tap(Activity activity, int id) {
        View view = activity.getWindow().getDecorView().findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        assertTrue(view.performClick());
        idle(500);
        return view;
    }

    /** Saves what the activity's window shows to target/screenshots/NAME.png. */
    public static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A rule that turns on ErrorLogger's output for the test; assertNone() fails on any exception
     * that the app caught and logged. Other warnings (e.g. CloseGuard) are not counted.
     */
    public static final class LoggedExceptions extends ExternalResource {
        private static final Pattern TRACE =
                Pattern.compile("(?m)^[\\w.$]+(Exception|Error)(: .*)?$\\s+at .*");
        private final ByteArrayOutputStream logged = new ByteArrayOutputStream();
        private PrintStream originalErr;

        @Override
        protected void before() {
            originalErr = System.err;
            System.setErr(new PrintStream(logged, true));
            ErrorLogger.debugLogging = true;
        }

        @Override
        protected void after() {
            ErrorLogger.debugLogging = false;
            System.setErr(originalErr);
            originalErr.print(logged);
        }

        public void assertNone() {
            Matcher m = TRACE.matcher(logged.toString());
            assertTrue("exceptions were logged:\n" + logged, !m.find());
        }
    }
}
