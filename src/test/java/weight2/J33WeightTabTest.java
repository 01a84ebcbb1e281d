package weight2;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import java.util.Calendar;

import app.weight.WeightDbHelper;

/** J33: Weight tab → the day's entry on the number pad, saved to weight.db. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J33WeightTabTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    static void key(BaseScreen s, int id, int index) {
        ViewGroup pad = s.rootView.findViewById(R.id.numbers_pad);
        // rows 7-8-9, 4-5-6, 1-2-3, then point, zero, delete
        ViewGroup row = (ViewGroup) pad.getChildAt(index);
        assertTrue(row.findViewById(id).performClick());
    }

    @Test
    public void weightTabSavesTheDaysWeight() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(true);
        ViewGroup tabs = main.findViewById(R.id.tabs);
        assertTrue(((ViewGroup) tabs.getChildAt(2)).getChildAt(0).performClick());
        TestApp.idle(1500);
        BaseScreen history = BaseScreen.findScreenById(R.layout.ios_tab_weight);
        assertNotNull(history);
        TestApp.screenshot(main, "j33_weight");

        assertTrue(history.rootView.findViewById(R.id.add).performClick());
        TestApp.idle(800);
        BaseScreen entry = BaseScreen.findScreenById(R.layout.ios_generic_number_pad);
        assertNotNull(entry);
        // 7, 2, point, 5
        key(entry, R.id.n1, 0);
        key(entry, R.id.n2, 2);
        key(entry, R.id.point, 3);
        key(entry, R.id.n2, 1);
        TestApp.idle(300);
        TestApp.screenshot(main, "j33_entry");
        assertTrue(entry.rootView.findViewById(R.id.ok).performClick());
        TestApp.idle(800);

        Calendar today = Calendar.getInstance();
        // months are stored 1-based; the shown category: 0 is the body weight in weight.db, others go to fat.db by type
        int category = QuarotiaDatabase.getCurrentSetting();
        SQLiteDatabase db = category == 0 ? new WeightDbHelper().getReadableDatabase()
                : new weight3.WeightDbHelper().getReadableDatabase();
        Cursor c = db.rawQuery("select w from weight where y=? and m=? and d=?", new String[] {
                "" + today.get(Calendar.YEAR), "" + (today.get(Calendar.MONTH) + 1), "" + today.get(Calendar.DATE)});
        assertTrue(c.moveToNext());
        assertEquals(72.5, c.getDouble(0), 0.001);
        c.close();
        TestApp.screenshot(main, "j33_saved");
        logged.assertNone();
    }
}
