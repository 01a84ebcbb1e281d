package app.music2;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import app.music.MusicTrackList;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.DefaultRecords;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MusicLoader extends AsyncTask<Void, Void, Void> {

	public interface Callback {
		void setScanning(boolean enabled);
		void showTracks(List<MusicItem> result);
	}

	private Callback callback;
	private List<MusicItem> tracks = new ArrayList<MusicItem>();
	private List<String> selectedPaths ;
	private String[] extensions = new String[]{"mp3"};
	private List<String> excluded =  new ArrayList<String>();

	public MusicLoader(final Callback callback, final List<String> selectedPaths) {
		this.selectedPaths = selectedPaths;
		this.callback = callback;
	}
	/**
	 * Blank lines are skipped and each line is trimmed; a missing file or null list leaves the
	 * list unchanged.
	 */
	public static final void readLines (final File file, final List<String> list) {
		try {
			if (file != null && file.exists() && list != null) {
				final BufferedReader br = new BufferedReader (new FileReader (file));
				String line = "";
				while ((line = br.readLine()) != null) {
					line = line.trim();
					if (line.length() > 0) list.add(line);
				}
				br.close();
			}
		} catch (final Exception e) {
			ErrorLogger.log(e);
		}
	}
	private final void scanMediaStore () {

		final String[] projection = {
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.DURATION
		};
		final String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
		final String sortOrder = null;

		final ContentResolver cr = BaseScreen.activity.getContentResolver();
		Cursor cur = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, sortOrder);

		if (cur != null) {

			if (cur.getCount() > 0) {
				while (cur.moveToNext()) {
					final String path = cur.getString(3);

					// A row is kept only if the file still exists on disk, is not in the excluded
					// list and ends in a supported extension.
					if (path != null && new File(path).exists() == true && excluded.contains(path) == false && this.hasSupportedExtension(path)) {
						// A null selection means every scanned track is listed; otherwise only
						// paths already in the selection are kept.
						if (selectedPaths == null || selectedPaths.contains(path)) {
							tracks.add(new MusicItem(cur));
						}

					}
				}
			}

			cur.close();
		}

	}
	private boolean hasSupportedExtension (final String path) {
		if (path != null) {
			// A path with no dot gives lastIndexOf -1, so the whole path is compared as the
			// extension; "a/b.MP3" yields "mp3" and matches.
			final String ext = path.substring(path.lastIndexOf(".") + 1).toLowerCase(Locale.getDefault());
			for (final String supported : extensions) if (supported.equals(ext)) return true;
		}
		return false;
	}
	private final void addBuiltInTracks () {
		try {
			if (QuarotiaSettings.hasFlag(1470626987432L)) {
				final String mark = BaseScreen.activity.getString(R.string.music_new) + " ";
				final String[] musics = BaseScreen.activity.getAssets().list("music");
				// The first three assets get one credit label and the rest another, so this
				// assumes the music asset folder holds at least three files in listing order;
				// fewer throws and is logged, leaving a partial list.
				for (int i=0; i<3; i++) {
					tracks.add(new MusicItem(mark+(i+1)+" (魔王魂)", "music/"+musics[i]));
				}
				for (int i=3; i<musics.length; i++) {
					tracks.add(new MusicItem(mark+(i+1)+" (Music is VFR)", "music/"+musics[i]));
				}
				for (final String[] t : MusicTrackList.getTrackList()) {
					tracks.add(new MusicItem(t[1], t[0]));
				}
			}
		} catch (final Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			callback.setScanning(true);
			// The list is cleared first so a rerun of the same loader does not duplicate entries.
			tracks.clear();
			this.addBuiltInTracks();
			// excluded paths
			readLines (DefaultRecords.getDefaultFile(1470633801566L), excluded);
			// read from MediaStore
			if (selectedPaths == null) {
				this.scanMediaStore();
			} else {
				for (final String path : selectedPaths) {
					final File track = new File(path);
					if (track.exists() && excluded.contains(path) == false) {
						// The last extension is stripped for the title, so "song.live.mp3" becomes
						// "song.live"; a name with no dot stays whole.
						final String title = track.getName().replaceFirst("[.][^.]+$", "");
						tracks.add(new MusicItem(title, track.getAbsolutePath()));
					}
				}
			}
		} catch (final Exception e) {
			ErrorLogger.log(e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			// An empty result is replaced by one placeholder item with a null path, so showTracks
			// never gets an empty list.
			if (tracks.size() == 0) {
				callback.setScanning(false);
				final MusicItem mp3_title = new MusicItem(BaseScreen.activity.getString(R.string.not_exist_file),null);
				tracks.add(mp3_title);
			}
			callback.showTracks(tracks);
		} catch (final Exception e) {
			ErrorLogger.log(e);
		}
	}
}
