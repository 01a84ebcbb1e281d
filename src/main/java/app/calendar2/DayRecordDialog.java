/*
 * Shows the entries recorded for one day and lets the user add an entry, take a photo, open the
 * note, or delete a single entry or the whole day. onClose displays the layout, wires the buttons
 * and fills rowContainer through reloadEntries. When showLayout returns null, onClose closes
 * dailyStore and prefs instead. Entries come either from legacy key/value rows in
 * QuarotiaDatabase, merged per entry id, or from DailyDetailDatabase. Each EntryRow inflates its
 * own view and handles its own deletion, and after each change the parent DailyCalendarView
 * refreshes the month.
 */
package app.calendar2;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.valrerix.HistoryEntryEditor;
import app.quarotia.migrate.WorkoutMigrator;
import app.tts.events.ConfirmDeletionDialog;
import app.tts.events.LongKeyMap;
import app.ui2.ConfigDatabase;
import app.ui2.ErrorLogger;
import app.ui2.PermissionUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class DayRecordDialog extends BaseScreen implements LongKeyMap.ValueAcceptor {

	private final DailyCalendarView parent;

	private final Calendar date;

	/**
	 * Opened when the dialog is constructed and closed only in onClose's null-layout branch.
	 */
	private final DailyDetailDatabase dailyStore = new DailyDetailDatabase(activity);

	/**
	 * One listed entry: it holds its display data, inflates its row in addRow, and is the acceptor
	 * for its own deletion confirmation.
	 */
	private final class EntryRow implements View.OnClickListener, LongKeyMap.ValueAcceptor {

		public EntryRow(long time, String name, String icon, long rid) {

			timeMillis = time;

			label = name;

			iconName = icon;

			rowId = rid;
		}

		@Override
		public void accept(LongKeyMap event) {
			try {
				final long key = event.getKey();

				// Only the key commented as deletion in the dialog's accept is handled; other keys
				// do nothing.
				if (key == 1533177138935L) {
					if (QuarotiaDatabase.legacyMode) {

						QuarotiaDatabase.deleteNotes(entryId);

					}
					// When removing the entry leaves the day empty, the day's journal record is
					// deleted too.
					if (dailyStore.deleteEntryAndCheckDayEmpty(rowId, date)) {
						JournalDatabase journal = new JournalDatabase(activity);
						journal.deleteDay(year, month, dayOfMonth);
						journal.close();
					}
					// The rows are rebuilt from storage rather than by removing one view, and the
					// month view is refreshed.
					reloadEntries();
					parent.refreshMonth(date);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		/**
		 * Set only by the legacy constructor; rows built from DailyDetailDatabase keep 0.
		 */
		private int entryId;

		long rowId;

		String label;

		String iconName;

		long timeMillis;

		/**
		 * Null means no legacy total was loaded, so addRow falls back to the saved config value;
		 * an empty string hides the field.
		 */
		String totalTime = null;

		public EntryRow(int id) {

			entryId = id;
		}

		public void addRow() {

			final View editItem = BaseScreen.inflater.inflate(R.layout.record_edit_dialog_row, rowContainer, false);

			final TextView textView = (TextView) editItem.findViewById(R.id.textview);

			textView.setText(label);

			try {

				Drawable drawable;

				// A null name gives calendar_done, an empty name gives no drawable and so the
				// workout fallback, and any other name is loaded through the parent.
				if (iconName == null) {

					drawable = resources3.getDrawable(R.drawable.calendar_done);

				} else {

					if (!iconName.isEmpty()) {

						drawable = parent.loadIconDrawable(iconName);

					} else {

						drawable = null;

					}
				}

				if (drawable != null) {

					// Icons that isPlainFileName accepts are tinted grey.
					if (isPlainFileName(iconName)) {

						drawable.setColorFilter(greyFilter);

					}

				} else {

					drawable = resources3.getDrawable(R.drawable.workout);

				}

				textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			} catch (Exception e) {

				ErrorLogger.log(e);
			}

			final GregorianCalendar dateTime = new GregorianCalendar();

			dateTime.setTimeInMillis(timeMillis);

			final TextView timeView = (TextView) editItem.findViewById(R.id.timeview);

			timeView.setText(dateTimeFormat.format(dateTime.getTime()));

			editItem.findViewById(R.id.delete).setOnClickListener(this);

			final TextView totalTimeTextView = (TextView) editItem.findViewById(R.id.total_time_view);

			if (totalTime != null) {

				try {

					if (totalTime.isEmpty()) {

						totalTimeTextView.setVisibility(View.INVISIBLE);

					} else {

						totalTimeTextView.setVisibility(View.VISIBLE);

						totalTimeTextView.setText(totalTime);

					}

				} catch (Exception e) {

					totalTimeTextView.setVisibility(View.INVISIBLE);
				}

			} else {

				// Non-legacy totals are stored in config as seconds under "dlptt_" plus the rowid,
				// for example "dlptt_42". A value that will not parse hides the field.
				final String totalTimeString = prefs.getConfig("dlptt_" + rowId, null);

				if (totalTimeString != null) {

					try {

						totalTimeTextView.setVisibility(View.VISIBLE);

						totalTimeTextView.setText(formatTime(Integer.parseInt(totalTimeString)));

					} catch (Exception e) {

						totalTimeTextView.setVisibility(View.INVISIBLE);
					}

				} else {

					totalTimeTextView.setVisibility(View.INVISIBLE);

				}

			}

			rowContainer.addView(editItem);
		}

		@Override
		public void onClick(View view) {

			if (view.getId() == R.id.delete) {

				new ConfirmDeletionDialog(this).onClose();

			}
		}
	}

	private ViewGroup rowContainer;

	private final List<EntryRow> entries = new ArrayList<>();

	private final DateFormat dateTimeFormat = DateFormat.getDateTimeInstance();

	private final ColorFilter greyFilter = makeTintFilter(0xFF757575);

	private final Resources resources3 = BaseScreen.activity.getResources();

	private final ConfigDatabase prefs = new ConfigDatabase();

	public DayRecordDialog(final DailyCalendarView parent, final Calendar calendar) {

		this.date = calendar;

		this.parent = parent;

		screenTag = 678487;

		dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

		year = calendar.get(Calendar.YEAR);

		month = calendar.get(Calendar.MONTH);

	}

	private final int dayOfMonth;

	private final int year;

	private final int month;

	/**
	 * Returns the entry with this id or appends a new one, so entries keep the order in which
	 * their ids first appear in the cursor.
	 */
	private EntryRow findEntry(int entryId) {

		for (EntryRow row : entries) {

			if (row.entryId == entryId) {

				return row;
			}
		}

		EntryRow row = new EntryRow(entryId);

		entries.add(row);

		return row;
	}

	private void loadEntriesExtended() {

		try {

			rowContainer.removeAllViews();

			entries.clear();

			// Each cursor row carries one attribute of an entry: column 0 is the entry id, column
			// 1 the attribute key and column 3 the value, with null read as empty.
			final Cursor cursor = QuarotiaDatabase.queryCalendar(date, 7934682);

			if (cursor != null) {

				boolean missingIcons = false;

				while (cursor.moveToNext()) {

					final EntryRow row = findEntry(cursor.getInt(0));

					final int key = cursor.getInt(1);

					final String value = nullToEmpty(cursor.getString(3));

					if (key == 7976282) { // label

						row.label = value;

					} else if (key == 7976338) { // icon

						row.iconName = value;

					} else if (key == 8243058) { // ignored

					} else if (key == 8243069) { // ignored

					} else if (key == 20858748) { // saved time

						row.timeMillis = Long.parseLong(value);

					} else if (key == 7976324) { // total exercise time

						try {

							// A missing or unparsable total becomes -1 and then an empty string,
							// which addRow shows as hidden.
							final int totalSecs = parseIntOr(value, -1);

							row.totalTime = totalSecs != -1 ? formatTime(totalSecs) : "";

						} catch (Exception e) {

							ErrorLogger.log(e);
						}

					}

				}

				final String iconPath = getDefaultIconsPath();

				// Without storage permission, a single entry whose icon lies under the default
				// icons path is enough to request permission, once, after the rows are built.
				final boolean checkIcons = !PermissionUtil.hasStoragePermissions();

				for (EntryRow row : entries) {

					row.addRow();

					if (checkIcons && !missingIcons) {

						if (row.iconName != null) {

							if (!row.iconName.isEmpty() &&
									row.iconName.contains(iconPath)) {

								missingIcons = true;
							}
						}
					}

				}

				cursor.close();

				if (missingIcons) {
					PermissionUtil.requestStoragePermissions(screenTag);
				}
			}

			// The scroll area is hidden when the day has no entries.
			rootView.findViewById(R.id.scrollview).setVisibility(entries.size() > 0 ? View.VISIBLE : View.GONE);

		} catch (Exception e) {

			ErrorLogger.log(e);
		}

	}

	@Override
	public void onEvent(int id, Object... obj) {
		if (id == 20235976) {

			try {

				// Runs the migration, then reloads the list from storage.
				WorkoutMigrator.startMigration(null);

				reloadEntries();

			} catch (Exception e) {

				ErrorLogger.log(e);
			}

		}
	}

	public final void saveNote(String note) {

		try {

			// The journal record is written first, and its failure is ignored, so the note is
			// still saved.
			JournalDatabase journalDatabase = new JournalDatabase(activity);

			journalDatabase.recordDay(year, month, dayOfMonth);

			journalDatabase.close();

		} catch (Exception e) {

		}

		try {

			// A fresh calendar built from the stored fields carries the current time of day, not
			// the time held in date.
			final GregorianCalendar calendar = new GregorianCalendar();

			calendar.set(year, month, dayOfMonth);

			if (QuarotiaDatabase.legacyMode) {

				HistoryEntryEditor.saveEntry(calendar, -1, "", -1, note, "", false);

			} else {

				final DailyDetailDatabase database = new DailyDetailDatabase(activity);

				database.insertEntry(calendar, note);

				database.close();

			}

		} catch (Exception e) {

			ErrorLogger.log(e);

		}

		parent.dailyDatabase.setIcon(date, note);

		parent.refreshMonth(date);
	}

	public final void reloadEntries() {

		try {

			if (QuarotiaDatabase.legacyMode) {

				loadEntriesExtended();

			} else {

				rowContainer.removeAllViews();

				entries.clear();

				final Cursor cursor = dailyStore.queryDay(date);

				if (cursor != null) {

					while (cursor.moveToNext()) {

						// Cursor columns 0 to 3 are time, name, icon and rowid, in the order the
						// EntryRow constructor takes them.
						final EntryRow row = new EntryRow(cursor.getLong(0), cursor.getString(1), cursor.getString(2),

								cursor.getLong(3));

						row.addRow();

						this.entries.add(row);

					}

					cursor.close();

				}

				rootView.findViewById(R.id.scrollview).setVisibility(entries.size() > 0 ? View.VISIBLE : View.GONE);

			}

		} catch (Exception e) {

			ErrorLogger.log(e);

		}

	}

	@Override
	public void accept(LongKeyMap event) {

		try {

			final long key = event.getKey();

			if (key == 1533177138935L) { // deletion

				if (QuarotiaDatabase.legacyMode) {

					// Deletes the whole day: legacy data is cleared first, then the journal day,
					// then the detail entries.
					QuarotiaDatabase.clearDay(date);

				}

				try {
					JournalDatabase journal = new JournalDatabase(activity);
					journal.deleteDay(year, month, dayOfMonth);
					journal.close();

					// The detail deletion has its own try, so its failure is logged. A journal
					// failure skips the detail deletion and is not logged.
					try {
						DailyDetailDatabase store = new DailyDetailDatabase(activity);
						store.deleteDay(date);
						store.close();
					} catch (Exception e) {
						ErrorLogger.log(e);
					}

				} catch (Exception e) {

				}

				// Refreshes the month whether or not the deletions succeeded.
				parent.refreshMonth(date);

			}

		} catch (Exception e) {

			ErrorLogger.log(e);

		}

	}

	@Override
	public final void onClose() {

		rootView = showLayout(R.layout.record_edit_dialog);

		if (rootView != null) {

			setTextString(rootView, R.id.title,
					"" + DateFormat.getDateInstance().format(date.getTime()));
			rowContainer = (ViewGroup) rootView.findViewById(R.id.row_container);
			// rowContainer must be set before reloadEntries, because addRow adds each row view
			// into it.
			setClickListeners(R.id.ok, R.id.edit_add, R.id.edit_delete, R.id.edit_camera, R.id.edit_note);
			reloadEntries();
			setCardTouchId(rootView, R.id.cardview);

		} else {

			try {

				dailyStore.close();

			} catch (Exception e) {
			}

			try {

				prefs.close();

			} catch (Exception e) {
			}

		}
	}

	@Override
	public void onClick(final View view) {

		// Clicks are ignored while screenId is -1.
		if (screenId != -1) {

			final int id = view.getId();

			if (id == R.id.edit_add) {

				(new IconPickerDialog(this)).onClose();

			} else if (id == R.id.edit_delete) {

				// The dialog itself is the acceptor, so confirming deletes the whole day.
				new ConfirmDeletionDialog(this).onClose();

			} else if (id == R.id.edit_camera) {

				parent.takePhoto(date);

			} else if (id == R.id.edit_note) {

				parent.openNote(date);
			}

			// After any click onClose runs again, which redisplays the layout and reloads the
			// entries, or closes the stores when no layout is returned.
			onClose();

		}
	}

}
