/*
 * Shows the stored exercise programs as a list where the user picks the current program, finds one
 * by name through an autocomplete box, drags rows to reorder them, opens a program for editing or
 * adds a new one. onClose builds the layout and starts a reload. onBackgroundWork then reads and
 * deduplicates the rows into programs and programNames, builds the ConcatAdapter and posts this
 * screen to the handler so run() can refresh the list and autocomplete. selectedProgramId,
 * reorderEnabled and programCount are shared by the outer screen and its row adapter. Leaving
 * through ok or back saves the selection and the current list order.
 */
package app.editor;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.image.KeyboardHelper;
import app.image.TouchEffects;
import app.rows.SpaceAdapter;
import app.rows.TitleActionsAdapter;
import app.screens2.WorkoutScreen;
import app.swipe.CollapsibleViewHolder;
import app.swipe.SwipeCallback;
import app.ui2.ErrorLogger;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runnable is what onBackgroundWork posts to finish a reload, and OnItemClickListener receives
 * picks from the autocomplete drop-down.
 */
public class ProgramManagerScreen
		extends BaseScreen
		implements Runnable, AdapterView.OnItemClickListener {

	/**
	 * A row's adapter position doubles as its view id, and onClick and the screen's R.id.action
	 * case read it back as an index into programs.
	 */
	private class ProgramListAdapter
			extends RecyclerView.Adapter<CollapsibleViewHolder>
			implements View.OnClickListener, View.OnTouchListener {

		/**
		 * Refreshed on every getItemCount call so getItemViewType and onBindViewHolder can tell
		 * the last row; it is -1 when there are no programs.
		 */
		private int lastIndex;
		private final View.OnTouchListener selectedTouchListener = TouchEffects.getSharedListener();

		@Override
		public int getItemViewType(int position) {
			// With 3 programs lastIndex is 2, so positions 0 and 1 get the plain layout and
			// position 2 gets the bottom-corner layout.
			return position < lastIndex
					? R.layout.ios_row_program_manager_item
					: R.layout.ios_row_program_manager_item_corner_bottom;
		}

		@Override
		public int getItemCount() {
			lastIndex = programCount - 1;
			return programCount;
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
			try {
				final View itemView = holder.itemView;
				// Lets onClick and the parent's action handler map a tapped view back to its
				// position in programs.
				itemView.setId(position);

				final ProgramItem item = programs.get(position);

				final ImageView actionView = (ImageView) itemView.findViewById(R.id.action);

				final Drawable iconToSet;

				// In reorder mode, row clicks are removed and the holder is stored on the action
				// view so onTouch can pass it to startDrag.
				if (reorderEnabled) {
					if (item.cachedSelectedIcon == null) {
						item.cachedSelectedIcon = getIconDrawable(26150224);
					}

					itemView.setOnClickListener(null);
					itemView.setOnTouchListener(null);
					actionView.setTag(holder);
					iconToSet = item.cachedSelectedIcon;
				} else {
					itemView.setOnClickListener(this);
					iconToSet = item.defaultIcon;
				}

				actionView.setImageDrawable(iconToSet);

				setTextString(itemView, R.id.label, item.name);

				// The check mark and the shared touch effect go only to the row whose id matches
				// selectedProgramId; every other row gets no touch listener.
				final boolean isSelected = item.id == selectedProgramId;

				setCheckRow(
						itemView,
						isSelected ? selectedIcon : unselectedIcon,
						item.name
				);

				itemView.setOnTouchListener(isSelected ? selectedTouchListener : null);

				final ImageView imageView =
						(ImageView) itemView.findViewById(com.google.android.gms.auth.api.R.id.icon);

				// Icons are loaded lazily and cached on the item; the swap event clears them so
				// they reload for the swapped-in id.
				if (item.icon == null) {
					item.icon = loadProgramIcon(item.id);
				}

				imageView.setImageDrawable(item.icon);

				// colors[0] is the row background, colors[1] the label text colour and colors[2]
				// the action icon tint; the last row gets a rounded background in place of a flat
				// colour.
				final int[] colors = QuarotiaDatabase.getSoundSettings(item.id, 3636059);

				if (position < lastIndex) {
					itemView.setBackgroundColor(colors[0]);
				} else {
					setRoundedBackground(itemView, colors[0], 3);
				}

				setTextColorIds(colors[1], itemView, R.id.label);

				setImageTint(itemView, R.id.action, colors[2]);

			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		@Override
		public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Clicks on the action view go to the outer screen's onClick, while its touches go to
			// this adapter's onTouch.
			final View itemView = inflateClickable(viewType, parent, this);

			try {
				itemView.findViewById(R.id.images_layout).setBackground(roundedBackground);

				final View actionView = itemView.findViewById(R.id.action);

				actionView.setOnClickListener(ProgramManagerScreen.this);
				actionView.setOnTouchListener(this);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}

			return new CollapsibleViewHolder(itemView);
		}

		/**
		 * Clicking the row that is already selected opens its editor. Any other row becomes
		 * selected, and both the old and the new row are rebound so their check marks change.
		 */
		@Override
		public void onClick(View view) {
			try {
				if (!reorderEnabled) {
					final int clickedId = view.getId();

					int selectedIndex = -1;
					int index = 0;

					for (ProgramItem item : programs) {
						if (item.id == selectedProgramId) {
							selectedIndex = index;
							break;
						}
						index++;
					}

					if (selectedIndex == clickedId) {
						openProgramEditor(clickedId);
						return;
					}

					final ProgramItem clickedItem = programs.get(clickedId);

					selectedProgramId = clickedItem.id;

					searchRowAdapter.notifyItemChanged(clickedId, "");
					searchRowAdapter.notifyItemChanged(selectedIndex, "");

					selectProgram(clickedItem.name);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			try {
				// Returning true consumes every event, so a click on the action view only happens
				// through the performClick call on ACTION_UP.
				switch (motionEvent.getActionMasked()) {
					case MotionEvent.ACTION_UP:
						view.setAlpha(1);

						if (!reorderEnabled) {
							view.performClick();
						}
						break;

					// Dims the view to half alpha; in reorder mode it also remembers the view so
					// the swap event can restore its alpha.
					case MotionEvent.ACTION_DOWN:
						view.setAlpha(0.5F);

						if (reorderEnabled) {
							draggedView = view;
							touchHelper.startDrag((RecyclerView.ViewHolder) view.getTag());
						}
						break;

					// In reorder mode the alpha is left dimmed here, because the swap event resets
					// it through draggedView.
					case MotionEvent.ACTION_CANCEL:
						if (!reorderEnabled) {
							view.setAlpha(1F);
						}
						break;
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}

			return true;
		}
	}

	/**
	 * Built from the current cursor row, where column 1 is the name, column 2 the order and column
	 * 3 the rowid.
	 */
	private static class ProgramItem {
		public ProgramItem(int id, Cursor cursor) {
			this.id = id;
			name = cursor.getString(1);
			order = cursor.getInt(2);
			rowId = cursor.getLong(3);
			subtitle = QuarotiaDatabase.getSettingName(id);
		}

		final public int order;
		public long rowId;
		public int id;
		public String name;
		public String subtitle = "";

		Drawable icon = null;
		private Drawable cachedSelectedIcon;
		private final Drawable defaultIcon = getIconDrawable(13834151);

		/**
		 * Swaps name, id, rowId and subtitle but not order or the icons, so each list position
		 * keeps its order value while its content moves. Callers clear icon afterwards.
		 */
		final public void swapWith(ProgramItem other) {
			final String tempName = other.name;
			final int tempId = other.id;
			final long tempRowId = other.rowId;
			final String tempSubtitle = other.subtitle;

			other.name = this.name;
			other.id = this.id;
			other.rowId = this.rowId;
			other.subtitle = this.subtitle;

			this.name = tempName;
			this.id = tempId;
			this.rowId = tempRowId;
			this.subtitle = tempSubtitle;
		}
	}

	private final BaseScreen parentScreen;

	private final TitleActionsAdapter headerAdapter
			= new TitleActionsAdapter(getString2(R.string.exercise_programs));

	private final ProgramListAdapter searchRowAdapter
			= new ProgramListAdapter();

	private final SwipeCallback dragCallback =
			new SwipeCallback(this);

	private final ItemTouchHelper touchHelper
			= new ItemTouchHelper(dragCallback);

	private final List<ProgramItem> programs
			= new ArrayList<>();

	private final Drawable workoutIcon
			= getDrawable2(R.drawable.workout);

	private final Drawable selectedIcon
			= getIconDrawable(13834110);

	private final Drawable unselectedIcon
			= getIconDrawable(13834123);

	/**
	 * Square edge in pixels for program icons, taken from the workout drawable height.
	 */
	private final int iconSize;

	/**
	 * Starts as the database's current index and falls back to the first program's id when a
	 * reload does not find it.
	 */
	private int selectedProgramId;

	private boolean reorderEnabled = false;

	private final KeyboardHelper topBarController =
			new KeyboardHelper(this);

	private final Drawable roundedBackground =
			makeRoundedBackground(-1, 0, 0x00FFFFFF, 5);

	private final List<String> programNames = new ArrayList<>();

	/**
	 * Snapshot of programs.size() from the last reload, used by getItemCount and the sort toggle.
	 */
	private int programCount;

	/**
	 * Row dimmed by the last drag start, reset when the swap event arrives.
	 */
	private View draggedView;

	private final RecyclerView.SmoothScroller smoothScroller
			= createSmoothScroller(150);

	public ProgramManagerScreen(BaseScreen parentScreen) {
		screenTag = 20172121;
		this.parentScreen = parentScreen;
		iconSize = BaseScreen.getDrawableHeight(R.drawable.workout, 72);

		selectedProgramId = QuarotiaDatabase.getCurrentIndex();

		// The two action values configure the header's buttons, and taps on them reach this
		// screen's onClick.
		headerAdapter.setActions(1, 2);

		headerAdapter.setActionListener(this);
	}

	private static void setupAutocomplete(
			View topContainer,
			AdapterView.OnItemClickListener itemClickListener,
			ArrayAdapter<String> adapter) {
		// Suggestions come from the adapter and are filtered by what has been typed; a pick calls
		// the listener.
		try {
			final AutoCompleteTextView textView =
					(AutoCompleteTextView) topContainer.findViewById(R.id.autocomplete);

			textView.setDropDownBackgroundResource(R.drawable.ios_autocomplete_dropdown);

			textView.setOnItemClickListener(itemClickListener);
			textView.setThreshold(1); // Start working from first character
			textView.setAdapter(adapter);

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * id is an index into programs, not a program id. The editor is told whether more than one
	 * program exists and how many there are.
	 */
	private void openProgramEditor(int id) {
		try {
			hideKeyboard();

			final ProgramItem selectedItem = this.programs.get(id);

			final int programCount = programs.size();

			new ItemEditor(
					this,
					false,
					selectedItem.id,
					selectedItem.order,
					selectedItem.name,
					programCount > 1,
					programCount
			).onClose();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * A name without a path separator is read as an asset under workout/ and tinted, while a path
	 * is decoded from a file sampled to iconSize. A blank name, a file that does not exist or an
	 * undecodable asset gives workoutIcon, and an exception leaves the result null, so the next
	 * bind tries again.
	 */
	private Drawable loadProgramIcon(int id) {
		Drawable icon = null;

		try {
			String imageName = QuarotiaDatabase.getSettingBy(id);

			if (imageName != null && !imageName.trim().isEmpty()) {
				boolean isAsset = false;

				final Bitmap iconBitmap;

				if (!imageName.contains(File.separator)) {
					final String fullName = "workout/" + imageName;

					final InputStream ims = activity.getAssets().open(fullName);
					iconBitmap = BitmapFactory.decodeStream(ims);
					ims.close();

					isAsset = true;
				} else {
					if (new File(imageName).exists()) {
						iconBitmap = decodeSampledBitmap(imageName, iconSize, iconSize);
					} else {
						iconBitmap = null;
					}
				}

				if (iconBitmap != null) {
					// Scales to an iconSize square without filtering, whatever the decoded size.
					final Bitmap scaledBitmap =
							Bitmap.createScaledBitmap(iconBitmap, iconSize, iconSize, false);

					if (scaledBitmap != null) {
						icon = new BitmapDrawable(resources, scaledBitmap);
						icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

						if (isAsset) {
							icon.setColorFilter(makeTintFilter(-7434605));
						}
					}

				} else {
					icon = workoutIcon;
				}
			} else {
				icon = workoutIcon;
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}

		return icon;
	}

	/**
	 * Acts only when findScreen finds nothing for the given tag; the flag it receives is passed
	 * inverted to setRightButton.
	 */
	private void updateAddButton(boolean isVisible) {
		try {
			if (findScreen(-1, 20160867) == null) {
				setRightButton(this, !isVisible, R.id.add);
			}

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	private void hideKeyboard() {
		try {
			final AutoCompleteTextView textView =
					(AutoCompleteTextView) rootView.findViewById(R.id.autocomplete);

			if (textView != null) {
				BaseScreen.hideKeyboard(textView);
			}

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Saves the selected program, or the first program when the selected id is gone; with an empty
	 * list nothing is saved but the order is still written.
	 */
	private void saveSelectedProgram() {
		try {
			ProgramItem selectedItem = null;

			for (ProgramItem item : programs) {
				if (item.id == selectedProgramId) {
					selectedItem = item;
					break;
				}
			}

			if (
					selectedItem == null
							&& programs.size() > 0) {
				selectedItem = programs.get(0);
			}

			if (selectedItem != null) {
				QuarotiaDatabase.saveSettingsFile(selectedItem.id, selectedItem.subtitle);
				QuarotiaDatabase.loadSettings();
			}

			saveProgramOrder();

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	// Stores the list order as descending k2 values, first item gets the highest
	private void saveProgramOrder() {
		final SQLiteDatabase database = QuarotiaDatabase.getDatabase();

		try {
			final SQLiteStatement updateStatement =
					database.compileStatement("UPDATE t SET k2=? WHERE rowid=?");

			// With 3 programs the rows get k2 values 3, 2 and 1 from top to bottom.
			int newKey2 = programs.size();

			// All updates commit together: when any step throws, setTransactionSuccessful is
			// skipped, so endTransaction rolls the whole batch back.
			database.beginTransaction();

			for (ProgramItem item : programs) {
				updateStatement.bindLong(1, newKey2);
				updateStatement.bindLong(2, item.rowId);
				updateStatement.executeUpdateDelete();
				--newKey2;
			}

			updateStatement.close();
			database.setTransactionSuccessful();

		} catch (Exception e) {
			ErrorLogger.log(e);
		} finally {
			try {
				database.endTransaction();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	/**
	 * Adds a spacer and the autocomplete row into the top container; setupAutocomplete later looks
	 * up R.id.autocomplete inside it.
	 */
	private void addAutocompleteRow() {
		try {
			final ViewGroup parentView =
					(ViewGroup) rootView.findViewById(R.id.top_container);
			if (parentView != null) {
				BaseScreen.inflateAndAdd(R.layout.ios_row_title_space, parentView);

				setRowCorners(
						inflateAndAdd(R.layout.ios_row_autocomplete, parentView),
						1
				);
			}

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Shows the chosen name in the navigation bar and recolours the bar for the current
	 * selectedProgramId.
	 */
	private void selectProgram(String programName) {
		try {
			setNavigationBack(this, programName);
			setCenterBarColor(rootView, selectedProgramId);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public final void onLayerHidden() { // final
		// Stops keyboard tracking before onClose registers it again on the rebuilt layout.
		topBarController.unregister();
		onClose();
	}

	@Override
	public final void onBackgroundWork() { // final
		try {
			programs.clear();
			programNames.clear();

			// Read all records and populate the list
			final Cursor cursor = QuarotiaDatabase.queryRows();

			if (cursor != null) {
				final Set<Integer> uniqueIds = new HashSet<>();
				final List<Long> duplicateIds = new ArrayList<>();
				boolean currentIdFound = false;

				// The first row seen for each program id is kept, and the rowids of later rows
				// with that id are collected. For example, ids 5, 7, 5 keep the first two rows and
				// collect the third row's rowid for deletion.
				while (cursor.moveToNext()) {
					final int itemId = cursor.getInt(0);

					if (uniqueIds.add(itemId)) {
						final ProgramItem programItem =
								new ProgramItem(itemId, cursor);

						programs.add(programItem);
						programNames.add(programItem.name);

						if (programItem.id == selectedProgramId) {
							currentIdFound = true;
						}
					} else {
						duplicateIds.add(cursor.getLong(3));
					}
				}

				cursor.close();

				if (!currentIdFound) {
					if (programs.size() > 0) {
						selectedProgramId = programs.get(0).id;
					}
				}

				programCount = programs.size();

				if (duplicateIds.size() > 0) {
					QuarotiaDatabase.deleteIds(duplicateIds, 14533787);
				}

				// A fresh adapter chain is built on each reload: blank row, header, program rows,
				// then a bottom spacer.
				listAdapter = new ConcatAdapter();
				addBlankRow();
				listAdapter.addAdapter(headerAdapter);
				listAdapter.addAdapter(searchRowAdapter);
				listAdapter.addAdapter(new SpaceAdapter(3));

				BaseScreen.handler.post(this);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void onEvent(int event, Object... params) {
		try {
			switch (event) {
				// Takes the passed id as the new selection unless it is -1, then falls through to
				// reload the list.
				case 27579265:
					try {
						final int selectedId = (int) params[0];
						if (selectedId != -1) {
							selectedProgramId = selectedId;
						}
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
					// falls through

				case 30450455:
				case 14831002:
					runInBackground();
					break;

				// Drag move from one position to another. Both indices are bounds-checked, and the
				// items swap contents rather than list slots, so the order values stay with their
				// positions.
				case 12336034:
					final int from = (int) params[0];
					final int to = (int) params[1];

					final int count = programs.size();

					if (from >= 0
							&& to >= 0
							&& from < count
							&& to < count) {
						final ProgramItem fromItem = programs.get(from);
						final ProgramItem toItem = programs.get(to);

						fromItem.swapWith(toItem);
						fromItem.icon = null;
						toItem.icon = null;

						searchRowAdapter.notifyItemChanged(from, "");
						searchRowAdapter.notifyItemChanged(to, "");
					}

					if (draggedView != null) {
						draggedView.setAlpha(1F);
					}
					break;

				// Keyboard state changed, so the add button is updated from whether the keyboard
				// is hidden.
				case 30748983:
					updateAddButton(topBarController.isKeyboardHidden());
					break;
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Builds the screen layout. If showLayout gives no view, it goes to the workout screen
	 * instead. Otherwise it wires the bar, the autocomplete row and the list, reloads, and
	 * dismisses the parent screen after a 1000 ms delay.
	 */
	@Override
	public void onClose() {
		rootView =
				showLayout(R.layout.ios_generic_layout_container_top);

		if (rootView != null) {
			topBarController.register(rootView);

			setNavigationBarRight(
					this,
					null,
					getString2(R.string.workout),
					R.id.add
			);

			addAutocompleteRow();
			setupRecyclerList(false);
			runInBackground();

			if (parentScreen != null) {
				parentScreen.dismissDelayed(1000L);
			}
		} else {
			WorkoutScreen.showScreen();
		}
	}

	@Override
	public void onClick(View view) {
		try {
			final int id = view.getId();

			switch (id) {
				// Saving writes both the selection and the row order before the layout is rebuilt.
				case R.id.ok:
				case R.id.navigation_bar_title_back:
					saveSelectedProgram();
					topBarController.unregister();
					onClose();
					break;

				// Rebinding every row makes each one switch icons and listeners for the new mode;
				// the touch helper is attached only while reordering.
				case R.id.sort:
					reorderEnabled =
							BaseScreen.toggleSelectedStyle(view, reorderEnabled);

					searchRowAdapter.notifyItemRangeChanged(0, programCount, "");

					if (reorderEnabled) {
						touchHelper.attachToRecyclerView(recyclerView);
					} else {
						touchHelper.attachToRecyclerView(null);
					}
					break;

				case R.id.keyboard:
					hideKeyboard();
					break;

				// The action view's parent is the row, whose id is its position in programs.
				case R.id.action:
					if (!reorderEnabled) {
						final int currentId = ((View) view.getParent()).getId();
						openProgramEditor(currentId);
					}
					break;

				// The new program's order is one above the highest existing order. For example,
				// orders 4, 9 and 2 give 10, and an empty list gives 1. The new id is taken from
				// the current timestamp.
				case R.id.add:
					int order = 0;

					if (programs.size() > 0) {
						order = Integer.MIN_VALUE;

						for (ProgramItem item : programs) {
							if (item.order > order) {
								order = item.order;
							}
						}
					}

					hideKeyboard();

					int newId = QuarotiaDatabase.getCurrentTimeStamp();

					new ItemEditor(this,
							true,
							newId,
							order + 1,
							"",
							false,
							programs.size())
							.onClose();
					break;
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	// Callback method to be invoked when an item in this AdapterView has been clicked
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// The first program whose name equals the picked suggestion becomes selected, and the
			// row that was selected before is found in the same pass.
			final String selectedName = (String) parent.getItemAtPosition(position);
			final int selectedProgramId = this.selectedProgramId;

			ProgramItem selectedEditadade = null;

			int selectedIndex = -1;
			int editadadeIndex = -1;
			int index = 0;

			for (final ProgramItem programItem : programs) {
				if (selectedIndex == -1
						&& programItem.id == selectedProgramId) {
					selectedIndex = index;
				}

				if (editadadeIndex == -1
						&& programItem.name.equals(selectedName)) {
					this.selectedProgramId = programItem.id;

					editadadeIndex = index;
					selectedEditadade = programItem;
				}

				++index;
			}

			if (selectedEditadade != null) {
				selectProgram(selectedEditadade.name);

				searchRowAdapter.notifyItemChanged(editadadeIndex, "");

				if (selectedIndex != -1) {
					searchRowAdapter.notifyItemChanged(selectedIndex, "");
				}

				hideKeyboard();

				try {
					// Scrolls to the matched program's index plus one.
					smoothScroller.setTargetPosition(editadadeIndex + 1);
					layoutManager.startSmoothScroll(smoothScroller);
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Runs after each reload: it shows the selected name, enables header actions only when there
	 * is more than one program, and rebinds the autocomplete to the new programNames.
	 */
	public void run() {
		try {
			for (ProgramItem item : programs) {
				if (item.id == selectedProgramId) {
					selectProgram(item.name);
					break;
				}
			}

			headerAdapter.setHasActionListener(programCount > 1);

			refreshAdapter();

			final ArrayAdapter<String> adapter =
					new ArrayAdapter<>(
							activity,
							R.layout.simple_dropdown,
							programNames);

			setupAutocomplete(
					rootView,
					ProgramManagerScreen.this,
					adapter);

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

}
