/*
 * Opens the classic screen's "more" dialog through a bare View carrying the more id, checks that
 * every grid cell shows all of its label, and taps an entry by its position. The test walks
 * entries 0 to 7 in order, and checks for each the dialog it opens, the Intent it starts or the
 * alert it shows, closing each before the next. openEntry is public and static so other tests
 * reach entries the same way; J21 uses entry 7 for the backup screen.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;

/** J18: classic UI, the "more" button → MoreDialog and each of its entries. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J18MoreDialogTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /** Opens MoreDialog as the classic screen's "more" button does, and taps an entry. */
    public static BaseScreen openEntry(QuarotiaActivity main, int position) {
        View more = new View(main);
        more.setId(R.id.more);
        main.click(more);
        TestApp.idle(500);
        BaseScreen dialog = BaseScreen.findScreenById(R.layout.dialog_more);
        assertTrue(dialog instanceof MoreDialog);
        GridView grid = dialog.rootView.findViewById(R.id.gridview);
        // The grid is measured and laid out at a fixed 720 x 1200, so the label check does not
        // depend on how the test screen lays it out.
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 1200);
        for (int i = 0; i < grid.getChildCount(); i++) {            // each cell shows all of its label
            TextView label = grid.getChildAt(i).findViewById(R.id.textview);
            // The last line's bottom must fit inside the text area (height less the compound top
            // and bottom padding), so no line is cut off, and the label must end inside its cell.
            int lines = label.getLayout().getLineCount();
            assertTrue(label.getText().toString(), label.getLayout().getLineBottom(lines - 1)
                    <= label.getHeight() - label.getCompoundPaddingTop() - label.getCompoundPaddingBottom());
            assertTrue(label.getBottom() <= grid.getChildAt(i).getHeight());
        }
        // The position is also passed as the item id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        TestApp.idle(500);
        return dialog;
    }

    @Test
    public void moreEntriesOpenTheirDialogs() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(false);
        openEntry(main, 0); // premium, unlicensed: the ad-free offer, no background switch
        BaseScreen premium = BaseScreen.findScreenById(R.layout.dialog_premium);
        // Without a licence, the background switch checkbox is hidden.
        assertEquals(View.GONE, premium.rootView.findViewById(R.id.checkbox).getVisibility());
        premium.rootView.findViewById(R.id.get_it_on).performClick();
        // get_it_on starts an ACTION_VIEW activity.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        TestApp.screenshot(main, "j18_premium");
        premium.rootView.findViewById(R.id.cancel).performClick();
        assertNull(BaseScreen.findScreenById(R.layout.dialog_premium));

        openEntry(main, 1);
        BaseScreen privacy = BaseScreen.findScreenById(R.layout.layout_privacy_policy);
        // More than three children are needed before the policy counts as shown.
        assertTrue(((ViewGroup) privacy.rootView.findViewById(R.id.privacy_policy_layout)).getChildCount() > 3);
        privacy.rootView.findViewById(R.id.cancel).performClick();

        openEntry(main, 2);
        assertNotNull(BaseScreen.findScreen(-1, SettingsDialog.TAG));
        TestApp.screenshot(main, "j18_settings");
        BaseScreen.findScreen(-1, SettingsDialog.TAG).onClose();

        openEntry(main, 3);
        Intent mail = shadowOf(main).getNextStartedActivity();
        // The mail entry may wrap its Intent in a chooser; the mailto Intent is then the chooser's
        // EXTRA_INTENT.
        Intent target = Intent.ACTION_CHOOSER.equals(mail.getAction())
                ? (Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT) : mail;
        assertEquals("mailto", target.getData().getScheme());

        openEntry(main, 4);
        assertNotNull(BaseScreen.findScreenById(R.layout.layout_info));
        BaseScreen.findScreenById(R.layout.layout_info).onClose();

        openEntry(main, 5);
        assertNotNull(BaseScreen.findScreenById(R.layout.layout_about_new));
        TestApp.screenshot(main, "j18_about");
        BaseScreen.findScreenById(R.layout.layout_about_new).onClose();

        openEntry(main, 6);
        // Entry 6 shows a platform AlertDialog rather than a BaseScreen, so it is found through
        // ShadowDialog and closed with its negative button.
        AlertDialog fix = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(fix.isShowing());
        fix.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        openEntry(main, 7);
        // Entry 7 is left open as the last step.
        assertNotNull(BaseScreen.findScreenById(R.layout.layout_backup_restore));
        TestApp.screenshot(main, "j18_backup");
        logged.assertNone();
    }
}
