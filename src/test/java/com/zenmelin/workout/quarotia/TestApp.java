/*
 * Helpers that the app's Robolectric tests share. startFromLauncher stops timer threads and clears
 * process-wide statics left by earlier tests, stores the UI mode, and runs the splash until it
 * starts QuarotiaActivity. The other helpers move the main looper, tap views by id or by shown
 * text, and wait for views that background loading adds. They also read program rows from
 * QuarotiaDatabase and write screenshots. MediaStoreProvider answers media queries from an
 * in-memory list. LoggedExceptions redirects System.err so a test can fail on any exception that
 * ErrorLogger printed.
 */
package com.zenmelin.workout.quarotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ui2.ErrorLogger;

import com.sun.net.httpserver.HttpServer;

/** Starts the app the way its users do, and watches what ErrorLogger reports. */
public final class TestApp {
    /**
     * No instances are made; every member is static.
     */
    private TestApp() {
    }

    /** Saves the UI mode flag as the app version screen does, then starts the launcher activity. */
    public static QuarotiaActivity startFromLauncher(boolean newUi) throws InterruptedException {
        // Must come before the database is closed and reopened below, so a leftover timer thread
        // cannot read it meanwhile.
        stopTimersOfEarlierTests();
        // The value store is a static singleton: one left open by an earlier test points at that
        // test's (deleted) files.
        app.valuestore.NewLiteStore.release();
        resetProcessStatics();
        // The database is opened only to store the UI flag and closed again, leaving the
        // activities started below to open it themselves.
        QuarotiaDatabase.open(RuntimeEnvironment.getApplication());
        QuarotiaDatabase.setNewUi(newUi);
        QuarotiaDatabase.closeDatabase();

        // Drops activities queued by earlier starts, so the loop below sees only what this splash
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ActivityController<ZenmeLin> splash = Robolectric.buildActivity(ZenmeLin.class).setup();
        Intent next = null;
        // Up to 200 rounds of 20 ms real sleep plus 100 ms of looper time: about 4 s real and 20 s
        // of clock; the real sleep gives work on other threads time to finish.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(20);
            idle(100);
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        assertNotNull("the splash did not start the main activity", next);
        assertEquals(QuarotiaActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        // The main activity is built from the exact intent the splash sent, so whatever it carries
        // reaches it.
        QuarotiaActivity main = Robolectric.buildActivity(QuarotiaActivity.class, next).setup().get();
        // Two seconds of looper time for the activity's first posted work, before the stored mode
        // is checked.
        idle(2000);
        assertEquals(newUi, QuarotiaDatabase.newUi);
        return main;
    }

    /**
     * A workout timer thread (classic or new UI) that an earlier test left running would read the
     * database that this start closes and reopens: stop it first.
     */
    private static void stopTimersOfEarlierTests() throws InterruptedException {
        if (WorkoutTimer.running) {
            WorkoutTimer.running = false; // the classic timer's clock loop checks it every 50 ms
            // 150 ms gives the 50 ms loop several turns to see the cleared flag.
            Thread.sleep(150);
            if (BaseScreen.handler != null) {
                // Drops anything the stopped timer posted, so it cannot run during this test's
                // looper time.
                BaseScreen.handler.removeCallbacksAndMessages(null);
            }
        }
        // The new-UI tick thread is found by class name among all live threads, and stopped by
        // clearing running on its enclosing screen, reached through the synthetic this$0 field.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals("app.screens2.IosTimerScreen$TickThread")) {
                try {
                    java.lang.reflect.Field outer = thread.getClass().getDeclaredField("this$0");
                    outer.setAccessible(true);
                    ((app.screens2.IosTimerScreen) outer.get(thread)).running = false;
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
                // Waits at most 3 s for the thread to end; one still alive after that is left as
                // it is.
                thread.join(3000);
            }
        }
    }

