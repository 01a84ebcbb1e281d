/*
 * Fills list rows from cursors shaped like those of DailyDatabase.queryPhotoDays and queryMonth
 * (_id, year, month, day, note, camera). Each row shows the date, the weekday, the note and a
 * count of photo files that still exist. Row views are inflated in newView and refilled in
 * bindView, and the rowid is kept as a view tag on each row.
 */
package app.calendar2;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.ui2.ErrorLogger;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DailyRowAdapter extends CursorAdapter {

	private LayoutInflater inflater;

	private DateFormat dateFormat = DateFormat.getDateInstance();

	private final DateFormat weekdayFormat = new SimpleDateFormat("EEE", Locale.getDefault());

	private final DailyDatabase database;

	public DailyRowAdapter(final Cursor cursor, final LayoutInflater inflater, final DailyDatabase db) {

		// With flags 0x0 the adapter neither requeries automatically nor registers a content
		// observer, so changes show only when a new cursor is supplied.
		super(BaseScreen.activity, cursor, 0x0);

		this.inflater = inflater;

		this.database = db;
	}

	// Binds the cursor's current daily record to a row view
	@Override
	public void bindView(View item, Context context, Cursor cursor) {

		final long rowId = cursor.getLong(colId);

		final GregorianCalendar calendar = new GregorianCalendar();

		calendar.set(cursor.getInt(colYear),
				cursor.getInt(colMonth),
				cursor.getInt(colDay));

		((TextView) item.findViewById(R.id.daily_row_date)).setText(dateFormat.format(calendar.getTime()));

		((TextView) item.findViewById(R.id.daily_row_week_name)).setText(weekdayFormat.format(calendar.getTime()));

		final TextView notesView = (TextView) item.findViewById(R.id.daily_note);

		final String note = cursor.getString(colNote);

		if (note == null) {

			// In legacy mode a null note is looked up again by date through queryNotes, which
			// reads the note from its column 1.
			if (QuarotiaDatabase.legacyMode) {

				notesView.setText("");

				try {

					Cursor noteCursor = database.queryNotes(calendar);

					if (noteCursor != null) {

						if (noteCursor.moveToNext()) {

							final String legacyNote = noteCursor.getString(1);

							if (legacyNote != null) {

								notesView.setText(legacyNote);

							} else {

								notesView.setText("");

							}

						}

						// Only the first matching row is used. If the query returns no row, the
						// note stays empty.
						noteCursor.close();

					}

				} catch (Exception e) {

					ErrorLogger.log(e);

				}

			} else {

				notesView.setText("");
			}

		} else {

			notesView.setText(note);
		}

		final TextView cameraDaysView = (TextView) item.findViewById(R.id.daily_row_camera);

		final String camera = cursor.getString(colCamera);

		if (camera == null) {

			cameraDaysView.setVisibility(View.GONE);

			// A rowid tag of -1 marks a row that has no countable photo.
			cameraDaysView.setTag(R.id.rowid, -1);

		} else {

			// Only paths whose file still exists are counted: three stored paths with two files
			// present show "(2)".
			final String[] paths = camera.split("\n");

			int noOfPaths = 0;

			if (paths.length > 0) {

				for (int i = 0; i < paths.length; i++) {

					final File file = new File(paths[i]);

					if (file.exists()) {

						++noOfPaths;
					}

				}

				if (noOfPaths > 0) {

					cameraDaysView.setTag(R.id.rowid, rowId);

					cameraDaysView.setVisibility(View.VISIBLE);

					cameraDaysView.setText("(" + noOfPaths + ")");

				} else {

					cameraDaysView.setTag(R.id.rowid, -1);

					cameraDaysView.setVisibility(View.GONE);
				}

			} else {

				cameraDaysView.setTag(R.id.rowid, -1);

				cameraDaysView.setVisibility(View.GONE);
			}

		}

		// The plain tag keeps the raw camera string, even when none of its files exist.
		cameraDaysView.setTag(camera);

		item.setTag(R.id.rowid, rowId);

		// Measures with unspecified specs so the divider can be sized to 70% of the row's natural
		// height; a 100 px row gives a 70 px divider.
		item.measure(0, 0);

		View divider = item.findViewById(R.id.divider);

		divider.getLayoutParams().height = (int) (item.getMeasuredHeight() * 0.7);

		if (QuarotiaDatabase.legacyMode) {

			// The legacy day key is attached only in legacy mode.
			item.setTag(R.id.date, BaseScreen.calendarDayKey(calendar));

		}

	}

	// Creates a new row view
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		return inflater.inflate(R.layout.daily_row_item, parent, false);

	}

	/**
	 * These indexes follow the select order of queryPhotoDays and queryMonth; changing that order
	 * breaks binding.
	 */
	private final int colId = 0;

	private final int colYear = 1;

	private final int colMonth = 2;

	private final int colDay = 3;

	private final int colNote = 4;

	private final int colCamera = 5;

}
