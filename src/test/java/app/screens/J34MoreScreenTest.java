/*
 * Walks through the More tab's rows with J35BackupRestoreTest.openMoreRow. The first test opens
 * About, Privacy policy, Email and Title bar and checks the screen or intent each one gives. The
 * second test stores each of the four OK/Cancel styles in turn, then opens Duplicate on the
 * Default program. There it checks that the bar's OK and Cancel buttons are text or images and in
 * the order the style sets.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.AppConfig;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.TestApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.dialogs.J35BackupRestoreTest;

/** J34: the More tab's rows: About, privacy, e-mail, title-bar colours, OK/Cancel style. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J34MoreScreenTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    @Test
    public void moreRowsOpenTheirScreens() throws Exception {
        // About is found by its layout, and Privacy policy by its screen tag.
        QuarotiaActivity main = J35BackupRestoreTest.openMoreRow(true, "About");
        BaseScreen about = BaseScreen.findScreenById(R.layout.ios_generic_layout);
        assertNotNull(about);
        TestApp.screenshot(main, "j34_about");
        about.rootView.findViewById(R.id.ok).performClick();
        TestApp.idle(500);

        J35BackupRestoreTest.openMoreRow(false, "Privacy policy");
        BaseScreen privacy = BaseScreen.findScreen(-1, 19775158);
        assertNotNull(privacy);
        TestApp.screenshot(main, "j34_privacy");
        privacy.rootView.findViewById(R.id.ok).performClick();
        TestApp.idle(500);
        // After OK the privacy screen must be gone from the screens findScreen can return.
        assertNull(BaseScreen.findScreen(-1, 19775158));

        J35BackupRestoreTest.openMoreRow(false, "Email");
        // The mail intent may come wrapped in a chooser; the inner intent is then taken from
        // EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity();
        Intent target = Intent.ACTION_CHOOSER.equals(mail.getAction())
                ? (Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT) : mail;
        assertEquals(Intent.ACTION_SENDTO, target.getAction());
        assertEquals("mailto", target.getData().getScheme());

        J35BackupRestoreTest.openMoreRow(false, "Title bar");
        View preview = BaseScreen.findScreen(-1, 20171533).rootView.findViewById(R.id.top_container);
        TestApp.screenshot(main, "j34_colors");
        assertTrue(TestApp.shows(preview, "Title") && TestApp.shows(preview, "More")); // the title-bar preview
        logged.assertNone();
    }

    /** Each style (0 OK | Cancel, 1 Cancel | OK, 2 and 3 the same as images) is what Duplicate's bar shows. */
    @Test
    public void okCancelStyleIsWhatTheNavigationBarsRead() throws Exception {
        // Each round reopens the OK/Cancel screen, so every style is saved and checked on its own.
        for (int style = 0; style < 4; style++) {
            QuarotiaActivity main = J35BackupRestoreTest.openMoreRow(true, "OK / Cancel");
            View list = TestApp.topScreen(main).findViewById(R.id.recyclerView);
            // The style rows carry view ids 0 to 3, equal to the style number, and the stored
            // option must equal the row tapped.
            assertTrue(list.findViewById(style).performClick());
            TestApp.idle(200);
            assertEquals(style, AppConfig.readOption(32233735, 10, 0));
            TestApp.screenshot(main, "j34_ok_cancel");
            // Leaves the style screen, then taps the first tab's first child and opens Programs →
            // Default → Duplicate.
            TestApp.tapWhenShown(TestApp.topScreen(main), R.id.left);
            ((ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(0).performClick();
            TestApp.idle(500);
            TestApp.tap(main, R.id.programs);
            clickRow(main, "Default");
            clickRow(main, "Duplicate");
            View bar = TestApp.topScreen(main).findViewById(R.id.navigation_bar);
            View ok = bar.findViewById(R.id.ok), cancel = bar.findViewById(R.id.cancel);
            TestApp.screenshot(main, "j34_duplicate_style" + style);
            assertTrue(TestApp.findText(bar, "Make a copy").getWidth() > 0);
            // Styles 0 and 1 use text buttons and styles 2 and 3 use images; each must be shown
            // with a non-zero width.
            assertTrue((style < 2 ? TextView.class : ImageView.class).isInstance(ok) && ok.isShown() && ok.getWidth() > 0);
            assertTrue((style < 2 ? TextView.class : ImageView.class).isInstance(cancel) && cancel.isShown() && cancel.getWidth() > 0);
            // Even styles put OK left of Cancel: style 2 gives 2 % 2 == 0, so OK comes first,
            // while style 3 puts Cancel first.
            assertEquals(style % 2 == 0, ok.getLeft() < cancel.getLeft());
            // Cancel closes Duplicate, so the next round starts without it.
            assertTrue(cancel.performClick());
            TestApp.idle(500);
        }
        logged.assertNone();
    }

    /**
     * Climbs from the label to the view whose parent is the RecyclerView, that is the row itself,
     * and clicks it.
     */
    private static void clickRow(QuarotiaActivity main, String label) throws InterruptedException {
        View row = TestApp.awaitText(TestApp.topScreen(main).findViewById(R.id.recyclerView), label);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        assertTrue(row.performClick());
        TestApp.idle(500);
    }
}
