/*
 * Lets the user pick the first day of the week from a three-column grid of seven day tiles.
 * onClose builds the day items, reads the saved day (Sunday if none is stored) and installs
 * DayAdapter, which inflates and caches one square view per item. Taps update selectedDay, and
 * refreshSelection repaints every tile's background. OK saves the preference and calls the
 * listener only when the choice differs from the day read at open.
 */
package app.dialogs;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import app.ui2.ErrorLogger;
import app.ui2.Preferences;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class FirstDayOfWeekDialog extends BaseScreen implements AdapterView.OnItemClickListener {

    public interface Listener {
        void onFirstDayChanged();
    }

	/**
	 * Returns a square tile size in pixels: 16dp of spacing is taken for each gap including both
	 * edges, the rest is split among the columns, and 10 is subtracted. For screenWidth 1080 at
	 * density 3 with 3 columns: spacing 48px, 1080 − 4×48 = 888, 888/3 = 296, result 286.
	 */
	protected static final int computeItemWidth(int columns) {
		float hspacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				BaseScreen.activity.getResources().getDisplayMetrics());	// spacing around the columns
		float w = (float) BaseScreen.screenWidth;
		
		w -= (columns + 1) * hspacing;
		int itemWidth = (int) (w / columns);
		return itemWidth - 10;
	}
	
	private Listener listener;
	private final Preferences settings = Preferences.system();
	private final DateFormat daformat = new SimpleDateFormat("EEEE", Locale.getDefault());
	private DayItem[] dayItems;
	private int initialDay, selectedDay, itemWidth;

	public FirstDayOfWeekDialog(Listener listener){
		super();
		this.animated = false;
		this.listener = listener;
	}

	@Override
	public final void onClose() {
		rootView = showLayout(R.layout.dialog_first_day_of_week);
		if (rootView == null) return;

		// Grid order runs Monday to Sunday whatever day is saved; positions 0 to 6 map to these
		// Calendar constants.
		dayItems = new DayItem[ 7 ];
        dayItems[ 0 ] = new DayItem( Calendar.MONDAY );
		dayItems[ 1 ] = new DayItem( Calendar.TUESDAY );
		dayItems[ 2 ] = new DayItem( Calendar.WEDNESDAY );
		dayItems[ 3 ] = new DayItem( Calendar.THURSDAY );
		dayItems[ 4 ] = new DayItem( Calendar.FRIDAY );
		dayItems[ 5 ] = new DayItem( Calendar.SATURDAY );
		dayItems[ 6 ] = new DayItem( Calendar.SUNDAY );

		itemWidth = computeItemWidth( 3 );

		// initialDay keeps the value at open so onClick can skip saving an unchanged choice.
		initialDay = selectedDay = settings.readInt("first_day_of_week", Calendar.SUNDAY);
		GridView g = (GridView) rootView.findViewById( R.id.gridview );
		g.setAdapter(new DayAdapter());
		g.setOnItemClickListener(this);

		refreshSelection();
		setClickListenerIds( rootView, this, R.id.cancel, R.id.ok );
		setCardTouchId( rootView, R.id.gridview );
	}

	@Override public final void onClick( View view ) {
		// Ignores clicks while screenId is -1.
		if (screenId == -1)
			return;
		
		if (view.getId() == R.id.ok) {
			if (selectedDay!= initialDay) {
				settings.saveInt("first_day_of_week", selectedDay);
				// listener must be non-null whenever OK is pressed with a changed day.
				listener.onFirstDayChanged();
			}
		}
		
		onClose();
	}

	@Override public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
        try {
            // position indexes dayItems directly, matching the adapter's order.
            selectedDay = dayItems[position].day;
            refreshSelection();
        }
        catch (Exception err) { }
	}
	
	public final void refreshSelection() {
		for (DayItem dayItem : dayItems) {
			try {
				// Views not yet bound by getView are null here; the per-item catch skips them, and
				// bindView applies the selected background itself when the view is created later.
				int resid = selectedDay== dayItem.day? R.drawable.state_first_day_of_week_selected : R.drawable.state_first_day_of_week;
				dayItem.view.setBackgroundResource(resid);
			}
			catch (Exception err) { }
		}
	}
	
	private class DayAdapter extends BaseAdapter {
		@Override public int getCount() {
			return dayItems.length;
		}
		@Override public Object getItem( int pos ) {
			return dayItems[pos];
		}
		@Override public long getItemId( int pos ) {
			return pos;
		}
		@Override public View getView( int pos, View view, ViewGroup viewgroup ) {
			// The recycled view is ignored; each item inflates once and keeps its own view, so one
			// day's text never lands in another's slot.
			if (dayItems[pos].view == null) {
				TextView tv = (TextView) inflater.inflate( R.layout.dialog_first_day_of_week_item, viewgroup, false );
				dayItems[pos].bindView( tv );
			}
			if (dayItems[pos].day == selectedDay) {
				dayItems[pos].view.setSelected( true );
			}
			return dayItems[pos].view;
		}
	}
	
	private class DayItem {
		int day;
		TextView view;

        public DayItem( int d ) {
			day = d;
		}
		
		public final void bindView( TextView tv ) {
            try {
                view = tv;
                Calendar cal = new GregorianCalendar();
                // Setting DAY_OF_WEEK moves the calendar to that weekday in the current week, and
                // "EEEE" formats its full name in the default locale.
                cal.set(Calendar.DAY_OF_WEEK, day);
                tv.setText(daformat.format(cal.getTime()));

                // Layout params come from inflating with the grid as parent; width and height are
                // both itemWidth, giving square tiles.
                view.getLayoutParams().width = itemWidth;
                view.getLayoutParams().height = itemWidth;

                if (day == selectedDay)
                    view.setBackgroundResource(R.drawable.state_first_day_of_week_selected);
            }
            catch (Exception err) { ErrorLogger.log(err); }
		}
	}
}
