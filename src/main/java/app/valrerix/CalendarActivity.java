/*
 * Shows workout history as a scrolling list of month grids, each followed by that month's day
 * notes. The background pass builds one MonthAdapter and one NoteAdapter per month, keeps them in
 * two lists filled in lockstep, chains them into a single ConcatAdapter, and counts how many items
 * come before the current month. run() then attaches the adapter and scrolls to that month.
 * onEvent refreshes one month's pair after a change. A tap on a day, a note or the add button
 * opens a WorkoutEditPage for the chosen date.
 */
package app.valrerix;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.calendar2.DailyDatabase;
import app.calendar2.DailyDetailDatabase;
import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;
import app.ui2.Preferences;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.image.ColorCircleDrawable;

public class CalendarActivity extends BaseScreen
implements Runnable
{
  final private Locale locale = Locale.getDefault();
  final private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
  final private DailyDetailDatabase workoutStore = new DailyDetailDatabase(activity);
  final private DailyDatabase photoStore = new DailyDatabase(activity);
  /**
   * Text color for days with no workouts. It is set from setWeekdayNames in onClose before the
   * list is built.
   */
  private int emptyTextColor = 0;
  private final Drawable todayBackground = new ColorCircleDrawable(0xFF0096FF);
  private final Drawable pastBackground = new ColorCircleDrawable(0xFF4CAF50);
  private final Drawable futureBackground = new ColorCircleDrawable(0xFFDD2C00);
  private final AssetManager assets = activity.getAssets();
  final private List<MonthAdapter> monthAdapters = new ArrayList<MonthAdapter>();
  final private List<NoteAdapter> noteAdapters = new ArrayList<NoteAdapter>();
  final private DayClickListener dayClickListener = new DayClickListener();
  final private ColorFilter doneFilter = new PorterDuffColorFilter(0xFF757575, PorterDuff.Mode.SRC_IN);
  private boolean firstLoad = true;
  private final int firstDayOfWeek = Preferences.system().readInt("first_day_of_week", Calendar.SUNDAY);
  
  /**
   * Holds "0" to "31", indexed by day of month, so binding a grid reuses these strings instead of
   * building one per cell.
   */
  final private String [] dayLabels = new String [32];
  /**
   * Count of adapter items before the current month. Each month adds two items, one grid and one
   * notes block.
   */
  private int scrollPosition = 0;
  
  private final int currentYear;
  private final int currentMonth;
  private final int currentDay;
  /**
   * Compared against each cell's year*10000 + month*100 + day value to choose the past or future
   * circle.
   */
  private final int todayIndex;
  private final Drawable baseDrawable;
  private final Drawable doneDrawable;
  private final int iconSize;
  
  public CalendarActivity()
  {
    screenTag = 20171326;
    final Calendar today = Calendar.getInstance (java.util.Locale.getDefault ());
    currentYear = today.get (Calendar.YEAR);
    currentMonth = today.get (Calendar.MONTH);
    currentDay = today.get (Calendar.DATE);
    todayIndex = encodeDate(currentYear, currentMonth, currentDay);
    baseDrawable = activity.getResources().getDrawable(R.drawable.calendar_base);
    doneDrawable = activity.getResources().getDrawable(R.drawable.ios_calendar_done);
    doneDrawable.setColorFilter(doneFilter);
    // Every day icon is scaled to a square of this size, the intrinsic height of the calendar base
    // drawable.
    iconSize = baseDrawable.getIntrinsicHeight();
    slideIn = false;
    for (int i = 0; i < dayLabels.length; i++)
      dayLabels [i] = "" + i;
  }
  
  @Override
  public void onBackgroundWork()
  {
    try
    {
      // Both lists are cleared and rebuilt together so that index i in each always refers to the
      // same month.
      monthAdapters.clear();
      noteAdapters.clear();
      listAdapter = new androidx.recyclerview.widget.ConcatAdapter();
      boolean invisible = true;
      // Months run from January of the year returned by QuarotiaDatabase.getMinTimestamp through
      // December of the current year, so months after today are listed too.
      for (int year = QuarotiaDatabase.getMinTimestamp(currentYear-1); year <= currentYear; year++)
        for (int m = 0; m <= 11; m++)
        {
          MonthAdapter ma = new MonthAdapter (year, m);
          NoteAdapter na = new NoteAdapter (year, m);
          monthAdapters.add (ma);
          noteAdapters.add (na);
          listAdapter.addAdapter(ma);
          listAdapter.addAdapter(na);
          // The flag flips before the count below, so the current month itself is not counted.
          // Example: starting in 2023 with today in March 2024 gives 12 + 2 earlier months at two
          // items each, so scrollPosition is 28.
          if (year == currentYear && m == currentMonth)
            invisible = false;
          if (invisible)
            scrollPosition += (ma.getItemCount () + na.getItemCount ());
        }
      // Attaching the adapter and scrolling happen in run(), posted to the handler, rather than in
      // this background pass.
      handler.post (this);
    }
    catch (Exception e)
    {
      ErrorLogger.log (e);
    }
  }
  
  @Override
  public void onEvent(int id, Object... params)
  {
    try
    {
      int index = 0;
      // params[0] must be a Calendar. A null one ends the call, and a month that is not in the
      // list refreshes nothing.
      Calendar calendar = (Calendar) params [0];
      if (calendar == null)
        return;
      final int y = calendar.get (Calendar.YEAR);
      final int m = calendar.get (Calendar.MONTH);
      for (MonthAdapter a : monthAdapters)
      {
        if (a.year == y && a.month == m)
        {
          a.notifyDataSetChanged();
          // The same index works because both lists were filled in lockstep.
          noteAdapters.get (index).notifyDataSetChanged();
          return;
        }
        index++;
      }
    }
    catch (Exception e)
    {
      ErrorLogger.log (e);
    }
  }
  
  public final Drawable loadDayIcon(String assetName)
  {
    try
    {
      Bitmap bitmap;
      // Plain file names are bundled assets under workout/. Other names go through
      // decodeSampledBitmap at the icon size.
      if (isPlainFileName (assetName))
      {
        InputStream istr = assets.open("workout/" + assetName);
        bitmap = BitmapFactory.decodeStream(istr);
        istr.close();
      }
      else
        bitmap = decodeSampledBitmap(assetName, iconSize, iconSize);
  
      if (bitmap != null)
      {
        // Both sources are forced to an iconSize square without filtering. Any failure is logged
        // and null is returned, and the grid then falls back to the done drawable.
        bitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false);
        if (bitmap != null)
        {
          Drawable icon = new BitmapDrawable(resources, bitmap);
          icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
          return icon;
        }
      }
    }
    catch (Exception e)
    {
      ErrorLogger.log (e);
    }
    return null;
  }

  @Override
  public void onClose()
  {
    rootView = showLayoutAppend(R.layout.ios_tab_calendar);
    // With no root view, the two databases are closed instead of the screen being shown.
    if (rootView != null)
    {
      setupNavigationTitle (this, R.layout.ios_navigation_back_add, getString2 (R.string.my_activity));
      applyVisibilityOf (View.INVISIBLE, rootView, R.id.ok);
      emptyTextColor = setWeekdayNames(rootView);
      setupRecyclerList (true);
      runInBackground ();
      setupTabs (this, 1);
    }
    else
      try
      {
          workoutStore.close();
          photoStore.close();
      }
      catch (Exception e)
      {
        ErrorLogger.log (e);
      }
  }
  
  @Override
  public void onClick(View button)
  {
      try
      {  
        if (button.getId() == R.id.add)
        {
          Calendar calendar = Calendar.getInstance (java.util.Locale.getDefault ());
          // The add button opens the editor on today's date.
          new WorkoutEditPage(this, calendar).onClose();
        }
      }
      catch (Exception e)
      {
        ErrorLogger.log (e);
      }
  }

  @Override
  public void run()
  {
    try
    {
      new ArrayList<>();
      for (int i = 0, size = monthAdapters.size(); i < size; i++)
      {
        final MonthAdapter m = monthAdapters.get(i);
        final NoteAdapter n = noteAdapters.get(i);
      }
      // This runs on the handler after onBackgroundWork, so the adapter is attached only once
      // every month is in it.
      recyclerView.setAdapter(listAdapter);
      recyclerView.smoothScrollToPosition(scrollPosition);
    }
    catch (Exception e)
    {
      ErrorLogger.log(e);
    }
  }

  private class MonthAdapter
  extends RecyclerView.Adapter<CollapsibleViewHolder>
  implements View.OnClickListener
  {
    final private int year;
    final private int month;

    public MonthAdapter (int year, int month)
    {
      this.year = year;
      this.month = month;
    }

    @Override
    public void onBindViewHolder(CollapsibleViewHolder holder, int position)
    {
      try
      {
        final View view = holder.itemView;
        // True only for the grid of today's month, which enables the today highlight below.
        final boolean currentMonth = (year == currentYear && this.month == CalendarActivity.this.currentMonth);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(500);
        view.startAnimation(animation);
        // Month is zero-based here, so 15 March 2024 becomes 20240215 once the day is added.
        int date = year*10000 + this.month*100;
        Calendar calendar = Calendar.getInstance (CalendarActivity.this.locale);
        calendar.set (Calendar.YEAR, year);
        calendar.set (Calendar.MONTH, month);
        calendar.set (Calendar.DATE, 1);
        calendar.setFirstDayOfWeek (firstDayOfWeek);
        final int maxDate = calendar.getActualMaximum (Calendar.DATE);
        String [] notes = QuarotiaDatabase.getNotes(year, this.month); 
        // Both arrays are indexed by day of month, so each needs at least maxDate + 1 entries. A
        // shorter array throws, which is logged and leaves the grid partly bound.
        int [] counts = QuarotiaDatabase.getCounts(year, this.month);
        ViewGroup table = (ViewGroup) view;
        // Child 3 is the first week's day-number row and child 4 is its badge row. Each of the six
        // weeks advances by two children.
        int c = 3;
        
        // display year
        setTextString (view, R.id.year, ""+year);
        // display total counts
        int sumCount = 0;
        for (int cnt : counts)
          sumCount += cnt;
        String monthName = calendar.getDisplayName (Calendar.MONTH, Calendar.LONG, locale);
        setTextString (view, R.id.month, sumCount == 0 ? monthName : monthName + "  x " + sumCount);
        // The offset is kept in -6..0 so the grid starts on the configured first weekday at or
        // before the 1st. Example: with Sunday first and the 1st on a Wednesday, 1 - 4 = -3. With
        // Monday first and the 1st on a Sunday, 2 - 1 = 1, which becomes -6.
        int dayOfWeekOffset = calendar.getFirstDayOfWeek () - calendar.get (Calendar.DAY_OF_WEEK);
        if (dayOfWeekOffset > 0)
          dayOfWeekOffset -= 7;
        calendar.add (Calendar.DATE, dayOfWeekOffset);
        int day = calendar.get (Calendar.DATE);
        boolean monthDays = calendar.get (Calendar.MONTH) == this.month;
        // the grid starts in the previous month: its days stay blank until its last day
        int switchDate = 0;
        if (!monthDays)
          switchDate = calendar.getActualMaximum (Calendar.DATE);
        // display daily counts and notes
        for (int row = 1; row <= 6; row++, c += 2)
        {
          ViewGroup rows = (ViewGroup) table.getChildAt(c);
          ViewGroup count = (ViewGroup) table.getChildAt(c+1);
          boolean visible = false;
          for (int i = 0; i < 7; i++)
          {
            TextView items = (TextView) rows.getChildAt(i);
            TextView badge = (TextView) count.getChildAt(i);
            if (monthDays)
            {
              // Uses the same encoding as date above. A value below todayIndex gets the past
              // circle, and any other value gets the future one.
              final int daily = date + day;
              // The cell id holds the day of month, which onClick reads back as the date.
              items.setId(day);
              items.setOnClickListener(this);
              items.setVisibility (View.VISIBLE);
              badge.setId(day);
              badge.setOnClickListener(this);
              items.setText (dayLabels[day], TextView.BufferType.NORMAL);
              final int dayCount = counts [day];
              int color;
              if (dayCount > 0)
              {
                badge.setText("x " + dayCount);
                badge.setVisibility(View.VISIBLE);
                String iconName = notes[day];
                if (iconName != null && !iconName.isEmpty())
                {
                  Drawable icon = loadDayIcon(iconName);
                  if (icon != null)
                  {
                    // Asset icons are greyed with the shared filter, while other images keep their
                    // colors.
                    if (isPlainFileName(iconName))
                      icon.setColorFilter(doneFilter);
                    badge.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                  }
                  else
                    badge.setCompoundDrawablesWithIntrinsicBounds(doneDrawable, null, null, null);
                }
                else
                  badge.setCompoundDrawablesWithIntrinsicBounds(doneDrawable, null, null, null);
                items.setBackground(daily < todayIndex ? pastBackground : futureBackground);
                color = 0xFFFFFFFF;
              }
              else
              {
                badge.setText ("");
                badge.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                items.setBackground(null);
                color = emptyTextColor;
              }
              items.setTextColor (color);
              // highlight current day
              if (day == currentDay && currentMonth)
              {
                items.setBackground(todayBackground);
                items.setTextColor (0xFFFFFFFF);
              }
              // After the last day, monthDays turns off for good: switchDate becomes 0 and day
              // only grows, so the trailing cells stay blank.
              if (day == maxDate)
              {
                switchDate = 0;
                monthDays = false;
              }
              visible = true;
            }
            else
            {
              items.setBackground(null);
              // Leading cells belong to the previous month. When day reaches that month's last
              // date, day resets so that the next cell shows 1.
              if (day == switchDate)
              {
                day = 0;
                monthDays = true;
              }
            }
            day++;
          }
          // A week with no day of this month, such as a sixth row, is hidden along with its badge
          // row. Visibility is set only when it changes.
          if (visible)
          {
            if (rows.getVisibility() != View.VISIBLE)
            {
              rows.setVisibility(View.VISIBLE);
              count.setVisibility(View.VISIBLE);
            }
          }
          else if (rows.getVisibility() != View.GONE)
          {
            rows.setVisibility(View.GONE);
            count.setVisibility(View.GONE);
          }
        }
      }
      catch (Exception e)
      {
        ErrorLogger.log (e);
      }
    }
  
    @Override
    public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      View view = inflateOnly(viewType, parent);
      setRowCorners(view, 2);
      CollapsibleViewHolder holder = new CollapsibleViewHolder(view);
      return holder;
    }
  
    @Override
    public int getItemCount()
    {
      return 1;
    }
  
    @Override
    public int getItemViewType(int position)
    {
      return R.layout.ios_activity_calendar_month;
    }

    @Override
    public void onClick(View button)
    {
      try
      {
        Calendar calendar = Calendar.getInstance();
        // The tapped view's id is the day of month set during binding.
        calendar.set(year, month, button.getId());
        new WorkoutEditPage(CalendarActivity.this, calendar).onClose();
      }
      catch (Exception e)
      {
        ErrorLogger.log(e);
      }
    }
  }

  private class NoteAdapter
  extends RecyclerView.Adapter<CollapsibleViewHolder>
  implements View.OnClickListener
  {
    final private int year;
    final private int month;

    public NoteAdapter (int year, int month)
    {
      this.year = year;
      this.month = month;
    }

    @Override
    public void onBindViewHolder(CollapsibleViewHolder holder, int position)
    {
      try
      {
        final View view = holder.itemView;
        final ViewGroup table = (ViewGroup) view.findViewById(R.id.row_container);
        // The container is emptied first because each bind rebuilds its rows, so rebinding does
        // not repeat them.
        table.removeAllViews();
        boolean insertTitle = true;
        final String [] notes = QuarotiaDatabase.getDayNotes(year, month);
        final Calendar calendar = Calendar.getInstance(locale);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        View tab = null;
        int date = 0;
        // The note's array index is used as the day of month. Null or blank notes are skipped but
        // still advance the index.
        for (String note : notes)
        {
          if (note != null)
          {
            note = note.trim();
            if (!note.isEmpty())
            {
              calendar.set(Calendar.DATE, date);
              // The heading row is added once, before the first note, so a month without notes
              // shows only the bottom row.
              if (insertTitle)
              {
                View title = inflater.inflate(R.layout.ios_row_activity_note_photo_note, table, false);
                setTextResource(title, R.id.note, R.string.note);
                table.addView(title);
                insertTitle = false;
              }
              tab = inflater.inflate(R.layout.ios_row_activity_note_photo, table, false);
              setTextString (tab, R.id.label, note);
              setTextString (tab, R.id.date, dateFormat.format(calendar.getTime()));
              tab.setOnClickListener(this);
              // The id stores the date through calendarDayKey, and onClick turns it back into a
              // date with dateFromInt.
              tab.setId(calendarDayKey(calendar));
              table.addView(tab);
            }
          }
          date++;
        }
        // The last note row's divider is hidden.
        if (tab != null)
          tab.findViewById(R.id.row_divider).setVisibility(View.GONE);
        table.addView(inflater.inflate(R.layout.ios_row_activity_month_bottom, table, false));
      }
      catch (Exception e)
      {
        ErrorLogger.log (e);
      }
    }
  
    @Override
    public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      View view = inflateOnly(viewType, parent);
      setRowCornersAuto(view, 3);
      CollapsibleViewHolder holder = new CollapsibleViewHolder(view);
      return holder;
    }
  
    @Override
    public int getItemCount()
    {
      return 1;
    }
  
    @Override
    public int getItemViewType(int position)
    {
      return R.layout.ios_row_activity_note_photo_container;
    }
 
    @Override
    public void onClick(View button)
    {
      try
      {
        Calendar calendar = dateFromInt(button.getId());
        new WorkoutEditPage(CalendarActivity.this, calendar).onClose();
      }
      catch (Exception e)
      {
        ErrorLogger.log(e);
      }
    }
  }

  private class DayClickListener
  implements View.OnClickListener
  {

    @Override
    public void onClick(View button)
    {
      try
      {
        // The tag must be an Integer in year*10000 + month*100 + day form with a zero-based month.
        // Example: 20240215 gives year 2024, month 2 (March) and day 15. Any other tag throws,
        // which is caught and logged.
        final Integer yyyymmdd = (Integer) button.getTag();
        final int year = yyyymmdd / 10000;
        final int month = (yyyymmdd - year*10000) / 100;
        final int date = yyyymmdd % 100;
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, date);
        new WorkoutEditPage(CalendarActivity.this, calendar).onClose();
      }
      catch (Exception e)
      {
        ErrorLogger.log (e);
      }
    }
  }
  
}
