/*
 * Resolves each workout sound key to a playable source and registers it with a shared SoundPool on
 * a background thread, then copies the countdown and repeat settings into static fields of
 * WorkoutTimer. run() fills the caller's path, existence and id arrays in place, index by index in
 * a fixed key order; an id of -1 marks a sound left to the media player. Static helpers read and
 * clear per-key settings stored under suffixed preference names, and resetSounds clears the stored
 * choices and then starts a fresh loader through WorkoutTimer.
 */
package com.zenmelin.workout.quarotia;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.SoundPool;
import android.view.Gravity;

import app.ui2.ErrorLogger;
import app.ui2.PermissionUtil;
import app.ui2.Preferences;

import java.io.File;

/**
 * Loads the configured workout sounds into the sound pool on a background thread
 * and reads the countdown and repeat settings of the sounds.
 */
public class SoundLoader extends Thread {
	/**
	 * Shared by all instances: each constructor clears it, and run sets it when a chosen file
	 * exists but media permissions are missing.
	 */
	public static boolean loadFailed;
	
	/**
	 * Arrays passed in by the caller and written in place, so the caller sees the results through
	 * its own references.
	 */
	private final int[] soundIds;
	private final SoundPool soundPool;
	private final String[] soundPaths;
	private final boolean[] soundExists;
	private final AssetManager assets;
	private final String[] soundKeys;
	
	public SoundLoader(final String[] paths, final boolean[] exists, final SoundPool pool, final int[] ids) {
		soundPaths=paths;
		soundExists=exists;
		soundPool=pool;
		soundIds=ids;
		assets=BaseScreen.activity.getAssets();
		// Sized from the paths array; run fills indices 0 to 5.
		soundKeys=new String[soundPaths.length];
		loadFailed=false;
	}

	/**
	 * Maps a key to its bundled asset, or null for an unknown key; prepare and rest countdowns
	 * share one asset, as do cycle done and cool down.
	 */
	public static final String soundFileFor(final String key) {
		if (key.equals("sound_prepare_countdown")) return "sound/gong-played1.mp3";
		if (key.equals("sound_go")) return "sound/roll-finish1.mp3";
		if (key.equals("sound_cycle_done") || key.equals("sound_cool_down")) return "sound/gong-played2.mp3";
		if (key.equals("sound_all_done")) return "sound/trumpet1.mp3";
		if (key.equals("sound_rest_countdown")) return "sound/gong-played1.mp3";
		return null;
	}

