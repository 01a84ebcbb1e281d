/*
 * Drives a month calendar screen. onClose inflates the layout, builds the entry list and the
 * CalendarWidget, and then calls refreshMonth. refreshMonth fills per-day arrays indexed by day of
 * month, and onDayBound reads them as each cell is bound. Every data path branches on
 * QuarotiaDatabase.legacyMode and reads either the legacy store or the DailyDatabase,
 * JournalDatabase and DailyDetailDatabase tables. An action that needs storage permissions stores
 * a request code in pendingAction, plus the pending* fields, asks PermissionUtil for access, and
 * is replayed by onEvent when the grant event arrives. takePhoto records photoFile and selectedDay
 * before starting the camera so that onPhotoTaken can save and list the result.
 */
package app.calendar2;

import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.calendar.WeekStartDialog;
import app.calendar.CalendarWidget;
import app.calendar.DateEditDialog;
import app.paint.CalendarPainterDialog;
import app.ui2.ErrorLogger;
import app.ui2.PermissionUtil;
import app.ui2.Preferences;
import app.dialogs.FirstDayOfWeekDialog;
import app.tts.events.LongKeyMap;
import app.tts.events.ShadowDrawableBuilder;
import app.quarotia.migrate.WorkoutMigrator;
import app.statistics.StatisticsActivity;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Calendar screen: shows a month with the done workouts per day,
 * the list of entries, notes and photos.
 */
