/*
 * Shows the end-of-workout summary: a list of rows built once in the constructor from the timer's
 * per-phase counters, followed by a one-item month grid that marks each day's completion count
 * from QuarotiaDatabase. The constructor captures the current date, totals and drawables. onClose
 * builds the layout and adapters, and onClick decides whether saveWorkout stores a history entry
 * before leaving. Both adapters read the rows list, rowCount and date fields that the constructor
 * fixes. The screen's own ExoPlayer can play the finishing sound for slot 9 when the layout is
 * shown.
 */
package app.screens2;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.valrerix.CalendarActivity;
import app.valrerix.HistoryEntryEditor;
import app.image.ColorCircleDrawable;
import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;
import app.ui2.Preferences;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CalendarScreen extends BaseScreen {

    /**
     * Owned by this screen: playSound feeds it, and onClose stops and releases it when the layout
     * cannot be shown.
     */
    private final ExoPlayer player ;

    private final String workoutName;
    private final String workoutIcon;
    private final int quarotiaIndex;

    private final IosTimerScreen timerScreen;
    private final boolean playSoundOnOpen;

    private final List<SummaryRow> rows = new ArrayList<>();

    /**
     * Sum of the counters for phases 0, 1, 2, 5 and 6 taken in the constructor; it is shown in the
     * total row and stored by saveWorkout.
     */
    private int totalSeconds = 0;
    /**
     * Fixed once the constructor has added its rows, so SummaryAdapter's count never changes while
     * shown: one date row, one sets row, five duration rows and one total row, eight in all.
     */
    private final int rowCount;

    private final Locale locale;
    private final Calendar calendar;
    /**
     * Read from system preferences with 1 as the default, which matches Calendar's day-of-week
     * numbering where 1 is Sunday; MonthAdapter uses it to choose the weekday that opens each grid
     * row.
     */
    private final int firstDayOfWeek;
    private final AssetManager assets;

    /**
     * Today's date as captured at construction; the month grid highlights today only when it shows
     * this same year and month.
     */
    private final int currentYear;
    private final int currentMonth;
    private final  int currentDay;
    /**
     * Compared with each grid day's index in MonthAdapter: lower indices get completedDrawable,
     * all others get futureDrawable.
     */
    private final  int currentDayIndex;

    private final Drawable calendarBase;
    private final Drawable doneIcon;
    private final ColorFilter doneColorFilter;

    /**
     * Intrinsic height of the calendar base drawable, used by loadIcon as the side of the square
     * that every day icon is scaled to.
     */
    private final int baseHeight;

    private final Drawable todayDrawable;
    private final Drawable completedDrawable;
    private final Drawable futureDrawable;

    private int selectedIndex = 0;

    private final String[] monthNames = new String[32];

    public CalendarScreen(IosTimerScreen timerScreen, int quarotiaIndex, boolean playSoundOnOpen) {
        screenTag = 0x111c876;

        player = new ExoPlayer.Builder(activity).build();
        locale = Locale.getDefault();
        calendar = Calendar.getInstance(locale);
        firstDayOfWeek = Preferences.system().readInt("first_day_of_week", 1);
        assets = activity.getAssets();
        todayDrawable = new ColorCircleDrawable(0xff0096ff);
        completedDrawable = new ColorCircleDrawable(0xff4caf50);
        futureDrawable = new ColorCircleDrawable(0xffdd2c00);
        // Gray SRC_IN tint shared by doneIcon and by icons loaded from bundled assets, so they
        // render as a flat single-color shape.
        doneColorFilter = new PorterDuffColorFilter(0xff757575, PorterDuff.Mode.SRC_IN);

        this.timerScreen = timerScreen;
        this.quarotiaIndex = quarotiaIndex;
        this.playSoundOnOpen = playSoundOnOpen;
        workoutName = QuarotiaDatabase.getNameSetting();
        workoutIcon = QuarotiaDatabase.getIcon();

        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH);
        currentDay = calendar.get(Calendar.DATE);
        currentDayIndex = encodeDate(currentYear, currentMonth, currentDay);

        Resources res = activity.getResources();
        calendarBase = res.getDrawable(R.drawable.calendar_base);
        doneIcon = res.getDrawable(R.drawable.ios_calendar_done);
        baseHeight = calendarBase.getIntrinsicHeight();
        doneIcon.setColorFilter(doneColorFilter);

        // Summary order is fixed: date and workout name, then sets, then the five timed phases,
        // then the total; SummaryAdapter relies on position 0 being the date row.
        addRow(-1, formatDate(calendar), workoutName);
        // Phase 4 holds the set count, so it is shown as " x N" and is left out of totalSeconds.
        addRow(4, getString2(R.string.sets), " x " + timerScreen.getCounterForPhase(4));
        // Each listed phase counter is added as seconds; for example, counters 10, 30, 20, 0 and
        // 60 give totalSeconds 120, which appears in the total row.
        int[] durationPhases = { 0, 1, 2, 5, 6 };
        for (int phase : durationPhases) {
            int seconds = timerScreen.getCounterForPhase(phase);
            totalSeconds += seconds;
            addDurationRow(phase, seconds);
        }
        addRow(-1, getString2(R.string.total_time), formatTime(totalSeconds));
        rowCount = rows.size();

        keepOnBack = true;
        // Stops the database-level player before this screen can start its own.
        QuarotiaDatabase.stopPlayer();
    }

    private class SummaryRow {
        String label;
        String value;

        SummaryRow(){}
    }

    @Override
    public void onClose() {

        // When the layout cannot be shown, the player is released and nothing is built, so the
        // player must not be used after this.
        if((rootView = showLayout(R.layout.ios_generic_layout)) == null){
            try{
                if(player.isPlaying()){
                    player.stop();
                }
                player.release();
            }
            catch (Exception err){
                ErrorLogger.log(err);
            }
            return;
        }
        setupNavigationTitle(this,R.layout.ios_navigation_save_delete,formatString(R.string.x_complete, getString2(R.string.activity)));
        setClickListenerIds(rootView,this,R.id.ok,R.id.cancel);
        if(playSoundOnOpen){
            playSound();
        }
        // Rows are added in display order: a spacer, the summary list, a gap, the month grid and a
        // trailing gap.
        addBlankRow();
        addRow(new SummaryAdapter());
        addRow(null);
        addRow(new MonthAdapter(currentYear,currentMonth));
        addRow(null);

        refreshAdapter();
    }

    @Override
    public void onClick(View v) {
        try {
            final int id = v.getId();
            // For every button, the timer screen's sounds are released and the screen is dismissed
            // before the chosen action runs.
            if(timerScreen != null) {
                timerScreen.releaseSounds();
                timerScreen.dismissDelayed(0L);
            }
            if(id == R.id.ok){
                // Only OK stores a history entry, and it is written before this screen and the
                // CalendarActivity are closed.
                saveWorkout();
                onClose();
                new CalendarActivity().onClose();
            }
            else if (id == R.id.cancel || id == R.id.action_delete) {
                onClose();
                WorkoutScreen.showScreen();
            }
            else if (id == R.id.delete) {
                showDeleteSheetForScreen(this);
            }

        }
        catch (Exception err) {
            ErrorLogger.log(err);
        }
    }

    private void addDurationRow(int step, int value) {
        addRow(step, QuarotiaDatabase.getStepName(step), formatTime(value));
    }

    private void addRow(int step, String label, String value) {

        SummaryRow row = new SummaryRow();
        row.label = label;
        // A null value becomes an empty string, so binding never passes null text to a row.
        row.value = value != null ? value : "";
        rows.add(row);

    }

    private class SummaryAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {

        /**
         * Set in getItemCount to rowCount - 1, so the last row (the total) is drawn without a
         * separator.
         */
        private int separatorLimit;

        @Override
        public int getItemCount() {
            // Example: with eight rows the limit is 7, so positions 1 to 6 show a separator and
            // position 7 does not.
            separatorLimit = rowCount - 1;
            return rowCount;
        }

        @Override
        public int getItemViewType(int position) {

            // Only the first row uses the date layout with the workout icon; every other row
            // shares the label-value layout.
            if(position == 0){
                return R.layout.ios_row_well_done_date;
            }
            return R.layout.ios_row_label_text_action;
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = inflateOnly(viewType, parent);
            if(viewType == R.layout.ios_row_well_done_date) {
                setRowCornersAuto(row ,2);
            }
            return new CollapsibleViewHolder(row);
        }

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
            try {
                View row = holder.itemView;
                SummaryRow summary = rows.get(position);
                setRowLabelTextAction(row, summary.label, summary.value, false);
                if(position == 0){
                    loadThumbnail(row, R.id.icon, workoutIcon, -1);
                }else {
                    setSeparatorVisible(row, position < separatorLimit);
                }
            } catch (Exception err) {
                ErrorLogger.log(err);
            }
        }

        @Override
        public void onClick(View v) {}
    }

    private class MonthAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {

        private int month;
        private int year;

        public MonthAdapter(int year, int month) {
            this.month = month;
            this.year = year;
        }

        @Override
        public int getItemCount() {
            // The whole month is a single item, and binding it fills the fixed grid of child
            // views.
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.ios_activity_calendar_month;
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = inflateOnly(viewType, parent);
            setRowCorners(row, 1);
            return new CollapsibleViewHolder(row);
        }

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position) {

            try {

                View row = holder.itemView;
                boolean isCurrentMonth = year == currentYear && month == currentMonth;

                // Days are keyed as year*10000 + month*100 + day with a zero-based month; for
                // example, 15 March 2024 gives 20240215.
                int dayStart = (year * 10000) + (month * 100);
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR,year);
                c.set(Calendar.MONTH,month);
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.setFirstDayOfWeek(firstDayOfWeek);
                // Number of days in the shown month, for example 29 for February 2024; reaching it
                // in the grid ends the in-month run.
                int maxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                int day = 0;
                // Both arrays are indexed directly by day of month, so they must hold at least
                // maxDay + 1 entries.
                String[] notes = QuarotiaDatabase.getNotes(year, month);
                int[] counts = QuarotiaDatabase.getCounts(year, month);
                ViewGroup frame = (ViewGroup) row;
                setTextString(row, R.id.year, ""+year);
                int completeCount = 0;
                for(int cnt : counts){
                    completeCount += cnt;
                }
                String m = c.getDisplayName(Calendar.MONTH, Calendar.LONG, locale);
                // The month title gets " x N" with the month's total count only when at least one
                // day has a completion.
                setTextString(row, R.id.month, completeCount != 0 ? m + "  x " + completeCount : m);

                // Offset from the 1st back to the grid's first cell; a positive value is wrapped
                // by subtracting 7. Example: weeks start on Monday (2) and the 1st is a Sunday
                // (1), so 2 - 1 = 1, which wraps to -6, and the grid starts on the Monday six days
                // earlier.
                int first = c.getFirstDayOfWeek() - c.get(Calendar.DAY_OF_WEEK);
                // not start before 1 of month
                if (first > 0) {
                    // set first BEFORE month start
                    first = first - 7;
                }
                c.add(Calendar.DAY_OF_MONTH,first);
                // After moving back, day holds the first cell's day of month, which lies in the
                // previous month unless the offset was 0.
                day = c.get(Calendar.DAY_OF_MONTH);
                int inMonth = 0;
                int nextMonth = 0;
                // For a start in the previous month, nextMonth is that month's last day; when day
                // reaches it, the loop switches to in-month and restarts at 1. Otherwise the grid
                // starts on the 1st and is in-month at once.
                if(c.get(Calendar.MONTH) != month){
                    // day not in month
                    nextMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                }
                else{
                    nextMonth = 0;
                    inMonth = 1;
                }
                // Six week rows are filled; from child index 3 the frame alternates a day-number
                // row and a count row, so week n uses children 2n+1 and 2n+2.
                for(int weekNumber = 1, rowIndex = 3; weekNumber <= 6; weekNumber++, rowIndex += 2) {
                    ViewGroup numRow = (ViewGroup) frame.getChildAt(rowIndex);
                    ViewGroup countRow = (ViewGroup) frame.getChildAt(rowIndex + 1);
                    boolean hasDate = false;
                    for (int dayOfWeek = 0; dayOfWeek < 7; dayOfWeek++) {
                        TextView dayView = (TextView) numRow.getChildAt(dayOfWeek);
                        TextView countView = (TextView) countRow.getChildAt(dayOfWeek);
                        if (inMonth == 1) {
                            hasDate = true;
                            int index = dayStart + day;
                            dayView.setTag(index);
                            dayView.setVisibility(View.VISIBLE);
                            countView.setTag(index);
                            dayView.setText(day + "", TextView.BufferType.NORMAL);
                            // A positive count marks a day with completions: it shows "x N" with
                            // an icon, and the day number gets a colored circle and white text.
                            int count = counts[day];
                            if (count > 0) {
                                countView.setText("x " + count);
                                countView.setVisibility(View.VISIBLE);
                                // notes[day] holds the day's icon: a plain name is loaded from
                                // assets and tinted gray, any other value is decoded as given and
                                // left untinted, and an empty or unloadable icon falls back to
                                // doneIcon.
                                String icon = notes[day];
                                if(icon != null && !icon.isEmpty()) {
                                    Drawable d = loadIcon(icon);
                                    if(d != null){
                                        if(isPlainFileName(icon)){
                                            d.setColorFilter(doneColorFilter);
                                        }
                                        countView.setCompoundDrawablesWithIntrinsicBounds(d,null,null,null);
                                    }
                                    else{
                                        countView.setCompoundDrawablesWithIntrinsicBounds(doneIcon,null,null,null);
                                    }
                                }
                                else{
                                    countView.setCompoundDrawablesWithIntrinsicBounds(doneIcon,null,null,null);
                                }
                                dayView.setBackground(index < currentDayIndex ? completedDrawable : futureDrawable);
                                dayView.setTextColor(0xFFFFFFFF);
                            } else {
                                countView.setVisibility(View.INVISIBLE);
                                dayView.setBackground(null);
                            }
                            // Today's circle is set after the count check, so it overrides the
                            // completed or future circle.
                            if (day == currentDay && isCurrentMonth) {
                                // today and current month
                                dayView.setBackground(todayDrawable);
                                dayView.setTextColor(0xFFFFFFFF);
                            }
                            // After the last day, nextMonth is 0, and because day keeps rising
                            // past maxDay it never matches again, so the remaining cells stay
                            // outside the month.
                            if (day == maxDay) {
                                // 1. of next month
                                inMonth = 0;
                                nextMonth = 0;
                            }
                        } else {
                            dayView.setBackground(null);
                            // When day equals the previous month's last day, it resets to 0, so
                            // the following increment makes the next cell day 1 of the shown
                            // month.
                            if (day == nextMonth) {
                                //next month starts
                                inMonth = 1;
                                day = 0;
                            }
                        }
                        day++;
                    }
                    // A week with no in-month day, such as the sixth row of a month spanning five
                    // weeks, is hidden together with its count row; visibility is only set when it
                    // differs.
                    if(hasDate) {
                        if(numRow.getVisibility() != View.VISIBLE) {
                            numRow.setVisibility(View.VISIBLE);
                            countRow.setVisibility(View.VISIBLE);
                        }
                    }
                    else{
                        if(numRow.getVisibility() != View.GONE) {
                            numRow.setVisibility(View.GONE);
                            countRow.setVisibility(View.GONE);
                        }
                    }
                }

            } catch (Exception err) {
                ErrorLogger.log(err);
            }
        }

        @Override
        public void onClick(View v) {}
    }

    /**
     * Stores one history entry dated by the calendar captured at construction, with totalSeconds
     * as the duration and the workout's name and icon; failures are logged and not rethrown.
     */
    private void saveWorkout() {

        try {
            HistoryEntryEditor.saveEntry(
                    calendar,
                    -1,
                    workoutName,
                    totalSeconds,
                    workoutIcon,
                    "",
                    false
            );

        } catch (Exception err) {
            ErrorLogger.log(err);
        }
    }

    private void playSound() {

        try {

            // Plays only when slot 9 of this quarotiaIndex is in use; the stored path is parsed as
            // a URI and played through this screen's ExoPlayer, and any failure is logged.
            if(QuarotiaDatabase.isSetUsed(quarotiaIndex, 9, true)){
                String path = QuarotiaDatabase.getSoundPath(quarotiaIndex, 9, true, false);
                Uri uri = Uri.parse(path);
                MediaItem m = MediaItem.fromUri(uri);
                player.setMediaItem(m);
                player.prepare();
                player.play();
            }
        }
        catch (Exception err) {
            ErrorLogger.log(err);
        }
    }

    /**
     * Returns a baseHeight-square drawable for a day icon, or null for a null or empty name, a
     * failed decode or any exception. Plain names are read from the assets' workout folder; other
     * values go to decodeSampledBitmap with baseHeight as the target size.
     */
    public final Drawable loadIcon(String fileName){
        try {
            if(fileName != null && !fileName.isEmpty()) {
                Bitmap bitmap = null;
                if (isPlainFileName(fileName)) {
                    InputStream in = assets.open("workout/" + fileName);
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } else {
                    bitmap = decodeSampledBitmap(fileName, baseHeight, baseHeight);
                }
                if(bitmap != null) {
                    int h = baseHeight;
                    int w = h;
                    // Scaling to a square without filtering stretches non-square images; the
                    // bounds are then set to the drawable's intrinsic size.
                    bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
                    if (bitmap != null) {
                        Drawable drawable = new BitmapDrawable(resources, bitmap);
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        return drawable;
                    }
                }
            }
        }
        catch (Exception err){
            ErrorLogger.log(err);
        }
        return null;
    }
}
