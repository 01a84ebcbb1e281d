/*
 * Displays the user's workout programs as rows that each have a checkbox, keeps one checked at a
 * time, and lets the user reorder, delete, duplicate, chain or open a program. Rows are loaded
 * from one of three sources. The row store is used when the feature is unlocked and not in legacy
 * mode. The database query is used in legacy mode. The files in the settings directory are used
 * otherwise, and also as a fallback when the row store fails. The rows list, the names list,
 * selectedTag and the selection flags are shared by every loader and callback, so each loader
 * clears them together before rebuilding. onClose must assign rootView and rowContainer before any
 * loader runs, because loaders add row views to that container and attach the autocomplete to that
 * root.
 */
package app.quarotia.dialog;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaOverviewScreen;
import com.zenmelin.workout.quarotia.QuarotiaSettings;
import com.zenmelin.workout.quarotia.WorkoutTimer;

import app.tts.events.ConfirmDeletionDialog;
import app.tts.events.LongKeyMap;
import app.tts.events.PagedInfoDialog;
import app.tts.events.ShadowDrawableBuilder;

import app.ui2.ErrorLogger;
import app.ui2.PermissionUtil;
import app.ui2.Preferences;

import app.list2.ListLiteHelper;

import app.editor.DuplicateEditor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Shows a list of setting files
 * (Quarotia program names)
 */
