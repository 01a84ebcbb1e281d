/*
 * Static store for the active settings set, which lives in three places: a SharedPreferences file,
 * namespaces in a CacheDatabase, and one-line record files on disk. configKey picks the
 * preferences file and the database namespace. init must run before most calls, because it creates
 * the database and opens the preferences. Writes go to the configKey namespace and are mirrored
 * into QuarotiaDatabase.settingsFileName when that is set, and reads fall back to it. In
 * legacyMode, certain record IDs are read from or also written to QuarotiaDatabase. Most methods
 * catch exceptions, log them and return a fallback.
 */
package com.zenmelin.workout.quarotia;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import app.ui2.CacheDatabase;
import app.ui2.ErrorLogger;
import app.ui2.Preferences;

public class QuarotiaSettings {

	/**
	 * Name of the active settings set. Database methods read this field on every call, so changing
	 * it moves later reads and writes to another namespace; close() sets it to null.
	 */
	public static String configKey;
	
	/**
	 * Created by init, recreated by ensureDatabase when null or closed, and set to null by
	 * close().
	 */
	static CacheDatabase database;
	public static SharedPreferences preferences;
			
	/**
	 * apply() writes asynchronously. If preferences is null (before loadConfig or after close),
	 * the call throws, the error is only logged and the value is not stored.
	 */
	public static void putPreferenceInt(String key, int value) {
		try {
			final SharedPreferences.Editor edit = preferences.edit();
			edit.putInt(key, value);
			edit.apply();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	public static void putPreferenceBoolean(String key, boolean value) {
		try {
			final SharedPreferences.Editor edit = preferences.edit();
			edit.putBoolean(key, value);
			edit.apply();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/**
	 * True when every set reports the same value as the first set.
	 */
	private static boolean allEqual() {
		final int setCount = QuarotiaDatabase.getSetCount();
		// With zero or one set there is nothing to compare, so the result is true; a failing
		// lookup is logged and also ends in true.
		if (setCount > 1) {
			try {
				int value1 = QuarotiaDatabase.getCurrentPage(1);
				// Example: pages 3, 3, 4 pass set 2 and return false at set 3.
				for (int set = 2; set <= setCount; set++) {
					int repCount = QuarotiaDatabase.getCurrentPage(set);
					if (repCount != value1) {
						return false;
					}
					value1 = repCount;
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		return true;
	}
	
	/**
	 * True when each pair of neighbouring sets shares the same work time,
	 * round count and per-round values.
	 */
	public static boolean matchesPairwise() {
		// When isSoundOn is false, no comparison is made and the sets count as matching.
		if(QuarotiaDatabase.isSoundOn()){
			int setCount = QuarotiaDatabase.getSetRounds(true);
			// Compares set i with set i+1, so a setCount of 3 checks the pairs (1,2) and (2,3).
			for(int i = 1 ; i < setCount ; i++){
				int value1 = QuarotiaDatabase.getCyclesOfSet(i, true);
				int value2 = QuarotiaDatabase.getCyclesOfSet(i+1, true);
				if(value1 != value2){
					return false;
				}
				value1 = QuarotiaDatabase.getRoundCount(i, true);
				value2 = QuarotiaDatabase.getRoundCount(i + 1, true);
				if(value1 != value2){
					return false;
				}
				value1 = QuarotiaDatabase.getCyclesOfSet(i, true);
				// Set i's cycle count has already been shown equal to set i+1's, so j ranges over
				// the same indices in both sets.
				for(int j = 1 ; j <= value1 ; j++){
					value2 = QuarotiaDatabase.getRoundsCount2(i, j, true);
					int value3 = QuarotiaDatabase.getRoundsCount2(i + 1, j, true);
					if(value2 != value3){
						return false;
					}
					value2 = QuarotiaDatabase.getRestTimeFor(i, j, true);
					value3 = QuarotiaDatabase.getRestTimeFor(i + 1, j, true);
					if(value2 != value3){
						return false;
					}
				}
			}
		}
		return true;
	}
	
	public static String getPreferenceString(String key) {
		// Returns null for a missing key; throws if preferences is null.
		return preferences.getString(key, null);
	}
	
	public static boolean getPreferenceBoolean(String key) {
		return preferences.getBoolean(key, false);
	}
		
	/**
	 * The assignments follow the close call, so if close() throws, all three fields keep their old
	 * values.
	 */
	public static void close() {
		try {
			database.close();
			database = null;
			configKey = null;
			preferences = null;
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Order matters: loadSettings must run before currentSettingName is read, and configKey must
	 * be final before the preferences file named by it is opened.
	 */
	public static void loadConfig() {
		configKey = BaseScreen.activity.getSharedPreferences("sys.config", Context.MODE_PRIVATE)
				.getString("current_settting_quarotia", null);
		QuarotiaDatabase.loadSettings();
		try {
			// The name from QuarotiaDatabase always takes precedence over the name stored in
			// sys.config.
			if (configKey == null || !configKey.equals(QuarotiaDatabase.currentSettingName)) {
				configKey = QuarotiaDatabase.currentSettingName; 
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		preferences = BaseScreen.activity.getSharedPreferences(configKey, Context.MODE_PRIVATE);
	}
	
	/**
	 * Only the preferences file is reopened here; database namespaces follow the new configKey on
	 * their own.
	 */
	public static void setConfig(String configName) {
		QuarotiaSettings.configKey = configName;
		preferences = BaseScreen.activity.getSharedPreferences(configKey, Context.MODE_PRIVATE);
	}
	
	/**
	 * Fallback for getDefaultTime when nothing is stored. Any other id, including the R.id labels,
	 * gives 0.
	 */
	private static int defaultValue(int stringId) {
		if(stringId == R.string.workout){
			return  20;
		}
		if(stringId == R.string.preparation){
			return 10;
		}
		if(stringId == R.string.rest){
			return  10;
		}
		if(stringId == R.string.between_tabatas_rest){
			return 10;
		}
		if(stringId == R.string.cycles){
			return 8;
		}
		if(stringId == R.string.tabatas){
			return 1;
		}
		return 0;
	}
	
	public static void deleteRecords(long... ids) {
		try {
			// An exception here skips the removal from the mirror namespace.
			database.removeAll(configKey, ids);
			if (QuarotiaDatabase.settingsFileName != null) {
				database.removeAll(QuarotiaDatabase.settingsFileName, ids);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
		
	/**
	 * Any exception, including one from a null database, yields true without being logged.
	 */
	public static boolean isAbsent(long id) {
		try {
			if (QuarotiaDatabase.legacyMode) {
				if (id == 1471002689229L) {
					return matchesPairwise();
				}
				if (id == 1471020717603L) {
					return allEqual();
				}
			}
			return database.isAbsent(configKey, id);
		} catch (Exception e) {
			return true;
		}
	}
	
	public static void init() {
		database = new CacheDatabase();
		loadConfig();
	}

	/**
	 * Maps four known record IDs to kinds 0 to 3 for the legacy branches of readIntRecord and
	 * recordValue; -1 marks any other ID.
	 */
	public static int kindOf(long recordId) {
		if (recordId == 1470669683157L) {
			return 1;
		}
		if (recordId == 1470669784443L) {
			return 2;
		}
		if (recordId == 1471272917789L) {
			return 0;
		}
		if (recordId == 1470744000032L) {
			return 3;
		}
		return -1;
	}

	/**
	 * Legacy kinds 1, 2 and 3 are answered by QuarotiaDatabase, with set 0 treated as set 1. Kind
	 * 0 and unknown IDs fall through to the database: first configKey, then settingsFileName, then
	 * the fallback.
	 */
	public static int readIntRecord(long recordId, int setNumber, int roundIndex, int fallback) {
		if (QuarotiaDatabase.legacyMode) {
			int kind = kindOf(recordId);
			if (kind != -1) {
				int index = setNumber == 0 ? 1 : setNumber;
				if (kind == 1 || kind == 2) {
					return QuarotiaDatabase.getSettingValue2(QuarotiaDatabase.getCurrentIndex(), kind, index, roundIndex, true);
				}
				if (kind == 3) {
					return QuarotiaDatabase.getCyclesOfSet(index, true);
				}
			}
		}
		ensureDatabase();
		String value = database.getIndexed(configKey, recordId, setNumber, roundIndex);
		if (value == null && QuarotiaDatabase.settingsFileName != null) {
			value = database.getIndexed(QuarotiaDatabase.settingsFileName, recordId, setNumber, roundIndex);
		}
		// There is no try block here, so a non-numeric stored value throws NumberFormatException
		// to the caller.
		return value != null ? Integer.valueOf(value) : fallback;
	}

	public static String readStringRecord(long recordId, int setNumber, int roundIndex, String fallback) {
		String value;
		try {
			// In legacy mode this ID is answered with the round count as text (set 0 is read as
			// set 1), without touching the database.
			if (recordId == 1471272917789L && QuarotiaDatabase.legacyMode) {
				return "" + QuarotiaDatabase.getRoundCount(setNumber == 0 ? 1 : setNumber, true);
			}
			ensureDatabase();
			value = database.getIndexed(configKey, recordId, setNumber, roundIndex);
			if (value == null && QuarotiaDatabase.settingsFileName != null) {
				value = database.getIndexed(QuarotiaDatabase.settingsFileName, recordId, setNumber, roundIndex);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
			return fallback;
		}
		return value != null ? value : fallback;
	}

	/**
	 * Returns the trimmed first line of the record file. The result is null when the file is
	 * missing or empty, or when an error is logged.
	 */
	public static String readLineRecord(long recordId) {
		String firstLine = null;
		try {
			File record = getRecordFile(recordId);
			if (record.exists()) {
				BufferedReader reader = new BufferedReader(new FileReader(record));
				firstLine = reader.readLine();
				reader.close();
				if (firstLine != null) {
					firstLine = firstLine.trim();
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return firstLine;
	}
	
	public static int readIntRecordOr(long recordId, int fallback) {
		try {
			// There is no ensureDatabase call here, so a null database throws; the error is logged
			// and the fallback is returned.
			String value = database.getString(configKey, recordId);
			if (value == null && QuarotiaDatabase.settingsFileName != null) {
				value = database.getString(QuarotiaDatabase.settingsFileName, recordId);
			}
			return value != null ? Integer.valueOf(value) : fallback;
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return fallback;
	}

	public static CacheDatabase getDatabase() {
		return database;
	}
		
	/**
	 * Maps the label to its preference key and reads an int, with defaultValue as the default.
	 * Example: R.string.workout with nothing stored gives 20. A label outside this chain leaves
	 * key null.
	 */
	public static int getDefaultTime(int labelId) {
		String key = null;
		if(labelId == R.string.workout){
			key = "2131165240_key";
		} else if(labelId == R.string.preparation){
			key = "2131165236_key";
		} else if(labelId == R.string.rest){
			key = "2131165237_key";
		} else if(labelId == R.string.between_tabatas_rest){
			key = "2131165238_key";
		}  else if(labelId == R.string.cycles){
			key = "2131165245_key";
		}  else if(labelId == R.string.tabatas){
			key = "2131165248_key";
		} else if(labelId == R.string.rate_this_app){
			key = "2131165289_key";
		} else if(labelId == R.id.bmi_unit){
			key = "2131296301_key";
		} else if(labelId == R.id.last_weight){
			key = "2131296303_key";
		}  else if(labelId == R.id.last_feet){
			key = "2131296304_key";
		}  else if(labelId == R.id.last_inche){
			key = "2131296305_key";
		}  else if(labelId == R.id.last_goal){
			key = "2131296306_key";
		} else if(labelId == R.id.last_height){
			key = "2131296302_key";
		} else if(labelId == R.id.last_goal_bmi){
			key = "2131296320_key";
		} else if(labelId == R.id.last_goal_bfp){
			key = "2131296321_key";
		} else if(labelId == R.id.last_bmi){
			key = "2131296322_key";
		} else if(labelId == R.id.last_fat){
			key = "2131296323_key";
		}
		try {
			return preferences.getInt(key, defaultValue(labelId));
		} catch (Exception e) {
			return defaultValue(labelId);
		}
	}
	
	public static int getPreferenceInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}
	
	/**
	 * Computes 1 - ln(100 - v) / ln(100) from the stored v, which defaults to 99. Examples: v=99
	 * gives ln 1 = 0, so 1; v=90 gives ln 10 / ln 100 = 0.5, so 0.5; v=0 gives 0. Math.log does
	 * not throw, so v=100 gives infinity and v>100 gives NaN.
	 */
	public static float computeFactor(String key) {
		try {
			final double n = Math.log(100 - Preferences.system().readInt(key, 99));
			final double m = Math.log(100.0);
			return  1 - (float)(n / m);
		} catch (Exception e) {
			ErrorLogger.log(e);
			return 1;
		}
	}

	public static boolean hasFlag(long recordId) {
		try {
			// In legacy mode this ID is answered by isSoundOn instead of the database.
			if (recordId == 1470673470260L && QuarotiaDatabase.legacyMode) {
				return QuarotiaDatabase.isSoundOn();
			}
			ensureDatabase();
			return database.hasValue(configKey, recordId);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return false;
	}

	public static boolean recordExists(long recordId) {
		try {
			// getRecordFile may create the configuration directory as a side effect.
			final File targetFile = getRecordFile(recordId);
			return targetFile.exists();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return false;
	}
	
	public static void removePreference(String key) {
		try {
			final SharedPreferences.Editor edit = preferences.edit();
			edit.remove(key);
			edit.apply();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Replaces the database when it is null or its underlying database reports closed. If the
	 * check throws, the current instance stays.
	 */
	private static void ensureDatabase() {
		try {
			if (database == null || !database.getDatabase().isOpen()) {
				database = new CacheDatabase();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	public static File getRecordFile(long recordId) {
		// When configKey is unset, the current setting's name is stored into it, which also
		// affects later database calls.
		if (configKey == null) {
			configKey = QuarotiaDatabase.getSettingName(QuarotiaDatabase.getCurrentIndex());
		}
		File configDir = new File(BaseScreen.getDirectorySafe("conf_20160715"), configKey);
		// Directory choice: the configKey folder if it exists, else the settingsFileName folder if
		// that exists, else the configKey folder is created. mkdir creates only the last level, so
		// the parent from getDirectorySafe must already exist.
		if (!configDir.exists()) {
			if (QuarotiaDatabase.settingsFileName != null) {
				File legacyDir = new File(BaseScreen.getDirectorySafe("conf_20160715"), QuarotiaDatabase.settingsFileName);
				if (legacyDir.exists()) {
					configDir = legacyDir;
				}
			}
			if (!configDir.exists()) {
				configDir.mkdir();
			}	
		}
		return new File(configDir, "" + recordId);
	}
	
	/**
	 * Overwrites the file with value, not appending. A null value deletes the file and returns
	 * null, as does any failure.
	 */
	public static File writeRecord(long recordId, String value) {
		try {
			File file = getRecordFile(recordId);
			if (value != null) {
				BufferedWriter writer = new BufferedWriter(new FileWriter(file, false));
				writer.write(value);
				writer.close();
				return file;
			} else {
				file.delete();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return null;
	}
	
	/**
	 * A set flag is stored as "1", and a cleared flag is removed rather than stored as "0", which
	 * matches hasFlag's hasValue check. The write order is configKey, then the legacy hook, then
	 * the mirror.
	 */
	public static void recordFlag(long recordId, boolean on) {
		try {
			if (on) {
				database.save(configKey, recordId, "1");
			} else {
				database.remove(configKey, recordId);
			}
			if (recordId == 1470673470260L && QuarotiaDatabase.legacyMode) {
				QuarotiaDatabase.setCoolEnabled(on);
			}
			if (QuarotiaDatabase.settingsFileName != null) {
				if (on) {
					database.save(QuarotiaDatabase.settingsFileName, recordId, "1");
				} else {
					database.remove(QuarotiaDatabase.settingsFileName, recordId);
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	public static void recordEvent(long recordId, int setNumber, int roundIndex, String value) {
		try {
			// The legacy hook runs before the database writes. For two IDs Integer.parseInt(value)
			// throws on null or non-numeric text; the catch then skips the database writes too.
			if (QuarotiaDatabase.legacyMode) {
				int index = setNumber == 0 ? 1 : setNumber;
				if (recordId == 1470669549595L) {
					// Receives the raw setNumber, not the index with 0 mapped to 1.
					QuarotiaDatabase.setOptionalNote(setNumber, roundIndex, value);
				} else if (recordId == 1471272917789L) {
					QuarotiaDatabase.setRoundsFlag(index, true, Integer.parseInt(value));
				} else if (recordId == 1470744000032L) {
					QuarotiaDatabase.setTimer(index, Integer.parseInt(value), true);
				}
			}
			if (value == null) {
				database.removeIndexed(configKey, recordId, setNumber, roundIndex);
			} else {
				database.saveIndexed(configKey, recordId, setNumber, roundIndex, value);
			}
			if (QuarotiaDatabase.settingsFileName != null) {
				if (value == null) {
					database.removeIndexed(QuarotiaDatabase.settingsFileName, recordId, setNumber, roundIndex);
				} else {
					database.saveIndexed(QuarotiaDatabase.settingsFileName, recordId, setNumber, roundIndex, value);
				}
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	public static void recordValue(long recordId, int setNumber, int roundIndex, int value) {
		try {
			if (QuarotiaDatabase.legacyMode) {
				int kind = kindOf(recordId);
				int index = setNumber == 0 ? 1 : setNumber;
				if (kind == 1 || kind == 2) {
					QuarotiaDatabase.setRoundFlag(kind, index, roundIndex, true, value);
				} else if (kind == 0) {
					QuarotiaDatabase.setRoundsFlag(index, true, value);
				} else if (kind == 3) {
					// Kind 3 always writes round 1 in legacy mode, whatever roundIndex is.
					QuarotiaDatabase.setRoundFlag(kind, index, 1, true, value);
				}
			}
			ensureDatabase();
			database.saveIndexed(configKey, recordId, setNumber, roundIndex, "" + value);
			if (QuarotiaDatabase.settingsFileName != null) {
				database.saveIndexed(QuarotiaDatabase.settingsFileName, recordId, setNumber, roundIndex, "" + value);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	public static void recordIntValue(long recordId, int value) {
		try {
			// Like recordNumber, this has no ensureDatabase call, so a null database is only
			// logged and nothing is written.
			database.save(configKey, recordId, "" + value);
			if (QuarotiaDatabase.settingsFileName != null) {
				database.save(QuarotiaDatabase.settingsFileName, recordId, "" + value);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	public static void recordNumber(long recordId, int setNumber, int roundIndex, int value) {
		try {
			database.saveIndexed(configKey, recordId, setNumber, roundIndex, "" + value);
			if (QuarotiaDatabase.settingsFileName != null) {
				database.saveIndexed(QuarotiaDatabase.settingsFileName, recordId, setNumber, roundIndex, "" + value);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
	
	public static String loadCurrentSettingName() {
		// Reads the same key that loadConfig reads from sys.config, but through
		// Preferences.system().
		return Preferences.system().getString("current_settting_quarotia", null);
	}
}
