/*
 * Screen for choosing playlist songs, with a single "all songs" choice above a draggable
 * multi-select playlist list; checking one list unchecks the other. onClose shows the layout and
 * starts onBackgroundWork, which loads the playlist rows and posts run() to assemble the adapters.
 * OK stores the choice through QuarotiaDatabase and tells the parent only when the selection
 * differs from the snapshot taken on first load.
 */
package app.playlist;

import android.view.View;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.rows.AddRowAdapter;
import app.rows.ChoiceAdapter;
import app.rows.Slot;
import app.ui2.ErrorLogger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlaylistEditor extends BaseScreen implements Runnable {

	final private BaseScreen parent;

	final private ChoiceAdapter<Integer> allSongsList, playlistSongs;
	/**
	 * Active ids captured on the first background load only, and used by applySelection as the
	 * baseline to compare against.
	 */
	private Set<Integer> selectedIds;

	public PlaylistEditor(BaseScreen parent) {

		screenTag = 20172004;

		this.parent = parent;

		allSongsList = new ChoiceAdapter<>(new RefreshHandler(), false);
		playlistSongs = new ChoiceAdapter<>(this, BaseScreen.getString2(R.string.playlist), null, true);
		playlistSongs.disableSingleSelect();
		playlistSongs.setDragEnabled(true);
		playlistSongs.initTouchListener();

		// Integer.MAX_VALUE marks the all-songs slot, and refreshSelection tests for this value to
		// decide which list to clear.
		final int EVERYTHING = Integer.MAX_VALUE;
		allSongsList.appendSlot(new Slot<>(BaseScreen.formatString(R.string.all_x, BaseScreen.getString2(R.string.songs)), false, EVERYTHING));
		allSongsList.updateRange();

		BaseScreen.setPreviousScreen(parent, this);

		playlistSongs.setFlags(0, 1);
	}

	private void openSongPicker(Slot<Integer> slot) {
		try {
			new PlaylistEditScreen(this, slot.text, slot.getValue()).onClose();
		} catch (Exception error) {
			ErrorLogger.log(error);
		}
	}

	/**
	 * @return true if playlist was changed
	 */
	private boolean applySelection() {
		// Starts true, so an exception reports a change. With nothing in all-songs checked, the
		// title becomes the checked ids joined by commas, or "-1" when none are checked. It is
		// unchanged only when the checked list has the snapshot's size and every id is in it, so a
		// snapshot of {4,7} and checked [7,4] is unchanged. When all-songs is checked, the title
		// is "" and it is unchanged only if the snapshot was empty. The subtitle then gets every
		// id in its current order.
		boolean changed = true;

		try {
			if (!allSongsList.hasChecked()) {
				String str = playlistSongs.joinChecked(",");
				if (str.isEmpty()) {
					QuarotiaDatabase.setTitle("-1");
					changed = !selectedIds.contains(-1);

				} else {
					QuarotiaDatabase.setTitle(str);

					List<Integer> list = playlistSongs.getCheckedValues();
					if (list.size() == selectedIds.size()) {
						int count = 0;
						for (int index : list) {
							if(selectedIds.contains(index)) {
								count++;
							} else {
								break;
							}
						}

						if (count == list.size())
							changed = false;
					}
				}
			} else {
				QuarotiaDatabase.setTitle("");
				if(selectedIds.size() == 0)
					changed = false;
			}

			QuarotiaDatabase.setSubtitle(playlistSongs.joinAll(","));
		} catch (Exception e) {
			ErrorLogger.log(e);
		}

		return changed;
	}

	/**
	 * uncheck all the other lists
	 * @param item - the item just clicked
	 */
	private void refreshSelection(Slot<Integer> item) {

		(item.getValue() == Integer.MAX_VALUE ? playlistSongs : allSongsList)
				.setAllChecked(false);

	}

	/**
	 * Passes the active ids as the filter while loading rows from queryValues2, then reorders them
	 * by the inactive ids. The all-songs slot is checked when no ids are active. Posting this
	 * object to the handler runs run() there to build the rows.
	 */
	@Override
	public void onBackgroundWork() {
		try {
			List<Integer> activeIds = QuarotiaDatabase.getActiveIds();

			if (selectedIds == null) {
				selectedIds = new HashSet<>(activeIds);
			}

			// load playlist songs
			final HashSet<Integer> filter = new HashSet<>(activeIds);
			playlistSongs.loadCursor(QuarotiaDatabase.queryValues2(), 0, 1, filter, false, -1);
			playlistSongs.reorderItems(QuarotiaDatabase.getInactiveIds());
			playlistSongs.suspendRefresh();

			// select the allSongsList option if nothing is selected above
			if (activeIds.size() == 0) {
				allSongsList.setCheckedNotify(0, true, false);
			}

			handler.post(this);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Either of the first two codes reloads the data. The third clears the all-songs list after a
	 * playlist click, and the fourth opens the editor for the clicked playlist song.
	 */
	@Override
	public void onEvent(int event, Object... params) {
		try {
			if (event == 12258960 || event == 30450455) {
				runInBackground();

			} else if (event == 31830894) {
				refreshSelection(playlistSongs.getLastClicked());

			} else if (event == 31842635) {
				openSongPicker(playlistSongs.getLastClicked());
			}

		} catch (Exception error) {
			ErrorLogger.log(error);
		}
	}

	/**
	 * When the layout cannot be shown, the parent's return screen is cleared instead.
	 */
	@Override
	public void onClose() {
		// load UI
		if ( ( rootView = showLayout(R.layout.ios_generic_layout) ) != null) {

			setNavigationTitleOnly(this, BaseScreen.getString2(R.string.playlist));
			setCenterBarColor(rootView, QuarotiaDatabase.getCurrentIndex());

			playlistSongs.bindRecycler(rootView);
			setupRecyclerList(false);

			runInBackground();

		} else {

			clearReturnScreen(parent);
		}
	}

	/**
	 * OK notifies the parent only when applySelection reports a change, then rebuilds this screen.
	 * Add opens PlaylistEditScreen with empty text and value -1.
	 */
	@Override
	public void onClick(View view) {

		try {
			int id = view.getId();
			if (id == R.id.ok) {

				if(applySelection())
					parent.onEvent(12428988);

				onClose();

			} else if(id == R.id.add) {

				new PlaylistEditScreen(this, "", -1).onClose();
			}

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * Builds a new ConcatAdapter of a blank row, the all-songs list, a null row, and the playlist
	 * list. The add row appears only when the playlist is empty, and the playlist actions show
	 * only when it has songs.
	 */
	@Override
	public void run() {

		try {	// group of lists

			// blank space header
			listAdapter = new androidx.recyclerview.widget.ConcatAdapter();
			addBlankRow();

			addRow(allSongsList);
			addRow(null);
			addRow(playlistSongs);

			int count = playlistSongs.getSize();
			if( count == 0 ) {

				addRow(new AddRowAdapter(this, 3));
			}

			playlistSongs.setActionsVisible(count > 0);

			refreshAdapter();

		} catch (Exception error) {
			ErrorLogger.log(error);
		}

	}

	/**
	 * Receives the all-songs list's events; a click there clears every playlist check through
	 * refreshSelection.
	 */
	private class RefreshHandler extends BaseScreen {
		@Override
		public void onEvent(int event, Object... params) {
			if (event == 31830894) {
				refreshSelection(allSongsList.getLastClicked());
			}
		}
	}
}
