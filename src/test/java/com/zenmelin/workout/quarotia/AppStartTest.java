/*
 * Starts the app from the launcher in classic and new UI mode, checks that the mode's own root
 * container exists, and saves a screenshot of each.
 */
package com.zenmelin.workout.quarotia;

import static org.junit.Assert.assertNotNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * J1: the launcher starts the app the way its users start it, in each UI mode, and saves a
 * picture of the main screen to target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    @Test
    public void classicModeStartsFromTheSplash() throws Exception {
        // false selects classic mode and true the new one; each mode has a different container id.
        QuarotiaActivity main = TestApp.startFromLauncher(false);
        assertNotNull(main.findViewById(R.id.container));
        TestApp.screenshot(main, "classic");
        logged.assertNone();
    }

    @Test
    public void newModeStartsFromTheSplash() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(true);
        assertNotNull(main.findViewById(R.id.newstyle_container));
        TestApp.screenshot(main, "new");
        logged.assertNone();
    }
}
