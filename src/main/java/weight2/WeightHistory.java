/*
 * Shows a month calendar of daily values for the selected category, with an optional bar chart of
 * the same month below it. refreshCalendar reads the year and month from the calendar field and
 * loads that month's values into dailyWeights through the helper that matches categoryId. It then
 * installs a fresh ConcatAdapter of week names, month grid, spacer, chart switch, chart and bottom
 * space. The adapters are attached only after the load, so MonthAdapter and ChartAdapter bind
 * against the loaded month. Tapping a day or the add button opens WeightEntry, the types button
 * opens CategoryList, and both report back through onEvent, which reloads the month.
 */
package weight2;

import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.swipe.CollapsibleViewHolder;
import app.weight.WeightDbHelper;

import axis.AxisLabels;

import com.zenmelin.chart.charts.LineChart;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.calendar.ChartDataFactory;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import app.rows.SpaceAdapter;
import app.rows.SwitchAdapter;

import app.image.ColorCircleDrawable;

import app.ui2.ErrorLogger;
import app.ui2.Preferences;

public class WeightHistory extends BaseScreen implements CompoundButton.OnCheckedChangeListener {
	

	private final Locale locale = Locale.getDefault();
	/**
	 * Holds the displayed month; the previous and next buttons shift it, and refreshCalendar
	 * copies its year and month into displayYear and displayMonth.
	 */
	private final Calendar calendar = Calendar.getInstance(locale);
	private final WeekNamesAdapter weekNamesAdapter = new WeekNamesAdapter();
	private final MonthAdapter monthAdapter = new MonthAdapter();
	private final ChartAdapter chartAdapter = new ChartAdapter();
	
	private RecyclerView recyclerView2;
	private final Drawable selectedDayDrawable = new ColorCircleDrawable(0xFF0096FF);
	private final DecimalFormat priceFormat = new DecimalFormat("#.##");
	/**
	 * Passed to Calendar.setFirstDayOfWeek; the default 1 is Calendar.SUNDAY.
	 */
	private final int firstDayOfWeek = Preferences.system().readInt("first_day_of_week", 1);
	/**
	 * Indexed by day of month, 1 to 31, so 32 slots; the grid shows a value only when it is above
	 * 0.
	 */
	private final double[] dailyWeights = new double[32];
	private final DayClickListener dayClickListener = new DayClickListener();
	private final SwitchAdapter chartSwitch;

	private int categoryId = 0;	
	private int displayYear;
	/**
	 * currentYear, currentMonth and currentDay hold the date at construction and only decide which
	 * cell is highlighted as today.
	 */
	private final int currentYear;	
	private int displayMonth;
	private final int currentMonth;
	private final int currentDay;	

	private boolean showChart;

	public WeightHistory() {
		screenTag = 19540286;
		categoryId = QuarotiaDatabase.getCurrentSetting();
		final Calendar today = Calendar.getInstance(locale);
		currentYear = today.get(Calendar.YEAR);
		currentMonth = today.get(Calendar.MONTH);
		currentDay = today.get(Calendar.DAY_OF_MONTH);
		displayYear = currentYear;
		displayMonth = currentMonth;

		// showChart starts from QuarotiaDatabase.isEnabled, and the switch style 2 or 1 matches
		// the corner style onCheckedChanged applies later.
		showChart = QuarotiaDatabase.isEnabled();
		chartSwitch = new SwitchAdapter(getString2(R.string.chart), showChart, this);
		chartSwitch.setStyle( showChart ? 2 : 1);

		QuarotiaDatabase.initDefaults();
		slideIn = false;
	}

