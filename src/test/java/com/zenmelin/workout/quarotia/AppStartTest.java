package com.zenmelin.workout.quarotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import app.ui2.ErrorLogger;

/**
 * J1: the launcher starts the app the way its users start it, in each UI mode, and saves a
 * picture of the main screen to target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    private final ByteArrayOutputStream logged = new ByteArrayOutputStream();
    private PrintStream originalErr;

    @Before
    public void captureLoggedExceptions() {
        originalErr = System.err;
        System.setErr(new PrintStream(logged, true));
        ErrorLogger.debugLogging = true;
    }

    @After
    public void restore() {
        ErrorLogger.debugLogging = false;
        System.setErr(originalErr);
        originalErr.print(logged);
    }

    @Test
    public void classicModeStartsFromTheSplash() throws Exception {
        QuarotiaActivity main = startFromLauncher(false);
        assertNotNull(main.findViewById(R.id.container));
        screenshot(main, "classic");
        assertNoExceptionLogged();
    }

    @Test
    public void newModeStartsFromTheSplash() throws Exception {
        QuarotiaActivity main = startFromLauncher(true);
        assertNotNull(main.findViewById(R.id.newstyle_container));
        screenshot(main, "new");
        assertNoExceptionLogged();
    }

    /** ErrorLogger prints each exception that the app catches; other warnings are not counted. */
    private void assertNoExceptionLogged() {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?m)^[\\w.$]+(Exception|Error)(: .*)?$\\s+at .*").matcher(logged.toString());
        assertTrue("exceptions were logged:\n" + logged, !m.find());
    }

    /** Saves the UI mode flag as the app version screen does, then starts the launcher activity. */
    static QuarotiaActivity startFromLauncher(boolean newUi) throws InterruptedException {
        QuarotiaDatabase.open(RuntimeEnvironment.getApplication());
        QuarotiaDatabase.setSoundEnabled(newUi);
        QuarotiaDatabase.closeDatabase();

        ActivityController<ZenmeLin> splash = Robolectric.buildActivity(ZenmeLin.class).setup();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        assertNotNull("the splash did not start the main activity", next);
        assertEquals(QuarotiaActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        QuarotiaActivity main = Robolectric.buildActivity(QuarotiaActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(newUi, QuarotiaDatabase.soundEnabled);
        return main;
    }

    static void screenshot(android.app.Activity activity, String name) throws Exception {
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
}
