/*
 * Opens a three-page PagedInfoDialog. Each page has a title, -1 for the text, and a picture.
 */
package app.music2;

import com.zenmelin.workout.quarotia.R;

import app.tts.events.PagedInfoDialog;

/**
 * Help for the play-control dialog: how music is chosen and played during a workout, as pictures
 * of the music screen.
 */
public class InfoDialog extends PagedInfoDialog {

	public InfoDialog() {
		super(R.string.music_new, -1, R.drawable.info_music,
				R.string.playlist_is, -1, R.drawable.info_music_playlist_all,
				R.string.enable_music, -1, R.drawable.info_music_enable);
	}
}