	private void refreshCalendar() {
		try {
			displayYear = calendar.get(Calendar.YEAR);
			displayMonth = calendar.get(Calendar.MONTH);

			SQLiteOpenHelper helper;
			// Category 0 reads the untyped table; other categories read values filtered by
			// categoryId. Both take a 1-based month, so January is passed as 1.
			if( categoryId == 0 ) {
				final WeightDbHelper weightHelper = new WeightDbHelper();
				weightHelper.loadWeights(displayYear, displayMonth + 1, dailyWeights);
				helper = weightHelper;
			} else {
				final weight3.WeightDbHelper weightHelper = new weight3.WeightDbHelper();
				weightHelper.loadDailyValues(displayYear, displayMonth + 1, dailyWeights, categoryId);
				helper = weightHelper;
			}

			helper.close();

			// A new adapter chain each time makes the grid and chart rebind with the freshly
			// loaded values.
			recyclerView2.setAdapter(new ConcatAdapter(weekNamesAdapter, monthAdapter, createEmptyRowHolder(), chartSwitch, chartAdapter, new SpaceAdapter(2)));
		} catch(Exception ex) {
			ErrorLogger.log(ex);
		}
	} // refreshCalendar


	@Override
	public void onEvent(int action, Object...extra) {
		try {
			if( action == 19661653 ) {
				refreshCalendar();
			} else if( action == 19744254 ) {
				// Re-reads the current setting into categoryId, then updates the title and reloads
				// the month.
				setNavigationTitleText(this, QuarotiaDatabase.getDescription(categoryId = QuarotiaDatabase.getCurrentSetting()));
				refreshCalendar();
			}
		} catch(Exception ex) {
			ErrorLogger.log(ex);
		}
	} // onEvent

	@Override
	public void onClose() {
		rootView = showLayoutAppend(R.layout.ios_tab_weight);
		if( rootView != null ) {
			BaseScreen.setupNavigationTitle(this, -1, QuarotiaDatabase.getDescription(categoryId));
			tintImageIds(rootView, R.id.types);
			applyNavigationColors( rootView );

			recyclerView2 = (RecyclerView) rootView.findViewById(R.id.recyclerView);
			recyclerView2.setLayoutManager(new LinearLayoutManager(activity));
			refreshCalendar();

			BaseScreen.setupTabs(this, 2);

			BaseScreen.setClickListenerIds(rootView, this, R.id.types);
		}
	}


