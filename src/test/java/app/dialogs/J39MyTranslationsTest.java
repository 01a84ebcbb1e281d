/*
 * Drives the classic translation screen end to end in one test: it opens the screen from the More
 * menu's settings grid, edits one row through its editor, searches with the autocomplete field,
 * imports a code=text file through the document picker, confirms with OK and finally resets every
 * own text. All steps share one activity and the StringStore state, so each assertion depends on
 * the edits before it. For example, the import's text for code 0 is what the main screen shows
 * later, and the reset must clear codes written by both the editor and the import. The two helpers
 * read that state from the visible list rows and from the store.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.J3RunWorkoutTest;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.TestApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewRootImpl;

import app.ui2.StringStore;
import app.valrerix.J32ActivityTabTest;

/** J39: classic More → Settings → Translate: own texts per row, search, import, reset. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J39MyTranslationsTest {
    /**
     * Fails the test through assertNone at the end if the app logged an exception while the steps
     * ran.
     */
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();
    /**
     * Gives the import step a fresh directory for its file, which is removed after the test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** The own text that the row of the code shows. */
    private static String ownText(ListView rows, int code) {
        // Child views exist only for visible rows, so the code becomes a child index by
        // subtracting the first visible position. With the list at position 6, codes 0 and 4 would
        // not map to a child, which is why the test scrolls back to 0 before reading them.
        return ((TextView) rows.getChildAt(code - rows.getFirstVisiblePosition()).findViewById(R.id.my_trans))
                .getText().toString();
    }

    /**
     * Reads the store directly rather than the list, so it works for codes whose rows are scrolled
     * out of view.
     */
    private static boolean hasOwnText(int code) {
        return StringStore.hasItem(code, QuarotiaDatabase.getIntValue(29134087, 29134087, 29134087, 10, -1));
    }

    @Test
    public void translatesSearchesImportsAndResets() throws Exception {
        // Entry 2 of the More dialog opens the settings grid, and item 1 of that grid is the
        // translation screen.
        QuarotiaActivity main = J3RunWorkoutTest.startClassic();
        J18MoreDialogTest.openEntry(main, 2);
        GridView settings = BaseScreen.findScreen(-1, SettingsDialog.TAG).rootView.findViewById(R.id.gridview);
        settings.performItemClick(null, 1, 1);
        // Each click posts the next screen, and idling the main looper lets it be inflated before
        // findScreenById looks for it.
        TestApp.idle(500);
        View screen = BaseScreen.findScreenById(R.layout.layout_my_translation).rootView;
        ListView rows = screen.findViewById(R.id.listview);

        // One row through its editor.
        assertTrue(rows.performItemClick(rows.getChildAt(3), 3, 3));
        TestApp.idle(500);
        View editor = BaseScreen.findScreenById(R.layout.layout_translation_editor).rootView;
        ((EditText) editor.findViewById(R.id.edit)).setText("Rondas");
        editor.findViewById(R.id.ok).performClick();
        TestApp.idle(500);
        // The editor's OK both saves the text in the store and refreshes the visible row, and
        // these are checked separately.
        assertEquals("Rondas", StringStore.lookupText(3));
        assertEquals("Rondas", ownText(rows, 3));

        // Search: a typed prefix suggests the rows' English texts; a picked one scrolls to its row.
        // The window has the focus as the user types into it.
        ((ShadowViewRootImpl) Shadow.extract(main.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        AutoCompleteTextView search = screen.findViewById(R.id.autocomplete);
        search.requestFocus();
        search.setText("Se");
        // settle lets the filter run and the dropdown show before its state is read.
        J32ActivityTabTest.settle();
        assertTrue("no suggestion", search.isPopupShowing());
        assertEquals(3, search.getAdapter().getCount());     // Sets, and twice Rest between sets
        assertEquals("Sets", search.getAdapter().getItem(0));
        // The dropdown's list is not reachable through public API, so the private mPopup field is
        // read by reflection to click the first suggestion.
        java.lang.reflect.Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ListView suggestions = ((ListPopupWindow) popup.get(search)).getListView();
        assertTrue(suggestions.performItemClick(suggestions.getChildAt(0), 0, 0));
        assertEquals("Sets", search.getText().toString());
        // Picking a suggestion copies its text into the field and asks the list to smooth scroll
        // to position 6.
        assertEquals(6, shadowOf(rows).getSmoothScrolledPosition());
        // Robolectric's list never moves under a smooth scroll: end it where it goes.
        rows.setSelection(6);
        TestApp.idle(500);

        // Import: the document picker's file of code=text lines. A cancelled picker changes nothing.
        ShadowActivity shadow = shadowOf(main);
        screen.findViewById(R.id.import_file).performClick();
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadow.receiveResult(picker, Activity.RESULT_CANCELED, null);
        J32ActivityTabTest.settle();
        // Code 4 has no own text yet, so the cancelled result must leave it without one.
        assertFalse(hasOwnText(4));

        File file = folder.newFile("labels.txt");
        // Two entries with a blank line between them. The assertions below show that the entry
        // after the blank line is still read.
        Files.write(file.toPath(), "4=Series\n\n0=Calentar\n".getBytes(StandardCharsets.UTF_8));
        screen.findViewById(R.id.import_file).performClick();
        picker = shadow.getNextStartedActivityForResult().intent;
        // A file Uri stands for the document the picker returns.
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        J32ActivityTabTest.settle();
        assertEquals("Series", StringStore.lookupText(4));
        assertEquals("Calentar", StringStore.lookupText(0));
        // Scrolls back to the top so that rows 0 and 4 are children that ownText can reach.
        rows.setSelection(0);
        TestApp.idle(500);
        assertEquals("Calentar", ownText(rows, 0));
        assertEquals("Series", ownText(rows, 4));
        TestApp.screenshot(main, "j39_translations");

        // OK: the main screen shows the own texts.
        screen.findViewById(R.id.ok).performClick();
        TestApp.idle(500);
        assertNull(BaseScreen.findScreenById(R.layout.layout_my_translation));
        // The prepare label begins with the own text for code 0, followed by a newline.
        assertTrue(((TextView) main.findViewById(R.id.config_prepare)).getText().toString().startsWith("Calentar\n"));

        // Reset asks first, then clears every own text.
        settings.performItemClick(null, 1, 1);              // the settings are still open
        TestApp.idle(500);
        screen = BaseScreen.findScreenById(R.layout.layout_my_translation).rootView;
        // Reset only opens the confirmation sheet, and the sheet's OK does the clearing.
        screen.findViewById(R.id.reset).performClick();
        TestApp.idle(500);
        BaseScreen.findScreenById(R.layout.layout_confirm_deletion).rootView.findViewById(R.id.ok).performClick();
        J32ActivityTabTest.settle();
        // Codes 0 to 8 cover every code written above: 3 by the editor, and 4 and 0 by the import.
        for (int code = 0; code < 9; code++) {
            assertFalse("own text " + code, hasOwnText(code));
        }
        // Once the own text is gone, code 4 falls back to the app's tabatas string.
        assertEquals(main.getString(R.string.tabatas), StringStore.lookupText(4));
        logged.assertNone();
    }
}