public class SetListView
		extends
			BaseScreen
		implements
			CompoundButton.OnCheckedChangeListener,
			OnItemClickListener,
			LongKeyMap.ValueAcceptor {



	{ screenTag = 35782292; }

	/**
	 * Holds each row's icon path, keyed by the row key; saveIcon writes entries here, and accept
	 * removes the entry of a deleted row.
	 */
	private final Preferences iconPrefs = new Preferences("pref_icon_12345");

	/**
	 * Kept in display order; moveRow rebuilds the container from this list, so list order and view
	 * order stay equal.
	 */
	private final List<SetRow> rows = new ArrayList<SetRow>();

	/**
	 * Filled only by the SetRow constructor, and it backs the autocomplete adapter; it must be
	 * cleared whenever rows is, or titles repeat.
	 */
	private final List<String> names = new ArrayList<String>();

	private ScrollView scrollView;

	/**
	 * The last checked box, which onCheckedChanged unchecks when another box is checked; it is
	 * null until the first check.
	 */
	private CheckBox selectedCheckBox;

	private final AssetManager assets = activity.getAssets();

	private ViewGroup rowContainer;

	/**
	 * Set by createView when a row key equals selectedTag; loadRows resets it, and when it stays
	 * false after loading, the first row is checked.
	 */
	private boolean selectionFound;

	/**
	 * Lets only the first row with a legacy icon path raise pendingSync during this screen's
	 * lifetime.
	 */
	private boolean legacyCheck = true;

	/**
	 * Consumed by reloadFromDb, which then requests storage permission once if it is not yet
	 * granted.
	 */
	private boolean pendingSync = false;

	/**
	 * While true, refreshList reads files even when the feature is unlocked; loadRows sets it only
	 * around its fallback call.
	 */
	private boolean fileFallback = false;

	/**
	 * Icon paths containing this substring are rewritten through fixSoundPath in createView.
	 */
	private final String legacyIconMarker = getDefaultIconsPath();

	private final ColorMatrixColorFilter greyFilter
		= makeTintFilter(0xff757575);

	private final ListLiteHelper rowStore = new ListLiteHelper();
	/**
	 * The row whose key equals this value is the one checked when the rows are built.
	 */
	String selectedTag = QuarotiaDatabase.getCurrentSettingName();
	
	private final File iconDir;
	{
		// Holds one sort-key file per program, named like its settings file and containing its
		// integer position.
		iconDir=activity.getDir("sorted_prog_dir", 0);
	}

	/**
	 * Shows the program list screen, or closes the row store if the layout could not be shown.
	 */
	@Override public final void onClose () {
		// A null view means the layout was not shown, and then only the row store is closed.
		final View dlgView = showLayout(R.layout.quarotia_set);
		this.rootView = dlgView;
		if (dlgView != null) {
			this.rowContainer = (ViewGroup)dlgView.findViewById(R.id.row_container);
			this.scrollView = (ScrollView)this.rootView.findViewById(R.id.scrollview);
			// Runs after both container fields are set, because every loader adds row views to
			// rowContainer.
			refreshList();
			setBackgroundById(this.rootView,
					R.id.scrollview,
					new ShadowDrawableBuilder(1, "757575", 6)
						.addLayer(6, Color.WHITE)
						.build()
					);
			setClickListeners(R.id.ok, R.id.add, R.id.question);
			setHeader(this.rootView, R.string.my_quarotia_program, 0xff43a047);
		} else
			try {
				this.rowStore.close();
			} catch (final Exception e) {
				ErrorLogger.log(e);
			}
	}

	public final void refreshList() {
		// Uses loadRows when the feature is unlocked and no fallback is running; otherwise builds
		// rows from the settings files.
		if (QuarotiaDatabase.featureUnlocked && !this.fileFallback) {
			loadRows();
		} else {
			// False until saveOrderToFiles has written the sort files once; it selects which
			// ordering the comparator uses.
			final boolean migrated = Preferences.system().getBoolOrDefault("prog_sorted_mig", false);
			final File dir = activity.getDir(activity.getString(R.string.dir_setting), Context.MODE_PRIVATE);
			final String[] files = dir.list();
			final List<File> fileList = new ArrayList<File>();
			for (final String file : files)
				fileList.add(new File(dir, file));
			// After migration the rows sort ascending by stored position, so keys 0, 1, 2 give
			// that order. Before migration the newest modified file comes first. If reading either
			// key throws, that pair falls back to newest first.
			Collections.sort(fileList, new Comparator<File>() {
				@Override
				public int compare(final File file1, final File file2) {
					if (migrated) {
						final long first, last;
						try {
							first = readSortKey(file1);
							last = readSortKey(file2);
						} catch (final Exception e) {
							final long lastModif = file1.lastModified();
							final long lastModified = file2.lastModified();
							return (lastModif < lastModified) ? 1 : (lastModif == lastModified) ? 0 : -1;
						}
						return (first > last) ? 1 : (first == last) ? 0 : -1;
					} else {
						final long lastModif = file1.lastModified();
						final long lastModified = file2.lastModified();
						return (lastModif < lastModified) ? 1 : (lastModif == lastModified) ? 0 : -1;
					}
				}
			});
			// Rows, views and names are cleared together because each new SetRow appends its title
			// to names.
			this.rows.clear();
			this.rowContainer.removeAllViews();
			this.names.clear();
			for (final File file : fileList) {
				// The file contents become the title and the file name becomes the key; the rowId
				// is -1.
				final SetRow r = new SetRow(WorkoutTimer.readFile(file), file.getName());
				this.rows.add(r);
				this.rowContainer.addView(r.createView());
			}
			if (!migrated) { // write the initial sort order once
				// Stores the newest-first order as positions 0 to n-1 and sets the migration flag,
				// so later refreshes sort by these positions.
				saveOrderToFiles(this.rows);
			}
			setupAutoComplete(this.rootView, this, new ArrayAdapter<String>(this.activity, R.layout.simple_dropdown, this.names));
		}
	}

	/**
	 * A row with setting file name. A row is selected when its key
	 * matches the currently selected setting.
	 */
	public class SetRow implements OnClickListener {

		/**
		 * Null until createView runs; moveRow re-adds these views, so every row in rows must have
		 * been created.
		 */
		public View rowView;

		/**
		 * Set equal to key in createView, so it is null before then.
		 */
		public String tag;

		/**
		 * A null value means the default workout drawable is shown.
		 */
		public String iconFile;

		public final String title;

		public final String key;

		/**
		 * Is -1 for rows built from settings files.
		 */
		public final int rowId;

		ImageView iconView;

		CheckBox checkBox;

		/**
		 * Constructs a setting row
		 *
		 * @param name the short name of the setting
		 * @param fileName the filename of the setting
		 */
		public SetRow (final String name, final String fileName) {
			// A rowId of -1 marks a row that did not come from a database.
			this(name, fileName, -1);
		}

		/**
		 * Constructs a setting row
		 *
		 * @param name the short name of the setting
		 * @param fileName the filename of the setting
		 * @param rowId the row id if it was taken from the database
		 */
		public SetRow (final String name, final String fileName, final int rowId) {
			this.title = name;
			this.key = fileName;
			this.rowId = rowId;
			// Every constructed row adds its title to the outer names list as a side effect.
			names.add(name);
		}

		public final View createView () {
			// The view is inflated without attaching it; callers add it to the container
			// themselves.
			this.rowView = inflater.inflate(R.layout.quarotia_set_row_item, SetListView.this.rowContainer, false);
			this.iconView = (ImageView)this.rowView.findViewById(R.id.quarotia_set_icon);
			this.checkBox = (CheckBox)this.rowView.findViewById(R.id.quarotia_set_checkbox);
			this.checkBox.setOnCheckedChangeListener(SetListView.this);
			setClickListenerIds(this.rowView, this, R.id.row_more);
			setTextString(this.rowView, R.id.quarotia_set_row_desc, this.title);
			// Both tags carry the key, which onCheckedChanged and highlightRow use to find the row
			// again.
			this.iconView.setTag(this.key);
			this.checkBox.setTag(this.key);
			this.tag = this.key;
			this.iconFile = iconPrefs.getString(this.tag, null);
			this.iconFile = QuarotiaDatabase.getSettingBy(this.rowId);
			// A legacy path is rewritten, and the first such row flags a permission check for
			// reloadFromDb.
			if ((this.iconFile != null) && this.iconFile.contains(legacyIconMarker)) {
				this.iconFile = QuarotiaDatabase.fixSoundPath(this.iconFile);
				if (SetListView.this.legacyCheck) {
					SetListView.this.legacyCheck = false;
					SetListView.this.pendingSync = true;
				}
			}
			if (this.iconFile == null) {
				this.iconView.setImageResource(R.drawable.workout);
			} else {
				try {
					final Drawable drawable = QuarotiaActivity.loadDrawable(this.iconFile, assets);
					if (drawable != null) {
						// Names without a path separator are tinted grey, while full paths are
						// shown untinted.
						if (!this.iconFile.contains(File.separator)) {
							drawable.setColorFilter(greyFilter);
						}
						this.iconView.setImageDrawable(drawable);
					} else {
						this.iconView.setImageResource(R.drawable.workout);
						this.iconFile = null;
						// Stored icon references are cleared only when storage permission is
						// granted; without it, they are kept.
						if (PermissionUtil.hasStoragePermissions()) {
							iconPrefs.saveString(this.tag, null);
							QuarotiaDatabase.deleteRest(this.rowId);
						}
					}
				} catch (final Exception e) {
					this.iconView.setImageResource(R.drawable.workout);
					this.iconFile = null;
					if (PermissionUtil.hasStoragePermissions()) {
						iconPrefs.saveString(this.tag, null);
						QuarotiaDatabase.deleteRest(this.rowId);
					}
				}
			}
			// Checking here fires onCheckedChanged, which records this box as the selection and
			// highlights its row.
			if (this.key.equals(selectedTag)) {
				this.checkBox.setChecked(true);
				selectionFound = true;
			}
			return this.rowView;
		}

		@Override
		public void onClick(final View v) {
			// row_more toggles the editable panel, and the other ids come from buttons inside that
			// panel.
			final int id = v.getId();
			if (id == R.id.row_edit) {
				new IconPickerDialog(SetListView.this, this).onClose();
			} else if (id == R.id.row_more) {
				final ViewGroup editableView = (ViewGroup)this.rowView.findViewById(R.id.row_editable_layout);
				// An empty panel counts as closed, so its buttons are inflated and wired; a filled
				// panel is emptied to close it.
				if (editableView.getChildCount() == 0) {
					final View editView = inflater
						.inflate(R.layout.quarotia_set_row_item_editable, editableView, false);
					editView.setBackground(ShadowDrawableBuilder.defaultShadow());
					setClickListenerIds(editView,
										this,
										R.id.row_edit,
										R.id.row_up,
										R.id.row_down,
										R.id.row_delete,
										R.id.row_chain,
										R.id.row_overview,
										R.id.row_duplicate);
					// Delete is hidden for a single row, matching accept, which refuses to delete
					// the last row.
					if (SetListView.this.rows.size() <= 1) {
						applyVisibilityIds(View.GONE, editView, R.id.row_delete);
					}
					// Duplicate is offered only in legacy mode.
					if (!QuarotiaDatabase.legacyMode) {
						applyVisibilityOf(View.GONE, editView, R.id.row_duplicate);
					}
					editableView.addView(editView);
					setVisibilityAnimated(editableView, View.VISIBLE, R.anim.fade_in);
				} else {
					editableView.removeAllViews();
					setVisibilityAnimated(editableView, View.INVISIBLE, R.anim.fade_out_fast);
				}
			} else if (id == R.id.row_up) {
				SetListView.this.moveRow(this, true);
			} else if (id == R.id.row_down) {
				SetListView.this.moveRow(this, false);
			} else if (id == R.id.row_delete) {
				// The current selection is remembered so accept's restore branch can recheck it;
				// this row is then checked because accept deletes the checked row.
				SetListView.this.pendingSelection = SetListView.this.selectedTag;
				this.checkBox.setChecked(true);
				new ConfirmDeletionDialog(SetListView.this).onClose();
			} else if (id == R.id.row_chain) {
				if (this.tag != null) {
					new PageChainDialog(SetListView.this.rows, this.tag, this.rowId).onClose();
				} else {
					showToast(17, R.string.error);
				}
			} else if (id == R.id.row_overview) {
				try {
					// This row is selected before its settings are saved and loaded for the
					// overview.
					this.checkBox.setChecked(true);
					QuarotiaDatabase.saveSettingsFile(this.rowId, this.tag);
					QuarotiaSettings.loadConfig();
					new QuarotiaOverviewScreen().onClose();
				} catch (final Exception e) {
					ErrorLogger.log(e);
				}
			} else if (id == R.id.row_duplicate) {
				new DuplicateEditor(SetListView.this, this.rowId, this.title, this.iconFile).onClose();
			}
		}
	}

	/**
	 * A threshold of 1 shows suggestions after one typed character; any failure, such as a missing
	 * view, is logged.
	 */
	private static void setupAutoComplete (final View root, final OnItemClickListener listener,
			final ArrayAdapter<String> arrayAdapter) {
		try {
			final AutoCompleteTextView autoComplete = (AutoCompleteTextView)root.findViewById(R.id.autocomplete);
			autoComplete.setOnItemClickListener(listener);
			autoComplete.setThreshold(1);
			autoComplete.setAdapter(arrayAdapter);
		} catch (final Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Finds the row by the sender's tag and paints it light grey when selected or white otherwise;
	 * an unknown tag changes nothing.
	 */
	private static void highlightRow (final List<SetRow> rows, final View sender, final boolean selected) {
		try {
			final int pos = indexOfName(rows, sender.getTag().toString());
			if (pos != -1) {
				rows.get(pos).rowView.setBackgroundColor(selected ? 0xffeeeeee : 0xffffffff);
			}
		} catch (final Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Finds the row by key and swaps it with its neighbour. For rows A, B, C, moving B up gives
	 * idx 1 and dstIdx 0, so the order becomes B, A, C. A move past either end does nothing. After
	 * the swap, the container is rebuilt and the row store swaps the two rowIds.
	 */
	public final void moveRow (final SetRow row, final boolean up) {
		int idx = -1;
		final int len = this.rows.size();
		for (int n = 0; n < len; ++n) {
			if (row.key.equals(this.rows.get(n).key)) {
				idx = n;
				break;
			}
		}
		if (idx != -1) {
			int dstIdx = up ? idx - 1 : idx + 1;
			if ((dstIdx >= 0) && (dstIdx < len)) {
				final SetRow x = this.rows.get(idx);
				this.rows.set(idx, this.rows.get(dstIdx));
				this.rows.set(dstIdx, x);
				this.rowContainer.removeAllViews();
				for (final SetRow rr : this.rows) {
					this.rowContainer.addView(rr.rowView);
				}
				this.rowStore.swapOrder(this.rows.get(idx).rowId, this.rows.get(dstIdx).rowId);
			}
		}
	}

	/**
	 * Returns the position of the first row whose key equals filename, skipping null rows; it
	 * returns -1 when none matches or an exception occurs.
	 */
	private static int indexOfName (final List<SetRow> rows, final String filename) {
		try {
			int n = 0;
			for (final SetRow row : rows) {
				if ((row != null) && filename.equals(row.key))
					return n;
				n += 1;
			}
		} catch (final Exception e) {
			ErrorLogger.log(e);
		}
		return -1;
	}

	/**
	 * Only the first checked row is applied; it saves the settings file and icon, and its title is
	 * shown as the program name. When no row is checked, the name stays null. Any exception here
	 * is ignored.
	 */
	private void applyChecked () {
		try {
			String quarotiaProgramName = null;
			final Iterator<SetRow> it = this.rows.iterator();
			while (it.hasNext()) {
				final SetRow row = it.next();
				if (row == null) {
					continue;
				}
				final CheckBox checkBox = row.checkBox;
				if ((checkBox != null) && checkBox.isChecked()) {
					quarotiaProgramName = row.title;
					QuarotiaDatabase.saveSettingsFile(row.rowId, row.tag);
					if (row.iconFile != null) {
						WorkoutTimer.currentSettings().saveString("quarotia_icon", row.iconFile);
						QuarotiaDatabase.saveIcon(row.rowId, row.iconFile, row.tag);
					}
					break;
				}
			}
			if (QuarotiaDatabase.legacyMode) {
				updateOrderInDb();
			}
			onClose();
			((QuarotiaActivity)this.activity).showProgramName(quarotiaProgramName);
			saveOrderToFiles(this.rows);
		} catch (final Exception e) {}
	}

	/**
	 * Reloads the program rows from the database. It first clears the set
	 * rows, hooks up a new cursor with the query result and iterates the
	 * result to create the set rows, which are added to the row container.
	 * <br><br>
	 * Finally, it loads the names into an auto complete component.
	 */
	private void reloadFromDb () {
		final Cursor cursor = QuarotiaDatabase.queryRows();
		this.rows.clear();
		this.rowContainer.removeAllViews();
		this.names.clear();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				final int id = cursor.getInt(0);
				final String title = cursor.getString(1);
				// The key is looked up by id instead of being read from the cursor.
				final String key = QuarotiaDatabase.getSettingName(id);
				final SetRow row = new SetRow(title, key, id);
				this.rows.add(row);
				this.rowContainer.addView(row.createView());
			}
			cursor.close();
			setupAutoComplete(this.rootView, this,
				new ArrayAdapter<String>(this.activity, R.layout.simple_dropdown, this.names));
			// An empty result inserts a default entry and queries again; the recursion stops once
			// the query returns a row.
			if (this.rows.size() == 0) {
				QuarotiaDatabase.saveEntry(QuarotiaDatabase.getCurrentTimeStamp(),
										0,
										getString2(R.string.default_str),
										"",
										true);
				reloadFromDb();
			} else {
				if (!this.selectionFound) { // no row matched the selected setting
					final SetRow row = this.rows.get(0);
					this.selectedTag = row.tag;
					row.checkBox.setChecked(true);
				}
			}
			// The flag raised in createView is cleared first, so the permission request happens at
			// most once per flag.
			if (this.pendingSync) {
				this.pendingSync = false;
				if (!PermissionUtil.hasStoragePermissions()) {
					PermissionUtil.requestStoragePermissions(this.screenTag);
				}
			}
		}
	}

	/**
	 * Saves the current order of rows to the database. It first starts a
	 * transaction with an update statement, iterates over the rows and saves
	 * their values, and finally commits the transaction.
	 */
	private void updateOrderInDb () {
		final SQLiteDatabase db = QuarotiaDatabase.getDatabase();
		SQLiteStatement stmt = null;
		boolean transaction = false;
		try {
			int pos = 0;
			// Parameters 2 and 3 are bound once and stay fixed; parameters 1 and 4 change for each
			// row.
			stmt = db.compileStatement("UPDATE t SET k2=? WHERE t=? and k=? and i=?");
			stmt.bindLong(2, 14533787);
			stmt.bindLong(3, 14533864);
			final int rowCount = this.rows.size();
			for (final SetRow row : this.rows) {
				// The transaction starts at the first row, so an empty list never opens one;
				// endTransaction without setTransactionSuccessful rolls back.
				if (transaction == false) {
					transaction = true;
					db.beginTransaction();
				}
				// The positions count down, so three rows get 3, 2 and 1 from top to bottom.
				stmt.bindLong(1, rowCount - pos);
				stmt.bindLong(4, row.rowId);
				stmt.executeUpdateDelete();
				pos += 1;
			}
			stmt.close();
			if (transaction) {
				db.setTransactionSuccessful();
			}
		} catch (final Exception x) {
			try {
				// On failure, renameType is called with two constants before the error is logged;
				// a failure of that call is logged separately.
				QuarotiaDatabase.renameType(14541501, 14533787);
			} catch (final Exception ee) {
				ErrorLogger.log(ee);
			}
			ErrorLogger.log(x);
		} finally {
			if (transaction) {
				try {
					db.endTransaction();
				} catch (final Exception x) {
					ErrorLogger.log(x);
				}
			}
		}
	}

	/**
	 * Loads the program rows from the database. It first clears the set
	 * rows, initializes a cursor with the query result, and iterates the
	 * result to create the set rows, which are added to the row container.
	 * <br><br>
	 * Finally, it loads the names into an auto complete component.
	 */
	private void loadRows() {
		if (!QuarotiaDatabase.legacyMode) {
			boolean loaded = false;
			this.selectionFound = false;
			try {
				Cursor cursor;
				// A null cursor leaves loaded false, which triggers the file fallback below.
				if ((cursor = this.rowStore.listItems()) != null) {
					this.rows.clear();
					this.rowContainer.removeAllViews();
					this.names.clear();
					while (cursor.moveToNext()) {
						final String key = cursor.getString(0);
						final String title = cursor.getString(1);
						// Column 0 is the key, column 1 the title and column 2 the rowId.
						final SetRow row = new SetRow(title, key, cursor.getInt(2));
						this.rows.add(row);
						this.rowContainer.addView(row.createView());
					}
					cursor.close();
					setupAutoComplete(this.rootView, this,
						new ArrayAdapter<String>(this.activity, R.layout.simple_dropdown, this.names));
					if (this.rows.size() == 0) {
						// An empty store gets one program and is reloaded; the recursion ends once
						// the listing returns a row.
						this.rowStore.insertProgram(Long.toString(System.currentTimeMillis()), "Default");
						loadRows();
					} else {
						if (!this.selectionFound) { // no row matched the selected setting
							final SetRow row = this.rows.get(0);
							this.selectedTag = row.tag;
							row.checkBox.setChecked(true);
						}
					}
					loaded = true;
				}
				} catch (final Exception e) {
					ErrorLogger.log(e);
				}
			if (!loaded) {
				// The fallback runs refreshList with fileFallback set, so refreshList reads files
				// instead of calling loadRows again; finally clears the flag for later refreshes.
				QuarotiaDatabase.deleteRestRows();
				this.fileFallback = true;
				try {
					refreshList();
				} finally {
					this.fileFallback = false;
				}
			}
		} else {
			reloadFromDb();
		}
		
	}

	/**
	 * Returns the integer stored in the row's sort file, for example 2 for a file containing "2".
	 * When the file is missing or cannot be parsed, it returns the file's modification time.
	 */
	private long readSortKey (final File rowFile) {
		try {
			final File iconFile = new File(this.iconDir, rowFile.getName());
			if (iconFile.exists()) {
				return Integer.valueOf(WorkoutTimer.readFileTrimmed(iconFile));
			}
		} catch (final Exception e) {
			ErrorLogger.log(e);
		}
		return rowFile.lastModified();	}

	/**
	 * Writing -1 makes this program sort before every row with a stored position of 0 or more.
	 */
	public final void resetSortKey (final File file) {
		try {
			final File iconFile = new File(this.iconDir, file.getName());
			writeText(iconFile, "-1");
		} catch (final Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * A background thread writes position n for the n-th row, then sets the migration flag with
	 * apply. A null list writes nothing.
	 */
	private void saveOrderToFiles (final List<SetRow> rows) {
		if (rows != null) {
			new Thread() {
				@Override
				public void run () {
					final File iconDir = activity.getDir("sorted_prog_dir", Context.MODE_PRIVATE);
					final int len = rows.size();
					for (int n = 0; n < len; ++n) {
						final SetRow row = rows.get(n);
						final File iconFile = new File(iconDir, row.key);
						writeText(iconFile, Integer.toString(n));
					}
					Preferences.system()
						.getEditor()
						.putBoolean("prog_sorted_mig", true)
						.apply();
				}
			}.start();
		}
	}

	/**
	 * Callback method after a row check box state has been changed. If
	 * checked is the sender button, it saves the tag of the sender as the
	 * new value of the selected tag field, unchecks and unhighlights the
	 * previous selection, highlights the sender row and saves a reference
	 * of the sender as the current selection.
	 * <br><br>
	 * If an exception occurs, it is logged.
	 */
	@Override
	public void onCheckedChanged (final CompoundButton sender, final boolean checked) {
		try {
			if (checked) {
				// selectedTag is updated before the previous box is unchecked, so that box's own
				// callback does not match it and recheck it.
				this.selectedTag = sender.getTag().toString();
				if ((this.selectedCheckBox != null) && (sender != this.selectedCheckBox)) {
					this.selectedCheckBox.setChecked(false);
					highlightRow(this.rows, this.selectedCheckBox, false);
				}
				this.selectedCheckBox = (CheckBox)sender;
				highlightRow(this.rows, this.selectedCheckBox, true);
			} else {
				// Unchecking the selected box rechecks it, so one box always stays checked.
				if (sender.getTag().equals(this.selectedTag)) {
					this.selectedCheckBox.setChecked(true);
				}
			}
		} catch (final Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void onClick(final View v) {
		// Clicks are ignored while screenId is -1.
		if (this.screenId == -1)
			return;
		final int id = v.getId();
		if (id == R.id.add) {
			// A null row is passed to the icon picker when a new program is added.
			new IconPickerDialog(this, null).onClose();
		} else if (id == R.id.ok) {
			applyChecked();
		} else if (id == R.id.question) {
			new PagedInfoDialog(R.string.info_workouts_plans, R.string.desc_workouts_plans,
					R.drawable.info_multile_timers).onClose();
		}
	}

	/**
	 * Selects the row whose name was picked in the auto complete field and
	 * scrolls to it.
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		try {
			final String name = (String)parent.getItemAtPosition(position);
			for (final SetRow row : this.rows) {
				// When several rows share a title, the first one is selected.
				if (row.title.equals(name)) {
					row.checkBox.setChecked(true);
					this.scrollView.smoothScrollTo(0, row.rowView.getTop());
					break;
				}
			}
		} catch (final Exception e) {}
		// The keyboard is hidden even when no row matched.
		hideKeyboard(this.rootView.findViewById(R.id.autocomplete));
	}

	/**
	 * A null icon path is ignored; otherwise the path is stored in both the preferences and the
	 * database.
	 */
	public final void saveIcon (final int rowId, final String setting, final String iconFile) {
		if (iconFile != null) {
			this.iconPrefs.saveString(setting, iconFile);
			QuarotiaDatabase.saveIcon(rowId, iconFile, setting);
		}
	}

	final void saveName(final int id, final String name) {
		QuarotiaDatabase.saveSettingsFile(id, name);
	}

	/**
	 * Returns the id from the row store, or -1 when the insert throws.
	 */
	final int insertRow(final String name, final String filename) {
		try {
			return this.rowStore.insertProgram(name, filename);
		} catch (final Exception e) {
			ErrorLogger.log(e);
		}
		return -1;
	}

	final void setRowName(final int rowId, final String name) {
		try {
			this.rowStore.renameProgram(rowId, name);
		} catch (final Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public final void onEvent(final int code, final Object... args) {
		try {
			// Every event reloads the rows, whatever its code.
			loadRows();
		} catch (final Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void accept (final LongKeyMap map) {
		try {
			final long key = map.getKey();
			// This branch deletes only when more than one row exists, so the last program is never
			// removed.
			if (key == 1533177138935L) { // delete the checked program
				if (this.rows.size() > 1) { // Keep one row
					// The next selection is the first row, or the second row when the first is the
					// one being deleted. For rows A, B, C, deleting A selects B, and deleting C
					// selects A.
					String nextSelectedId = this.rows.get(0).tag;
					int deleteRowPos = -1;
					String rowIdToDeleteString = null;
					for (int n=0; n<this.rows.size(); n++) {
						if (this.rows.get(n).checkBox.isChecked()) {
							if (n == 0) { // delete first one
								nextSelectedId = this.rows.get(n+1).tag;
							}
							rowIdToDeleteString = this.rows.get(n).tag;
							// deleteRowPos holds the checked row's rowId, not its position in the
							// list.
							deleteRowPos = this.rows.get(n).rowId;
							break;
						}						
					}
					if(QuarotiaDatabase.legacyMode) {
						QuarotiaDatabase.deleteSetRows(deleteRowPos);
					}
					File dir = activity.getDir(activity.getString(R.string.dir_setting), android.content.Context.MODE_PRIVATE); //gets settings files dir
					// With no checked row, nothing is deleted. Otherwise the settings file, the
					// sort file and the store row are removed, and the list is reloaded using the
					// new selection.
					if(rowIdToDeleteString!=null) {
						File fileToDelete = new File(dir, rowIdToDeleteString); // this is the file to be deleted
						fileToDelete.delete(); // delete the file here
						new File(this.iconDir, rowIdToDeleteString).delete(); // delete its sort order file
						this.rowStore.deleteProgram(deleteRowPos); // delete row in database list
						this.selectedTag = nextSelectedId; // sets next selected Id from file list
						refreshList();
						this.iconPrefs.remove(rowIdToDeleteString);
					}
				}
			} else if (key == 1533177171972L && this.pendingSelection != null) { // restore the previous selection
				for (final SetRow row : this.rows) {
					if (this.pendingSelection.equals(row.tag)) {
						row.checkBox.setChecked(true);
						break;
					}
				}
			}
		} catch (final Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Set by the row_delete click and stays null until then.
	 */
	String pendingSelection;
}