    /**
     * Statics that the app (or a library) sets once from its first activity and that a new process
     * starts without: earlier tests' ones point at their own (other) files and preferences.
     */
    private static void resetProcessStatics() {
        try {
            // FileProvider's roots, worked out from an earlier test's storage folders.
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            // The cache is private and static, so it is reached by reflection and emptied;
            // FileProvider then works its roots out again from this test's folders.
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            // The music player of an earlier test, and its flags: a stale "prepared" makes a
            // workout start call start() on the next (not yet loaded) player.
            MusicPlayerManager.stop(true);
            // Each pair is a field name and the value it is set back to; the player is stopped
            // first so nothing uses the fields while they change.
            Object[][] music = {{"prepared", false}, {"autoStart", false}, {"playlistFile", null},
                    {"controlView", null}, {"currentSource", null}, {"trackCount", -1}};
            for (Object[] field : music) {
                // A renamed field throws NoSuchFieldException, which the catch turns into a test
                // failure.
                java.lang.reflect.Field f = MusicPlayerManager.class.getDeclaredField((String) field[0]);
                f.setAccessible(true);
                f.set(null, field[1]);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, moving the clock on by the given milliseconds. */
    public static void idle(long millis) {
        // Runs tasks that fall due while the looper's clock moves; no real time passes, so work on
        // other threads also needs Thread.sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps a view of the activity's window and lets the app react. */
    public static View tap(Activity activity, int id) {
        View view = activity.getWindow().getDecorView().findViewById(id);
        // A missing view fails with the id's resource name rather than a NullPointerException.
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        // performClick returns false when the view has no click listener, which fails the test
        // too.
        assertTrue(view.performClick());
        idle(500);
        return view;
    }

    /** Taps a view of the screen shown with the given layout and lets the app react. */
    public static View clickIn(int layout, int id) {
        BaseScreen screen = BaseScreen.findScreenById(layout);
        assertNotNull("screen not shown", screen);
        View v = screen.rootView.findViewById(id);
        assertTrue(v.performClick());
        idle(500);
        return v;
    }

    /** The screen on top: every BaseScreen shows itself in the new-style container. */
    public static View topScreen(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.newstyle_container);
        // The last child is drawn on top, so it is the screen shown most recently.
        return container.getChildAt(container.getChildCount() - 1);
    }

    /** Taps a view inside root, waiting (up to 4 s) for a screen's background loading to add it. */
    public static void tapWhenShown(View root, int id) throws InterruptedException {
        // root itself counts when it carries the id.
        View v = root.getId() == id ? root : root.findViewById(id);
        // Up to 40 rounds of 25 ms real sleep and 100 ms of looper time: about 1 s real and 4 s of
        // clock.
        for (int i = 0; i < 40 && v == null; i++) {
            Thread.sleep(25);
            idle(100);
            v = root.findViewById(id);
        }
        assertNotNull(root.getResources().getResourceEntryName(id), v);
        assertTrue(v.performClick());
        // 800 ms of looper time for whatever the click starts.
        idle(800);
    }

    /** The first TextView under v that shows exactly the text, or null. */
    public static View findText(View v, String text) {
        // Depth-first with children in order, so when several views show the text the earliest in
        // the tree is returned.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The clickable row (the text's view or its nearest clickable parent) that shows the text, or null. */
    public static View rowWithText(View root, String text) {
        View v = findText(root, text);
        // Climbs to the nearest clickable ancestor; when none is clickable it stops at the topmost
        // View and returns that unclickable view.
        while (v != null && !v.isClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The names of the stored programs, in the order the database lists them. */
    public static List<String> programNames() {
        List<String> names = new ArrayList<>();
        // Column 1 is read as the name and column 0 as the id; try-with-resources closes the
        // cursor.
        try (Cursor c = QuarotiaDatabase.queryRows()) {
            while (c.moveToNext()) names.add(c.getString(1));
        }
        return names;
    }

    /** The ids of the stored programs with the name. */
    public static List<Integer> programIds(String name) {
        List<Integer> ids = new ArrayList<>();
        try (Cursor c = QuarotiaDatabase.queryRows()) {
            while (c.moveToNext()) if (name.equals(c.getString(1))) ids.add(c.getInt(0));
        }
        return ids;
    }

    /** Whether a TextView under view shows exactly the text. */
    public static boolean shows(View view, String text) {
        return findText(view, text) != null;
    }

    /** Finds the text, waiting (up to 4 s) for a screen's background loading to post its rows. */
    public static View awaitText(View root, String text) throws InterruptedException {
        View found = findText(root, text);
        // The same polling as tapWhenShown, but it returns null instead of failing when the text
        // never appears.
        for (int i = 0; i < 40 && found == null; i++) {
            Thread.sleep(25);
            idle(100);
            found = findText(root, text);
        }
        return found;
    }

    /** Saves what the activity's window shows to target/screenshots/NAME.png. */
    public static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out has zero size; 480 by 800 is used then.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Draws the decor view as it is now laid out, with no new layout pass.
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Saves what one screen's view shows, laid out alone at the window's size, to target/screenshots/NAME.png. */
    public static void screenshot(View view, Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        // Measures and lays the view out at the window's size, so a screen sized for another
        // parent, or not attached, still draws in full.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Opaque white first, so a view with a transparent background does not leave clear pixels
        // in the PNG.
        bitmap.eraseColor(0xFFFFFFFF);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Asks for a fresh layout so the view's parent sizes it again after this forced one.
        view.requestLayout();
    }

    /**
     * Starts an HTTP server on 127.0.0.1 that answers every path with the body and notes the path
     * in paths. Stop it at the end of the test.
     */
    public static HttpServer serve(byte[] body, List<String> paths) throws IOException {
        // Port 0 lets the system choose a free port, which the caller reads from
        // server.getAddress(); backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // paths is added to on the server's thread, so a test should read it once the request
            // has finished.
            paths.add(exchange.getRequestURI().getPath());
            // The body length is sent up front, then the whole body is written and the exchange
            // closed.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * The device's media store ("content://media/..."): the rows that a test adds, each a map of
     * column to value; a Uri ending in an id, or the selection "_id=?", answers that row only.
     */
    public static final class MediaStoreProvider extends ContentProvider {
        /**
         * Shared by every test in the JVM; register() empties it.
         */
        public static final List<Map<String, Object>> rows = new ArrayList<>();

        public static void register() {
            rows.clear();
            Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        }

        /** Adds a row for a file and returns its Uri under the given collection Uri. */
        public static Uri add(Uri collection, File file, String title) {
            Map<String, Object> row = new LinkedHashMap<>();
            // Ids start at 1 and match the row's place in the list, so the Uri's last segment
            // equals _id while no rows are removed.
            row.put("_id", (long) rows.size() + 1);
            row.put("_data", file.getAbsolutePath());
            row.put("_display_name", file.getName());
            row.put("title", title);
            // Every row reports 60000 ms, one minute.
            row.put("duration", 60000L);
            rows.add(row);
            Uri uri = Uri.withAppendedPath(collection, String.valueOf(rows.size()));
            // Opening the returned Uri as a stream reads the real file, through the shadow content
            // resolver.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    return new java.io.FileInputStream(file);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            return uri;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String last = uri.getLastPathSegment();
            // Without a projection the columns are the first row's keys in insertion order, or
            // just _id when there are no rows.
            String[] columns = projection != null ? projection : rows.isEmpty()
                    ? new String[] {"_id"} : rows.get(0).keySet().toArray(new String[0]);
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Map<String, Object> row : rows) {
                // A numeric last segment keeps only the row with that _id; a collection Uri ends
                // in a word and keeps all rows.
                if (last != null && last.matches("\\d+") && !last.equals(String.valueOf(row.get("_id")))) {
                    continue;
                }
                // Only this exact selection string is understood; any other selection filters
                // nothing.
                if ("_id=?".equals(selection) && !args[0].equals(String.valueOf(row.get("_id")))) {
                    continue;
                }
                Object[] values = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // A column the row lacks yields null.
                    values[i] = row.get(columns[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        /**
         * Writes do nothing: insert returns null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * A rule that turns on ErrorLogger's output for the test; assertNone() fails on any exception
     * that the app caught and logged. Other warnings (e.g. CloseGuard) are not counted.
     */
    public static final class LoggedExceptions extends ExternalResource {
        /**
         * Matches a line holding only a Throwable class name, with an optional message, followed
         * by an "at" frame: the head of a printed stack trace. Warnings with no trace do not
         * match.
         */
        private static final Pattern TRACE =
                Pattern.compile("(?m)^[\\w.$]+(Exception|Error)(: .*)?$\\s+at .*");
        private final ByteArrayOutputStream logged = new ByteArrayOutputStream();
        private PrintStream originalErr;

        @Override
        protected void before() {
            originalErr = System.err;
            // Autoflush, so everything printed is already in the buffer when assertNone reads it.
            System.setErr(new PrintStream(logged, true));
            ErrorLogger.debugLogging = true;
        }

        @Override
        protected void after() {
            ErrorLogger.debugLogging = false;
            System.setErr(originalErr);
            // The captured text is replayed to the real stderr after the test, so it still shows
            // in the run's output.
            originalErr.print(logged);
        }

        public void assertNone() {
            Matcher m = TRACE.matcher(logged.toString());
            // The failure message carries the whole captured log, not only the trace that matched.
            assertTrue("exceptions were logged:\n" + logged, !m.find());
        }
    }
}
