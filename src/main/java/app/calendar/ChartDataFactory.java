package app.calendar;

import android.graphics.Color;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import m4.f_2;
import m4.g_2;
import m4.h_2;

public class ChartDataFactory {

	///////////////////////////////////////////////////////////////////////////////
	public static final ArrayList<String> getMonthNames() {
		ArrayList<String> labels = new ArrayList<String>();
		Calendar c = new GregorianCalendar();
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
		for(int i=1; i<=dailyTotals.length; i++){
			labels.add(""+i);
		}
		return labels;
	}

	///////////////////////////////////////////////////////////////////////////////
	public static final g_2 createBarChartData(double[] totalsOfData, int barColor, String chartName, boolean isMonthly) {
		
		h_2 set = createBarDataSet(totalsOfData, barColor, chartName);
		ArrayList<h_2> dataSets = new ArrayList<h_2>();
		dataSets.add(set);
		return new g_2(isMonthly ? getMonthNames() : getIndexLabels(totalsOfData),dataSets);
	}

	///////////////////////////////////////////////////////////////////////////////
	public static final g_2 createPositiveBarChartData(double[] totalsOfData, int barColor, String chartName) {
		int zeroCount = 0;
		for (int i = 0; i < totalsOfData.length; i++) {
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
		
		h_2 set = createBarDataSet(positiveData, barColor, chartName);
		ArrayList<h_2> dataSets = new ArrayList<h_2>();
		dataSets.add(set);
		ArrayList<String> xValsDS1 = new ArrayList<String>();
		for (int i=0; i<lenPositive; i++) {
			xValsDS1.add("" + indices[i]);
		}
		return new g_2(xValsDS1, dataSets);
	}

	///////////////////////////////////////////////////////////////////////////////
	public static final h_2 createBarDataSet(double[] data, int barColor, String name) {
		ArrayList<f_2> values = new ArrayList<f_2>();
		for (int i = 0; i < data.length; i++) {
			values.add(new f_2((float) data[i], i));
		}
		h_2 dataSet = new h_2(values, name);
		dataSet.x(3);
		dataSet.E(5);
		dataSet.o(barColor);
		dataSet.s(Color.rgb(244, 117, 117));
		return dataSet;
	}
	
}
