package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
        assertNull(BaseScreen.findScreen(-1, 19775158));

        J35BackupRestoreTest.openMoreRow(false, "Email");
        Intent mail = shadowOf(main).getNextStartedActivity();
        Intent target = Intent.ACTION_CHOOSER.equals(mail.getAction())
                ? (Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT) : mail;
        assertEquals(Intent.ACTION_SENDTO, target.getAction());
        assertEquals("mailto", target.getData().getScheme());

        J35BackupRestoreTest.openMoreRow(false, "Title bar");
        assertNotNull(BaseScreen.findScreen(-1, 20171533));
        TestApp.screenshot(main, "j34_colors");
        logged.assertNone();
    }

    @Test
    public void okCancelStyleIsWhatTheNavigationBarsRead() throws Exception {
        QuarotiaActivity main = J35BackupRestoreTest.openMoreRow(true, "OK / Cancel");
        BaseScreen setup = BaseScreen.findScreenById(R.layout.ios_generic_layout);
        assertNotNull(setup);
        androidx.recyclerview.widget.RecyclerView list = setup.rootView.findViewById(R.id.recyclerView);
        TestApp.idle(200);
        assertTrue(list.findViewById(1).performClick()); // Cancel on the left, OK on the right
        TestApp.idle(200);
        assertEquals(1, AppConfig.readOption(32233735, 10, 0));
        TestApp.screenshot(main, "j34_ok_cancel");
        logged.assertNone();
    }
}
