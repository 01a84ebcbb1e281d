/*
 * Draws a line chart of monthly workout coverage for the current year, one value per month. The
 * constructor replaces the frame's content with the chart layout and loads counts from the journal
 * database, which then draws the chart.
 */
package app.statistics;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmelin.chart.charts.LineChart;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import app.calendar2.JournalDatabase;

import java.util.Calendar;
import java.util.GregorianCalendar;

import app.calendar.ChartDataFactory;

import axis.AxisLabels;

public class YearReport  {
    /**
     * Zero-based month index to the share of that month's days with a record, in percent.
     */
    private double[] monthlyPercents = new double[12];
    private final LineChart lineChart;
    
    public YearReport(Activity activity, ViewGroup reportFrame) {
        LayoutInflater inflater = 
            (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rootView = inflater.inflate(R.layout.report_year, reportFrame, false);
        reportFrame.removeAllViews();
        reportFrame.addView(rootView);
        lineChart = (LineChart)rootView.findViewById(R.id.line_chart);
        loadMonthlyData();        
    }
    private final void drawChart() {
        try {
            
            lineChart.clear();
            lineChart.setData(ChartDataFactory.createBarChartData(monthlyPercents, 0xFF3F51B5, "%", true));
            lineChart.setDrawLegend(true);
            lineChart.getXLabels().setPosition(AxisLabels.AxisPosition.BOTTOM);
            lineChart.setDrawGridBackground(false);
            lineChart.setDrawVerticalGrid(false);
            lineChart.animateX(1000);  
            lineChart.getYLabels().setTextSize(12f);
            lineChart.getXLabels().setTextSize(12f);
            lineChart.setValueTextSize(14);
            lineChart.setUnit("%");
            lineChart.setDrawUnitsInChart(true);
            
        } 
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Each month's value is its record count over its day count times 100, so 15 records in a
     * 30-day month give 50; months with no rows stay 0 after the reset.
     */
    private final void loadMonthlyData() {
        
        try {
            GregorianCalendar cal = new GregorianCalendar();
            SQLiteOpenHelper helper = new JournalDatabase(BaseScreen.activity);
            SQLiteDatabase db = helper.getReadableDatabase();
            for (int j = 0; j < monthlyPercents.length; j++) {
                monthlyPercents[j] = 0;
            }
            // Groups the current year's rows by month and returns month and row count; month must
            // lie in 0 to 11, since it indexes the array and is passed as a Calendar month.
            Cursor monthlyCursor = db.rawQuery("select month, count(month) from myrecord where year=" +
                                               cal.get(Calendar.YEAR) + " group by month", null);
            while(monthlyCursor.moveToNext()) {
                int month = monthlyCursor.getInt(0);
                int count = monthlyCursor.getInt(1);
                // Moving to day 1 of that month lets getActualMaximum return its real length, such
                // as 29 for February in a leap year.
                cal.set(cal.get(Calendar.YEAR), month, 1);
                monthlyPercents[month] = (100.0 * count) / cal.getActualMaximum(Calendar.DAY_OF_MONTH);
            }
            // Any exception in this method is discarded, so the chart stays undrawn when one
            // occurs before this call.
            drawChart();
            monthlyCursor.close();
            helper.close();
        }
        catch(Exception e) {
        }
    }
}
