/*
 * Shows one calendar day's photos full screen, one at a time, with the date and the entry's note
 * beneath. onClose builds the layout, shows the photo and note the viewer was constructed with,
 * and starts a background thread that turns the day's database rows into Entry objects, one per
 * photo path. Swipes routed through onEvent move currentIndex and reload the image with
 * ImageLoadTask, which decodes off the main thread at half the screen size. Note edits and photo
 * deletion come back through onDateSaved, onDateDeleted and accept. Each of these writes to the
 * store, updates the in-memory entry and asks the parent calendar to refresh.
 */
package app.calendar2;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.calendar.DateEditDialog;
import app.image.SwipeListener;
import app.tts.events.ConfirmDeletionDialog;
import app.tts.events.LongKeyMap;
import app.ui2.ErrorLogger;
import app.ui2.PermissionUtil;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

public class PhotoViewer extends BaseScreen implements DateEditDialog.DateEditListener, LongKeyMap.ValueAcceptor {
    /**
     * Half the screen's pixel height, used with halfWidth as the decode target; a 1080 by 1920
     * screen gives 540 by 960.
     */
    final int halfHeight;
    final int halfWidth;
    private final int index0 = 0;
    private final int index1 = 1;
    private final int index2 = 2;
    private final int index3 = 3;
    private final int index4 = 4;
    private final int index5 = 5;
    private final DailyCalendarView parent;
    private final Calendar calendar;
    private final DateFormat dateFormat = DateFormat.getDateInstance();
    /**
     * Synchronized because the loader thread adds entries while the UI thread reads and removes
     * them.
     */
    private final List<Entry> entries = Collections.synchronizedList(new ArrayList<Entry>());
    /**
     * note and path describe the photo shown when the viewer opens. path may hold several
     * newline-separated paths, of which only the first is shown.
     */
    private final String note;
    private final String path;
    private final DailyDatabase store;
    private TextView dateView;
    private TextView noteView;
    private ImageView imageView;
    private ProgressBar progressBar;
    /**
     * Starts at 0, so note edits and deletion made before any swipe act on the first loaded entry.
     */
    private int currentIndex = 0;