	/**
	 * The stored name is the key plus a fixed suffix, e.g. "sound_cycle_done" becomes
	 * "sound_cycle_done_repeat_89421"; on any exception the result is false whatever defVal is.
	 */
	public static final boolean readRepeat(final String key, final boolean defVal) {
 		try {
			return Preferences.soundSettings().getBoolOrDefault( key+"_repeat_89421", defVal );
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Same suffix scheme as readRepeat; on any exception the result is 1.
	 */
	public static final int readCountdown(final String key, final int defVal) {
		try {
			return Preferences.soundSettings().readIntDefault(key+"_countdown_89421",defVal);
		} catch(Exception e) {
			return 1;
		}
	}

	public static final void resetSounds() {
		try {
			final SharedPreferences prefs=Preferences.soundPrefs();
			final String[] keys={"sound_prepare_countdown","sound_go","sound_cycle_done","sound_all_done","sound_rest_countdown"};	
			final SharedPreferences.Editor ed=prefs.edit();
			// Clears the five stored choices listed above, so each key falls back to its default
			// asset; "sound_cool_down" is not among them.
			for(int i=0; i<5;i++) ed.remove(keys[i]);
			ed.apply();
			try {
				final String[] keys2={"sound_go_radio","sound_prepare_radio","sound_work_radio","sound_rest_radio","sound_done_radio"};
				final Preferences sfu=Preferences.system();
				for(int i=0;i<5;i++) sfu.remove(keys2[i]);
			}catch(Exception e){ErrorLogger.log(e);}
			
			try {
				removeCountdown("sound_prepare_countdown");
				removeCountdown("sound_rest_countdown");
				removeCountdown("sound_cycle_done");
				removeRepeat("sound_prepare_countdown");
				removeRepeat("sound_rest_countdown");
				removeRepeat("sound_cycle_done");
			}catch(Exception e){ErrorLogger.log(e);}			
			// After clearing, a new loader is started so the pool is refilled from the defaults.
			BaseScreen.showToast(Gravity.CENTER, android.R.string.ok);
			WorkoutTimer.startSoundLoader();
		}catch(Exception e) {ErrorLogger.log(e);}
	}
	
	public static final void removeRepeat(final String key) {
		try {
			Preferences.soundSettings().remove(key+"_repeat_89421");
		}catch(Exception e) {}
	}
	public static final void removeCountdown(final String key) {
		try {
			Preferences.soundSettings().remove(key+"_countdown_89421");
		}catch(Exception e) {}
	}
	/**
	 * Fallback that loads the bundled asset for the key at this index; on failure the id keeps its
	 * earlier value, which run sets to -1.
	 */
	private final void _load(final int index) {
		try {
			this.soundIds[index] = soundPool.load(assets.openFd(soundFileFor(soundKeys[index])), 1);
		} catch (Exception e) {
			ErrorLogger.log(e);			
		}
	}
	/**
	 * A stored value of 1 enables a flag and 1 is the default; if reading throws, all five flags
	 * are set true.
	 */
	public static final void loadRadioSettings() {
		try {
			final Preferences sfu = Preferences.system();
			WorkoutTimer.restAnnounce = sfu.readInt("sound_go_radio",1) == 1;
			WorkoutTimer.countdownEnabled = sfu.readInt("sound_prepare_radio",1) == 1;
			WorkoutTimer.cycleAnnouncing = sfu.readInt("sound_work_radio",1) == 1;
			WorkoutTimer.quarotiaAnnouncing = sfu.readInt("sound_rest_radio",1) == 1;
			WorkoutTimer.startCueEnabled = sfu.readInt("sound_done_radio",1) == 1;
	} catch (Exception e) {
			WorkoutTimer.restAnnounce=WorkoutTimer.countdownEnabled=
			WorkoutTimer.cycleAnnouncing=
			WorkoutTimer.quarotiaAnnouncing=
			WorkoutTimer.startCueEnabled=true;
		}
	}

	@Override
	public final void run() {		
		// The single-pass loop sits inside a try, so a failure while loading still lets the
		// settings below be read.
		try { do {
		final boolean hasAll=PermissionUtil.hasAllMediaPermissions();
		final SharedPreferences prefs=Preferences.soundPrefs();
		boolean soundMode=false;
		this.soundKeys[0]="sound_prepare_countdown";this.soundKeys[1]="sound_go";
		this.soundKeys[2]="sound_cycle_done";this.soundKeys[3]="sound_all_done";
		this.soundKeys[4]="sound_rest_countdown";this.soundKeys[5]="sound_cool_down";			
		// Defaults first, so every index has a path and an id of -1 before the stored choices are
		// applied.
		for(int i=0; i<this.soundKeys.length; i++) {
			this.soundIds[i] = -1;
			this.soundPaths[i]=soundFileFor(this.soundKeys[i]);
		}
		int mPlayer=0;
		try {
			soundMode=Preferences.system().getBoolOrDefault("spf_media_player", false);
		}catch(final Exception ign){}
		for(int i=0; i<this.soundKeys.length; i++) {
			final String soundKey=this.soundKeys[i];
			if (soundKey!=null) {
				try {
					this.soundIds[i] = -1;
					File soundFile=null;
					this.soundExists[i] = false;
					// Uses the stored choice, or the default asset when none is stored.
					this.soundPaths[i]=prefs.getString(soundKey, soundFileFor(soundKey));
					// A web address is replaced by a local copy named after the key in a cache
					// directory; without that copy the bundled asset is used.
					if (this.soundPaths[i].startsWith("http")) {
						soundFile= new File(BaseScreen.getOrCreateDir("re_so_dir_8689123"), this.soundKeys[i]);
						if(soundFile.exists()) {
							this.soundPaths[i]=soundFile.getAbsolutePath();
							this.soundExists[i] = true;
						} else {
							this.soundExists[i] = false;
							this.soundPaths[i]=soundFileFor(this.soundKeys[i]);
						}
					} else {
						try{
							soundFile=new File(this.soundPaths[i]);
							this.soundExists[i] = soundFile.exists();
						}catch(Exception ign){this.soundExists[i] =false;}
					}
					if (this.soundExists[i]) {//exists
						// Without media permissions the file is not read; the bundled asset is
						// loaded instead and loadFailed is set.
						if(!hasAll) {
							loadFailed=true;
							this._load(i);
						} else {
							try {
								// Size is compared in KiB: a 250,000-byte file gives 244, so it
								// goes to the media player with id -1 and is counted.
								if (soundFile.length()/1024l >= 200l) {//big file, left to the media player
									this.soundIds[i] = -1;mPlayer++;
								}else {
									try {
										this.soundIds[i] = soundPool.load(this.soundPaths[i], 1);
									} catch (final Exception e) {
										this._load(i);
									}
								}
							} catch (final Exception e) {
								this._load(i);
								ErrorLogger.log(e);
							}
						}
					}else {// not found as a file: load it from the assets
						// Anything that is not an existing file is treated as an asset path.
						try {
							this.soundIds[i] = soundPool.load(assets.openFd(this.soundPaths[i]), 1);
						} catch (final Exception e) {
							ErrorLogger.log(e);
							this._load(i);
						}
					}
					// Media player mode sends every sound to the player, overriding any pool id
					// set above.
					if(soundMode){mPlayer++;this.soundIds[i] = -1;}
				} catch (final Exception err) {
					ErrorLogger.log(err);
					this._load(i);
				}
			}
		}		
		// The player is created only when at least one sound needs it; otherwise it is released.
		if(mPlayer==0)    WorkoutTimer.releaseBeeper();
		else {
			WorkoutTimer.createPlayer();
		}
		} while(false); } catch(Exception er) {ErrorLogger.log(er);}
		// Defaults: prepare and rest countdowns 3, cycle 0; repeat on for prepare and rest, off
		// for cycle.
		WorkoutTimer.countdownLimit=readCountdown("sound_prepare_countdown",3);
		WorkoutTimer.announceLimit=readCountdown("sound_rest_countdown",3);
		WorkoutTimer.cycleAnnounceAt=readCountdown("sound_cycle_done",0);
		WorkoutTimer.rangeCountdown=readRepeat("sound_prepare_countdown",true);
		WorkoutTimer.rangeAnnounce=readRepeat("sound_rest_countdown",true);
		WorkoutTimer.cycleRangeMode=readRepeat("sound_cycle_done",false);
	}
	
}
