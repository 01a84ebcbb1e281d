/*
 * Reads the GregorianCalendar stored under the R.id.calendar tag of the clicked view and opens a
 * DayRecordDialog for that day; any failure is silently ignored.
 */
package app.calendar2;

import android.view.View;

import com.zenmelin.workout.quarotia.R;

import java.util.GregorianCalendar;

public class CalendarDayClickListener implements View.OnClickListener {

	public CalendarDayClickListener(final DailyCalendarView parent) {
		this.parent = parent;
	}

	private final DailyCalendarView parent;

	@Override
	public void onClick(View view) {
		try {
			final GregorianCalendar calendar = (GregorianCalendar) view.getTag(R.id.calendar);
			(new DayRecordDialog(parent, calendar)).onClose();
		} catch (Exception e) {
		}
	}
}
