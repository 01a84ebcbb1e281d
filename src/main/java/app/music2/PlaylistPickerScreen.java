/*
 * Lists the playlists as check rows for choosing what the music screen plays. Checking a user
 * playlist adds its title to selectedTitles and unchecks the built-in row. Checking the built-in
 * row unchecks all others and empties the titles. Nothing is stored until setupAdditionalViews
 * runs: it then writes the titles, or null when there are none, and has the music screen reload.
 * The base class creates the rows through the two factory methods and calls the hooks below.
 */
package app.music2;

import android.graphics.Color;
import android.view.View;
import android.widget.CompoundButton;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaSettings;
import com.zenmelin.workout.quarotia.R;

import app.ui2.ErrorLogger;

import java.util.List;

/**
 * Chooses which playlists the music screen plays. The checked titles are stored one per line in
 * record 1470632960563, which MusicFragment.loadPlaylist reads back; the built-in row (every
 * track) stands for no stored titles.
 */
public class PlaylistPickerScreen extends PlaylistPickerFragment {

	/**
	 * Kept so that a checked user playlist can uncheck the built-in row.
	 */
	private PlaylistRow allRow;

	public PlaylistPickerScreen(MusicFragment panel) {
		super(panel, true, null, null);
	}

	private class PickRow extends PlaylistRow {

		PickRow(String name) {
			super(name);
		}

		PickRow() {
			super();
		}

		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			try {
				// The call also comes back from setChecked2 on other rows. An unchanged state is
				// ignored, and a caller that sets checked first makes its change silent.
				if (isChecked == checked) {
					return;
				}
				checked = isChecked;
				changed = true;
				BaseScreen.setTextColorChoice(rowView, R.id.playlist_row_title, isChecked, highlightColor, Color.BLACK);
				if (custom) {
					if (isChecked) {
						// The contains check keeps one entry per title when a row is checked
						// again.
						if (!selectedTitles.contains(name)) {
							selectedTitles.add(name);
						}
						uncheckClearBox();
						if (allRow != null && allRow.checked) {
							allRow.setChecked2(false);
						}
					} else {
						// Unchecking the built-in row leaves the titles as they are, so it never
						// unchecks other rows.
						selectedTitles.remove(name);
					}
				} else if (isChecked) {
					// Every track: no single playlist stays chosen.
					for (PlaylistRow row : rows) {
						if (row != this && row.checked) {
							row.setChecked2(false);
						}
					}
					selectedTitles.clear();
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
		}
	}

	@Override
	protected PlaylistRow createAllRow() {
		allRow = new PickRow();
		return allRow;
	}

	@Override
	protected PlaylistRow createPlaylistRow(String name, int rowIndex) {
		return new PickRow(name);
	}

	/** All media: the stored choice was cleared, so the music screen loads every track. */
	@Override
	protected void onSelectionReset(List<String> titles, String musicKey) {
		parentPanel.loadPlaylist();
	}

	@Override
	protected void setupPlaylistListing() {
		// The "all media" box starts checked exactly when no title is chosen; the clear box always
		// starts unchecked.
		BaseScreen.setCheckBoxWithListener(rootView, R.id.all_media_checkbox, selectedTitles.isEmpty(), this);
		BaseScreen.setCheckBoxWithListener(rootView, R.id.clear_from_list, false, this);
	}

	/** The built-in row is checked while no playlist is; user playlists get their edit button. */
	@Override
	protected void bindSelectedRow(PlaylistRow row) {
		for (PlaylistRow r : rows) {
			View edit = r.rowView.findViewById(R.id.playlist_edit);
			if (edit != null) {
				// The edit button exists only for user playlists; the built-in row keeps its space
				// but hides it.
				edit.setOnClickListener(r.custom ? r : null);
				edit.setVisibility(r.custom ? View.VISIBLE : View.INVISIBLE);
			}
		}
		if (row.rowView != null && selectedTitles.isEmpty()) {
			// Marked first, so the check box's listener does not count it as a change.
			row.checked = true;
			row.setChecked2(true);
		}
	}

	/** Done: stores the chosen titles and has the music screen load them. */
	@Override
	protected void setupAdditionalViews() {
		try {
			// Nothing is written when no row changed, so just opening and closing keeps the stored
			// record as it was.
			if (changed) {
				StringBuilder lines = new StringBuilder();
				for (String title : selectedTitles) {
					if (lines.length() > 0) {
						lines.append('\n');
					}
					lines.append(title);
				}
				// Titles are joined by newlines, so "Run" and "Cool" are stored as "Run\nCool". An
				// empty choice stores null, which means every track.
				QuarotiaSettings.writeRecord(1470632960563L, lines.length() > 0 ? lines.toString() : null);
				parentPanel.loadPlaylist();
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}
}