    public PhotoViewer(DailyCalendarView dailyCalendarView, long j, String str, String str2, DailyDatabase dailyDatabase, Calendar calendar) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        halfHeight = (int) (displayMetrics.heightPixels * 0.5);
        halfWidth = (int) (displayMetrics.widthPixels * 0.5);
        note = str;
        path = str2;
        this.calendar = calendar;
        store = dailyDatabase;
        parent = dailyCalendarView;
    }

    private void loadEntry(Entry entry) {
        try {
            // The decode runs in the background while the note and date change at once, so the old
            // image stays until the new bitmap arrives.
            new ImageLoadTask(entry.path).execute(new Void[0]);
            showEntry(entry);
        } catch (Exception unused) {
        }
    }

    private void showNote(String str) {
        if (str == null || str.trim().length() == 0) {
            // INVISIBLE rather than GONE, so the note area keeps its space in the layout.
            noteView.setVisibility(View.INVISIBLE);
            return;
        }
        noteView.setVisibility(View.VISIBLE);
        noteView.setText(str);
    }

    /**
     * Runs on a plain background thread and adds to the synchronized entries list, so entries may
     * still be filling while the UI uses them.
     */
    private void loadEntries(final Cursor cursor) {
        new Thread() {
            @Override
            public void run() {
                if (cursor != null) {
                    // An error, such as a row with null paths, ends the scan silently and keeps
                    // the entries added so far.
                    try {
                        // Only rows whose day column equals the viewer's day of month are kept.
                        int i = calendar.get(Calendar.DAY_OF_MONTH);
                        while (cursor.moveToNext()) {
                            if (cursor.getInt(3) == i) {
                                long j = cursor.getLong(0);
                                String string = cursor.getString(4);
                                String string2 = cursor.getString(5);
                                // Columns are read by position: 0 is the entry id, 1 to 3 are
                                // year, month and day, 4 is the note and 5 holds the
                                // newline-separated photo paths. The month value goes straight to
                                // GregorianCalendar, which counts months from 0.
                                GregorianCalendar gregorianCalendar = new GregorianCalendar(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3));
                                // Each path becomes its own Entry that shares the row's id, note
                                // and date, so a row holding "a.jpg\nb.jpg" yields two entries.
                                for (String str : string2.split("\\n")) {
                                    Entry entry = new Entry(j, string, str, gregorianCalendar);
                                    entries.add(entry);
                                }
                            }
                        }
                    } catch (Exception unused) {
                    }
                }
            }
        }.start();
    }

    private void showEntry(Entry entry) {
        showNote(entry.note);
        dateView.setText(dateFormat.format(entry.date.getTime()));
    }

    @Override
    public void onDateSaved(long j, String str, Calendar calendar) {
        try {
            // The store is written first, and the in-memory entry and the note view follow only if
            // that succeeds.
            store.saveDay(j, calendar, str, null);
            if (QuarotiaDatabase.legacyMode)
                QuarotiaDatabase.saveCalendarValue(calendar, str);
            // Updating the entry keeps the new note when the user swipes away and back.
            entries.get(currentIndex).note = str;
            showNote(str);
            parent.refreshEntries(calendar);
        } catch (Exception unused) {
        }
    }

    @Override
    public void onDateDeleted(long j) {
        // The note is cleared with the viewer's own calendar, while the parent refresh uses the
        // entry's date.
        store.clearNote(j, calendar);
        Entry entry = entries.get(currentIndex);
        entry.note = null;
        showNote(null);
        parent.refreshEntries(entry.date);
    }

    public void showNext() {
        // The bound is read on each call, so further forward swipes become possible as the loader
        // thread adds entries.
        if (currentIndex + 1 < entries.size()) {
            int i = currentIndex + 1;
            currentIndex = i;
            loadEntry(entries.get(i));
        }
    }

    public void showPrevious() {
        int i = currentIndex;
        if (i - 1 >= 0) {
            List<Entry> list = entries;
            int i2 = i - 1;
            currentIndex = i2;
            loadEntry(list.get(i2));
        }
    }

    @Override
    public void onEvent(int eventId, Object... args) {
        // SwipeListener sends 11532003 for a swipe to the left and 11532019 for a swipe to the right.
        if (eventId == 11532003) showNext();
        else if (eventId == 11532019) showPrevious();
    }

    @Override
    public void accept(LongKeyMap longKeyMap) {
        try {
            // Acts only when the confirmation carries this fixed key; any other map is ignored.
            if (longKeyMap.getKey() == 1533177138935L) {
                Entry entry = entries.get(currentIndex);
                if (entry.path != null) {
                    File file = new File(entry.path);
                    file.delete();
                    try {
                        // Also removes the media store row whose _data column holds the file's
                        // path. A failure here is ignored so the database cleanup below still
                        // runs.
                        activity.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{file.getAbsolutePath()});
                    } catch (Exception unused) {
                    }
                    if (QuarotiaDatabase.legacyMode)
                        QuarotiaDatabase.updatePhoto(entry.date, entry.path, false, true);
                    parent.dailyDatabase.removePhoto(entry.entryId, entry.path);
                    parent.refreshEntries(entry.date);
                    // Deleting the only entry goes through onClose instead of moving to a
                    // neighbour.
                    if (entries.size() == 1)
                        onClose();
                    else {
                        // The neighbour is fetched before remove because removal shifts indices.
                        // With three entries at index 2, currentIndex becomes 1 and entry 1 shows.
                        // At index 0, entry 1 shows and, after removal, sits at index 0, which
                        // currentIndex still holds.
                        int i = currentIndex;
                        Entry entry2 = null;
                        try {
                            if (i == entries.size() - 1) {
                                int i2 = i - 1;
                                currentIndex = i2;
                                entry2 = (Entry) entries.get(i2);
                            } else
                                entry2 = (Entry) entries.get(i + 1);
                        } catch (Exception unused2) {
                        }
                        entries.remove(i);
                        if (entry2 != null)
                            loadEntry(entry2);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public final void onClose() {
        rootView = showLayout(R.layout.photo_viewer_layout);
        if (rootView != null) {
            imageView = (ImageView) rootView.findViewById(R.id.background);
            dateView = (TextView) rootView.findViewById(R.id.date);
            noteView = (TextView) rootView.findViewById(R.id.note_text);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            // SwipeListener reports swipes back through onEvent.
            imageView.setOnTouchListener(new SwipeListener(this));
            Cursor cursor = null;
            // Legacy mode reads the whole month from QuarotiaDatabase, otherwise the store's
            // photo-day cursor is scanned; either way loadEntries keeps only this day.
            if (QuarotiaDatabase.legacyMode)
                cursor = QuarotiaDatabase.buildCursor(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
            else {
                cursor = store.queryPhotoDays();
            }
            loadEntries(cursor);
            setClickListeners(R.id.ok, R.id.note, R.id.note, R.id.delete);
            dateView.setText(dateFormat.format(calendar.getTime()));
            showNote(note);
            try {
                // Only the first of the newline-separated paths is loaded. A null path throws
                // here, and the image is then simply not loaded.
                new ImageLoadTask(path.split("\\n")[0]).execute(new Void[0]);
            } catch (Exception unused) {
            }
            // The permission screen opens only when neither storage check passes.
            if (!PermissionUtil.hasStoragePermissions() && !PermissionUtil.hasStorageAccess())
                PermissionUtil.openPermissionScreen();
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored while screenId is -1.
        if (screenId != -1)
            switch (view.getId()) {
                case R.id.delete:
                    // The dialog calls back into accept with its key map.
                    new ConfirmDeletionDialog(this).onClose();
                    return;
                case R.id.note:
                    try {
                        Entry entry = entries.get(currentIndex);
                        // DateEditDialog reports back through onDateSaved or onDateDeleted. If no
                        // entries are loaded yet, get throws and the error is logged.
                        new DateEditDialog(this, entry.entryId, entry.note, entry.date).onClose();
                        return;
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                        return;
                    }
                case R.id.ok:
                    onClose();
                    return;
                default:
                    return;
            }
    }

    /**
     * One photo of a day. Entries from the same row share entryId, and note is mutable so edits
     * can be applied in place.
     */
    private class Entry {
        final long entryId;
        final String path;
        final GregorianCalendar date;
        String note;

        public Entry(long j, String str, String str2, GregorianCalendar gregorianCalendar) {
            entryId = j;
            note = str;
            path = str2;
            date = gregorianCalendar;
        }
    }

    public class ImageLoadTask extends AsyncTask<Void, Void, Void> {
        private final String path;
        private Bitmap bitmap;

        private ImageLoadTask(String str) {
            // The path passes through fixPath before decoding.
            path = QuarotiaDatabase.fixPath(str);
        }

        @Override
        protected Void doInBackground(Void... voidArr) {
            // Runs off the main thread, and a null bitmap leaves the previous image in place
            // because onPostExecute checks for it.
            bitmap = decodeSampledBitmap(path, halfWidth, halfHeight);
            return null;
        }

        @Override
        protected void onPostExecute(Void voidR) {
            // The progress bar is hidden whether or not decoding succeeded.
            progressBar.setVisibility(View.GONE);
            try {
                if (bitmap != null)
                    imageView.setImageBitmap(bitmap);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the decode starts.
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