public class DailyCalendarView
        extends BaseScreen
        implements CalendarWidget.DayBindListener,
                   DateEditDialog.DateEditListener,
                   AdapterView.OnItemClickListener,
                   CalendarPainterDialog.DoneListener,
                   CalendarWidget.PreferenceFallbackListener,
                   FirstDayOfWeekDialog.Listener,
                   LongKeyMap.ValueAcceptor
{
    // ---- Constants ----
    private static final int REQUEST_PERMISSION_RETRY = 3;
    /**
     * Together with REQUEST_PERMISSION_RETRY above, these codes are kept in pendingAction so
     * onEvent knows which deferred action to replay; -1 means nothing is queued.
     */
    private static final int REQUEST_OPEN_SETTINGS    = 4;
    private static final int REQUEST_GRANT_PERMISSION = 2;
    /**
     * Request code passed to startActivityForResult when takePhoto launches the camera.
     */
    private static final int REQUEST_VIEW_PHOTO       = 100;
    /**
     * onEvent acts only on this event value and returns at once for every other one.
     */
    private static final int EVENT_PERMISSION_GRANTED = 20235976;

    // ---- Date state ----
    private final GregorianCalendar today = new GregorianCalendar();
    /**
     * Month being shown. The next and prev buttons move this same object in place, and it is then
     * passed to refreshMonth and refreshEntries. The today field above stays at construction time
     * and picks the initial list month and the note date.
     */
    private final GregorianCalendar currentMonth = new GregorianCalendar();

    // ---- Day rendering data ----
    private int[]     dayDoneCounts     = new int[32];
    /**
     * These arrays have 32 slots so day-of-month values 1 to 31 index them directly. In legacy
     * mode refreshMonth replaces dayIcons and dayCountsFromDb with new arrays and makes
     * dayDoneCounts the same array as dayCountsFromDb.
     */
    private String[]  dayIcons          = new String[32];
    private final boolean[] dayFlags = new boolean[32];
    /**
     * Entries per day. A value above 1 makes onDayBound show an xN badge on that cell.
     */
    private int[]     dayCountsFromDb   = new int[32];

    // ---- Widgets ----
    private ListView               listView;
    private TextView               monthLabel;
    private DailyRowAdapter        entryAdapter;
    private CalendarWidget         calendarWidget;

    // ---- Pending state for async permission ----
    private int                    pendingAction = -1;

    /**
     * Set by taps on the legacy list; onDateDeleted uses it to clear that date's legacy note.
     */
    private Calendar               pickedDate;
    /**
     * Day a photo belongs to. takePhoto sets it, and both onPhotoTaken and onEvent's replay of the
     * photo request read it.
     */
    private Calendar               selectedDay;

    /**
     * pendingDay, pendingProgram, pendingIcon and pendingDate hold a tapped photo row while
     * permission is requested. pendingDate also holds the month to redisplay after the
     * REQUEST_OPEN_SETTINGS grant.
     */
    private long    pendingDay;
    private String  pendingProgram;

    private String  pendingIcon;
    private Calendar pendingDate;

    /**
     * Limits the legacy storage-permission prompt in refreshMonth to once per screen instance; it
     * is cleared only when that prompt is actually issued.
     */
    private boolean firstLoad = true;
    // ---- Photo ----
    private File photoFile;

    /**
     * Both databases are created in the constructor and closed in onClose when no layout can be
     * shown.
     */
    final DailyDatabase       dailyDatabase;
    final DailyDetailDatabase dailyDetailDatabase;

    // ---- Color filter for day icons ----

    private ColorFilter colorFilter;
    /**
     * One listener is shared by all day cells; onDayBound attaches it to each title layout and its
     * date text.
     */
    private final CalendarDayClickListener dayClickListener = new CalendarDayClickListener(this);

    // ---- Utilities ----
    private final AssetManager assets = activity.getAssets();
    private final FrameLayout.LayoutParams layoutParams =
            new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Intrinsic height of calendar_base. loadIconDrawable uses it as both width and height when
     * scaling day icons.
     */
    private final int iconSize;

    public DailyCalendarView() {
        animated = false;

        // Creating the databases here means every DailyCalendarView opens both files, even before
        // its layout is shown.
        this.dailyDatabase      = new DailyDatabase(this.activity);
        this.dailyDetailDatabase = new DailyDetailDatabase(this.activity);

        // screenTag is the value that requestAction and refreshMonth pass to
        // PermissionUtil.requestStoragePermissions.
        screenTag = 35754394;
        layoutParams.gravity = Gravity.END | Gravity.BOTTOM;
        iconSize = activity.getResources()
                .getDrawable(R.drawable.calendar_base)
                .getIntrinsicHeight();

        // Runs last so that colorFilter is ready before any day cell is bound.
        loadColorFilter();
    }

    // ------------------------------------------------------------------
    // Color filter loaded from preferences
    // ------------------------------------------------------------------

    private void loadColorFilter() {
        // Uses the fixed tint -9396 when no colour name is stored, and also when reading or
        // resolving the name throws.
        try {
            String colorName = Preferences.system().getString("calcol_15710dalm_5", null);
            colorFilter = makeTintFilter(colorName == null
                    ? -9396
                    : colorByName(colorName));
        } catch (Exception e) {
            colorFilter = makeTintFilter(-9396);
        }
    }

    // ------------------------------------------------------------------
    // Permission retry flow
    // ------------------------------------------------------------------

    private void requestAction(int action) {
        // The action is stored before asking so onEvent can replay it once the grant arrives. A
        // newer request overwrites any older queued one.
        pendingAction = action;
        PermissionUtil.requestStoragePermissions(screenTag);
    }

    @Override
    public void onDone() {
        // Runs after the painter dialog finishes. It re-reads the tint so redrawn cells use it,
        // then restores the widget with true where onClose passes false.
        if (calendarWidget != null) {
            loadColorFilter();
            calendarWidget.restore("calcol_15710dalm_", true, currentMonth, this);
        }
    }

    // ------------------------------------------------------------------
    // DayBindListener — called for every day cell in the calendar
    // ------------------------------------------------------------------

    @Override
    public void onDayBound(Calendar dayCalendar, ViewGroup titleLayout, boolean firstMonthItem) {
        // Only cells passed with firstMonthItem true are decorated from the day arrays; the others
        // keep whatever they already show.
        if (!firstMonthItem) {
            return;
        }

        try {
            // Child positions are fixed by the cell layout: index 1 holds the date text and index
            // 2 a frame with the icon and count. A different layout throws, and the error is only
            // logged.
            TextView dateText = (TextView) titleLayout.getChildAt(1);

            // Layout has a nested FrameLayout at index 2
            ViewGroup frameLayout = (ViewGroup) titleLayout.getChildAt(2);
            ImageView iconView    = (ImageView) frameLayout.getChildAt(0);
            TextView countText    = (TextView) frameLayout.getChildAt(1);

            int day = dayCalendar.get(Calendar.DAY_OF_MONTH);

            // Whether a day is done comes from dayDoneCounts, while the badge uses
            // dayCountsFromDb; in legacy mode both names refer to one array.
            if (dayDoneCounts[day] > 0) {
                String iconPath = dayIcons[day];
                // With no stored icon, the day shows the default done drawable tinted with the
                // shared filter.
                if (iconPath == null) {
                    iconView.setImageResource(R.drawable.calendar_done);
                    iconView.setColorFilter(colorFilter);
                } else {
                    Drawable drawable = loadIconDrawable(iconPath);
                    if (drawable != null) {
                        // Bundled asset icons get the tint on the drawable itself. External images
                        // are shown untinted, so any filter left on the reused view is cleared.
                        if (isPlainFileName(iconPath)) {
                            drawable.setColorFilter(colorFilter);
                        } else {
                            iconView.setColorFilter(null);
                        }
                        iconView.setImageDrawable(drawable);

                    } else {
                        iconView.setImageResource(R.drawable.calendar_done);
                    }
                }
                iconView.setVisibility(View.VISIBLE);
                dateText.setVisibility(View.GONE);

                // Example: three entries on the 5th give dayCountsFromDb[5] = 3 and the text x3,
                // while a single entry shows no badge.
                if (dayCountsFromDb[day] > 1) {
                    countText.setText("x" + dayCountsFromDb[day]);
                    countText.setVisibility(View.VISIBLE);
                    countText.setTextColor(calendarWidget.getDayTextColor());
                }

            } else {
                // For a day that is not done, the icon is cleared, the date number is shown and
                // any selection is dropped.
                iconView.setImageDrawable(null);
                iconView.setVisibility(View.INVISIBLE);
                dateText.setVisibility(View.VISIBLE);
                titleLayout.setSelected(false);
            }
            // Listeners and the calendar tag are set on every first-month cell, done or not, so a
            // click on the date text carries the same tag as its cell.
            titleLayout.setOnClickListener(dayClickListener);
            dateText.setOnClickListener(dayClickListener);
            dateText.setTag(R.id.calendar, titleLayout.getTag(R.id.calendar));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    // ------------------------------------------------------------------
    // Event handler
    // ------------------------------------------------------------------

    @Override
    public void onEvent(int event, Object... args) {
        if (event != EVENT_PERMISSION_GRANTED) {
            return;
        }

        try {
            // The migration is started before the queued action is replayed, each time the grant
            // event arrives.
            WorkoutMigrator.startMigration(null);

            // Re-execute the queued action
            if (pendingAction == REQUEST_GRANT_PERMISSION) {
                // Falls back to the current moment when no day was recorded.
                Calendar calendar = selectedDay != null
                        ? selectedDay
                        : new GregorianCalendar();
                takePhoto(calendar);
            } else if (pendingAction == REQUEST_OPEN_SETTINGS) {
                // Shows the month whose icons triggered the permission prompt in refreshMonth.
                if (pendingDate != null) {
                    calendarWidget.showMonth(pendingDate);
                }
            } else if (pendingAction == REQUEST_PERMISSION_RETRY) {
                // Reopens the photo for the tapped row that onItemClick saved in the pending
                // fields.
                new PhotoViewer(this, pendingDay, pendingProgram, pendingIcon,
                        dailyDatabase, pendingDate).onClose();
            }

            // Cleared only after the replay returns; if the replay throws, the code stays queued.
            pendingAction = -1;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    // ------------------------------------------------------------------
    // Icon loading — handles both bundled assets and external images
    // ------------------------------------------------------------------

    public final Drawable loadIconDrawable(String iconPath) {
        // Returns a drawable iconSize pixels square, or null for an empty name or any load
        // failure; failures are logged.
        try {
            Bitmap bitmap;

            if (isPlainFileName(iconPath)) {
                // Bundled asset
                if (iconPath == null || iconPath.isEmpty()) {
                    bitmap = null;
                } else {
                    // Plain names are read from the workout folder of the app assets.
                    InputStream stream = assets.open("workout/" + iconPath);
                    bitmap = BitmapFactory.decodeStream(stream);
                    stream.close();
                }
            } else {
                // External image — decode with size hint
                bitmap = decodeSampledBitmap(iconPath, iconSize, iconSize);
            }

            if (bitmap != null) {
                // Scales without filtering to the exact square size, so every cell icon matches
                // the height of calendar_base.
                bitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false);
                if (bitmap != null) {
                    BitmapDrawable drawable = new BitmapDrawable(this.resources, bitmap);
                    drawable.setBounds(0, 0,
                            drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight());
                    return drawable;
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Note editing
    // ------------------------------------------------------------------

    public final void openNote(Calendar date) {
        // Legacy mode keeps notes in QuarotiaDatabase. Otherwise the first note row of the date is
        // edited, and rowId -1 with a null text starts a new note.
        try {
            if (QuarotiaDatabase.legacyMode) {
                String note = QuarotiaDatabase.getDateNote(date, "");
                new DateEditDialog(this, -1L, note, date).onClose();
            } else {
                Cursor cursor = dailyDatabase.queryNotes(date);
                String program = null;
                long rowId = -1L;

                if (cursor != null) {
                    // Only the first row is used: column 0 is the row id and column 1 the note
                    // text.
                    if (cursor.moveToNext() && cursor.getCount() != 0) {
                        rowId = cursor.getLong(0);
                        program = cursor.getString(1);
                    }
                    cursor.close();
                }

                new DateEditDialog(this, rowId, program, date).onClose();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public void onPhotoTaken() {
        try {
            // Does nothing unless the file that takePhoto recorded actually exists after the
            // camera returns.
            if (photoFile != null && photoFile.exists()) {
                if (dailyDatabase != null) {
                    // In legacy mode the photo is saved both here and in QuarotiaDatabase.
                    dailyDatabase.addPhoto(photoFile, selectedDay);
                }
                if (QuarotiaDatabase.legacyMode) {
                    QuarotiaDatabase.saveCalendarFile(selectedDay, photoFile, true, true);
                }
                // Reloads the list for the month of selectedDay.
                refreshEntries(selectedDay);

                // Notify gallery
                try {
                    // The broadcast asks the media scanner to index the new image. A failure here
                    // is logged and does not undo the save.
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    scanIntent.setData(Uri.fromFile(photoFile));
                    this.activity.sendBroadcast(scanIntent);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    // ------------------------------------------------------------------
    // DateEditListener
    // ------------------------------------------------------------------

    @Override
    public void onDateSaved(long rowId, String program, Calendar date) {
        // Legacy mode writes to QuarotiaDatabase. Otherwise saveDay writes with no icon, using rowId
        // to target an existing row.
        if (QuarotiaDatabase.legacyMode) {
            QuarotiaDatabase.saveCalendarValue(date, program);
        } else {
            dailyDatabase.saveDay(rowId, date, program, null);
        }
        // Reloads the list for the saved date's month only; the calendar's day arrays are not
        // recomputed here.
        refreshEntries(date);
    }

    public void setPhotoFile(File file) {
        photoFile = file;
    }

    @Override
    public void onDateDeleted(long rowId) {
        try {
            // pickedDate is the last date tapped in the legacy list, so the legacy note cleared
            // belongs to that date rather than being derived from rowId.
            if (QuarotiaDatabase.legacyMode && pickedDate != null) {
                QuarotiaDatabase.clearNote(pickedDate, false);
            }
            dailyDatabase.deleteRow(rowId);
            // The list is reloaded for the shown month, not for the deleted row's date.
            refreshEntries(currentMonth);
        } catch (Exception e) {
        }
    }

    // ------------------------------------------------------------------
    // Month refresh
    // ------------------------------------------------------------------

    public final void refreshMonth(Calendar calendar) {
        if (QuarotiaDatabase.legacyMode) {
            int year  = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);

            // Legacy mode swaps in arrays from QuarotiaDatabase. dayDoneCounts then aliases
            // dayCountsFromDb, so the done check and the xN badge read the same counts.
            dayIcons    = QuarotiaDatabase.getNotes(year, month);
            dayCountsFromDb = QuarotiaDatabase.getCounts(year, month);
            dayDoneCounts = dayCountsFromDb;

            calendarWidget.showMonth(calendar);
            // On the first load without storage permissions, any day icon under the default icons
            // path triggers a permission prompt. pendingDate and REQUEST_OPEN_SETTINGS then make
            // onEvent redisplay this month after the grant.
            if (firstLoad && !PermissionUtil.hasStoragePermissions()) {
                try {
                    String defaultPath = getDefaultIconsPath();
                    boolean needsPermission = false;
                    for (String icon : dayIcons) {
                        if (icon != null && !icon.isEmpty() &&
                                icon.contains(defaultPath)) {
                            needsPermission = true;
                            break;
                        }
                    }
                    if (needsPermission) {
                        pendingDate = calendar;
                        firstLoad = false;
                        pendingAction = REQUEST_OPEN_SETTINGS;
                        PermissionUtil.requestStoragePermissions(screenTag);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        } else {
            // New mode fills the existing arrays in place: done counts come from the journal,
            // icons from the daily database and per-day entry counts from the detail database.
            JournalDatabase journal = new JournalDatabase(this.activity);
            journal.loadDays(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    dayDoneCounts);
            journal.close();
            dailyDatabase.loadMonthIcons(calendar, dayIcons, dayFlags);
            dailyDetailDatabase.fillDayCounts(calendar, dayCountsFromDb);
            // showMonth is called after the arrays are filled, so onDayBound sees this month's
            // data.
            calendarWidget.showMonth(calendar);
        }

        try {
            // The month is shown by its short localized name, such as Mar for March in English;
            // the year goes to a separate label.
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMM",
                    Locale.getDefault());
            monthLabel.setText(monthFormat.format(calendar.getTime()));
            setTextString(rootView, R.id.extra_year_small,
                    String.valueOf(calendar.get(Calendar.YEAR)));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    // ------------------------------------------------------------------
    // Photo capture
    // ------------------------------------------------------------------

    public final void takePhoto(Calendar calendar) {
        // selectedDay is set first so that a request deferred for permission still knows the day.
        this.selectedDay = calendar;

        // Without the photo permissions the request is queued and takePhoto runs again from
        // onEvent.
        if (!PermissionUtil.hasStoragePermissions()) {
            requestAction(REQUEST_GRANT_PERMISSION);
            return;
        }

        try {
            // The file name is IMG_ plus the current local time as yyyyMMdd_HHmmss plus .jpg.
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                    Locale.getDefault()).format(new Date());
            String fileName = "IMG_" + timestamp + ".jpg";

            // A media store entry is tried first, and its path gives the file that onPhotoTaken
            // checks.
            Uri photoUri = insertImageUri(fileName, "Photos");
            File photoFile;

            if (photoUri != null) {
                photoFile = new File(getPathFromUri(photoUri));
            } else {
                // Without a media store entry, the file goes in the photos directory and the
                // camera gets a FileProvider URI for it. The authority depends on the package
                // name, and getUriForFile throws when no provider declares it, which is only
                // logged here.
                File photoDir = getPhotosDirectory();
                String dirPath = photoDir.getAbsolutePath();
                photoFile = new File(dirPath + File.separator + fileName);

                String authority;
                if ("com.example.workout.tabataadfree".equals(this.activity.getPackageName())) {
                    authority = "com.example.tabataadfree.fileprovider";
                } else {
                    authority = "com.example.fileprovider";
                }
                photoUri = FileProvider.getUriForFile(
                        this.activity,
                        authority,
                        photoFile
                );
            }

            // Recorded before the camera starts so onPhotoTaken can find the output.
            setPhotoFile(photoFile);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // The camera writes to photoUri, and the result comes back under REQUEST_VIEW_PHOTO.
            this.activity.startActivityForResult(intent, REQUEST_VIEW_PHOTO);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void refreshEntries(Calendar calendar) {
        try {
            Cursor cursor = null;
            if (QuarotiaDatabase.legacyMode) {
                cursor = QuarotiaDatabase.buildCursor(
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
            } else {
                cursor = dailyDatabase.queryMonth(
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
            }

            // A null cursor leaves the old list in place; a cursor with no rows hides the list.
            if (cursor != null) {
                entryAdapter.changeCursor(cursor);
                listView.setVisibility(cursor.getCount() == 0 ? View.INVISIBLE : View.VISIBLE);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    // ------------------------------------------------------------------
    // LongKeyMap.ValueAcceptor — event key handler
    // ------------------------------------------------------------------

    @Override
    public void accept(LongKeyMap map) {
        try {
            // Settings menu selection
            if (map.getKey()==1533177175275L) {
                int selectedId = map.getIntOrDefault(1489421371295L, -1);

                if (selectedId == R.id.background) {
                    // Uses the same preference prefix that onDone later passes to restore.
                    new CalendarPainterDialog("calcol_15710dalm_", this, this, this).onClose();
                } else if (selectedId == R.id.week_start) {
                    new FirstDayOfWeekDialog(this).onClose();
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onPreferenceMissing(CalendarWidget widget, String prefKey) {
    }

    @Override
    public final void onClose() {
        // showLayout returning null means no layout was shown, and in that case both databases are
        // closed instead.
        rootView = showLayout(R.layout.layout_daily);
        if (rootView != null) {
            // Build list
            listView = (ListView) rootView.findViewById(R.id.daily_list);

            // Month navigation label
            monthLabel = (TextView) rootView.findViewById(R.id.extra_data_text);

            // The initial list uses today's month while the calendar uses currentMonth; both start
            // at construction time, so they agree until the month changes.
            Cursor cursor = null;
            if (QuarotiaDatabase.legacyMode) {
                cursor = QuarotiaDatabase.buildCursor(
                        today.get(Calendar.YEAR), today.get(Calendar.MONTH));
            } else {
                cursor = dailyDatabase.queryMonth(
                        today.get(Calendar.YEAR), today.get(Calendar.MONTH));
            }

            entryAdapter = new DailyRowAdapter(cursor, inflater, dailyDatabase);
            listView.setOnItemClickListener(this);
            listView.setAdapter(entryAdapter);

            // Calendar widget
            calendarWidget = new CalendarWidget(
                    rootView.findViewById(R.id.extra_calendar_layout),
                    inflater,
                    this
            );
            // The widget must exist before refreshMonth, which calls showMonth on it.
            calendarWidget.restore("calcol_15710dalm_", false, currentMonth, this);

            refreshMonth(currentMonth);

            // Hides the list when the first query returned no rows or no cursor.
            if (cursor == null || cursor.getCount() == 0) {
                listView.setVisibility(View.INVISIBLE);
            }

            // Event listeners
            setClickListeners(R.id.extra_date_next, R.id.extra_date_prev,
                    R.id.extra_home, R.id.extra_camera,
                    R.id.extra_note, R.id.extra_setting,
                    R.id.extra_report);

            // Background of the calendar area
            setBackgroundById(rootView, R.id.extra_calendar_layout,
                    new ShadowDrawableBuilder(1, "757575", 6.0F)
                            .addLayer(6.0F, -1)
                            .build());
        } else {
            if (dailyDatabase != null) {
                dailyDatabase.close();
            }
            if (dailyDetailDatabase != null) {
                dailyDetailDatabase.close();
            }
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.extra_home) {
            // Home calls onClose, which shows layout_daily again and rebuilds the screen.
            onClose();
        } else if (viewId == R.id.extra_note) {
            // The notes button always edits today's date, whatever month is shown.
            openNote(today);
        } else if (viewId == R.id.extra_camera) {
            // With the photo permissions it shoots at once. While they may still be asked for, it
            // asks first. Otherwise the user is sent to the permission screen.
            if (PermissionUtil.hasStoragePermissions()) {
                // A photo taken from the button belongs to the current moment, not to the shown
                // month.
                takePhoto(new GregorianCalendar());
            } else if (PermissionUtil.hasStorageAccess()) {
                requestAction(REQUEST_GRANT_PERMISSION);
            } else {
                PermissionUtil.openPermissionScreen();
            }
        } else if (viewId == R.id.extra_date_next) {
            // Moves the shared month in place; Calendar.add rolls the year, so December plus one
            // gives January of the next year.
            currentMonth.add(Calendar.MONTH, 1);
            refreshMonth(currentMonth);
            refreshEntries(currentMonth);
        } else if (viewId == R.id.extra_date_prev) {
            currentMonth.add(Calendar.MONTH, -1);
            refreshMonth(currentMonth);
            refreshEntries(currentMonth);
        } else if (viewId == R.id.extra_report) {
            new StatisticsActivity().onClose();
        } else if (viewId == R.id.extra_setting) {
            new WeekStartDialog(this).onClose();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (QuarotiaDatabase.legacyMode) {
                // Date is stored in the tag as yyyyMMdd-like integer
                int dateInt = (Integer) view.getTag(R.id.date);
                // A tag of Y*10000 + M*100 + D splits back into Y, M and D here, which are then
                // passed to Calendar.set.
                int year  = dateInt / 10000;
                int month = (dateInt % 10000) / 100;
                int day   = dateInt - year * 10000 - month * 100;

                Calendar date = Calendar.getInstance(Locale.getDefault());
                date.set(year, month, day);

                pickedDate = date;
                // The list's id is the day number; the date's row in the daily database is the row id.
                long rowId = dailyDatabase.findRowId(date);
                String program = QuarotiaDatabase.getDateNote(date, "");
                // A non-empty value here is treated as the photo path.
                String iconFile = QuarotiaDatabase.getDateTime(date, null);

                // A date with no photo opens the note editor for the tapped row.
                if (iconFile == null || iconFile.isEmpty()) {
                    // No photo — open note editor
                    new DateEditDialog(this, rowId, program, date).onClose();
                    return;
                }

                // The photo opens at once when permission is held or can no longer be requested;
                // otherwise the tap is queued.
                if (PermissionUtil.hasStoragePermissions()) {
                    // Permission OK — show photo
                    PhotoViewer viewer = new PhotoViewer(this, rowId, program, iconFile,
                            dailyDatabase, date);
                    viewer.onClose();
                    return;
                }

                // No permission — queue retry
                pendingDay = rowId;
                pendingProgram = program;
                pendingIcon = iconFile;
                pendingDate = date;

                // When the permissions can no longer be asked for, the viewer opens anyway. Only
                // while they may still be asked for is the tap queued for retry.
                if (!PermissionUtil.hasStorageAccess()) {
                    PhotoViewer viewer = new PhotoViewer(this, rowId, program, iconFile,
                            dailyDatabase, date);
                    viewer.onClose();
                    return;
                }

                // onEvent replays this with the saved pending values after the grant.
                requestAction(REQUEST_PERMISSION_RETRY);
            } else {
                // New mode — from database
                long rowId = Long.valueOf(view.getTag(R.id.rowid).toString());
                Cursor cursor = dailyDatabase.queryRow(rowId);

                if (cursor == null || !cursor.moveToNext()) {
                    return;
                }

                String program = cursor.getString(0);
                String iconFile = cursor.getString(1);

                Calendar date = new GregorianCalendar();
                // Columns 2 to 4 hold year, month and day as stored and are passed straight to
                // Calendar.set.
                date.set(cursor.getInt(2), cursor.getInt(3), cursor.getInt(4));

                // Unlike legacy mode, only null means no photo; an empty path goes on to the
                // viewer.
                if (iconFile == null) {
                    // No photo — open note editor
                    new DateEditDialog(this, rowId, program, date).onClose();
                    return;
                }

                if (PermissionUtil.hasStoragePermissions()) {
                    // Permission OK — show photo
                    PhotoViewer viewer = new PhotoViewer(this, rowId, program, iconFile,
                            dailyDatabase, date);
                    viewer.onClose();
                    return;
                }

                // No permission — queue retry
                if (!PermissionUtil.hasStorageAccess()) {
                    PhotoViewer viewer = new PhotoViewer(this, rowId, program, iconFile,
                            dailyDatabase, date);
                    viewer.onClose();
                    return;
                }

                // This retry uses the pendingDay values, set here from the tapped row.
                pendingDay = rowId;
                pendingProgram = program;
                pendingIcon = iconFile;
                pendingDate = date;
                requestAction(REQUEST_PERMISSION_RETRY);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onFirstDayChanged() {
        try {
            // Week titles are rebuilt before the month is redrawn so cells line up with the new
            // first day; any error is dropped.
            calendarWidget.initWeekTitles();
            refreshMonth(currentMonth);
            refreshEntries(currentMonth);
        } catch (Exception e) {}
    }
}
