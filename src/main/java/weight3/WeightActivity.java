/*
 * Shows one month of weight, BMI or body-fat readings as a calendar grid and a bar chart. onClose
 * builds the views and the widget. loadMonth then refills dailyValues from one of two stores,
 * reads that metric's goal and colour, and redraws the widget, which calls onDayBound for each day
 * cell. Buttons, the spinner and dialog callbacks change metricIndex or displayCal and reload
 * through loadMonth.
 */
package weight3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.calendar.CalendarWidget;
import app.calendar.ChartDataFactory;
import app.calendar.WeekStartDialog;

import axis.AxisLabels;

import com.zenmelin.chart.charts.LineChart;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import app.weight.WeightDbHelper;

import app.paint.CalendarPainterDialog;

import app.tts.events.LongKeyMap;
import app.tts.events.ShadowDrawableBuilder;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import app.ui2.ErrorLogger;
import app.ui2.Preferences;

import app.dialogs.FirstDayOfWeekDialog;

public class WeightActivity extends BaseScreen implements CalendarWidget.DayBindListener,
        AdapterView.OnItemSelectedListener, CalendarPainterDialog.DoneListener, CalendarWidget.PreferenceFallbackListener,
        FirstDayOfWeekDialog.Listener, LongKeyMap.ValueAcceptor {

    final WeightDbHelper weightStore = new WeightDbHelper();
    /**
     * A different class from weightStore; it serves metrics 1 and 2, with metricIndex choosing
     * which.
     */
    final weight3.WeightDbHelper goalStore = new weight3.WeightDbHelper();
    
    /**
     * Creation date; used for the first load, the new-entry dialogs and calendarView.restore in
     * loadMonth.
     */
    private final GregorianCalendar startCal = new GregorianCalendar();
    /**
     * Month shown after navigation or a metric change; next and previous shift it in place.
     */
    private final GregorianCalendar displayCal = new GregorianCalendar();
    private final DayClickListener dayClickListener = new DayClickListener();

    /**
     * Indexed by Calendar.DATE, 1 to 31, so slot 0 is never read.
     */
    private final double[] dailyValues = new double[32];
    
    private CalendarWidget calendarView;
    /**
     * No goal is kept as Double.MAX_VALUE, so no reading can exceed it.
     */
    private double goalValue = Double.MAX_VALUE; 
    private TextView dataView;
    private LineChart chart;
    private Spinner spinner;
    
    private View calendarLayout; 
    private ImageView foldButton;
    
    /**
     * 0 weight, 1 BMI, 2 body fat, in spinner item order.
     */
    int metricIndex = 0;
    
    /**
     * The prefix plus the metric and an underscore, e.g. "col_150712wei_1_", keeps each metric's
     * style and colour settings apart.
     */
    private final String keyPrefix = "col_150712wei_";
    private int lineColor = 0xFF4CAF50;
    
    public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#.##");
    
    public WeightActivity() {
    	
    }
    
    @Override
    public final void onClose() {
    	// With a view the screen is built; with null both stores are closed instead.
    	rootView = showLayout(R.layout.extra_weight); 

    	if (rootView != null) {
            dataView = (TextView) rootView.findViewById(R.id.extra_data_text);   
            
            chart = (LineChart) rootView.findViewById(R.id.weight_chart);
            spinner = (Spinner) rootView.findViewById(R.id.extra_spinner);
            spinner.setVisibility(View.VISIBLE);
            
            calendarLayout = rootView.findViewById(R.id.weight_calendar_layout); 
            // Must exist before loadMonth, which calls restore and showMonth on it.
            calendarView = new CalendarWidget(calendarLayout, BaseScreen.inflater, this);
            
            // Uses startCal; displayCal also starts at the current date, so the two agree until
            // navigation.
            loadMonth(startCal);
            
            setupSpinner();
            
            foldButton = (ImageView) rootView.findViewById(R.id.folding);
            
            setClickListeners(
         		   R.id.extra_date_next,
         		   R.id.extra_date_prev,
         		   R.id.folding,
         		   R.id.extra_home,
         		   R.id.extra_add,
         		   R.id.extra_goal,
         		   R.id.extra_setting);	
            
            setBackgroundById(rootView, R.id.weight_calendar_layout, new ShadowDrawableBuilder(1, "757575", 6)
            	.addLayer(6, 0xFFFFFFFF)
            	.build());
    			
    	} else {
    		
    		try {
    			
    			if (weightStore != null) {
    				weightStore.close();
    			}
    			if (goalStore != null) {
    				goalStore.close();
    			}
    			
    		} catch (Exception e) {
    			ErrorLogger.logException(e);
    		}
    	}
    }
    
    @Override
    public void onClick(View v) {
    	int id = v.getId();
    	
    	if (id == R.id.extra_home) {
    		
    		onClose();
    		
    	} else if (id == R.id.extra_add) {
    	    		
    		// BMI has its own entry dialog; weight and body fat share the weight input dialog.
    		if (metricIndex == 1) {
    			new BmiDialog(this, startCal).onClose();
    		} else {
    			new WeightInputDialog(this, startCal).onClose();
    		}

    	} else if (id == R.id.extra_goal) {
    		
    		new TargetWeightDialog(this).onClose();
    	} else if (id == R.id.extra_date_next) {			
    		
    		// Mutates displayCal in place, then reloads the label, grid and chart.
    		displayCal.add(Calendar.MONTH, 1); 
    		
    		loadMonth(displayCal); 	
    		
    	} else if (id == R.id.extra_date_prev) {
    		
    		displayCal.add(Calendar.MONTH, -1);
    		
    		loadMonth(displayCal);  		
    		
    	}  else if (id == R.id.extra_setting) {
    		new WeekStartDialog(this).onClose();
    		
    	} else if (id == R.id.folding) {
    		
    		// Toggles the calendar's visibility and flips the arrow icon to match.
    		if (calendarLayout.getVisibility() == View.VISIBLE) {
    			
    			calendarLayout.setVisibility(View.GONE);    			
    			foldButton.setImageResource(R.drawable.arrow_down_small);
    		} else {
    			calendarLayout.setVisibility(View.VISIBLE);
    			foldButton.setImageResource(R.drawable.arrow_up_small);
    		}
    	}
    } 

    
    @Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		// The position becomes metricIndex directly, so the item order must match the metric
		// order.
		metricIndex = position;  
		
		loadMonth(displayCal);
	}
    
    @Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
    
    @Override
    public void onFirstDayChanged() {
    	// Week titles are rebuilt before the month reloads; failures are silently ignored.
    	try {
    		calendarView.initWeekTitles();
    		loadMonth(displayCal);
    	} catch (Exception e) {
    		
    	}
    }
    
    public final void loadMonth(Calendar cal) {
    	// An exception stops the load where it occurs and is discarded, which can leave old and
    	// new data mixed.
    	try { 
    		
    		Preferences pref = Preferences.weightSettings(); 

    		// goal preference for the selected metric
    		int key = 0;
    		
    		// An index outside 0 to 2 leaves key at 0.
    		switch (metricIndex) {
	    		case 0 : key = R.id.last_goal; break;
	    		case 1 : key = R.id.last_goal_bmi; break;
	    		case 2 : key = R.id.last_goal_bfp; break;
    		}
    		
    		// Stored as tenths, e.g. 725 gives 72.5; 0 means unset.
    		goalValue = pref.getOrCreateInt(key, 0) / 10d;
    		
    		if (goalValue == 0) {
    			goalValue = Double.MAX_VALUE;
    		}
            
            DateFormat formatter = new SimpleDateFormat("MMM", Locale.getDefault());
            
            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so January (0) is passed as 1.
            int month = 1 + cal.get(Calendar.MONTH); 
            
            if (metricIndex == 0) {
            	weightStore.loadWeights(year, month, dailyValues);
            } else {
            	goalStore.loadDailyValues(year, month, dailyValues, metricIndex);
            }
            
        	loadColor(); 
        	
        	// Restores style against startCal with false; onDone passes true and displayCal
        	// instead.
        	calendarView.restore(keyPrefix + metricIndex + "_", false, startCal, this);  
        	
        	calendarView.showMonth(cal);
        	
        	dataView.setText(formatter.format(cal.getTime()));
        	
        	redrawChart(); 
    		
    	} catch (Exception e) {
    	}   	   	 
    }
    
	private final void loadColor() {
		
		// Stored under the metric prefix plus "_5"; when absent, the default colour is kept.
		String name = Preferences.system().getString(keyPrefix + metricIndex + "_5", null); 
		
    	lineColor = name == null ? 0xFF4CAF50 : colorByName(name);
	}
    
    private final void redrawChart() {
    	
		// Failures are swallowed, leaving the chart cleared or only partly set up.
		try {
			
    		chart.clear();
    		
    		// Bars use a fixed colour and an empty label, so lineColor and the goal do not affect
    		// the chart.
    		chart.setData(ChartDataFactory.createPositiveBarChartData(dailyValues, 0xFF3F51B5, ""));
    		chart.setDrawLegend(false);
    		
    		chart.getXLabels().setPosition(AxisLabels.AxisPosition.BOTTOM);
   		
    		chart.setDrawGridBackground(false);
    		chart.setDrawVerticalGrid(false);
    		
    		chart.animateX(1000);
    		
    		chart.setOnTouchListener(null);
    		
		} catch (Exception e) {
			
		}
    }
    
    @Override
	public void onDone() {
		
    	// Does nothing until onClose has built the widget.
    	if (calendarView != null) { 
    		loadColor(); 
    		
    		calendarView.restore(keyPrefix + metricIndex + "_", true, displayCal, this); 
    	} 
	} 
    
    private class DayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) { 
			try {
				
				// onDayBound copies the tag onto the text view, so either the cell or its text
				// yields the date; a missing tag throws and the tap is ignored.
				GregorianCalendar cal = (GregorianCalendar) v.getTag(R.id.calendar); 
				new WeightEditDialog(WeightActivity.this, cal).onClose();
				
			} catch (Exception e) {
				
			} 
		} 
    } 
    
    @Override
	public void onDayBound(Calendar cal, ViewGroup bind, boolean value) {
			
		// Cells bound with false are left as they are.
		if (value) {  
							
			try { 
				TextView view = (TextView) bind.getChildAt(1); 
				
				double d = dailyValues[cal.get(Calendar.DATE)]; 
				
				if (d > 0) {
					
			        // Shows up to two decimals, e.g. 72.456 shows as 72.46 and 72.0 as 72.
			        view.setText(DECIMAL_FORMAT.format(d));
			        // Only readings strictly above the goal get the highlight colour.
			        if (d > goalValue) {
			            view.setTextColor(0xFFFF5722);
			        } else {
			            view.setTextColor(lineColor);
			        }
    			} else {
        	        // Zero or negative counts as no reading.
        	        view.setText("");
    			}   
				
				view.setOnClickListener(dayClickListener);     
				view.setTag(R.id.calendar, bind.getTag(R.id.calendar));  

				bind.setOnClickListener(dayClickListener); 
				
			} catch (Exception e) {
			}

		}

	}

	public final void deleteDay(Calendar cal) {  
		// Reloads the deleted day's month without moving displayCal.
		WeightRows.deleteWeight(this, cal); 
		loadMonth(cal);
	}

	@Override
	public void onPreferenceMissing(CalendarWidget widget, String key) {
		try {
			
			int id;
			
			switch (metricIndex) {
				case 0 : id = R.drawable.background_calendar_weight; break; 
				case 1 : id = R.drawable.background_calendar_bmi; break;
				case 2 : id = R.drawable.background_calendar_bfp; break; 
				// Unknown metrics keep the current background.
				default : return;
			}
			
			widget.setContainerBackground(id);
			
		} catch (Exception e) {
		}
		
	} 

	@Override
	public void accept(LongKeyMap map) {
		try {   

			// Only this map key is handled; the -1 default for the int matches neither branch.
			if (map.getKey() == 1533177175275L) {
				
				int id = map.getIntOrDefault(1489421371295L, -1);
				
				if (id == R.id.background) {
					
					new CalendarPainterDialog(keyPrefix + metricIndex  + "_", this, null, this).onClose();
					
				} else if (id == R.id.week_start) {
					
					new FirstDayOfWeekDialog(this).onClose(); 
				}
			}
	
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}
	
	private final void setupSpinner() {
		
    	List categories = new ArrayList<String>();
    	
    	categories.add(getString2(R.string.weight));
    	categories.add(getString2(R.string.bmi));
    	categories.add(getString2(R.string.body_fat));
    	
		ArrayAdapter dataAdapter = new ArrayAdapter(activity, R.layout.simple_spinner_layout, categories);

		dataAdapter.setDropDownViewResource(R.layout.spinner_layout);
		spinner.setAdapter(dataAdapter);
		
		spinner.setOnItemSelectedListener(this);
		
    	// Starts on weight, matching the spinner's first item.
    	metricIndex = 0;
		
	}
}
