/*
 * Builds a pie chart that splits a chosen window of 5, 7, 14 or 30 days into days with a workout
 * and the remaining days. The constructor inflates the layout into the given frame and styles the
 * chart. It then fills dayCounts once, from either the journal database or a plain text file
 * depending on a stored migration flag, and draws the default 5-day window. Both loaders count
 * each record into every window it falls inside, so dayCounts holds all four totals at once. Range
 * buttons only change rangeIndex and call updateChart, which rebuilds the data from the cached
 * counts.
 */
package app.statistics;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmelin.chart.charts.PieChart;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.WorkoutTimer;

import app.calendar2.JournalDatabase;
import app.ui2.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import chartdata.PieData;
import chartdata.PieDataSet;

/**
 * 
 * Show a pie chart/report for the performance/activity of the last 
 * 
 * 30, 14, 7, 5 days
 * The data is read from the stored records, or from the my.quarotia file
 * when the records have not been migrated.
 * 
 */
public class PerformanceReport implements View.OnClickListener {

    public PerformanceReport(Activity activity, ViewGroup reportFrame) {
        LayoutInflater inflater = 
            (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false and added by hand after clearing the frame, so any
        // earlier report in the frame is replaced.
        rootView = inflater.inflate(R.layout.report_performance, reportFrame, false);
        reportFrame.removeAllViews();
        reportFrame.addView(rootView);
        dateRangeText = (TextView)rootView.findViewById(R.id.date_range);
        
        pieChart = (PieChart)rootView.findViewById(R.id.pie_chart);
        pieChart.setHoleColor(android.graphics.Color.rgb(235, 235,  235));
        // Dimension resources come back in pixels; dividing by display density turns them into
        // density-independent values before the int cast truncates them.
        Resources resources = BaseScreen.activity.getResources();
        float textSize = resources.getDimension(R.dimen.performance_center);
        pieChart.setCenterTextSize((int)(textSize/resources.getDisplayMetrics().density));
        pieChart.setHoleRadius(60);
        pieChart.setDescription("");
        pieChart.setDrawYValues(true);
        pieChart.setDrawCenterText(true);
        pieChart.setValueTextColor(Color.BLACK);
        pieChart.setDrawHoleEnabled(true);
        pieChart.setRotationAngle(0);
        textSize = resources.getDimension(R.dimen.performance_value);
        pieChart.setValueTextSize((int)(textSize/resources.getDisplayMetrics().density));
        pieChart.setDrawXValues(true);
        pieChart.setUsePercentValues(true);
        
        Preferences store = Preferences.system();
        int migrated = store.readInt("record_migrate", 0);
        // A value of 1 means the records were moved into the journal database; any other value
        // falls back to the my.quarotia file.
        if (migrated == 1) {
            loadRecordsFromDatabase(activity);  
        }
        else {
            loadRecordsFromFile();
        }
        // Counts must be loaded before this call, since updateChart only reads dayCounts and does
        // not query storage itself.
        updateChart();
        pieChart.animateXY(1500, 1500);
        pieChart.setDrawLegend(false);
        
        rootView.findViewById(R.id.days_5).setOnClickListener(this);
        rootView.findViewById(R.id.days_7).setOnClickListener(this);
        rootView.findViewById(R.id.days_14).setOnClickListener(this);
        rootView.findViewById(R.id.days_30).setOnClickListener(this);
        // rangeButtons is filled in the same order as index5 to index30, so a range index maps
        // straight to its button.
        int[] ids = {R.id.days_5, R.id.days_7, R.id.days_14, R.id.days_30};
        for(int i = 0; i < ids.length; i++) {
            rangeButtons[i]= rootView.findViewById(ids[i]);
            rangeButtons[i].setOnClickListener(this);
            rangeButtons[i].setSelected(false);
        }
        // Matches the initial rangeIndex of 0, the 5-day window.
        rangeButtons[0].setSelected(true);
    }
    private PieChart pieChart;
    /**
     * Positions into dayCounts and rangeButtons; being constant final ints, they can serve as case
     * labels in updateChart's switch.
     */
    private final int index5 = 0; 
    private final int index7 = 1; 
    private final int index14 = 2; 
    private final int index30 = 3;
    /**
     * Read from the static BaseScreen.activity during field initialization, so that activity must
     * already be set when a report is created.
     */
    private String title = BaseScreen.activity.getString(R.string.performance);
    private TextView dateRangeText;
    /**
     * Captured once when the report is created and used as today by both loaders and every redraw,
     * so the dates do not move if the view stays open past midnight.
     */
    private final GregorianCalendar calendar = new GregorianCalendar();

    private DateFormat dateFormat = DateFormat.getDateInstance();
    private int rangeIndex = 0;
    View rootView;
    
    /**
     * Marks only the button at index as selected and clears the other three.
     */
    private final void selectRangeButton(int index) {
        for(int i = 0; i < rangeButtons.length; i++) {
            rangeButtons[i].setSelected(i == index);    
        }   
    }
    /**
     * The workout slice is dayCounts[rangeIndex] and the other slice is the window length minus
     * that; with 3 workout days in the 7-day window the slices are 4 and 3, shown as about 57% and
     * 43% because percent values are on.
     */
    private final void updateChart() {
        ArrayList<chartdata.PieEntry> entryList = new ArrayList<>();
        Calendar cal = Calendar.getInstance();
        int busyDays = 0;
        switch(rangeIndex) {
            case index5:
                busyDays = 5 - dayCounts[index5];
                pieChart.setCenterText(title + "\n\n" + BaseScreen.activity.getString(R.string.days_5));
                // Start date is 4 days back so the shown range covers 5 calendar days including
                // today, matching the days <= 5 test in the loaders.
                cal.setTimeInMillis(calendar.getTimeInMillis() - 86400000 * 4);
                break;
            case index7:
                busyDays = 7 - dayCounts[index7];
                pieChart.setCenterText(title + "\n\n" + BaseScreen.activity.getString(R.string.days_7));
                cal.setTimeInMillis(calendar.getTimeInMillis() - 86400000 * 6);
                break;
            case index14:
                busyDays = 14 - dayCounts[index14];
                pieChart.setCenterText(title + "\n\n" + BaseScreen.activity.getString(R.string.days_14));
                cal.setTimeInMillis(calendar.getTimeInMillis() - 86400000 * 13);
                break;
            case index30:
                busyDays = 30 - dayCounts[index30];
                pieChart.setCenterText(title + "\n\n" + BaseScreen.activity.getString(R.string.days_30));
                // 1382400000 is 16 days in milliseconds, so the start is 13 + 16 = 29 days back
                // for the 30-day range; 86400000 * 29 as a single int product would exceed the int
                // range.
                cal.setTimeInMillis(calendar.getTimeInMillis() - 86400000 * 13 - 1382400000);
                break;
        }
        dateRangeText.setText(dateFormat.format(cal.getTime()) + " - " + dateFormat.format(calendar.getTime()));
        // Entry x index 0 pairs with the first label and first color, index 1 with the second, so
        // these three lists must keep the same order.
        entryList.add(new chartdata.PieEntry(busyDays, 0));
        entryList.add(new chartdata.PieEntry(dayCounts[rangeIndex], 1));
        
        ArrayList<String> labels = new ArrayList<String>();
        labels.add(BaseScreen.activity.getString(R.string.busy));
        labels.add(BaseScreen.activity.getString(R.string.workout_pie));
     
        PieDataSet dataSet = new PieDataSet(entryList, "");
        dataSet.setSliceSpace(3);
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(Color.parseColor("#FF9105"));
        colors.add(Color.parseColor("#00fd1e"));
        dataSet.setColors(colors);
        PieData data = new PieData(labels, dataSet);
        pieChart.setData(data);
        // Clears any highlighted slice left from the previous data before the redraw.
        pieChart.highlightValues(null);
        pieChart.invalidate();
    }
    /**
     * Workout day totals per window, indexed by index5 to index30; one record can raise several
     * entries since the windows nest. Field initializers run before the constructor body, so the
     * array exists when the loaders run.
     */
    private final int[] dayCounts = {0, 0, 0, 0};
    
    private View[] rangeButtons = new View[4];
    
    /**
     * Expects lines of year, month and day separated by whitespace; lines without exactly three
     * fields are skipped, and nothing is counted when the file is absent.
     */
    private void loadRecordsFromFile() {
                
        File myQuarotiaFile = new File (BaseScreen.getDirectory("dir_my_quarotia"), "my.quarotia");
        
        if(myQuarotiaFile.exists())  {
            long dayInMilisec = 1000*3600*24;
            long todayInMilisec = calendar.getTimeInMillis();
            BufferedReader reader = null;
            try {
                Set<String> dateList = new HashSet<>();
                reader =  new BufferedReader(new FileReader(myQuarotiaFile));
                while(true) {
                    String line = reader.readLine();
                    if(line == null) {
                        break;
                    }
                    String[] workout = line.split("\\s+");
                    if(workout.length ==3) {
                        // The month field goes straight to GregorianCalendar, which treats it as
                        // zero-based; the resulting time is midnight of that date.
                        GregorianCalendar cal = new GregorianCalendar(Integer.valueOf(workout[0]), Integer.valueOf(workout[1]), Integer.valueOf(workout[2]));       
                        // Whole days elapsed plus one, so today counts as 1 and yesterday as 2; a
                        // record from three days ago, read at 10:00 today, gives 3 days 10 hours,
                        // which truncates to 3 and becomes 4, inside every window.
                        int days = (int)((todayInMilisec - cal.getTimeInMillis())/dayInMilisec)+1;
                        // The whole line is the duplicate key, so a repeated date line is counted
                        // once; lines older than 30 days are never added, but they never count
                        // either.
                        if(!dateList.contains(line)) { 
                            if (days <= 5) {
                                dayCounts[index5]++;
                                dateList.add(line);
                            }
                            if(days <= 7) {
                                dayCounts[index7]++;
                                dateList.add(line);
                            }
                            if(days <= 14) {
                                dayCounts[index14]++;
                                dateList.add(line);
                            }
                            if (days <= 30) {
                                dayCounts[index30]++;
                                dateList.add(line);
                            }
                        }
                    }
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Same window counting as the file loader, reading year, month and day from columns 0 to 2 of
     * every journal row, with no duplicate check; any exception switches to the file loader.
     */
    private void loadRecordsFromDatabase(Activity activity) {
        
        try {
            JournalDatabase database = new JournalDatabase(activity);
            Cursor cursor = database.queryAll();
            if (cursor != null) {
                long dayInMilisec = 1000*3600*24;
                long todayInMilisec = calendar.getTimeInMillis();

                while (cursor.moveToNext()) {
                    int year = cursor.getInt(0);
                    int month = cursor.getInt(1);
                    int day = cursor.getInt(2);
                    GregorianCalendar cal = new GregorianCalendar(year, month, day);
                    int days = (int)((todayInMilisec - cal.getTimeInMillis())/dayInMilisec)+1;
                    if (days <= 5) {
                        dayCounts[index5]++;
                    }
                    if(days <= 7) {
                        dayCounts[index7]++;
                    }
                    if(days <= 14) {
                        dayCounts[index14]++;
                    }
                    if (days <= 30) {
                        dayCounts[index30]++;
                    }
                } 
                cursor.close();
                database.close();
            }
            
        } catch (Exception e) {
            loadRecordsFromFile();
        }
    }
    @Override
    public void onClick(View v) {
        // Only the four range ids change rangeIndex; the ok id returns early, the calendar id
        // opens the calendar instead, and any other id redraws the current range.
        int id = v.getId();
        if (id == R.id.ok) {
            return;
        }
        if (id == R.id.calendar) {
            WorkoutTimer.showCalendar(false);
            return;
        }
        if (id == R.id.days_5) {
            rangeIndex = index5;
        } else if (id == R.id.days_7) {
            rangeIndex = index7;
        } else if (id == R.id.days_14) {
            rangeIndex = index14;
        } else if (id == R.id.days_30) {
            rangeIndex = index30;
        }
        selectRangeButton(rangeIndex);
        updateChart();
    }
}
