/*
 * Wraps one private SharedPreferences file per instance, with static factories for each fixed file
 * name and a single editor whose every write is applied at once. Flags live in the system file as
 * the int 1. Resource-id keyed ints go through resourceKey, which maps a fixed set of ids to
 * stored key strings; getOrCreateInt reads the key with a "_key" suffix and copies an older
 * plain-key value into it the first time.
 */
package app.ui2;

import android.app.Activity;
import android.content.SharedPreferences;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

public class Preferences {

	private final SharedPreferences prefs;
	private final SharedPreferences.Editor editor;
	

	public Preferences(String preferenceName) {
		prefs = BaseScreen.activity.getSharedPreferences(preferenceName, Activity.MODE_PRIVATE);
		// One editor is created per instance and reused by every save method; each save calls
		// apply right away.
		editor = prefs.edit();
	}
	
	public static final Preferences system() {
		return new Preferences(SYS_PREFS);
	}

	public static final Preferences musicDownload() {
		return new Preferences(MUSIC_PREFS);
	}

	public static final Preferences defaultSettings() {
		return new Preferences(DEFAULT_PREFS);
	}

	/**
	 * Returns the raw SharedPreferences for the sound file, not a wrapper, so callers read it
	 * directly.
	 */
	public static SharedPreferences soundPrefs() {
		return BaseScreen.activity.getSharedPreferences(SOUND_PREFS, Activity.MODE_PRIVATE);
	}

	public static final Preferences soundSettings() {
		return new Preferences(SOUND_PREFS);
	}

	public static final Preferences weightSettings() {
		return new Preferences(WEIGHT_PREFS);
	}
	
	/**
	 * Maps each listed resource id to a fixed stored key string; any other id throws a
	 * RuntimeException, so getOrCreateInt and saveResourceValue only accept these ids.
	 */
	private static final String resourceKey(int key) {
		
		if (key == R.string.workout)
			return "2131165240";
		if (key == R.string.preparation)
			return "2131165236";
		if (key == R.string.rest)
			return "2131165237";
		if (key == R.string.between_tabatas_rest)
			return "2131165238";
		if (key == R.string.cycles)
			return "2131165245";
		if (key == R.string.tabatas)
			return "2131165248";
		if (key == R.string.rate_this_app)
			return "2131165289";

		if (key == R.id.bmi_unit)
			return "2131296301";
		
		/* Energy and weight */
		if (key == R.id.last_weight)
			return "2131296303";
		if (key == R.id.last_feet)
			return "2131296304";
		if (key == R.id.last_inche)
			return "2131296305";
		if (key == R.id.last_goal)
			return "2131296306";

		if (key == R.id.last_height)
			return "2131296302";
		
		/* Calculator */

		if (key == R.id.last_goal_bmi)
			return "2131296320";
		if (key == R.id.last_goal_bfp)
			return "2131296321";
		
		if (key == R.id.last_bmi)
			return "2131296322";
		if (key == R.id.last_fat)
			return "2131296323";
		
		throw new RuntimeException(key + " is NULL");
	}

	public static final boolean isFlagSet(String what) {
		
		Preferences sys = system();
		
		// A flag counts as set only when the stored int is exactly 1; a missing entry reads as 0.
		return sys.readInt(what, 0) == 1;
	}
	
	public static final void setFlag(String what) {
		system().saveInt(what, 1);
	}
	
	public final int readInt (String key, int d) {
		return prefs.getInt(key,d);
	}

	public final String getString(String key, String string) {
		return prefs.getString(key, string);
	}

	public final boolean getBool(String string) {
		return prefs.getBoolean(string, false);
	}
	public final boolean getBoolOrDefault(String string, boolean defVal) {
		return prefs.getBoolean(string, defVal);
	}
	public SharedPreferences.Editor getEditor() {
		return editor;
	}
	/**
	 * Behaves the same as readInt.
	 */
	public final int readIntDefault (String key, int d) {
		return prefs.getInt(key,d);
	}
	
	
	public final int getOrCreateInt (int id, int initialValue) {
		final String key = resourceKey(id);
		final String other = key + "_key";
		// -999 marks the suffixed key as missing. For example, with no "rest" entry under the
		// suffixed key, the value under the plain key, or initialValue if that is missing too, is
		// written under the suffixed key and returned, and later calls read it directly. A stored
		// -999 looks missing and is copied again on each call.
		int x = prefs.getInt(other, -999);

		if (x == -999) {
			// Fall back to the value stored under the old key
			x = prefs.getInt(key, initialValue);
			editor.putInt(other, x);
			editor.apply();
		}
		
		return x;
	}

	
	public final void saveInt(String key, int x) {
		editor.putInt(key, x);
		editor.apply();
	}

	public final void remove(String key) {
		editor.remove(key);
		editor.apply();
	}
	
	public final void saveString (String key, String string) {
		editor.putString(key, string);
		editor.apply();
	}

	public final void saveBoolean(String key, boolean b) {
		editor.putBoolean(key, b);
		editor.apply();
	}

	
	/**
	 * Save to the resource Key.
	 */
	public final void saveResourceValue(int key, int x) {
		// Writes only the suffixed key that getOrCreateInt reads first, so the plain key is left
		// as it was.
		saveInt(resourceKey(key) + "_key", x);
	}
	
	public static final String SYS_PREFS="sys.config";
	public static final String DEFAULT_PREFS="new_0804_setting";
	public static final String MUSIC_PREFS="music_download_252560";
	public static final String SOUND_PREFS="pref_sound";
	public static final String WEIGHT_PREFS="pref_weight";

}
