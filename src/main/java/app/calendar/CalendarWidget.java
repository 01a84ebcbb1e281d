/*
 * Draws a month grid of up to six weeks inside an inflated calendar layout, with localized weekday
 * titles above it. The constructor puts the layout into the given root, records today's date and
 * fills the titles. restore reads up to five color and background preferences. showMonth binds
 * every day cell: it styles days of the shown month, marks today and hands each in-month cell to a
 * DayBindListener. Titles and grid both read the first_day_of_week preference, so they line up
 * only while that value stays the same between initWeekTitles and showMonth. Color setters change
 * only fields used by the next showMonth, except setWeekTitleTextColor, which recolors the title
 * views at once.
 */
package app.calendar;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import app.ui2.Preferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CalendarWidget {

	private ViewGroup container;
	/**
	 * Today's date is captured once in the constructor, so a widget kept past midnight still
	 * highlights the earlier day.
	 */
	private final int currentYear;
	private final int currentMonth;
	private final int currentDay;
	private final DayBindListener listener;
	/**
	 * Assigned only when showMonth binds today's cell and never cleared, so it is null until today
	 * has been shown and otherwise holds the last today cell bound.
	 */
	private ViewGroup todayView;
	/**
	 * These defaults match the fallbacks restore uses when a preference is missing.
	 */
	private int dayTextColor = 0xffeeeeee;
	private int weekTitleColor = 0xff90caf9;
	private int strokeColor = 0xb39e9e9e;
	private int todayColor = 0xff43a047;
	
	
	
	
	/**
	 * Casts root to ViewGroup, so a plain View throws ClassCastException, and uses the built-in
	 * calendar layout.
	 */
	public CalendarWidget(View root, LayoutInflater inflater, DayBindListener listener) {
		this((ViewGroup)root, R.layout.calendar, inflater, listener);
	}



	public CalendarWidget(ViewGroup root, int layoutId, LayoutInflater inflater, DayBindListener listener) {
		// Inflated without attaching (false) so the root's old children can be cleared first;
		// afterwards the calendar is the root's only child.
		container = (ViewGroup)inflater.inflate(layoutId, root, false);
		root.removeAllViews();
		root.addView(container);
		this.listener = listener;
		Calendar calendar = new GregorianCalendar();
		currentYear = calendar.get(Calendar.YEAR);
		currentMonth = calendar.get(Calendar.MONTH);
		currentDay = calendar.get(Calendar.DAY_OF_MONTH);
		// Titles are filled only here, so call initWeekTitles again after the first_day_of_week
		// preference changes.
		initWeekTitles();
	}
	
	///////////////////////////////////////////////////////////////////////////////
	private final void fillWeekTitles(int startDay) {
		Calendar calendar = new GregorianCalendar();
		SimpleDateFormat format = new SimpleDateFormat("EEE", Locale.getDefault());
		ViewGroup titles = (ViewGroup) container.findViewById(R.id.calendar_week_title);
		
		for(int i=0; i<7; i++) {
			// Only the weekday name matters; GregorianCalendar is lenient by default, so values
			// past SATURDAY wrap: starting on MONDAY (2), i = 6 sets 8, which resolves to a Sunday
			// and prints its short name.
			calendar.set(GregorianCalendar.DAY_OF_WEEK, startDay + i);
			TextView weekTitle = (TextView) titles.getChildAt(i);
			if(weekTitle != null) {
				weekTitle.setTextColor(weekTitleColor);
				weekTitle.setText(format.format(calendar.getTime()));
			}
		}
	}

	
	///////////////////////////////////////////////////////////////////////////////
	public final void restore(String prefName, boolean allWeek, Calendar cal, PreferenceFallbackListener listener) {
		// Keys are prefName followed by a digit from 0 to 4: background, week title color, day
		// text color, stroke color and today color.
		Preferences pref = Preferences.system();
		String colorName = pref.getString(prefName+0, null); 
		if(colorName == null) {
			// A missing background is reported with the full key and leaves the current background
			// in place; the listener parameter is called here, not the DayBindListener field.
			if(listener != null) listener.onPreferenceMissing(this, prefName +0);
		}else
			setContainerBackground(BaseScreen.getDrawableId(colorName));
		
		colorName = pref.getString(prefName+1, null); 
		if(colorName == null){
			// Without a stored color only the field is reset; the title views keep the color they
			// already show.
			setWeekTitleColor(0xff90caf9);
		}else {
			int i = BaseScreen.colorByName(colorName);
			setWeekTitleColor(i);
			setWeekTitleTextColor(i);
		}
		
		colorName = pref.getString(prefName+2, null); 
		setDayTextColor(colorName == null ? 0xffeeeeee :  BaseScreen.colorByName(colorName));
		
		colorName = pref.getString(prefName+3, null); 
		setStrokeColor(colorName == null ? 0xb39e9e9e :  BaseScreen.colorByName(colorName));
		
		colorName = pref.getString(prefName+4, null); 
		setTodayColor(colorName == null ? 0xff43a047 :  BaseScreen.colorByName(colorName));
		// New colors reach the day cells only through showMonth, so with allWeek false they wait
		// for the next call.
		if(allWeek)
			showMonth(cal);
	}
	
	public final int getDayTextColor() {
		return dayTextColor;
	}

	public final ViewGroup getTodayView() {
		return todayView;
	}

	public final void setWeekTitleColor(int weekTitleColor) {
		this.weekTitleColor = weekTitleColor;
	}

	///////////////////////////////////////////////////////////////////////////////
	public final void setContainerBackground(int backgroundResource) {
		// Any exception from setting the resource, such as an id that doesn't resolve, is
		// swallowed and the old background stays.
		try {
			this.container.setBackgroundResource(backgroundResource);
		} catch (Exception ignore) {}
	}

	///////////////////////////////////////////////////////////////////////////////
	public final void setDayTextColor(int dayTextColor) {
		this.dayTextColor = dayTextColor;
	}

	///////////////////////////////////////////////////////////////////////////////
	public final void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
	}

	///////////////////////////////////////////////////////////////////////////////
	public final void setTodayColor(int todayColor) {
		this.todayColor = todayColor;
	}

	///////////////////////////////////////////////////////////////////////////////
	public final void setWeekTitleTextColor(int weekTitleTextColor) {
		try {
			ViewGroup titles = (ViewGroup) container.findViewById(R.id.calendar_week_title);
			for(int i=0; i<7; i++) {
				TextView weekTitle = (TextView) titles.getChildAt(i);
				if(weekTitle != null) {
					weekTitle.setTextColor(weekTitleTextColor);
				}
			}
		}catch(Exception ignore){}
	}
	
	


	///////////////////////////////////////////////////////////////////////////////
	public final void showMonth(Calendar calendar) {

		int toMonth = calendar.get(Calendar.MONTH);
		int toYear = calendar.get(Calendar.YEAR);
		// Works on a copy so the caller's Calendar is left untouched.
		Calendar cursor = Calendar.getInstance(Locale.getDefault());
		cursor.setTime(calendar.getTime());
		cursor.set(Calendar.DAY_OF_MONTH, 1);
		
		int fdw = Preferences.system().readInt("first_day_of_week", GregorianCalendar.SUNDAY);
		cursor.setFirstDayOfWeek(fdw);
		// step back to the first day of the week that holds the 1st of the month
		int delta = cursor.getFirstDayOfWeek() - cursor.get(Calendar.DAY_OF_WEEK);
		// delta is positive when the week start falls later in the week than the 1st, so 7 is
		// taken off to go back instead of forward. Example: week starts MONDAY (2) and the 1st is
		// a SUNDAY (1), so delta = 1 and the cursor goes back 6 days to the previous Monday. With
		// a SUNDAY start and the 1st on a WEDNESDAY (4), delta = -3 and the cursor goes back 3
		// days.
		cursor.add(Calendar.DAY_OF_MONTH, delta > 0 ? delta - 7 : delta);
		
		// Six rows are always enough: at most six leading days plus 31 days make 37 cells, fewer
		// than 42.
		int[] ids = {
				R.id.calendar_week_1,	R.id.calendar_week_2,
				R.id.calendar_week_3,	R.id.calendar_week_4,
				R.id.calendar_week_5,	R.id.calendar_week_6
				};
		
		Resources r = BaseScreen.activity.getResources();
		Drawable normalD = r.getDrawable(R.drawable.state_calendar_normal);
		Drawable pressedD = r.getDrawable(R.drawable.menu_pressed_new);
		GradientDrawable boxa = null;
		// The stroke is applied only when the resource is a GradientDrawable; otherwise boxa stays
		// null and the normal state gets no drawable.
		if(normalD instanceof GradientDrawable) {
			boxa = (GradientDrawable) normalD;
			boxa.setStroke(1, strokeColor);
		}
		
		// Today's badge follows the same rule: only a GradientDrawable is recolored with
		// todayColor.
		Drawable todayD = r.getDrawable(R.drawable.background_calendar_today);
		if(todayD instanceof GradientDrawable) {
			((GradientDrawable)todayD).setColor(todayColor);
		}
		ArrayList<ViewGroup> cells = new ArrayList<ViewGroup>();
		int weekIndex = 0;
		int dayIndex = 0;
		int max_height = 0;
		// fill whole weeks until the cursor passes the shown month
		while(true) {
			// The loop checks only when a week starts, so the last row is filled out with days of
			// the next month. For December, toMonth + 1 is 12, which no MONTH value reaches, so
			// the year test below ends the loop in January. When January is shown, the first row
			// may start in the prior December: its MONTH 11 is large but its year is smaller, so
			// neither test breaks.
			if(cursor.get(Calendar.MONTH) >= toMonth+1 && cursor.get(Calendar.YEAR) >= toYear)
				break;
			if(cursor.get(Calendar.YEAR) > toYear)
				break;
			ViewGroup week = (ViewGroup) container.findViewById(ids[weekIndex++]);
			week.setVisibility(View.VISIBLE);
			for(; dayIndex<7; dayIndex++) {
				boolean thisMonth = 
						cursor.get(Calendar.YEAR) == toYear 
						&& cursor.get(Calendar.MONTH) == toMonth;
				
				// Each cell must hold a day number at 0, a counter at 1, and a frame at 2
				// containing an image and a progress view. Any other layout fails with a cast or
				// null error.
				ViewGroup dayView = (ViewGroup) week.getChildAt(dayIndex);
				cells.add(dayView);
				int currentMonthDay = cursor.get(Calendar.DAY_OF_MONTH);
				TextView dayNumView = (TextView) dayView.getChildAt(0);
				TextView counterView = (TextView) dayView.getChildAt(1);
				
				ViewGroup ufoFrame = (ViewGroup) dayView.getChildAt(2);
				ImageView imageView = (ImageView) ufoFrame.getChildAt(0);
				
				View progressBar = ufoFrame.getChildAt(1);
				// Cells are reused across calls, so the image and progress view left from an
				// earlier month are cleared first.
				progressBar.setVisibility(View.GONE);
				imageView.setImageDrawable(null);
				// Single-digit days are padded with a leading space to two characters.
				if(currentMonthDay >= 10)
					dayNumView.setText("" + currentMonthDay);
				else
					dayNumView.setText(" " + currentMonthDay);
				
				Drawable tmpD = pressedD;
				try {
					// The pressed state is added before the empty state set because the first
					// matching entry wins and the empty set matches every state. All cells share
					// the same drawable instances.
					StateListDrawable stld = new StateListDrawable();
					stld.addState(new int[] {android.R.attr.state_pressed}, tmpD);
					stld.addState(new int[] {}, boxa);
					dayView.setBackgroundDrawable(stld);
				}catch(Exception ignore){}
				
				// Days of neighbouring months are greyed, lose their date tag and counter text,
				// and are not passed to the listener.
				if(!thisMonth) {
					dayNumView.setTextColor(0xff9e9e9e);
					dayNumView.setBackgroundResource(0);
					dayView.setTag(R.id.calendar, null);
					counterView.setTag(R.id.calendar, null);
					counterView.setText("");
				}else {
					// Compared with the date captured at construction, not with the shown month.
					if(currentDay == currentMonthDay && cursor.get(Calendar.MONTH) == currentMonth && cursor.get(Calendar.YEAR) == currentYear ) {
						try {
							// If the prepared drawable can't be set, the plain resource is used
							// without the todayColor tint.
							dayNumView.setBackgroundDrawable(todayD);
						}catch(Exception ignore) {
							dayNumView.setBackgroundResource(R.drawable.background_calendar_today);
						}
						dayNumView.setTextColor(0xffffffff);
						todayView = dayView;
					}else {
						dayNumView.setTextColor(dayTextColor);
						dayNumView.setBackgroundResource(0);
					}
					
					// The tag calendar gets the cell's year, month and day; set(y, m, d) leaves
					// the current time of day in place.
					GregorianCalendar cal = new GregorianCalendar();
					cal.set(cursor.get(Calendar.YEAR), cursor.get(Calendar.MONTH), cursor.get(Calendar.DAY_OF_MONTH));
					dayView.setTag(R.id.calendar, cal);
					if(listener != null) {
						// cursor itself is passed and advanced right after this call, so a
						// listener that keeps the date must copy it.
						listener.onDayBound(cursor, dayView, thisMonth || currentMonthDay == 31);
					}
				}
				cursor.add(Calendar.DAY_OF_MONTH, 1);
				
				// measure(0, 0) passes UNSPECIFIED specs, so the cell reports its natural height.
				dayView.measure(0, 0);
				int h= dayView.getMeasuredHeight();
				if(h > max_height)
					max_height = h;
			}
			dayIndex = 0;
		}
		
		// Rows not reached this time are hidden, for example after a five-week month follows a
		// six-week one.
		for(;weekIndex<6;weekIndex++){
			View week = container.findViewById(ids[weekIndex]);
			if(week != null)
				week.setVisibility(View.GONE);
		}
		
		// give every day cell the height of the tallest one
		for(View v : cells) {
			ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
			// Only cells in visible rows are in the list, so hidden rows keep their old heights.
			layoutParams.height = max_height;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////
	
	public final void initWeekTitles() {
		Preferences ps = Preferences.system();
		int fdw = ps.readInt("first_day_of_week", GregorianCalendar.SUNDAY);
		fillWeekTitles(fdw);
	}

	///////////////////////////////////////////////////////////////////////////////
	public interface DayBindListener {
		/**
		 * Called only for days inside the shown month, in grid order; cal is the live cursor.
		 */
		void onDayBound(Calendar cal, ViewGroup dayView, boolean thisMonth);
	}
	
	///////////////////////////////////////////////////////////////////////////////
	public interface PreferenceFallbackListener {
		/**
		 * Called by restore when the background preference is missing, with the key it looked up.
		 */
		void onPreferenceMissing(CalendarWidget widget, String key);
	}
}
