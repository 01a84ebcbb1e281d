/*
 * Drives the classic calendar through taps as a user would, then checks what the day stores hold
 * and what the views draw. Helpers open the calendar from a bare View carrying the button id, find
 * a day's grid cell by the Calendar tag each cell carries, open a day's record dialog and count
 * records through DailyDetailDatabase. Several tests first switch to the old day store through the
 * More dialog's backup entry, reusing J18MoreDialogTest.openEntry. All screens are found through
 * BaseScreen's static lookups, so each step idles first to let the screen it opened appear.
 */
package app.calendar2;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.TestApp;

import app.dialogs.J18MoreDialogTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** J21: the classic calendar, its day record dialog and the month's note list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class J21ClassicCalendarTest {
    /**
     * Collects exceptions the app logs; each test calls assertNone last, so a logged failure fails
     * the test even when every UI step passed.
     */
    @Rule
    public final TestApp.LoggedExceptions logged = new TestApp.LoggedExceptions();

    /** Opens the classic calendar as the main screen's calendar button does. */
    static BaseScreen openCalendar(QuarotiaActivity main) {
        // The activity's click handler is given a plain View with the calendar id, so no real
        // button has to be on screen or laid out.
        View button = new View(main);
        button.setId(R.id.calendar);
        main.click(button);
        // 800 ms of idle time lets the screen's opening work run before it is looked up by layout
        // id.
        TestApp.idle(800);
        BaseScreen calendar = BaseScreen.findScreenById(R.layout.layout_daily);
        assertNotNull(calendar);
        return calendar;
    }

    /** The day store of the calendar, the user's way: More, backup, old version, "force use old data". */
    static void forceOldData(QuarotiaActivity main) {
        // Entry 7 of the More dialog is the backup screen, where the old version and its "force
        // use old data" switch are found.
        J18MoreDialogTest.openEntry(main, 7);
        TestApp.tap(main, R.id.enable_old_version);
        TestApp.tap(main, R.id.force_use_old_data);
        // The forced switch leaves the database out of legacy mode.
        assertFalse(QuarotiaDatabase.legacyMode);
    }

    /** The grid cell of the day in the shown month. */
    public static ViewGroup cell(BaseScreen calendar, Calendar day) {
        // Looks in the calendar's extra_calendar_layout grid.
        return cell((ViewGroup) calendar.rootView.findViewById(R.id.extra_calendar_layout), day);
    }

    /** The cell of the day in a calendar grid (the calendar's or the weight screen's), found by its date tag. */
    public static ViewGroup cell(ViewGroup grid, Calendar day) {
        // Six week rows of seven cells cover every month. Only the date and month of a tag are
        // compared, so the same date of another year also matches, and cells with no tag are
        // skipped.
        for (int w : new int[] {R.id.calendar_week_1, R.id.calendar_week_2, R.id.calendar_week_3,
                R.id.calendar_week_4, R.id.calendar_week_5, R.id.calendar_week_6}) {
            ViewGroup week = grid.findViewById(w);
            for (int i = 0; i < 7; i++) {
                Calendar tag = (Calendar) week.getChildAt(i).getTag(R.id.calendar);
                if (tag != null && tag.get(Calendar.DATE) == day.get(Calendar.DATE)
                        && tag.get(Calendar.MONTH) == day.get(Calendar.MONTH)) return (ViewGroup) week.getChildAt(i);
            }
        }
        // Null when the day has no cell in the shown grid; callers that use the result at once
        // then fail with a NullPointerException.
        return null;
    }

    /**
     * Clicks a day cell and returns the record dialog it opens; the click must be handled, since
     * performClick must return true.
     */
    static BaseScreen openDay(View cell) {
        assertTrue(cell.performClick());
        TestApp.idle(500);
        BaseScreen record = BaseScreen.findScreenById(R.layout.record_edit_dialog);
        assertNotNull(record);
        return record;
    }

    /**
     * Clicks the view with the id inside the given screen and gives the result 500 ms to settle.
     */
    static void tapIn(BaseScreen s, int id) {
        assertTrue(s.rootView.findViewById(id).performClick());
        TestApp.idle(500);
    }

    static int countRecords(Calendar day) {
        // A fresh DailyDetailDatabase is opened and closed on each call, so no connection stays
        // open between steps.
        DailyDetailDatabase db = new DailyDetailDatabase(BaseScreen.activity);
        int[] counts = new int[32];
        db.fillDayCounts(day, counts);
        db.close();
        // Counts are read at the day number as index, so 32 slots reach day 31 and slot 0 is not
        // read; a record on the 14th is read from counts[14].
        return counts[day.get(Calendar.DATE)];
    }

    @Test
    public void dayRecordAddedWithAnIconAndDeleted() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(false);
        forceOldData(main);
        BaseScreen calendar = openCalendar(main);
        TestApp.screenshot(main, "j21_calendar");
        Calendar today = new GregorianCalendar();
        // a day number of this month is readable on its cell (contrast 4.5 or more)
        ViewGroup grid = calendar.rootView.findViewById(R.id.extra_calendar_layout);
        Calendar other = (Calendar) today.clone();
        // Picks the 1st, or the 2nd when today is the 1st, so the checked cell is never today's.
        other.set(Calendar.DATE, today.get(Calendar.DATE) == 1 ? 2 : 1);
        TextView number = (TextView) cell(calendar, other).getChildAt(0);
        Bitmap drawn = Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888);
        grid.draw(new Canvas(drawn));
        // A zero-size rect 2 px in from the number view's top-left corner;
        // offsetDescendantRectToMyCoords moves it into grid coordinates, so the bitmap pixel there
        // is the background drawn behind the text.
        android.graphics.Rect corner = new android.graphics.Rect(2, 2, 2, 2);
        grid.offsetDescendantRectToMyCoords(number, corner);
        // Contrast ratio is (lighter luminance + 0.05) / (darker luminance + 0.05); white text
        // gives 1.05, and over a background of luminance 0.18 that is 1.05 / 0.23 ≈ 4.57, which
        // passes.
        double text = Color.luminance(number.getCurrentTextColor()) + 0.05;
        double back = Color.luminance(drawn.getPixel(corner.left, corner.top)) + 0.05;
        assertTrue(Math.max(text, back) / Math.min(text, back) >= 4.5);

        // tap today's cell in the grid
        ViewGroup todayCell = cell(calendar, today);
        BaseScreen record = openDay(todayCell);

        // add: the icon picker is cancelled once, then an icon is picked
        tapIn(record, R.id.edit_add);
        // The icon picker has no layout id to find it by, so it is looked up by tag.
        BaseScreen picker = BaseScreen.findScreen(-1, 35741017);
        picker.onClick(picker.rootView.findViewById(R.id.cancel));
        TestApp.idle(300);
        // Cancelling the picker saves nothing, and the record dialog has to be opened again.
        assertEquals(0, countRecords(today));
        record = openDay(todayCell);
        tapIn(record, R.id.edit_add);
        picker = BaseScreen.findScreen(-1, 35741017);
        GridView icons = picker.rootView.findViewById(R.id.gridview);
        TestApp.idle(300);
        assertTrue(icons.getAdapter().getCount() > 0);
        // getView builds item 0 outside any layout; performItemClick with it selects the first
        // icon before OK.
        View first = icons.getAdapter().getView(0, null, icons);
        icons.performItemClick(first, 0, 0);
        TestApp.screenshot(main, "j21_icons");
        picker.onClick(picker.rootView.findViewById(R.id.ok));
        TestApp.idle(500);
        // OK saves exactly one record for today.
        assertEquals(1, countRecords(today));
        record = BaseScreen.findScreenById(R.layout.record_edit_dialog);
        // After the save the record dialog may already be closed; either way one is needed for the
        // delete step.
        if (record == null) record = openDay(todayCell);
        TestApp.screenshot(main, "j21_record");

        // delete the day's records
        tapIn(record, R.id.edit_delete);
        // Delete only asks for confirmation; the records go only when OK is pressed in
        // layout_confirm_deletion.
        BaseScreen confirm = BaseScreen.findScreenById(R.layout.layout_confirm_deletion);
        confirm.onClick(confirm.rootView.findViewById(R.id.ok));
        TestApp.idle(500);
        assertEquals(0, countRecords(today));
        logged.assertNone();
    }

    @Test
    public void legacyListTapDeletesTheTappedRow() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(false);
        Calendar first = new GregorianCalendar();
        // Day 2 is saved first and day 1 second, so on a fresh database the first note's row id is
        // 1, the same number as the second note's date.
        first.set(Calendar.DATE, 2);
        Calendar second = new GregorianCalendar();
        second.set(Calendar.DATE, 1);
        // two notes of the month, in the rows that the classic calendar lists
        DailyDatabase db = new DailyDatabase(main);
        long firstRow = db.saveDay(-1L, first, "Stretching", null);
        long secondRow = db.saveDay(-1L, second, "Swimming", null);
        db.close();
        // The notes are also saved as calendar values, so the classic calendar lists them.
        QuarotiaDatabase.saveCalendarValue(first, "Stretching");
        QuarotiaDatabase.saveCalendarValue(second, "Swimming");
        // the tapped day's number is the other day's row id
        assertEquals(second.get(Calendar.DATE), firstRow);

        BaseScreen calendar = openCalendar(main);
        ListView list = calendar.rootView.findViewById(R.id.daily_list);
        TestApp.idle(300);
        // Stays -1 if no item id matches the day number, and getView then fails.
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

        // A new connection reads what the screen's deletion left.
        db = new DailyDatabase(main);
        assertNotNull("the other day's row is kept", cursorRow(db, firstRow));
        assertNull("the tapped row is deleted", cursorRow(db, secondRow));
        db.close();
        logged.assertNone();
    }

    /**
     * Returns the row id when queryRow yields at least one row, else null; a null cursor counts as
     * missing, and any cursor is closed.
     */
    static Long cursorRow(DailyDatabase db, long rowId) {
        android.database.Cursor c = db.queryRow(rowId);
        Long found = c != null && c.moveToNext() ? rowId : null;
        if (c != null) c.close();
        return found;
    }

    @Test
    public void monthChangeClearsOutOfMonthTagsAndShowsDayNumbers() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(false);
        forceOldData(main);
        // a workout done today
        Calendar month = new GregorianCalendar();
        JournalDatabase journal = new JournalDatabase(main);
        // The month goes to recordDay as Calendar's zero-based MONTH value.
        journal.recordDay(month.get(Calendar.YEAR), month.get(Calendar.MONTH), month.get(Calendar.DATE));
        journal.close();
        BaseScreen calendar = openCalendar(main);
        // today's done icon stands in for its day number
        assertEquals(View.GONE, cell(calendar, month).getChildAt(1).getVisibility());
        ViewGroup grid = calendar.rootView.findViewById(R.id.extra_calendar_layout);
        // Two months forward, so tags left over from a first redraw are also checked in the
        // second.
        for (int step = 0; step < 2; step++) {
            tapIn(calendar, R.id.extra_date_next);
            month.add(Calendar.MONTH, 1);
            Calendar day = (Calendar) month.clone();
            day.set(Calendar.DATE, 1);
            // Moves back to the Sunday on or before the 1st, the grid's first cell; if the 1st is
            // a Wednesday (DAY_OF_WEEK 4), 1 - 4 moves back 3 days.
            day.add(Calendar.DATE, Calendar.SUNDAY - day.get(Calendar.DAY_OF_WEEK));
            for (int w : new int[] {R.id.calendar_week_1, R.id.calendar_week_2, R.id.calendar_week_3,
                    R.id.calendar_week_4, R.id.calendar_week_5, R.id.calendar_week_6}) {
                ViewGroup week = grid.findViewById(w);
                // The loop ends at once for a hidden week row, so day is not moved on for it.
                for (int i = 0; i < 7 && week.getVisibility() == View.VISIBLE; i++, day.add(Calendar.DATE, 1)) {
                    ViewGroup c = (ViewGroup) week.getChildAt(i);
                    // %tF gives the day as yyyy-MM-dd for the failure message.
                    String at = String.format("%tF", day);
                    // A cell outside the shown month must carry no date tag, on the cell or on its
                    // text.
                    if (day.get(Calendar.MONTH) != month.get(Calendar.MONTH)) {
                        assertNull("out-of-month cell " + at, c.getTag(R.id.calendar));
                        assertNull("out-of-month text " + at, c.getChildAt(1).getTag(R.id.calendar));
                    } else {
                        assertEquals("day number " + at, View.VISIBLE, c.getChildAt(1).getVisibility());
                    }
                }
            }
        }
        logged.assertNone();
    }

    /** Writes a small picture where the camera app was told to. */
    static File shoot(QuarotiaActivity main, int resultCode) throws Exception {
        // Takes the camera request the screen started, which must use request code 100 and name
        // its output file in EXTRA_OUTPUT.
        ShadowActivity.IntentForResult shot = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        assertEquals(100, shot.requestCode);
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only the Uri's last segment is kept; the file is made in BaseScreen's photos directory
        // under that name.
        File photo = new File(BaseScreen.getPhotosDirectory(), out.getLastPathSegment());
        // Only an OK result gets a picture, a 40 x 30 red PNG, so the middle pixel later reads as
        // pure red; a cancelled shot leaves the returned File unwritten.
        if (resultCode == Activity.RESULT_OK) {
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.RED);
            try (FileOutputStream o = new FileOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
        }
        // The result carries no data Intent, so the screen has to find the picture from its own
        // output Uri.
        shadowOf(main).receiveResult(shot.intent, resultCode, null);
        TestApp.idle(500);
        return photo;
    }

    /**
     * Sends a three-event gesture at y = 300: down, a move to the midpoint 20 ms later and up at
     * 40 ms; from 600 to 100 it passes 350 and moves 500 px left.
     */
    public static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
        TestApp.idle(300);
    }

    /** The colour in the middle of the picture that the viewer shows, once it shows that colour (it loads in the background). */
    static int shown(ImageView image, int expected) throws InterruptedException {
        // Stays 0 if no bitmap is ever shown, so a caller's equality check then fails.
        int color = 0;
        // Up to 100 rounds of a 20 ms sleep and a 50 ms idle; the real sleep gives the background
        // loader time, the idle runs what it posts to the main thread.
        for (int i = 0; i < 100 && color != expected; i++) {
            Thread.sleep(20);
            TestApp.idle(50);
            if (image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable) {
                Bitmap b = ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
                // The middle pixel is read because the whole picture is one colour.
                color = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
            }
        }
        return color;
    }

    @Test
    public void dayPhotoTakenViewedSwipedNotedAndDeleted() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(false);
        forceOldData(main);
        // External storage is rooted at the parent of the public DCIM directory, so that folder
        // lies inside it.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        // All storage and media permissions are granted first, so no permission request interrupts
        // the camera step.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.ACCESS_MEDIA_LOCATION);
        // a media store that makes no entry: the photo goes to the app's folder through the file provider
        TestApp.MediaStoreProvider.register();
        BaseScreen calendar = openCalendar(main);
        // The calendar's own DailyDatabase is read, the same store the screen writes to.
        DailyDatabase db = ((DailyCalendarView) calendar).dailyDatabase;
        Calendar today = new GregorianCalendar();

        // the camera is left without a picture: nothing is kept
        tapIn(calendar, R.id.extra_camera);
        shoot(main, Activity.RESULT_CANCELED);
        // A cancelled shot adds no photo day.
        assertEquals(0, db.queryPhotoDays().getCount());

        tapIn(calendar, R.id.extra_camera);
        File photo = shoot(main, Activity.RESULT_OK);
        android.database.Cursor c = db.queryPhotoDays();
        assertTrue(c.moveToNext());
        // Column 5 of a photo day row holds the picture's path, and column 0 its row id, used
        // below to find the list row.
        assertEquals(photo.getAbsolutePath(), c.getString(5));
        long rowId = c.getLong(0);
        c.close();
        // a second photo of the day, blue, to swipe to
        File second = new File(photo.getParentFile(), "second.png");
        Bitmap blue = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream o = new FileOutputStream(second)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // A second picture for today, so the viewer has one to swipe to.
        db.addPhoto(second, today);

        // the month list shows the day; a tap opens the viewer on the first photo
        ListView list = calendar.rootView.findViewById(R.id.daily_list);
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItemId(i) == rowId) position = i;
        assertTrue(position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, rowId);
        // The real sleep lets the viewer's background loading start before the main thread is
        // idled.
        Thread.sleep(300);
        TestApp.idle(500);
        PhotoViewer viewer = (PhotoViewer) BaseScreen.findScreenById(R.layout.photo_viewer_layout);
        assertNotNull(viewer);
        ImageView image = viewer.rootView.findViewById(R.id.background);
        assertEquals(Color.RED, shown(image, Color.RED));
        TestApp.screenshot(viewer.rootView, main, "j21_photo");
        // a swipe to the left shows the next photo, one to the right goes back
        swipe(image, 600, 100);
        assertEquals(Color.BLUE, shown(image, Color.BLUE));
        swipe(image, 100, 600);
        assertEquals(Color.RED, shown(image, Color.RED));

        // the day's note
        tapIn(viewer, R.id.note);
        BaseScreen note = BaseScreen.findScreenById(R.layout.editable_dialog);
        ((EditText) note.rootView.findViewById(R.id.edit)).setText("After the run");
        tapIn(note, R.id.ok);
        assertEquals("After the run", ((TextView) viewer.rootView.findViewById(R.id.note_text)).getText().toString());
        // Through queryRow, column 0 holds the day's note.
        c = db.queryRow(rowId);
        assertTrue(c.moveToNext());
        assertEquals("After the run", c.getString(0));
        c.close();

        // delete the red photo: the file goes, the viewer shows the blue one
        tapIn(viewer, R.id.delete);
        BaseScreen confirm = BaseScreen.findScreenById(R.layout.layout_confirm_deletion);
        confirm.onClick(confirm.rootView.findViewById(R.id.ok));
        TestApp.idle(500);
        // Deleting removes the file, and the same row now points at the blue picture in column 1.
        assertFalse(photo.exists());
        assertEquals(Color.BLUE, shown(image, Color.BLUE));
        c = db.queryRow(rowId);
        assertTrue(c.moveToNext());
        assertEquals(second.getAbsolutePath(), c.getString(1));
        c.close();
        // OK closes the viewer.
        tapIn(viewer, R.id.ok);
        assertNull(BaseScreen.findScreenById(R.layout.photo_viewer_layout));
        logged.assertNone();
    }

    /** How many pixels of the view, drawn at 720 x 720, have the colour. */
    static int pixels(View view, int color) {
        // Lays the view out at exactly 720 x 720 whatever the screen size, so counts from two
        // draws of the same view can be compared.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 720);
        Bitmap bitmap = Bitmap.createBitmap(720, 720, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int n = 0;
        for (int y = 0; y < 720; y++)
            for (int x = 0; x < 720; x++)
                if (bitmap.getPixel(x, y) == color) n++;
        return n;
    }

    @Test
    public void reportDrawsThePieAndTheYear() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(false);
        // The startup has set record_migrate to 1 before journal days are written.
        assertEquals(1, app.ui2.Preferences.system().readInt("record_migrate", 0));
        Calendar day = new GregorianCalendar();
        JournalDatabase journal = new JournalDatabase(main);
        journal.recordDay(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        for (int i = 0; i < 2; i++) {
            // For i = 0 the day moves back 10 days, for i = 1 back 1 more, so the days recorded
            // are today, 10 days ago and 11 days ago.
            day.add(Calendar.DATE, -10 + 9 * i);
            journal.recordDay(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        }
        journal.close();

        BaseScreen calendar = openCalendar(main);
        tapIn(calendar, R.id.extra_report);
        BaseScreen report = BaseScreen.findScreenById(R.layout.statistic);
        assertNotNull(report);
        TestApp.idle(2000);
        View pie = report.rootView.findViewById(R.id.pie_chart);
        // workouts today and 10 and 11 days ago: 1 of the last 5 days, 1 of 7, 3 of 14
        int workoutPixels = pixels(pie, 0xFF00FD1E);
        assertTrue(workoutPixels > 0);
        assertTrue(pixels(pie, 0xFFFF9105) > workoutPixels);
        TestApp.screenshot(report.rootView, main, "j21_report_pie");
        // With 7 days, 1 of 7 is less than 1 of 5, so the workout slice shrinks.
        assertTrue(report.rootView.findViewById(R.id.days_7).performClick());
        assertTrue(report.rootView.findViewById(R.id.days_7).isSelected());
        assertTrue(pixels(pie, 0xFF00FD1E) < workoutPixels);
        // With 14 days all three workouts count, and 3 of 14 (about 0.21) is more than 1 of 5
        // (0.2).
        assertTrue(report.rootView.findViewById(R.id.days_14).performClick());
        assertTrue(pixels(pie, 0xFF00FD1E) > workoutPixels);

        // The year's line chart is drawn after a longer idle, then checked for its line colour.
        tapIn(report, R.id.line_report);
        TestApp.idle(1500);
        View line = report.rootView.findViewById(R.id.line_chart);
        assertNotNull(line);
        assertTrue(pixels(line, 0xFF3F51B5) > 0);
        TestApp.screenshot(report.rootView, main, "j21_report_year");
        tapIn(report, R.id.ok);
        assertNull(BaseScreen.findScreenById(R.layout.statistic));
        logged.assertNone();
    }

    @Test
    public void settingsPaintTheWorkoutIcon() throws Exception {
        QuarotiaActivity main = TestApp.startFromLauncher(false);
        BaseScreen calendar = openCalendar(main);
        tapIn(calendar, R.id.extra_setting);
        BaseScreen settings = BaseScreen.findScreenById(R.layout.layout_setting_selection);
        tapIn(settings, R.id.background);
        BaseScreen painter = BaseScreen.findScreenById(R.layout.dialog_calendar_painter);
        assertNotNull(painter);
        // the preview shows the workout icon in today's cell
        ViewGroup swatches = painter.rootView.findViewById(R.id.colors_layout);
        // calendar_extra chooses the workout icon as what is painted; swatch row 1, cell 0 is
        // blue.
        assertTrue(painter.rootView.findViewById(R.id.calendar_extra).performClick());
        assertTrue(((ViewGroup) swatches.getChildAt(1)).getChildAt(0).performClick()); // blue
        // the weekday names red: at once, and again when the calendar reopens
        assertTrue(painter.rootView.findViewById(R.id.calendar_week_name).performClick());
        // Swatch row 0, cell 1 is red, painted on the weekday names.
        assertTrue(((ViewGroup) swatches.getChildAt(0)).getChildAt(1).performClick());
        TestApp.screenshot(painter.rootView, main, "j21_painter");
        tapIn(painter, R.id.ok);
        // OK saves each colour by name in the system preferences, one key per painted element.
        assertEquals("blue", app.ui2.Preferences.system().getString("calcol_15710dalm_5", null));
        assertEquals("red", app.ui2.Preferences.system().getString("calcol_15710dalm_1", null));
        assertNull(BaseScreen.findScreenById(R.layout.dialog_calendar_painter));
        // The first round checks the calendar that was open while painting, the second a reopened
        // one, so the colour must come from the saved preference.
        for (int i = 0; i < 2; i++) {
            ViewGroup week = calendar.rootView.findViewById(R.id.calendar_week_title);
            assertEquals("opening " + i, BaseScreen.colorByName("red"), ((TextView) week.getChildAt(0)).getCurrentTextColor());
            calendar.onClose();
            calendar = openCalendar(main);
        }
        logged.assertNone();
    }
}
