/*
 * Lists the playlists as check rows for a single track, the one under trackKey. Each check or
 * uncheck of a user playlist writes to the music database at once and sets changed. On Done only a
 * reload is needed: the music screen reloads its list and selects the track again at trackIndex.
 * The built-in row is always shown checked and is disabled.
 */
package app.music2;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import app.ui2.ErrorLogger;

/**
 * Sets which playlists one track belongs to: checking a playlist adds the track to it at once,
 * unchecking removes it. The built-in row (every track) always holds the track and cannot be
 * unchecked.
 */
public class TrackActionScreen extends PlaylistPickerFragment {

	/**
	 * Position of the track in the music screen's list; setupAdditionalViews selects it again
	 * after the reload.
	 */
	private final int trackIndex;

	public TrackActionScreen(MusicFragment panel, boolean playlistMode, String trackKey, int trackIndex, String title) {
		super(panel, playlistMode, trackKey, title);
		this.trackIndex = trackIndex;
	}

	private class TrackRow extends PlaylistRow {

		TrackRow(String name) {
			super(name);
		}

		TrackRow() {
			super();
		}

		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			try {
				// Only user playlists react. An unchanged state is ignored, so a programmatic
				// change of the box writes nothing twice.
				if (custom && isChecked != checked) {
					checked = isChecked;
					changed = true;
					if (isChecked) {
						// The write is immediate, so closing without Done still keeps it.
						musicDatabase.addToPlaylist(musicKey, name);
					} else {
						musicDatabase.removeMusicFromPlaylist(musicKey, name);
					}
					BaseScreen.setTextColorChoice(rowView, R.id.playlist_row_title, isChecked, highlightColor, Color.BLACK);
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
		}
	}

	@Override
	protected PlaylistRow createAllRow() {
		return new TrackRow();
	}

	@Override
	protected PlaylistRow createPlaylistRow(String name, int rowIndex) {
		return new TrackRow(name);
	}

	/** "All media" and "clear" choose what to play; they do not apply to one track. */
	@Override
	protected void setupPlaylistListing() {
		// These controls choose what to play, which has no meaning for one track's membership.
		BaseScreen.applyVisibilityIds(View.GONE, rootView, R.id.all_media_layout, R.id.clear_from_list);
	}

	@Override
	protected void bindSelectedRow(PlaylistRow row) {
		for (PlaylistRow r : rows) {
			View edit = r.rowView.findViewById(R.id.playlist_edit);
			if (edit != null) {
				edit.setOnClickListener(r.custom ? r : null);
				edit.setVisibility(r.custom ? View.VISIBLE : View.INVISIBLE);
			}
		}
		if (row.rowView != null) {
			CheckBox box = BaseScreen.findCheckBox(row.rowView, R.id.playlist_checkbox);
			// Shown checked, as every track is in it; disabling it keeps the user from unchecking
			// it.
			box.setChecked(true);
			box.setEnabled(false);
		}
	}

	/** Done: a changed track list is loaded again with the track still selected. */
	@Override
	protected void setupAdditionalViews() {
		try {
			if (changed) {
				// The reload comes first, so the selection applies to the reloaded list.
				parentPanel.loadPlaylist();
				parentPanel.applySelection(trackIndex);
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}
}
