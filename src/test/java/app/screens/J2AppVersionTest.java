/*
 * Opens More → App and chooses Classic; OK brings up a "Notice" sheet. Cancelling that sheet must
 * leave the new-UI flag set, while confirming it must store the flag as false. It must also
 * replace the activity: BaseScreen.activity then points to a new QuarotiaActivity with a container
 * view.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.dialogs.J35BackupRestoreTest;

/** J2: More tab → App → AppVersionScreen: classic saved, the activity recreated in that mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J2AppVersionTest {
    /**
     * assertNone at the end fails the test on any exception the app logged.
     */
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /** Taps the row of the shown screen's list whose label reads the text. */
    static void tapRow(BaseScreen screen, String label) {
        // Only attached rows are checked. contentEquals compares the label with the shown
        // CharSequence directly, and a missing row ends in an AssertionError naming the label.
        RecyclerView list = screen.rootView.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.label);
            if (text != null && label.contentEquals(text.getText())) {
                assertTrue(list.getChildAt(i).performClick());
                TestApp.idle(500);
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void classicIsSavedAndTheActivityRecreated() throws Exception {
        QuarotiaActivity main = J35BackupRestoreTest.openMoreRow(true, "App");
        BaseScreen screen = BaseScreen.findScreen(-1, 19877916);
        assertNotNull(screen);
        TestApp.screenshot(main, "j2_app_version");
        tapRow(screen, "Classic");
        // OK does not save at once; it shows the sheet whose title is checked next.
        screen.rootView.findViewById(R.id.ok).performClick();
        TestApp.idle(500);
        View cancel = main.findViewById(R.id.action_cancel);
        assertNotNull(cancel);
        assertEquals("Notice", ((TextView) main.findViewById(R.id.action_title)).getText().toString());
        cancel.performClick(); // second thoughts: nothing saved
        TestApp.idle(500);
        // After Cancel the flag must still be set, so the choice was not stored.
        assertTrue(QuarotiaDatabase.loadNewUiFlag());
        tapRow(screen, "Classic");
        screen.rootView.findViewById(R.id.ok).performClick();
        TestApp.idle(500);
        TestApp.screenshot(main, "j2_sheet");
        main.findViewById(R.id.action_ok).performClick();
        // A long idle gives the activity time to be recreated.
        TestApp.idle(2000);
        assertFalse(QuarotiaDatabase.loadNewUiFlag());
        // BaseScreen.activity must refer to the recreated activity, not to the one the test
        // started with.
        QuarotiaActivity recreated = (QuarotiaActivity) BaseScreen.activity;
        assertNotSame(main, recreated);
        assertNotNull(recreated.findViewById(R.id.container));
        logged.assertNone();
    }
}
