package app.calendar2;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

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
import java.util.GregorianCalendar;

/** J21: the classic calendar, its day record dialog and the month's note list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J21ClassicCalendarTest {
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /** Opens the classic calendar as the main screen's calendar button does. */
    static BaseScreen openCalendar(QuarotiaActivity main) {
        View button = new View(main);
        button.setId(R.id.calendar);
        main.click(button);
        TestApp.idle(800);
        BaseScreen calendar = BaseScreen.findScreenById(R.layout.layout_daily);
        assertNotNull(calendar);
        return calendar;
    }

    static BaseScreen openDay(View cell) {
        assertTrue(cell.performClick());
        TestApp.idle(500);
        BaseScreen record = BaseScreen.findScreenById(R.layout.record_edit_dialog);
        assertNotNull(record);
        return record;
    }

    static void tapIn(BaseScreen s, int id) {
        assertTrue(s.rootView.findViewById(id).performClick());
        TestApp.idle(500);
    }

    static int countRecords(Calendar day) {
        DailyDetailDatabase db = new DailyDetailDatabase(BaseScreen.activity);
        int[] counts = new int[32];
        db.fillDayCounts(day, counts);
        db.close();
        return counts[day.get(Calendar.DATE)];
    }

    @Test
    public void dayRecordAddedWithAnIconAndDeleted() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(false);
        QuarotiaDatabase.legacyMode = false;
        BaseScreen calendar = openCalendar(main);
        TestApp.screenshot(main, "j21_calendar");
        Calendar today = new GregorianCalendar();

        // tap today's cell in the grid
        View todayCell = null;
        ViewGroup grid = calendar.rootView.findViewById(R.id.extra_calendar_layout);
        for (int w : new int[] {R.id.calendar_week_1, R.id.calendar_week_2, R.id.calendar_week_3,
                R.id.calendar_week_4, R.id.calendar_week_5, R.id.calendar_week_6}) {
            ViewGroup week = grid.findViewById(w);
            for (int i = 0; i < 7; i++) {
                Calendar tag = (Calendar) week.getChildAt(i).getTag(R.id.calendar);
                if (tag != null && tag.get(Calendar.DATE) == today.get(Calendar.DATE)
                        && tag.get(Calendar.MONTH) == today.get(Calendar.MONTH)) todayCell = week.getChildAt(i);
            }
        }
        BaseScreen record = openDay(todayCell);

        // add: the icon picker is cancelled once, then an icon is picked
        tapIn(record, R.id.edit_add);
        BaseScreen picker = BaseScreen.findScreen(-1, 35741017);
        picker.onClick(picker.rootView.findViewById(R.id.cancel));
        TestApp.idle(300);
        assertEquals(0, countRecords(today));
        record = openDay(todayCell);
        tapIn(record, R.id.edit_add);
        picker = BaseScreen.findScreen(-1, 35741017);
        GridView icons = picker.rootView.findViewById(R.id.gridview);
        TestApp.idle(300);
        assertTrue(icons.getAdapter().getCount() > 0);
        View first = icons.getAdapter().getView(0, null, icons);
        icons.performItemClick(first, 0, 0);
        TestApp.screenshot(main, "j21_icons");
        picker.onClick(picker.rootView.findViewById(R.id.ok));
        TestApp.idle(500);
        assertEquals(1, countRecords(today));
        record = BaseScreen.findScreenById(R.layout.record_edit_dialog);
        if (record == null) record = openDay(todayCell);
        TestApp.screenshot(main, "j21_record");

        // delete the day's records
        tapIn(record, R.id.edit_delete);
        BaseScreen confirm = BaseScreen.findScreenById(R.layout.layout_confirm_deletion);
        confirm.onClick(confirm.rootView.findViewById(R.id.ok));
        TestApp.idle(500);
        assertEquals(0, countRecords(today));
        logged.assertNone();
    }

    @Test
    public void legacyListTapDeletesTheTappedRow() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(false);
        QuarotiaDatabase.legacyMode = true;
        Calendar first = new GregorianCalendar();
        first.set(Calendar.DATE, 2);
        Calendar second = new GregorianCalendar();
        second.set(Calendar.DATE, 1);
        // two notes of the month, in the rows that the classic calendar lists
        DailyDatabase db = new DailyDatabase(main);
        long firstRow = db.saveDay(-1L, first, "Stretching", null);
        long secondRow = db.saveDay(-1L, second, "Swimming", null);
        db.close();
        QuarotiaDatabase.saveCalendarValue(first, "Stretching");
        QuarotiaDatabase.saveCalendarValue(second, "Swimming");
        // the tapped day's number is the other day's row id
        assertEquals(second.get(Calendar.DATE), firstRow);

        BaseScreen calendar = openCalendar(main);
        ListView list = calendar.rootView.findViewById(R.id.daily_list);
        TestApp.idle(300);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItemId(i) == second.get(Calendar.DATE)) position = i;
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        TestApp.idle(300);
        BaseScreen note = BaseScreen.findScreenById(R.layout.editable_dialog);
        note.onClick(note.rootView.findViewById(R.id.delete));
        TestApp.idle(300);
        BaseScreen confirm = BaseScreen.findScreenById(R.layout.layout_confirm_deletion);
        confirm.onClick(confirm.rootView.findViewById(R.id.ok));
        TestApp.idle(300);

        db = new DailyDatabase(main);
        assertNotNull("the other day's row is kept", cursorRow(db, firstRow));
        assertNull("the tapped row is deleted", cursorRow(db, secondRow));
        db.close();
        logged.assertNone();
    }

    static Long cursorRow(DailyDatabase db, long rowId) {
        android.database.Cursor c = db.queryRow(rowId);
        Long found = c != null && c.moveToNext() ? rowId : null;
        if (c != null) c.close();
        return found;
    }
}
