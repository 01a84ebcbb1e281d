/*
 * Plays music tracks listed one per line in a playlist text file through one shared MediaPlayer,
 * with all state held in static fields. startPlaylist stores the file and line index, creates the
 * player if needed and calls loadTrack, which picks a data source and prepares it asynchronously.
 * The listener's onPrepared starts playback when autoStart is set and passes the player to
 * MusicPlayerThread. When a track ends, onCompletion picks the next line from repeatOne and
 * playMode. A view bound with bindView has its play button refreshed after state changes, and stop
 * or releasePlayer tears the player down.
 */
package com.zenmelin.workout.quarotia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;

import app.music.SoundDownloadTask;
import app.music2.MusicPlayerThread;
import app.ui2.ErrorLogger;
import app.ui2.PermissionUtil;

public
class MusicPlayerManager {
	
	private static
	MediaPlayer player;
	
	private static
	File playlistFile;
	
	private static
	View controlView;
	
	/**
	 * trackIndex is the zero-based playlist line. trackCount is -1 until lines are counted.
	 * playState is 0 once playback starts and -1 after a reset or stop.
	 */
	private static
	int trackIndex, trackCount = -1, playState = -1;
	
	/**
	 * prepared turns false when a new source is loaded and true in onPrepared. manualPlay makes
	 * stop(false) do nothing. repeatOne replays currentSource on completion.
	 */
	private static
	boolean autoStart, manualPlay, prepared, repeatOne;
	
	private static
	String currentSource;
	
	/**
	 * 0 advances and wraps through the playlist, 1 replays the same line, and any other value
	 * stops at the end of a track.
	 */
	public static
	int playMode;
	
	public static
	void pause() {
		
		try {
			
			if (player != null && player.isPlaying()) {
				
				player.pause();
				
			}
			
		} catch (Exception err) { }
		
	}
	
	public static
	void resume() {
		
		if (player != null) {
			
			try {
				
				// Set even while preparing, so a pending onPrepared will start the track.
				autoStart = true;
				
				if (prepared && !player.isPlaying()) {
					
					player.start();
					
					playState = 0;
					
				}
				
				refreshControls();
				
			} catch (Exception err) {
				ErrorLogger.log(err);
			}
			
		}
		
	}
	
	public static
	boolean isStarted() {
		
		return playState == 0;
		
	}
	
	public static
	void updateState() { refreshControls(); }
	
	private static
	void refreshControls() {
		
		try {
			
			if (controlView != null && player != null) {
				
				int c2, icon_id;
				
				// Playing shows a pause icon on red; otherwise a play icon on green.
				if (player.isPlaying()) {
					
					icon_id = R.drawable.music_pause;
					
					c2 = 0xfff44336;
					
				} else {
					
					icon_id = R.drawable.music_play;
					
					c2 = 0xff4caf50;
					
				}
				
				setButtonIcon(R.id.play_music, icon_id, c2);
				
			}
			
		} catch (Exception err) {
			ErrorLogger.log(err);
		}
		
	}
	
	private static
	void setButtonIcon(int res_id, int icon_id, int c2) {
		
		if (controlView != null) {
			
			try {
				
				final ImageView button = (ImageView) controlView.findViewById(res_id);
				
				if (button != null) {
					
					button.setImageResource(icon_id);
					
				}
				
				// A color of -1 leaves the button background unchanged.
				if (c2 != -1) {
					
					BaseScreen.setBackgroundById(controlView, res_id, BaseScreen.makeGradient(c2, 0));
					
				}
				
			} catch (Exception err) {
				ErrorLogger.log(err);
			}
			
		}
		
	}
	
	public static
	int getPlayModeLabel() {
		
		if (playMode == 0) return R.string.autoplay;
		
		return R.string.loop;
		
	}
	
	public static
	void bindView(View controlView) {
		
		MusicPlayerManager.controlView = controlView;
		
		if (playlistFile != null) {
			
			// Only with a playlist set does the newly bound view get attached to MusicPlayerThread
			// with the current track path.
			MusicPlayerThread.startPlayback(player, controlView, readCurrentTrackPath(), trackIndex);
			
		}
		
		refreshControls();
		
	}
	