	private class DayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			try {
				int day = (Integer)view.getTag();
				// The tag holds the day of month. displayMonth is 0-based and WeightEntry adds 1
				// itself, and a day with no entry passes 0, so the pad opens empty.
				new WeightEntry(WeightHistory.this, displayYear, displayMonth, day, dailyWeights[day], categoryId).onClose();
			} catch(Exception ex) {
				ErrorLogger.log(ex);
			}
		} // onClick
	} //DayClickListener




	private class WeekNamesAdapter extends RecyclerView.Adapter <CollapsibleViewHolder> implements View.OnClickListener {

		@Override
		public int getItemViewType( int position ) { return R.layout.ios_row_weeknames; }

		@Override
		public void onBindViewHolder(CollapsibleViewHolder h, int pos) {
		}

		@Override
		public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int layout) {
			View view = inflateOnly(layout, parent);
			setWeekdayNames(view);
			return new CollapsibleViewHolder(view);
		}

		@Override
		public int getItemCount() { return 1; }
		@Override
		public void onClick(View v) {}
	} // WeekNamesAdapter


	private class MonthAdapter extends RecyclerView.Adapter <CollapsibleViewHolder> implements View.OnClickListener {

		@Override
		public int getItemViewType( int position ) { return R.layout.ios_weight_calendar_month; }

		@Override
		public void onBindViewHolder(CollapsibleViewHolder h, int pos) {
			try {
				Calendar cal = Calendar.getInstance(locale);
				cal.set(Calendar.YEAR, displayYear);
				cal.set(Calendar.MONTH, displayMonth); // 0 - 11
				cal.set(Calendar.DAY_OF_MONTH, 1); // 1...
				cal.setFirstDayOfWeek(firstDayOfWeek);
				boolean isTodaysMonth = (displayYear == currentYear) && (displayMonth == currentMonth);
				int maxDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
				View viewMonthLayout = h.itemView;
				final ViewGroup month = ((ViewGroup)viewMonthLayout.findViewById(R.id.month_container));
				viewMonthLayout.findViewById(R.id.calendar_next).setOnClickListener(WeightHistory.this);
				viewMonthLayout.findViewById(R.id.calendar_previous).setOnClickListener(WeightHistory.this);

				BaseScreen.setImageTint(viewMonthLayout, R.id.calendar_next, QuarotiaDatabase.accentColor);
				BaseScreen.setImageTint(viewMonthLayout, R.id.calendar_previous, QuarotiaDatabase.accentColor);

				// year and month title
				View monthYearLayout = month.findViewById(R.id.year_month_layout);
				((TextView)monthYearLayout.findViewById(R.id.year)).setText(displayYear+"");
				((TextView)monthYearLayout.findViewById(R.id.month)).setText(cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));

				// set actual days
				boolean started = false;
				// Moves back from the 1st to the start of its week. With Monday first (2) and the
				// 1st on a Wednesday (4), weekDiff is -2. With the 1st on a Sunday (1), weekDiff
				// is 1, becomes -6, and the grid starts six days earlier.
				int weekDiff = cal.getFirstDayOfWeek() - cal.get(Calendar.DAY_OF_WEEK);
				if( weekDiff > 0 ) // we make it 0 or negative - <=0
					weekDiff -= 7;

				cal.add(Calendar.DAY_OF_MONTH, weekDiff);

				int day = cal.get(Calendar.DAY_OF_MONTH);
				// last day of the previous month when the first week starts in it
				int previousMaxDays = 0;
				// When the first cell falls in the previous month, cells are skipped until day
				// reaches that month's last day. For example, with a 31-day previous month and a
				// start on the 30th, two cells stay blank and the third shows 1.
				started =  (cal.get(Calendar.MONTH) == displayMonth) ? true : false;
				if( !started )
					previousMaxDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
				// The container's children from index 1 come in pairs: a row of 7 day TextViews,
				// then a row of 7 value TextViews, for 6 weeks.
				int i = 1; // month row 1 -6, weeks
				int index = 1; // viewgroup index
				while( i <= 6 ) { // 6 week rows
					ViewGroup weekDays = (ViewGroup)month.getChildAt(index);
					ViewGroup priceDays = (ViewGroup)month.getChildAt(index+1);
					int j;
					boolean dayFound = false;  // at least 1 day found

					for(j = 0; j < 7; j++) {
						TextView textDay = (TextView)(weekDays.getChildAt(j));
						TextView textPrice = (TextView)(priceDays.getChildAt(j));

						if( started ) {
							textDay.setTag(day);
							textDay.setOnClickListener(dayClickListener);
							textDay.setVisibility(View.VISIBLE);

							textPrice.setTag(day);
							textPrice.setOnClickListener(dayClickListener);

							textDay.setText(""+day);
							// Values above 0 show with up to two decimals, so 72.456 reads
							// "72.46"; others leave an empty text.
							if( dailyWeights[day] > 0 ) {
								textPrice.setText(priceFormat.format(dailyWeights[day]));
								textPrice.setVisibility(View.VISIBLE);
							}
							else
								textPrice.setText("");

							if( (day == currentDay) && isTodaysMonth ) {
								textDay.setBackground( selectedDayDrawable );
								textDay.setTextColor(0xFFFFFFFF);
							}
							// After the month's last day, started goes false and previousMaxDays
							// becomes 0. Since day keeps rising and never returns to 0, the
							// remaining cells stay unfilled.
							if( day == maxDays ) {
								previousMaxDays = 0;
								started = false;
							}
							dayFound = true;
						} else {
							textDay.setBackground(null);
							// This cell is the previous month's last day; setting day to 0 makes
							// the increment below start the month at 1.
							if( day == previousMaxDays ) {
								started = true;
								day = 0;
							}
						}
						day++;
					} // for days

					// Week rows holding no day of the month, such as a sixth row in a short month,
					// are hidden together with their value row. Visibility is changed only when it
					// differs.
					if( dayFound ) {
						if( weekDays.getVisibility() != View.VISIBLE ) {
							weekDays.setVisibility(View.VISIBLE);
							priceDays.setVisibility(View.VISIBLE);
						}
					}
					else if( weekDays.getVisibility() != View.GONE ) {
						weekDays.setVisibility(View.GONE);
						priceDays.setVisibility(View.GONE);
					}

					i++;
					index+=2; // working on pairs
				}
			} catch(Exception ex) {
				ErrorLogger.log(ex);
			}
		}


		@Override
		public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int layout) {
			View view = inflateOnly(layout, parent);
			setRowCorners(view, 1);
			return new CollapsibleViewHolder(view);
		}

		@Override
		public int getItemCount() { return 1; }

		@Override
		public void onClick(View v) {}
	} // class MonthAdapter



	@Override
	public void onCheckedChanged(CompoundButton b, boolean checked) {
		try {
			// Acts only on a real change: the choice is stored with setSpeech, the chart row
			// rebinds to show or collapse, and the switch row's corners switch between style 2 and
			// 1.
			if( showChart != checked ) {
				showChart = checked;
				QuarotiaDatabase.setSpeech(checked);
				chartAdapter.notifyDataSetChanged();
				setRowCorners( (View)b.getParent(), checked ? 2 : 1);
			}
		} catch(Exception ex) {
			ErrorLogger.log(ex);
		}
	} // onCheckedChanged



	private class ChartAdapter extends RecyclerView.Adapter <CollapsibleViewHolder> implements View.OnClickListener {

		private LineChart chart;


		@Override
		public int getItemViewType(int type) { return R.layout.ios_row_weight_chart; }


		@Override
		public void onBindViewHolder(CollapsibleViewHolder holder, int pos) {
			try {
				// setShown collapses the row when the chart is off, so the item count stays 1
				// either way.
				holder.setShown(showChart);
				if( showChart ) {
					View rowView = holder.itemView;
					chart = rowView.findViewById(R.id.weight_chart);
					// Clearing first keeps data from an earlier month from remaining; the bars are
					// drawn from the same dailyWeights the grid shows.
					chart.clear();
					chart.setData(ChartDataFactory.createPositiveBarChartData(dailyWeights, 0xFF3F51B5, ""));
					chart.setDrawLegend(false);
					chart.getXLabels().setPosition(AxisLabels.AxisPosition.BOTTOM);
					chart.setDrawGridBackground(false);
					chart.setDrawVerticalGrid(false);

					chart.animateX(1000);
					chart.setOnTouchListener(null);
				}
			} catch(Exception ex) {
				ErrorLogger.log(ex);
			}
		} // binder


		@Override
		public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int type) {
			View view = inflateOnly(type, parent);
			setRowCorners(view, 3);
			return new CollapsibleViewHolder(view);
		}


		@Override
		public int getItemCount() { return 1; }

		@Override
		public void onClick(View v) {
			try {
				v.getId();
			} catch(Exception ex) {
				ErrorLogger.log(ex);
			}
		} // onClick
	} // ChartAdapter



	@Override
	public void onClick(View v) {
		try {
			int id = v.getId();
			if( id == R.id.add ) {
				Calendar cal = new GregorianCalendar(Locale.getDefault());
				int y = cal.get(Calendar.YEAR);
				int mo = cal.get(Calendar.MONTH);
				int d = cal.get(Calendar.DAY_OF_MONTH);
				// Opens today's entry; -1 as the value leaves the pad empty, and the month stays
				// 0-based as WeightEntry expects.
				new WeightEntry(this, y, mo, d, -1, categoryId).onClose();
			} else if( id == R.id.types ) {
				new CategoryList(this).onClose();
			} else if( id == R.id.calendar_next || id == R.id.calendar_previous ) {
				// calendar_previous moves back one month and calendar_next forward one;
				// Calendar.add carries into the year, so next from December gives January of the
				// following year.
				calendar.add( Calendar.MONTH, (id != R.id.calendar_next) ? -1 : 1);
				refreshCalendar();
			}
		} catch(Exception ex) {
			ErrorLogger.log(ex);
		}
	} // onClick


} // class WeightHistory
