/*
 * Turns arrays of totals into LineData for the chartdata library. Every builder passes its values
 * through createBarDataSet, which makes one styled LineDataSet with entry x positions 0 to n-1.
 * Each builder then pairs that set with x labels: month names, 1-based indices, or the original
 * array positions of the positive values.
 */
package app.calendar;

import android.graphics.Color;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import chartdata.Entry;
import chartdata.LineData;
import chartdata.LineDataSet;

public class ChartDataFactory {

	///////////////////////////////////////////////////////////////////////////////
	public static final ArrayList<String> getMonthNames() {
		ArrayList<String> labels = new ArrayList<String>();
		Calendar c = new GregorianCalendar();
		// The day is fixed to 1 before months are set; on the 31st, setting FEBRUARY would
		// otherwise roll over into March and repeat its name.
		c.set(Calendar.DAY_OF_MONTH, 1);
		SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.getDefault());
		for(int i=0; i<12; i++){
			c.set(Calendar.MONTH, i);
			labels.add(""+sdf.format(c.getTime()));
		}
		return labels;
	}
	
	///////////////////////////////////////////////////////////////////////////////
	public static final ArrayList<String> getIndexLabels(double[] dailyTotals) {
		ArrayList<String> labels = new ArrayList<String>();
		// Only the length is used: three totals give the labels 1, 2 and 3.
		for(int i=1; i<=dailyTotals.length; i++){
			labels.add(""+i);
		}
		return labels;
	}

	///////////////////////////////////////////////////////////////////////////////
	public static final LineData createBarChartData(double[] totalsOfData, int barColor, String chartName, boolean isMonthly) {
		
		LineDataSet set = createBarDataSet(totalsOfData, barColor, chartName);
		ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
		dataSets.add(set);
		// Month names always give twelve labels, whatever the data length.
		return new LineData(isMonthly ? getMonthNames() : getIndexLabels(totalsOfData),dataSets);
	}

	///////////////////////////////////////////////////////////////////////////////
	public static final LineData createPositiveBarChartData(double[] totalsOfData, int barColor, String chartName) {
		int zeroCount = 0;
		for (int i = 0; i < totalsOfData.length; i++) {
			// Zero and negative totals are dropped. Example: {0, 5, -2, 3} keeps {5, 3} with
			// labels 1 and 3, the zero-based input positions, unlike the 1-based labels of
			// getIndexLabels.
			if(totalsOfData[i] <= 0)
				zeroCount++;
		}
		int lenPositive = totalsOfData.length - zeroCount;
		double[] positiveData = new double[lenPositive];
		int[] indices = new int[lenPositive]; 
		int ci = 0;
		for (int i = 0; i < totalsOfData.length; i++) {
			if(totalsOfData[i] > 0) {
				positiveData[ci] = totalsOfData[i];
				indices[ci] = i;
				ci++;
			}
		}
		
		LineDataSet set = createBarDataSet(positiveData, barColor, chartName);
		ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
		dataSets.add(set);
		ArrayList<String> xValsDS1 = new ArrayList<String>();
		for (int i=0; i<lenPositive; i++) {
			xValsDS1.add("" + indices[i]);
		}
		return new LineData(xValsDS1, dataSets);
	}

	///////////////////////////////////////////////////////////////////////////////
	public static final LineDataSet createBarDataSet(double[] data, int barColor, String name) {
		ArrayList<Entry> values = new ArrayList<Entry>();
		for (int i = 0; i < data.length; i++) {
			// Each Entry takes the value as a float and the array position as its x index.
			values.add(new Entry((float) data[i], i));
		}
		LineDataSet dataSet = new LineDataSet(values, name);
		dataSet.setLineWidth(3);
		dataSet.setCircleSize(5);
		dataSet.setColor(barColor);
		dataSet.setHighLightColor(Color.rgb(244, 117, 117));
		return dataSet;
	}
	
}