	public static
	void ensurePlayer() {
		
		// The player is created lazily, once, with one listener for both callbacks and the current
		// volume setting.
		if (player == null) {
			
			final MusicPlayerListener listener = new MusicPlayerListener();
			
			player = new MediaPlayer();
			player.setOnCompletionListener(listener);
			player.setOnPreparedListener(listener);
			
			applyVolume();
			
		}
		
	}
	
	public static
	void applyVolume() {
		
		try {
			
			if (player != null) {
				
				final float factor = QuarotiaSettings.computeFactor("volume_music");
				
				player.setVolume(factor, factor);
				
			}
			
		} catch (Exception err) {
			ErrorLogger.log(err);
		}
		
	}
	
	private static
	class MusicPlayerListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

		@Override
		public
		void onCompletion(MediaPlayer mp) {
			
			try {
				
				final String track;
				
				if (repeatOne) {
					
					track = currentSource;
					
				} else if (playMode == 0) {
					
					// Wraps at the end. With trackCount 3, index 2 goes to 0 and index 1 goes to
					// 2.
					if (trackIndex + 1 >= trackCount) {
						
						trackIndex = 0;
						
					} else {
						
						++trackIndex;
						
					}
					
					track = readCurrentTrackPath();
					
				} else if (playMode == 1) {
					
					track = readCurrentTrackPath();
					
				} else {
					
					// For a mode other than 0 or 1, the player is released and MusicPlayerThread
					// is cleared instead of loading a track.
					releasePlayer(true);
					
					MusicPlayerThread.startPlayback(null, null, null, -1);
					
					return;
					
				}
				
				loadTrack(track);
				
			} catch (Exception err) {
				ErrorLogger.log(err);
			}
			
		}

		@Override
		public
		void onPrepared(MediaPlayer mp) {
			
			try {
				
				prepared = true;
				
				// Starts only when requested; otherwise the prepared track waits for resume or
				// togglePlayPause.
				if (autoStart && !player.isPlaying()) {
					
					player.start();
					
					playState = 0;
					
					refreshControls();
					
				}
				
				MusicPlayerThread.startPlayback(player, controlView, readCurrentTrackPath(), trackIndex);
				
			} catch (Exception err) {
				ErrorLogger.log(err);
			}
			
		}
		
	}
	
	public static
	void stop(boolean reset) {
		
		// A manually started player survives stop(false); only stop(true) tears it down.
		if (!manualPlay || reset) {
			
			try {
				
				MusicPlayerThread.startPlayback(null, null, null, -1);
				
				if (player != null) {
					
					player.setOnCompletionListener(null);
					player.setOnPreparedListener(null);
					
					releasePlayer(true);
					
				}
				
				// The next ensurePlayer then creates a fresh player with new listeners.
				player = null;
				
				trackIndex = 0;
				manualPlay = false;
				
				playState = -1;
				
			} catch (Exception err) {
				ErrorLogger.log(err);
			}
			
		}
		
	}
	
	public static
	void startPlaylist(File playlistFile, int position, boolean autoStart) {
		
		try {
			
			MusicPlayerManager.playlistFile = playlistFile;
			
			MusicPlayerManager.trackIndex = position;
			
			ensurePlayer();
			
			if (playMode == 0) {
				
				// Counted only in mode 0; adjacentIndex and setTrackIndex count on demand when the value is
				// still -1.
				trackCount = countLines(MusicPlayerManager.playlistFile);
				
			}
			
			MusicPlayerManager.autoStart = autoStart;
			
			loadTrack(readCurrentTrackPath());
			
		} catch (Exception err) {
			ErrorLogger.log(err);
		}
		
	}
	
	public static
	void releasePlayer(boolean release) {
		
		try {
			
			if (player != null) {
				
				if (player.isPlaying()) {
					
					player.stop();
					
				}
				
				player.reset();
				
				refreshControls();
				
				// loadTrack passes false to reuse the reset instance for a new source; true also
				// frees it and nulls the field.
				if (release) {
					
					player.release();
					player = null;
					
				}
				
				playState = -1;
				
			}
			
			MusicPlayerThread.startPlayback(null, null, null, -1);
			
		} catch (Exception err) {
			ErrorLogger.log(err);
		}
		
	}
	
	public static
	void loadTrack(String source) {
		
		try {
			
			// Stored and used as the title before any check, so a null source clears the title and
			// loads nothing.
			currentSource = source;
			
			WorkoutTimer.setTitle2(source);
			
			if (currentSource != null && player != null) {
				
				releasePlayer(false);
				
				prepared = false;
				
				boolean ok = false;
				
				// Sources are tried in this order: an existing local file (only with media
				// permissions), a bundled asset under music/ or sound/, then an http URL. Any
				// other string nulls currentSource and nothing is prepared.
				if (new File(currentSource).exists()) {
					
					if (PermissionUtil.hasAllMediaPermissions()) {
						
						player.setDataSource(currentSource);
						
						ok = true;
						
					}
					
				} else if (!currentSource.startsWith("http")) {
					
					if (currentSource.startsWith("music/") || currentSource.startsWith("sound/")) {
						
						final AssetFileDescriptor fd = BaseScreen.activity.getAssets().openFd(currentSource);
						
						player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
						
						ok = true;
						
					} else {
						
						currentSource = null;
						
					}
					
				} else {
					
					final String fileName = decodeFileName(currentSource);
					
					// The cache name is the URL-decoded last path segment; a source ending in
					// a%20b.mp3 looks for a b.mp3 in getMusicDir.
					final File cache = new File(getMusicDir(), fileName);
					
					if (!cache.exists()) {
						
						// With no cached copy, the URL is streamed directly while
						// SoundDownloadTask is started for it; a failure to start the download
						// does not stop playback.
						player.setDataSource(currentSource);
						
						try {
							
							new SoundDownloadTask(currentSource).execute();
							
						} catch (Exception err) {
							ErrorLogger.log(err);
						}
						
					} else {
						
						player.setDataSource(cache.getAbsolutePath());
						
					}
					
					ok = true;
					
				}
				
				// prepareAsync runs only when a source was set, so onPrepared fires once per
				// successful load.
				if (ok) {
					
					player.prepareAsync();
					
				}
				
			}
			
		} catch (Exception err) {
			ErrorLogger.log(err);
		}
		
	}
	
	public static
	void togglePlayPause() {
		
		try {
			
			if (player != null) {
				
				if (player.isPlaying()) {
					
					player.pause();
					
				} else {
					
					player.start();
					
					// When MusicPlayerThread is idle, starting playback re-attaches it to the
					// bound view with the current source.
					if (controlView != null && MusicPlayerThread.isIdle()) {
						
						MusicPlayerThread.startPlayback(player, controlView, currentSource, trackIndex);
						
					}
					
				}
				
				refreshControls();
				
			}
			
		} catch (Exception err) {
			ErrorLogger.log(err);
		}
		
	}
	
	public static
	File getMusicDir() {
		
		try {
			
			// Uses an app-specific external folder when storage is mounted. It falls back to
			// BaseScreen.getOrCreateDir when storage is not mounted, when the folder cannot be
			// created, or when an exception occurs.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				
				final File f = BaseScreen.activity.getExternalFilesDir("Quarotia Timer Music");
				
				if (!f.exists()) {
					
					if (!f.mkdirs()) {
						
						return BaseScreen.getOrCreateDir("adv_music_7527123");
						
					}
					
				}
				
				return f;
				
			}
			
		} catch (Exception err) { }
		
		return BaseScreen.getOrCreateDir("adv_music_7527123");
		
	}
	
	public static
	String currentTrack() {
		
		return (isPlaying() ? currentSource : null);
		
	}
	
	public static
	void clearState() {
		
		manualPlay = false;
		repeatOne = false;
		
		// Restores playMode from settings; the player and playlist file are left as they are.
		loadPlayMode();
		
		MusicPlayerManager.trackIndex = 0;
		
		playState = -1;
		
	}
	
	public static
	boolean isPlayingManually() {
		
		try {
			
			if (player != null) {
				
				return manualPlay && player.isPlaying();
				
			}
			
		} catch (Exception err) { }
		
		return false;
		
	}
	
	public static
	boolean isPlaying() {
		
		try {
			
			return (player != null && player.isPlaying());
			
		} catch (Exception err) {
			ErrorLogger.log(err);
		}
		
		return false;
		
	}
	
	public static
	int adjacentIndex(boolean forward) {
		
		if (trackCount == -1) {
			
			trackCount = countLines(playlistFile);
			
		}
		
		// Wraps both ways. With trackCount 4, moving back from 0 gives 3. With an empty playlist,
		// forward gives 0 and backward gives -1, and the track path read is then null.
		trackIndex += (forward ? 1 : -1);
		
		if (trackIndex >= trackCount) {
			
			trackIndex = 0;
			
		}
		
		if (trackIndex < 0) {
			
			trackIndex = trackCount - 1;
			
		}
		
		loadTrack(readCurrentTrackPath());
		
		return trackIndex;
		
	}
	
	public static
	void setPlayMode(int playMode) {
		
		try {
			
			MusicPlayerManager.playMode = playMode;
			
			// Stored as a string, which loadPlayMode parses back.
			QuarotiaSettings.database.save("0", 1470626685360L, "" + playMode);
			
		} catch (Exception err) {
			ErrorLogger.log(err);
		}
		
	}
	
	public static
	void loadPlayMode() {
		
		// Falls back to 0 when nothing is stored or the stored text does not parse.
		int playMode = 0;
		
		try {
			
			final String value = QuarotiaSettings.database.getString("0", 1470626685360L);
			
			if (value != null) {
				
				playMode = Integer.parseInt(value);
				
			}
			
		} catch (Exception err) {
			ErrorLogger.log(err);
		}
		
		MusicPlayerManager.playMode = playMode;
		
	}
	
	public static
	void setStarted(boolean started) {
		
		manualPlay = started;
		
	}
	
	public static
	void setTrackIndex(int position) {
		
		// Negative positions are clamped to 0; the line count is computed on demand, as in
		// adjacentIndex.
		if (position < 0) {
			
			position = 0;
			
		}
		
		MusicPlayerManager.trackIndex = position;
		
		if (trackCount == -1) {
			
			trackCount = countLines(playlistFile);
			
		}
		
	}
	
	public static
	void setPlaylist(File playlistFile) {
		
		MusicPlayerManager.playlistFile = playlistFile;
		
	}
	
	public static
	void setLooping(boolean repeatOne) {
		
		MusicPlayerManager.repeatOne = repeatOne;
		
	}
	
	public static
	String decodeFileName(String source) {
		
		try {
			
			source = URLDecoder.decode(source, "UTF-8");
			
			// Returns the text after the last '/', or the whole decoded string when there is none;
			// decoding failures give null.
			return source.substring(source.lastIndexOf("/") + 1, source.length());
			
		} catch (Exception err) { }
		
		return null;
		
	}
	
	private static
	int countLines(File playlistFile) {
		
		int count = 0;
		
		try {
			
			// A null or missing playlist counts as 0 lines.
			if (playlistFile != null) {
				
				if (playlistFile.exists()) {
					
					final BufferedReader reader = new BufferedReader(new FileReader(playlistFile));
					
					while (reader.readLine() != null) {
						
						++count;
						
					}
					
					reader.close();
					
				}
				
			}
			
		} catch (Exception err) {
			ErrorLogger.log(err);
		}
		
		return count;
		
	}
	
	private static
	String readCurrentTrackPath() {
		
		try {
			
			if (playlistFile != null && playlistFile.exists()) {
				
				final BufferedReader reader = new BufferedReader(new FileReader(playlistFile));
				
				String line;
				int count = 0;
				
				while ((line = reader.readLine()) != null) {
					
					// Returns the zero-based line at trackIndex, or null when the index is past
					// the last line or the file is missing.
					if (count == trackIndex) {
						
						reader.close();
						
						return line;
						
					} else {
						
						++count;
						
					}
					
				}
				
				reader.close();
				
			}
			
		} catch (Exception err) {
			ErrorLogger.log(err);
		}
		
		return null;
		
	}
	
}
