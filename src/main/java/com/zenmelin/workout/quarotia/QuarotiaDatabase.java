/*
 * Static data layer for a workout interval timer: nearly every setting, per-phase duration and
 * flag, spoken cue, color, calendar note and photo list is a text value in one SQLite table keyed
 * by (k, i, t, k2). initialize or open sets the static database handle; most reads end in
 * queryValue, which fetches one row by all four key columns, and most writes in saveSetting2,
 * which finds the rowid and then inserts or updates v. Per-setting rows use currentSettingId as
 * owner and table 1, with packKey folding phase type, set and cycle into k2. legacyMode, set by
 * loadMode, switches many methods between two storage layouts. Errors are logged and become
 * default results.
 */
package com.zenmelin.workout.quarotia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.speech.tts.TextToSpeech;
import android.util.SparseArray;

import advanced.cycle.AdvancedUtils;

import app.alert.TextSpeaker;
import app.alert.TrackState;
import app.calendar.CorruptionHandler;
import app.calendar2.DailyDatabase;
import app.list2.ListLiteHelper;
import app.screens2.RowSelection;
import app.ui2.ErrorLogger;
import app.ui2.Preferences;
import app.ui2.StringStore;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

// All data lives in one table t: k = key, i = owner id, t = table kind, v = value, k2 = sub key.
public class QuarotiaDatabase extends SQLiteOpenHelper {
    /**
     * Display name of the selected setting. setCurrentSetting and loadSettings set it, and
     * loadSettings falls back to getSettingName when no name row exists under key 2641864.
     */
    static String currentSettingName;
    /**
     * Only ever set to true in this class, by checkFlag when the key-1 row of table 2 holds 1;
     * nothing here sets it back to false.
     */
    public static boolean featureUnlocked;
    /**
     * Shared writable handle behind every static query and write. It stays null until the
     * constructor, initialize or open runs; before that, most methods catch the resulting
     * exception and return their default.
     */
    static SQLiteDatabase database;
    /**
     * Helper object made by initialize and open and cleared by closeDatabase. getPlayer,
     * stopPlayer and isPlaying keep the player on it, so they need it to be set.
     */
    static QuarotiaDatabase instance;
    /**
     * Owner id (column i) that scopes almost every per-setting read and write. setCurrentSetting
     * and loadSettings change it; selectSetting also persists it.
     */
    static int currentSettingId;
    /**
     * Side output of queryLongAndText: the v column of the last row it matched, or null after a
     * miss. The speech methods read it right after a lookup, so any other lookup in between
     * replaces it.
     */
    private static String lastRowValue;
    /**
     * Set by setNewUi and loadNewUi. In legacy mode isCoolDownEnabled combines it with isSoundOn
     * to pick the advanced sub key.
     */
    public static boolean newUi;
    /**
     * Computed by loadMode. When true, many getters and setters use the key-9142046 rows packed by
     * packKey and the key-100 name rows instead of the per-type rows and preference fallbacks.
     */
    public static boolean legacyMode;
    /**
     * loadColors replaces this and secondColor with the key-4275046 rows. The initial values equal
     * loadColor's defaults for index 0 and 1, so reads before loadColors see the same colors.
     */
    public static int firstColor = -14575885;
    public static int secondColor = -1;
    public static int defaultColor = -1;
    public static int accentColor = -15108398;
    /**
     * File name that ListLiteHelper gives for currentSettingId; loadSettingName refreshes it, and
     * getSettingName calls that on every use.
     */
    public static String settingsFileName;
    /**
     * getColors uses this as the second color of key 3636059 when no stored color is found.
     */
    public static int counter;
    /**
     * Created on first use by getPlayer. stopPlayer and isPlaying allow it to be null and then do
     * nothing.
     */
    private ExoPlayer player;

    /**
     * Opens or creates datalite1925.db at schema version 1 with CorruptionHandler as its error
     * handler, and stores the writable handle in the static database field. Building any instance
     * therefore replaces the handle that every static method uses.
     */
    public QuarotiaDatabase(Context context) {
        super(context, "datalite1925.db", null, 1, new CorruptionHandler());
        database = getWritableDatabase();
    }

    /**
     * Pairs with beginTransaction and commit. An exception, such as ending with no open
     * transaction, is logged instead of thrown.
     */
    public static void endTransaction() {
        try {
            database.endTransaction();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Reads a global row: sub key 0 and owner 0, so only the key and table vary. loadMode,
     * loadNewUi and isPending read their flags this way.
     */
    public static String getSetting(int key, int table, String defaultValue) {
        return queryValue(key, 0, 0, table, defaultValue);
    }

    /**
     * Returns k2 of the key-14533864 row in table 14533787 owned by id. Passing Integer.MIN_VALUE
     * makes buildWhere drop the k2 filter. With no row the result is 0.
     */
    public static int getRowK2(int id) {
        return queryInt("select k2" + buildWhere(14533787, 14533864, Integer.MIN_VALUE, id), 0);
    }

    /**
     * Hands the selection's type, set, cycle and advanced flag to getSettingValue2 for the current
     * setting, so it follows that method's chain of fallbacks.
     */
    public static int getCount(RowSelection selection) {
        return getSettingValue2(currentSettingId, selection.type, selection.set, selection.cycle, selection.advanced);
    }

    public static int getTimeStamp() {
        return currentTimeStamp(25955309);
    }

    /**
     * Upserts one row and does nothing when k3, the owner id, is negative. The update flag does
     * two jobs: findRowId then matches on k2, i and t only, ignoring k, and the update also
     * rewrites k. With update true, a row in the same slot with a different packed k is therefore
     * replaced instead of added; saveTimer and saveRound3 rely on this to keep one row per slot.
     */
    public static void saveRow(long k, int k2, int k3, String v, int t, boolean update) {
        if (k3 >= 0) {
            try {
                long rowId = findRowId(k, k2, k3, t, update);
                // A rowid of -1 from findRowId means no matching row or a failed query, so a fresh
                // row is inserted.
                if (rowId == -1L) {
                    SQLiteStatement stmt = database.compileStatement(
                        "INSERT INTO t (k, i, v, t, k2) VALUES (?, ?, ?, ?, ?)");
                    stmt.bindLong(1, k);
                    stmt.bindLong(2, k3);
                    stmt.bindString(3, v);
                    stmt.bindLong(4, t);
                    stmt.bindLong(5, k2);
                    stmt.executeInsert();
                    stmt.close();
                } else if (update) {
                    // rowid comes from the database as a number, so it is joined into the SQL; v
                    // and k are bound as parameters.
                    SQLiteStatement stmt = database.compileStatement("UPDATE t SET v=?,k=? WHERE rowid=" + rowId);
                    stmt.bindLong(2, k);
                    stmt.bindString(1, v);
                    stmt.executeUpdateDelete();
                    stmt.close();
                } else {
                    // Without update, only v changes; k stays as it was, which is the key the
                    // lookup matched on.
                    SQLiteStatement stmt = database.compileStatement("UPDATE t SET v=? WHERE rowid=" + rowId);
                    stmt.bindString(1, v);
                    stmt.executeUpdateDelete();
                    stmt.close();
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * With a name, stores it in table 12260160 only when no row there already holds that exact
     * text (column 0 of queryValues2 is v). An index of -1 takes a new id from currentTimeStamp. A
     * null name deletes the row for index. The return value is the id written, or the index passed
     * in when the name was a duplicate or an error occurred, so a duplicate with index -1 returns
     * -1.
     */
    public static int saveOrCreate(String name, int index) {
        try {
            if (name != null) {
                Cursor cursor = queryValues2();
                if (isUnique(name, cursor, 0)) {
                    int id = index != -1 ? index : currentTimeStamp(12260160);
                    saveSetting2(32744397, 0, id, 12260160, name);
                    index = id;
                }
            } else {
                deleteRow(32744397, 0, index, 12260160);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return index;
    }

    /**
     * Stores value in table 10 with 5241333 as both key and sub key and owner 0.
     */
    public static void setTagValue(int value) {
        setValueInt(5241333, 5241333, 0, 10, value);
    }

    /**
     * Counter in table 10 with key as both k and k2. Example with limit 3: stored values 0, 1 and
     * 2 each return true and step to 1, 2 and 3; at 3 it stores -3 and returns false, and from
     * then on the negative value makes every call return false. A missing row reads as 0. An
     * exception returns true, so the action is allowed when the database fails.
     */
    public static boolean tryConsume(int key, int limit) {
        try {
            int value = getIntValue(key, key, 0, 10, 0);
            if (value >= 0) {
                if (value < limit) {
                    setValueInt(key, key, 0, 10, value + 1);
                    return true;
                }
                setValueInt(key, key, 0, 10, -limit);
                return false;
            }
            return false;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return true;
        }
    }

    /**
     * Only the exact text "1" is true; any other stored text is false, and a missing row gives
     * defaultValue. The parameters pass to queryValue in order, so index is the sub key, type the
     * owner id and flag the table.
     */
    public static boolean getBoolSetting(int key, int index, int type, int flag, boolean defaultValue) {
        String s = queryValue(key, index, type, flag, null);
        return s != null ? "1".equals(s) : defaultValue;
    }

    /**
     * Reads one comma-separated text for the current setting (key 12342796 or 5660042 in table 1)
     * and parses it with parseIdList. A missing row gives an empty list.
     */
    public static List<Integer> getIdList(boolean isTitle) {
        ArrayList<Integer> result = new ArrayList<>();
        int key = isTitle ? 12342796 : 5660042;
        String query = "select v from t where t=1 and i=" + currentSettingId + " and k=" + key;
        String value = queryString(query, null);
        if (value != null) { parseIdList(result, value, ","); }
        return result;
    }

    /**
     * Global flag written by setSpeech. With no row it returns true, unlike the many
     * getBoolSetting calls that default to false.
     */
    public static boolean isEnabled() {
        String value = queryValue(19759437, 0, 0, 10, null);
        return value != null ? "1".equals(value) : true;
    }

    /**
     * Packs month, day and tenths of a second since midnight into one int: (month*100 +
     * day)*1000000 + tenths. Example: 14 March at 01:00:00.5 gives (3*100 + 14)*1000000 + 36005 =
     * 314036005. The tenths stay below 864000, so they never reach the day digits, and the largest
     * result, 1231863999, fits in an int. Two calls within the same tenth of a second return equal
     * values.
     */
    public static int currentTimeStamp(int key) {
        Calendar calendar = Calendar.getInstance();
        long nowMillis = calendar.getTimeInMillis();
        // Calendar field 2 is MONTH, which counts from 0, hence the +1; field 5 is DAY_OF_MONTH.
        int timeValue = (calendar.get(2) + 1) * 100;
        int dayOfMonth = (timeValue + calendar.get(5)) * 1000000;
        // Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND. Zeroing them moves the
        // calendar to local midnight while nowMillis keeps the time read before.
        calendar.set(11, 0);
        calendar.set(12, 0);
        calendar.set(13, 0);
        calendar.set(14, 0);
        return dayOfMonth + (int) ((nowMillis - calendar.getTimeInMillis()) / 100L);
    }

    /**
     * Keeps a single key-26050382 row for the current setting in table 1, with index as both k2
     * and value text. saveUniqueRow collapses duplicates first, and deleteSet removes these rows
     * by k2.
     */
    public static void saveSelection(int index) {
        saveUniqueRow(26050382, index, currentSettingId, 1, "" + index);
    }

    /**
     * Writes a global row in table 6 under key with sub key 0; isPending reads the same row and
     * treats a missing row as set.
     */
    public static void setFlag(int key, int index, boolean flag) {
        saveSetting2(key, 0, 0, 6, flag ? "1" : "0");
    }

    /**
     * A null name deletes the row through saveOrDelete. getDescription reads the same key and
     * table and returns "" when the row is absent.
     */
    public static void saveMeasureName(int id, String name) {
        saveOrDelete(19738225, 0, id, 19736395, name);
    }

    /**
     * Finds the program chained after a setting; -1 means none, and a settingId of -1 means the
     * current setting. Legacy mode reads key 35541138. Otherwise a stored id under key 29934783 is
     * used while that setting still exists. Failing that, the chained file name (key 102) is
     * matched against the settings' key-103 file names, and a match is written back through
     * setNextProgram so the next call takes the first path.
     */
    public static int resolvePage(int settingId) {
        if (legacyMode) {
            return getNextProgramId(settingId == -1 ? currentSettingId : settingId);
        }
        int programId = getIntValue(29934783, 0, settingId == -1 ? currentSettingId : settingId, 1, -1);
        if (programId != -1 && settingExists(programId)) {
            return programId;
        }
        if (settingId == -1) {
            settingId = currentSettingId;
        }
        // settingId was replaced by the current id above, so this and setNextProgram below act on
        // the same owner as the first read.
        String fileName = queryValue(102, 0, settingId, 1, null);
        if (fileName != null) {
            int found = findSettingByFile(fileName);
            if (found != -1) {
                setNextProgram(settingId, getSettingName(settingId), found, fileName);
                return found;
            }
        }
        return -1;
    }

    /**
     * Reads several keys of one (sub key, owner, table) group in one query and returns their
     * values in the order of keys; keys without a row keep defaultValue. With an empty keys array
     * the where clause begins with "null and", which matches no row, so all defaults come back.
     */
    public static String[] queryValues(int[] keys, int subKey, int id, int table, String defaultValue) {
        int count = keys.length;
        String[] values = new String[count];
        Arrays.fill(values, defaultValue);
        try {
            StringBuilder where = null;
            for (int key : keys) {
                if (where == null) {
                    where = new StringBuilder(" (k=");
                } else {
                    where.append(" or k=");
                }
                where.append(key);
            }
            // The or-chain is closed in parentheses so that the i, t and k2 filters apply to every
            // key and not only the last one.
            if (where != null) {
                where.append(")");
            }
            Cursor cursor = database.rawQueryWithFactory(null,
                "select v, k from t where " + where + " and i=" + id + " and t=" + table + " and k2=" + subKey,
                null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int rowKey = cursor.getInt(1);
                    int index = 0;
                    // A key listed twice gets its value only at its first position, because the
                    // inner loop breaks at the first match.
                    for (int key : keys) {
                        if (key == rowKey) {
                            if (index < count) {
                                values[index] = cursor.getString(0);
                            }
                            break;
                        }
                        index++;
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return values;
    }

    /**
     * Key 12342796 list; getInactiveIds reads the key-5660042 list the same way.
     */
    public static List<Integer> getActiveIds() {
        return getIdList(true);
    }

    /**
     * Reads the name stored by saveMeasureName for one measure, or "" when there is none.
     */
    public static String getDescription(int index) {
        return queryValue(19738225, 0, index, 19736395, "");
    }

    /**
     * Maps speech types to phase types: 1 to 0, 2 to 1, 3, 7 and 9 to 2, 5 to 5, 6 to 6 and 8 to
     * 3. Type 4 and every other value give -1.
     */
    public static int toPhaseType(int speechType) {
        switch (speechType) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
            case 7:
            case 9:
                return 2;
            case 5:
                return 5;
            case 6:
                return 6;
            case 8:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Trims the name and saves it under key 25955505 in table 25955309 for index only if no row
     * there already has that exact text (column 1 of queryNames is v). Empty names and duplicates
     * are dropped with no error. The row of index itself counts too, so saving an unchanged name
     * again writes nothing.
     */
    public static void saveName(int index, String name) {
        String trimmed = trimOrEmpty(name);
        if (!trimmed.isEmpty() && isUnique(trimmed, queryNames(), 1)) {
            saveValue(25955505, index, 25955309, trimmed);
        }
    }

    /**
     * Writes the key-9142046 value for type 0 with cycle 1. For sets above 1 it also writes type
     * 5, keeping the 0/5 mirror used by the other phase writers.
     */
    public static void setRoundsFlag(int set, boolean advanced, int value) {
        setRoundFlag(0, set, 1, advanced, value);
        if (set > 1) {
            setRoundFlag(5, set, 1, advanced, value);
        }
    }

    /**
     * isEnabled reads this flag back, defaulting to true when absent.
     */
    public static void setSpeech(boolean flag) {
        saveGlobal(19759437, 10, flag ? "1" : "0");
    }

    /**
     * Removes every key-14156818 row of the current setting in table 1, whatever its sub key;
     * setPageRest writes them one sub key at a time.
     */
    public static void clearRound() {
        deleteByKey(14156818, currentSettingId, 1);
    }

    /**
     * An id of -1 returns 0 without a query. Otherwise the key-26044813 value in table 25955309 is
     * read; with no row, the cycle count of set 1 for the current setting is returned, with
     * isSoundOn as the advanced flag.
     */
    public static int getOrCreatePageId(int id) {
        if (id != -1) {
            int value = getSettingInt(26044813, id, 25955309, -1);
            return value == -1 ? getCyclesOfSet(1, isSoundOn()) : value;
        }
        return 0;
    }

    /**
     * Refreshes settingsFileName as a side effect, then returns the key-20743330 text of the
     * setting in table 14533787. With no row the id itself comes back as text, for example "17".
     */
    public static String getSettingName(int settingId) {
        loadSettingName();
        return queryString("select v" + buildWhere(14533787, 20743330, Integer.MIN_VALUE, settingId), "" + settingId);
    }

    /**
     * The answer is cached per setting under 30836259. setSound must be called when set
     * names change, or the cached answer stays. Errors return false without caching.
     */
    public static boolean ensureSetDefined() {
        try {
            // A cached "0" or "1" short-circuits the scan below, so later changes to set names are
            // seen only after setSound rewrites the cache.
            String cached = getStringSetting(30836259, currentSettingId, 1, null);
            if (cached != null) {
                return cached.equals("1");
            }
            int sets = getSetCount();
            boolean found = false;
            // Sets are numbered from 1. getSetName returns -1 for a set without a resolvable name,
            // so the loop stops at the first named set; getSetName may also migrate that set's
            // rows as it reads them.
            for (int set = 1; set <= sets; set++) {
                if (getSetName(set) != -1) {
                    found = true;
                    break;
                }
            }
            saveValue(30836259, currentSettingId, 1, found ? "1" : "0");
            return found;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return false;
        }
    }

    /**
     * Null and unparseable text both give defaultValue, with nothing logged; Integer.parseInt
     * rejects surrounding spaces and decimals such as "1.5".
     */
    public static int parseIntOr(String value, int defaultValue) {
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Writes key 26044813 for owner key in table 25955309, the row getOrCreatePageId reads.
     */
    public static void setRest(int key, int value) {
        setIntSetting(26044813, key, 25955309, value);
    }

    /**
     * Saves value under key 14533864 with sub key index in table 14533787 for owner key. With
     * hasNote it also stores note as the icon, passing the key as text for the preferences name,
     * and copies value into the key-100 row.
     */
    public static void saveEntry(int key, int index, String value, String note, boolean hasNote) {
        try {
            saveSetting2(14533864, index, key, 14533787, value);
            if (hasNote) {
                saveIcon(key, note, "" + key);
                setNoteRow(key, value);
            }
        } catch (Exception e) { ErrorLogger.logException(e); }
    }

    /**
     * Joins formatSet and formatReps with " / ".
     */
    public static String describeSetReps(int set, int reps) {
        return formatSet(set) + " / " + formatReps(reps);
    }

    /**
     * -1 asks for a lookup by name; any other id is returned as is.
     */
    public static int resolveNameId(int id, String name) {
        return id == -1 ? findNameId(name) : id;
    }

    public static List<Integer> getInactiveIds() {
        return getIdList(false);
    }

    /**
     * Reads the flag setNameMarked writes (key 29637678, owner id, table 25955309); a missing row
     * is false.
     */
    public static boolean isNameMarked(int id) {
        return getBoolSetting(29637678, 0, id, 25955309, false);
    }

    /**
     * Legacy mode reads the type-0 duration through getPreparationFor with set 0 and advanced off;
     * otherwise the per-type default for type 0.
     */
    public static int getStartSetting() {
        if (legacyMode) {
            return getPreparationFor(0, false);
        }
        return getPhaseDefault(0, currentSettingId);
    }

    /**
     * Adds a line to the newline-separated text under key 29470687. A missing row starts the text
     * with line alone, so there is no leading newline. removeLine and saveLines edit the same
     * rows.
     */
    public static void appendNote(int id, int subKey, String line) {
        try {
            String existing = getLines(id, subKey);
            saveSetting2(29470687, subKey, id, 25955309, existing != null ? existing + "\n" + line : line);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Writes the name id under key 29648468 for the given sub key. When key is 0, the shared
     * entry, it also copies the value to every set from 1 to getMaxSets; with 3 sets,
     * setAllSets(0, 7) writes sub keys 0, 1, 2 and 3.
     */
    public static void setAllSets(int key, int value) {
        try {
            setValueInt(29648468, key, currentSettingId, 1, value);
            if (key == 0) {
                int max = getMaxSets();
                for (int i = 1; i <= max; i++) {
                    setValueInt(29648468, i, currentSettingId, 1, value);
                }
            }
        } catch (Exception e) { ErrorLogger.logException(e); }
    }

    /**
     * Number of sets from the type-4 slot, with isSoundOn as the advanced flag. getSettingValue2
     * ends with getDefaultDuration, so the result is 1 when nothing is stored.
     */
    public static int getSetCount() {
        return getSettingValue2(currentSettingId, 4, 0, 0, isSoundOn());
    }

    /**
     * Scans the name rows newest k2 first and returns the owner id of the first exact match, so
     * among duplicates the highest k2 wins. Null, no match and errors give -1.
     */
    public static int findNameId(String name) {
        int id = -1;
        if (name != null) {
            try {
                Cursor cursor = queryNames();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        if (name.equals(cursor.getString(1))) {
                            id = cursor.getInt(0);
                            break;
                        }
                    }
                    cursor.close();
                    return id;
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
        return id;
    }

    public static int findIdByName(String name) { return findNameId(name); }

    /**
     * Picks which profile (key 33075124 in table 17636570) the current setting uses. If the stored
     * choice (key 17560553, default 1) has a profile, it is returned. A missing choice other than
     * 1 gives 1 when profile 1 exists, else 0. A missing choice of 1 gives 0 when profile 0
     * exists; otherwise profiles 0 and 1 are created from the none and default strings and 1 is
     * returned.
     */
    public static int getDefaultId() {
        int settingId = currentSettingId;
        int result = 0;
        int selected = getIntValue(17560553, 0, settingId, 1, 1);
        if (getProfileName(selected) == null) {
            if (selected != 1) {
                if (getProfileName(1) != null) {
                    result = 1;
                }
                return result;
            }
            if (getProfileName(0) != null) {
                return result;
            }
            setNote(BaseScreen.getString2(R.string.none), 0);
            setNote(BaseScreen.getString2(R.string.default_str), 1);
        }
        result = selected;
        return result;
    }

    /**
     * True when the current setting has a table-1 row for key at sub key index, whatever its text.
     */
    public static boolean hasEntry(int key, int index) {
        return getSettingValue(key, index, false) != null;
    }

    /**
     * Type 0 with cycle 1 of the given set for owner id, the same slot getPreparationFor reads for
     * the current setting.
     */
    public static int getCounterValue(int id, int set, boolean advanced) {
        return getSettingValue2(id, 0, set, 1, advanced);
    }

    public static int getCountValue(int id, int set, boolean advanced) { return getCounterValue(id, set, advanced); }

    /**
     * getCycleSetting reads this value back, with -3 when absent.
     */
    public static void setPageSetting(int id, int mode) {
        setValueInt(30033243, 0, id, 25955309, mode);
    }

    /**
     * A zero value is not stored; it deletes the row, so readers fall back to their own default.
     * getColors reads these rows (k2 0 to 2) as colors for owner key.
     */
    public static void setCounterValue(int key, int index, int value) {
        if (value != 0) {
            setValueInt(3778071, index, key, 1, value);
        } else {
            deleteRow(3778071, index, key, 1);
        }
    }

    /**
     * Set count for owner id through the type-4 slot, like getSetCount but with the caller's
     * advanced flag.
     */
    public static int getSetValue(int id, boolean advanced) {
        return getSettingValue2(id, 4, 0, 0, advanced);
    }

    public static int getCycleSetting(int id) {
        return getIntValue(30033243, 0, id, 25955309, -3);
    }

    /**
     * Reads a table-1 row of owner id at key and sub key; null when absent.
     */
    public static String getSettingValueFor(int key, int subKey, int id, boolean advanced) {
        return queryValue(key, subKey, id, 1, null);
    }

    public static boolean isCoolEnabled() {
        return isCoolDownEnabled(currentSettingId);
    }

    /**
     * Type 0 with cycle 1 of the given set for the current setting, following getSettingValue2's
     * fallbacks.
     */
    public static int getPreparationFor(int set, boolean advanced) {
        return getSettingValue2(currentSettingId, 0, set, 1, advanced);
    }

    public static int getRoundCount(int set, boolean advanced) { return getPreparationFor(set, advanced); }

    /**
     * Stores the text under key 7976338 with the day of month as sub key and the month key as
     * owner; getNotes reads it back by day. Null is stored as empty text.
     */
    public static void saveCalendarNote(Calendar calendar, String value) {
        int year = calendar.get(1);
        int month = calendar.get(2);
        saveSetting2(7976338, calendar.get(5), BaseScreen.monthKey(year, month), 8356051, value == null ? "" : value);
    }

    /**
     * A null, empty or blank title deletes the row instead of saving an empty one.
     */
    private static void saveTitle(String title, boolean isTitle) {
        try {
            String trimmed = trimString(title);
            int key = isTitle ? 12342796 : 5660042;
            if (trimmed.isEmpty()) {
                deleteRow(key, 0, currentSettingId, 1);
            } else {
                saveSetting2(key, 0, currentSettingId, 1, trimmed);
            }
        } catch (Exception e) { ErrorLogger.logException(e); }
    }

    public static int getSetCountMode(boolean advanced) {
        return getSettingValue2(currentSettingId, 4, 0, 0, advanced);
    }

    public static int getSetRounds(boolean advanced) { return getSetCountMode(advanced); }

    /**
     * Reads from a table number built by tableFor; set is the sub key. Example: tableFor(2, true,
     * 3) = 1 + (2 << 16) + (3 << 24) = 50462721. A stored -1 and a missing row both return
     * defaultValue.
     */
    public static int getTableValue(int set, int key, int type, int column, int defaultValue, boolean advanced) {
        int value = getIntValue(key, set, currentSettingId, tableFor(type, advanced, column), -1);
        return value != -1 ? value : defaultValue;
    }

    /**
     * -1 returns the none string. Otherwise the name row of that index, or "" when missing.
     */
    public static String getNameOf(int index) {
        if (index != -1) {
            return queryString("select v from t where t=25955309 and k=25955505 and i=" + index, "");
        }
        return BaseScreen.getString2(R.string.none);
    }

    public static String getSettingValue(int key, int subKey, boolean advanced) {
        return getSettingValueFor(key, subKey, currentSettingId, advanced);
    }

    /**
     * Legacy mode reads key 15378073 at sub key packKey(6, 0, 0, newUi && isSoundOn()), which is 6
     * when not advanced and 100000006 when advanced. Otherwise the key-8 row written by
     * setCoolDown is used, then the cool0805eanble preference.
     */
    public static boolean isCoolDownEnabled(int key) {
        if (legacyMode) {
            return getBoolSetting(15378073, packKey(6, 0, 0, newUi && isSoundOn()), key, 1, false);
        }
        int val = getSettingInt(8, key == -1 ? currentSettingId : key, 1, -1);
        if (val != -1) { return val == 1; }
        beforeLegacyRead();
        return QuarotiaSettings.getPreferenceBoolean("cool0805eanble");
    }

    /**
     * Full start-up: opens the helper, points StringStore at the same handle, then runs loadMode
     * and loadColors so legacyMode and the colors match the stored rows. Errors are logged and
     * leave the fields as they were.
     */
    public static void initialize(Context context) {
        try {
            instance = new QuarotiaDatabase(context.getApplicationContext());
            database = instance.getWritableDatabase();
            StringStore.init(database, context.getApplicationContext());
            loadMode();
            loadColors();
        } catch (Exception e) { ErrorLogger.logException(e); }
    }

    /**
     * Writes key 9123860, the row isSoundOn and isSoundOnFor read, so this switch also decides the
     * advanced flag that many readers here pass on.
     */
    public static void setCoolEnabled(boolean enabled) {
        saveSetting2(9123860, 0, currentSettingId, 1, enabled ? "1" : "0");
    }

    public static void setTitle(String title) {
        saveTitle(title, true);
    }

    /**
     * The larger of the set counts read with isSoundOn and with advanced forced on, so loops over
     * sets reach the last set in both layouts.
     */
    public static int getMaxSets() {
        return Math.max(getSetCount(), getSetCountMode(true));
    }

    /**
     * Builds the from/where tail of a query; Integer.MIN_VALUE in i2, i3 or i4 drops that filter,
     * while the table filter is always present. Example: buildWhere(14533787, 14533864,
     * Integer.MIN_VALUE, 5) gives " from t where t=14533787 and k=14533864 and i=5".
     */
    private static String buildWhere(int i, int i2, int i3, int i4) {
        StringBuilder sb = new StringBuilder(" from t where t=" + i);
        if (i2 != Integer.MIN_VALUE) { sb.append(" and k=").append(i2); }
        if (i3 != Integer.MIN_VALUE) { sb.append(" and k2=").append(i3); }
        if (i4 != Integer.MIN_VALUE) { sb.append(" and i=").append(i4); }
        return sb.toString();
    }

    /**
     * Key-26050382 rows of owner key in table 25955309, highest k2 first. The caller owns the
     * cursor and must close it.
     */
    public static Cursor queryEntries(int key) {
        return database.rawQueryWithFactory(null,
            "select v, k2 from t where t=25955309 and k=26050382 and i=" + key + " order by k2 desc", null, null, null);
    }

    /**
     * Reads the value setCountdown stores for sub key key; -1 or no row gives index.
     */
    public static int getOrDefaultInt(int key, int index) {
        int val = getIntValue(23156698, key, 0, 10, -1);
        return val != -1 ? val : index;
    }

    /**
     * Reads the flag setSpeechEnabled writes (key 14262030); false when absent.
     */
    public static boolean isRestEnabled() {
        return getBoolSetting(14262030, 0, currentSettingId, 1, false);
    }

    /**
     * Same opening steps as initialize without loadMode and loadColors, so legacyMode and the
     * colors keep their current values.
     */
    public static void open(Context context) {
        try {
            instance = new QuarotiaDatabase(context.getApplicationContext());
            database = instance.getWritableDatabase();
            StringStore.init(database, context.getApplicationContext());
        } catch (Exception e) { ErrorLogger.logException(e); }
    }

    /**
     * Updates the field at once and the global row in table 10 that loadNewUi reads.
     */
    public static void setNewUi(boolean enabled) {
        newUi = enabled;
        saveGlobal(19835640, 10, enabled ? "1" : "0");
    }

    public static void setSubtitle(String subtitle) {
        saveTitle(subtitle, false);
    }

    public static String formatSet(int set) {
        return BaseScreen.getString2(R.string.set) + " " + set;
    }

    /**
     * Legacy mode returns the type-6 slot of the setting with isSoundOn as the advanced flag,
     * ending at 10 from getDefaultDuration. Otherwise the key-6 row (written by setRestTime
     * outside legacy mode), then the cool0805down preference, then 0.
     */
    public static int getDownTime(int id) {
        if (legacyMode) {
            return getSettingValue2(id == -1 ? currentSettingId : id, 6, 0, 0, isSoundOn());
        }
        int value = getSettingInt(6, id == -1 ? currentSettingId : id, 1, -1);
        if (value != -1) {
            return value;
        }
        beforeLegacyRead();
        return QuarotiaSettings.getPreferenceInt("cool0805down", 0);
    }

    /**
     * Text of owner id under key in table 7934682, or "" when absent.
     */
    public static String queryStringByKey(int id, int key) {
        return getStringById(key, id, 7934682, "");
    }

    /**
     * In advanced mode the ^ becomes the set number for types 0 and 5 and the cycle number for
     * other types; otherwise it always becomes 1. Every | then becomes a space. Example: pattern
     * "Cycle|^", type 1, cycle 4, advanced gives "Cycle 4".
     */
    public static String formatCycleLabel(int type, int set, int cycle, boolean advanced) {
        String pattern = getCyclePattern(type, set, cycle, advanced);
        String number;
        if (advanced) {
            number = "" + (type != 0 && type != 5 ? cycle : set);
        } else {
            number = "1";
        }
        return pattern.replace("^", number).replaceAll("\\|", " ");
    }

    /**
     * Reads a table-1 flag of owner id at sub key 0.
     */
    public static boolean isOptionEnabled(int id, int key, boolean defaultValue) {
        return getBoolSetting(key, 0, id, 1, defaultValue);
    }

    /**
     * Runs any SQL and returns column 0 of the first row as an int; no row or an error gives
     * defaultVal.
     */
    public static int queryInt(String sql, int defaultVal) {
        int result = defaultVal;
        try {
            Cursor cursor = database.rawQueryWithFactory(null, sql, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) result = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return result;
    }

    /**
     * Writes the global value under owner 28774152 in table 28638651; getGlobalValue reads the
     * same rows.
     */
    public static void setGlobalFlag(int key, int subKey, boolean on) {
        saveSetting2(key, subKey, 28774152, 28638651, on ? "1" : "0");
    }

    /**
     * Writes key 17560553, which getDefaultId reads as the profile chosen for the current setting.
     */
    public static void setLastRound(int key) {
        setValueInt(17560553, 0, currentSettingId, 1, key);
    }

    /**
     * Key, sub key and owner all equal index in table 10; setLevel writes the same shape, and
     * isUnlocked and isCompleted read it.
     */
    public static int getLevel(int index) {
        return getIntValue(index, index, index, 10, -1);
    }

    /**
     * Restores the selection from global rows in table 4: the id under 26634909 (default -1) and
     * the name under 2641864, with getSettingName as the fallback name. Unlike setCurrentSetting,
     * it does not call QuarotiaSettings.setConfig.
     */
    public static void loadSettings() {
        currentSettingId = getSettingInt(26634909, 0, 4, -1);
        currentSettingName = getStringSetting(2641864, 0, 4, null);
        if (currentSettingName == null) {
            currentSettingName = getSettingName(currentSettingId);
        }
        loadSettingName();
    }

    /**
     * Returns the earliest year among three groups of dated rows, each found by its smallest k2
     * divided by 10000. Example: a smallest k2 of 20190315 with defaultYear 2024 gives 2019. Empty
     * groups read as Integer.MAX_VALUE, whose quotient 214748 is never the minimum against
     * defaultYear; a quotient below 2000 also returns defaultYear.
     */
    public static int getMinTimestamp(int defaultYear) {
        int historyMin = queryInt("select IFNULL(MIN(k2), " + Integer.MAX_VALUE + ") from t where t=7934682 and k=7976282", defaultYear);
        int notesMin = queryInt("select IFNULL(MIN(k2), " + Integer.MAX_VALUE + ") from t where t=8356051 and k=8243058", defaultYear);
        int photosMin = queryInt("select IFNULL(MIN(k2), " + Integer.MAX_VALUE + ") from t where t=8356051 and k=8243069", defaultYear);
        // Both branches give the minimum of the three values: each compares the two smaller
        // candidates with the third.
        int earliest = (historyMin < notesMin ? Math.min(historyMin, photosMin) : Math.min(notesMin, photosMin)) / 10000;
        return earliest >= 2000 ? Math.min(earliest, defaultYear) : defaultYear;
    }

    public static String formatSlot(RowSelection selection) {
        return formatCycleLabel(selection.type, selection.set, selection.cycle, selection.advanced);
    }

    /**
     * Reads key 15541021 through getPhaseFlag with a default of true; saveRound writes it.
     */
    public static boolean isBeepEnabled(int type, int set, int cycle, boolean advanced) {
        return getPhaseFlag(15541021, type, set, cycle, advanced, true);
    }

    /**
     * Runs any SQL and returns column 0 of the first row as text; no row or an error gives
     * defaultVal.
     */
    public static String queryString(String sql, String defaultVal) {
        String result = defaultVal;
        try {
            Cursor cursor = database.rawQueryWithFactory(null, sql, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    result = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return result;
    }

    /**
     * Writes owner 0 in table 7; getSettingStr reads the same key and sub key.
     */
    public static void setNamedValue(int key, String value, int subKey) {
        saveSetting2(key, subKey, 0, 7, value);
    }

    public static void setCurrentFlag(int key, int subKey, boolean on) {
        saveSetting2(key, subKey, currentSettingId, 1, on ? "1" : "0");
    }

    public static void setLevel(int key, int value) {
        setValueInt(key, key, key, 10, value);
    }

    /**
     * Changes only memory and QuarotiaSettings. selectSetting is the call that also persists the
     * choice.
     */
    public static void setCurrentSetting(int i) {
        currentSettingId = i;
        // getSettingName also refreshes settingsFileName.
        currentSettingName = getSettingName(i);
        QuarotiaSettings.setConfig(currentSettingName);
    }

    /**
     * A custom label stored in table 7 wins. Otherwise the all_argument string is filled with
     * StringStore text 4 for key 32462782 and text 3 for any other key. Any error returns null.
     */
    public static String getAllLabel(int key) {
        try {
            String label = getSetting(key, 7, null);
            if (label == null) {
                int count = key == 32462782 ? 4 : 3;
                return BaseScreen.activity.getString(R.string.all_argument, StringStore.lookupText(count));
            }
            return label;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return null;
        }
    }

    /**
     * Collects the ids saveRowId stores (key 30271586, table 30271491) as longs; duplicates
     * collapse in the set.
     */
    public static Set<Long> getSavedIds() {
        Set<Long> result = new HashSet<>();
        try {
            Cursor cursor = database.rawQueryWithFactory(null,
                "select v from t where i=0 and k2=0 and k=30271586 and t=30271491", null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    result.add(Long.valueOf(cursor.getString(0)));
                }
                cursor.close();
            }
        } catch (Exception e) { ErrorLogger.logException(e); }
        return result;
    }

    public static boolean isSlotEnabled(RowSelection selection) {
        return isBeepEnabled(selection.type, selection.set, selection.cycle, selection.advanced);
    }

    /**
     * Every key-26050382 row of table 25955309, across all owners. The caller must close the
     * cursor.
     */
    public static Cursor queryCustomSets() {
        return database.rawQueryWithFactory(null, "select v from t where k=26050382 and t=25955309", null, null, null);
    }

    /**
     * Trims the note and stores it in table 7 with a ^ mark, "abc^" when append is true and "^abc"
     * otherwise; blank notes are ignored. Because saveRow runs with update true, the match is on
     * sub key 0, owner 0 and table 7 alone, so an existing row there is rewritten with this key
     * and text whatever its key was.
     */
    public static void addNote(int key, String note, boolean append) {
        if (note != null) {
            try {
                note = note.trim();
                if (note.length() > 0) {
                    saveRow(key, 0, 0, append ? note + "^" : "^" + note, 7, true);
                }
            } catch (Exception e) { ErrorLogger.logException(e); }
        }
    }

    /**
     * getOrDefaultInt reads this value back for sub key subKey.
     */
    public static void setCountdown(int subKey, int value) {
        setValueInt(23156698, subKey, 0, 10, value);
    }

    /**
     * legacyMode ends up true only when the 14738634 flag holds "1" and isLegacyAllowed() is
     * false. setRound2 stores 1 there and disableFeature stores -1.
     */
    public static void loadMode() {
        legacyMode = false;
        String mode = getSetting(14738634, 2, null);
        // Only the exact text "1" can turn the mode on; a missing row or the -1 that
        // disableFeature stores leaves it off.
        if (mode != null && mode.equals("1")) {
            legacyMode = true;
            if (isLegacyAllowed()) { legacyMode = false; }
        }
    }

    /**
     * Reads the value setGlobalFlag or setGlobalInt stores under owner 28774152.
     */
    public static String getGlobalValue(int key, int subKey) {
        return queryValue(key, subKey, 28774152, 28638651, null);
    }

    /**
     * Type 5 with cycle 0 of the given set for owner id.
     */
    public static int getSetting5(int id, int set, boolean advanced) {
        return getSettingValue2(id, 5, set, 0, advanced);
    }

    /**
     * A missing row (-1 as default) counts as unlocked, as does any positive value; 0 and other
     * negatives are locked.
     */
    public static boolean isUnlocked(int index) {
        int val = getIntValue(index, index, index, 10, -1);
        return val == -1 || val > 0;
    }

    /**
     * Name rows, newest k2 first: column 0 is the owner id, column 1 the name. The caller must
     * close the cursor; isUnique and findNameId do.
     */
    public static Cursor queryNames() {
        return database.rawQueryWithFactory(null,
            "select i, v from t where t=25955309 and k=25955505 order by k2 desc", null, null, null);
    }

    /**
     * getSetSetting reads this value back from the same key with sub key 29653236 in table 7.
     */
    public static void setSoundValue(int key, int index) {
        setValueInt(key, 29653236, 0, 7, index);
    }

    /**
     * Writes the key-9142046 value for type 3 with the set taken from key, cycle 1 and advanced
     * taken from flag, the slot getCyclesOfSet reads.
     */
    public static void setTimer(int key, int index, boolean flag) {
        setRoundFlag(3, key, 1, flag, index);
    }

    /**
     * Returns the stored flag, true when there is no row, and then always stores "0". The first
     * call for a key therefore returns true and later calls return false until something stores
     * "1" again.
     */
    public static boolean toggleRest(boolean enable) {
        int key = enable ? 1447719 : 1447732;
        boolean previous = getBoolSetting(key, 0, 0, 10, true);
        saveSetting2(key, 0, 0, 10, "0");
        return previous;
    }

    /**
     * The marker row (key 19736395 in table 17567511) is absent only before the first run. That
     * run stores "2" in it and names measures 0 to 2 from the weight, bmi and body_fat strings.
     */
    public static void initDefaults() {
        try {
            if (queryValue(19736395, 0, 0, 17567511, null) == null) {
                saveSetting2(19736395, 0, 0, 17567511, "2");
                saveMeasureName(0, BaseScreen.getString2(R.string.weight));
                saveMeasureName(1, BaseScreen.getString2(R.string.bmi));
                saveMeasureName(2, BaseScreen.getString2(R.string.body_fat));
            }
        } catch (Exception e) { ErrorLogger.logException(e); }
    }

    /**
     * '^' marks where the number goes. The cycle and quarotia patterns put it after the text, and
     * the time-unit patterns put it before the unit word. Example: formatLabel(35357804, 5) turns
     * "^<seconds>" into " 5 <seconds>".
     */
    public static String getLabelPattern(int key) {
        String label = getSetting(key, 7, null);
        if (label == null) {
            String suffix = "^";
            StringBuilder builder = new StringBuilder();
            switch (key) {
                case 28262251:
                    builder.append(BaseScreen.getString2(R.string.cycle));
                    break;
                case 28432051:
                    builder.append(BaseScreen.getString2(R.string.quarotia));
                    break;
                case 35357797:
                    builder.append("^");
                    suffix = BaseScreen.getString2(R.string.second_singular);
                    break;
                case 35357804:
                    builder.append("^");
                    suffix = BaseScreen.getString2(R.string.seconds_plural);
                    break;
                case 35357810:
                    builder.append("^");
                    suffix = BaseScreen.getString2(R.string.minute_singular);
                    break;
                case 35357817:
                    builder.append("^");
                    suffix = BaseScreen.getString2(R.string.minutes_plural);
                    break;
                default:
                    // Any key without its own case gets the text for resource id -1, followed by
                    // ^.
                    builder.append(BaseScreen.getString2(-1));
                    break;
            }
            return builder.append(suffix).toString();
        }
        return label;
    }

    public static String getLabel(int key) { return getLabelPattern(key); }

    /**
     * Type 5 with cycle 0 of the given set for the current setting.
     */
    public static int getBetweenRest(int set, boolean advanced) {
        return getSettingValue2(currentSettingId, 5, set, 0, advanced);
    }

    /**
     * A stored slot value wins, with key as the owner id and index as the type passed to
     * getRawSlot. Without one the default depends on flag: with it, types 1, 4, 5, 6 and 9 are
     * used; without it, types 0, 1 and 2.
     */
    public static boolean isSetUsed(int key, int index, boolean flag) {
        String value = getRawSlot(key, index, flag, 17636067);
        if (value != null) { return value.equals("1"); }
        if (flag) {
            if (index != 1 && index != 6 && index != 4 && index != 9 && index != 5) { return false; }
        } else if (index != 0 && index != 2) {
            if (index != 1) { return false; }
        }
        return true;
    }

    /**
     * Rows of the given table whose k2 is the day key of calendar. The caller must close the
     * cursor.
     */
    public static Cursor queryCalendar(Calendar calendar, int table) {
        return database.rawQueryWithFactory(null,
            "select i, k, k2, v from t where t=" + table + " and k2=" + BaseScreen.calendarDayKey(calendar),
            null, null, null);
    }

    /**
     * Replaces one field of value with bits. Width 4 uses mask 15, 16 uses 65535, any other width
     * 255, and shift -1 means shift = width*index. Example: setBits(0x12A4, 1, 0xF, 4, -1) clears
     * bits 4 to 7 and returns 0x12F4. bits is ORed in without a mask, so it must fit the width.
     */
    public static int setBits(int value, int index, int bits, int width, int shift) {
        int mask;
        if (width != 4) {
            mask = 255;
            if (width != 8 && width == 16) {
                mask = 65535;
            }
        } else {
            mask = 15;
        }
        if (shift == -1) {
            shift = width * index;
        }
        return value & ~((value >> shift & mask) << shift) | bits << shift;
    }

    /**
     * Stores the key-5 row for the current setting and the per-setting preference that
     * getBetweenRestTime falls back on.
     */
    public static void setBetweenRest(int key) {
        setIntSetting(5, currentSettingId, 1, key);
        WorkoutTimer.currentSettings().saveResourceValue(R.string.between_tabatas_rest, key);
    }

    /**
     * Sub key for slot rows: packKey with advanced forced true, set 0 and cycle 1 when not
     * advanced, 0 when advanced. So slotKey(2, false) = 100000102 and slotKey(2, true) =
     * 100000002, which keeps the two variants apart.
     */
    public static int slotKey(int type, boolean advanced) {
        return packKey(type, 0, !advanced ? 1 : 0, true);
    }

    public static int getCurrentIndex() {
        return currentSettingId;
    }

    public static String formatLabel(int key, int number) {
        return getLabelPattern(key).replace("^", " " + number + " ");
    }

    /**
     * Reads the shared value setRoundValue stores (key 17342975, sub key 0, table 15658922).
     * Unparseable text is logged and gives 0, as does a missing row.
     */
    public static int getRoundValue() {
        String value = getDefaultSetting(17342975, 0);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                ErrorLogger.logException(e);
                return 0;
            }
        }
        return 0;
    }

    /**
     * Cool-down (type 6) defaults to off; every other type defaults to on.
     */
    public static boolean isPhaseEnabledFor(int id, int type, int set, int cycle, boolean advanced) {
        return getEnabledFlag(id, 15378073, type, set, cycle, advanced, type != 6);
    }

    /**
     * Counts rows per day for one month: each key-10879359 row's v is a day number and is used as
     * an index into a 32-slot array, so v must be 0 to 31. A bad value throws, is logged, and the
     * counts gathered so far are returned.
     */
    public static int[] getCounts(int year, int month) {
        int[] counts = new int[32];
        try {
            Cursor cursor = database.rawQuery(
                "select v" + buildWhere(7934682, 10879359, BaseScreen.monthKey(year, month), Integer.MIN_VALUE), null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    counts[Integer.parseInt(cursor.getString(0))]++;
                }
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return counts;
    }

    /**
     * Stores "1" or "0" under key at packKey(type, index, subIndex, flag) for the current setting:
     * index is the set and subIndex the cycle.
     */
    public static void saveSettingPair(int key, int type, int index, int subIndex, boolean flag, boolean on) {
        String value = on ? "1" : "0";
        saveSetting2(key, packKey(type, index, subIndex, flag), currentSettingId, 1, value);
        if (index > 1) {
            if (type == 0) {
                type = 5;
            } else if (type != 5) {
                return;
            } else {
                type = 0;
            }
            saveSetting2(key, packKey(type, index, subIndex, flag), currentSettingId, 1, value);
        }
    }

    /**
     * Type 5 with cycle 0 and the given advanced flag, the slot getBetweenRest reads.
     */
    public static void setRoundSetting(int set, boolean advanced, int value) {
        setRoundFlag(5, set, 0, advanced, value);
    }

    /**
     * Splits text on separator, which String.split treats as a regular expression, and appends
     * each non-blank part parsed as an int. Example: "1,2,,x" adds 1 and 2 and logs x. A part with
     * spaces such as " 3" passes the blank check but fails Integer.parseInt, so it is logged and
     * skipped.
     */
    public static void parseIdList(List<Integer> list, String text, String separator) {
        if (text != null) {
            String trimmed = text.trim();
            if (!trimmed.isEmpty()) {
                for (String part : trimmed.split(separator)) {
                    try {
                        if (!part.trim().isEmpty()) {
                            list.add(Integer.valueOf(Integer.parseInt(part)));
                        }
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }
            }
        }
    }

    /**
     * The name row written by saveCurrentSetting, else the current_settting_quarotia preference it
     * also writes.
     */
    public static String getCurrentSettingName() {
        String stringSetting = getStringSetting(2641864, 0, 4, null);
        if (stringSetting != null) { return stringSetting; }
        beforeLegacyRead();
        return Preferences.system().getString("current_settting_quarotia", null);
    }

    /**
     * Reads the value setSoundValue stores for key.
     */
    public static int getSetSetting(int key) {
        return getIntValue(key, 29653236, 0, 7, -1);
    }

    /**
     * Three levels: the phase's own pattern, then the shared default in table 15658922 (sub key 4
     * for types 0 and 5, 3 for the others, as saveRepetitions writes them), then the set or cycle
     * string joined to ^ by |.
     */
    public static String getCyclePattern(int type, int set, int cycle, boolean advanced) {
        String pattern = getPhaseString(15560260, type, set, cycle, advanced, null);
        if (pattern == null) {
            int subKey;
            boolean isCycle;
            if (type != 0 && type != 5) {
                subKey = 3;
                isCycle = true;
            } else {
                subKey = 4;
                isCycle = false;
            }
            pattern = queryValue(15560260, subKey, 0, 15658922, null);
            if (pattern == null) {
                pattern = BaseScreen.getString2(isCycle ? R.string.cycle : R.string.set) + "|" + "^";
            }
        }
        return pattern;
    }

    /**
     * Same as isPhaseEnabledFor for the current setting, through getPhaseFlag's set-0 fallback.
     */
    public static boolean isPhaseEnabled(int type, int set, int cycle, boolean advanced) {
        return getPhaseFlag(15378073, type, set, cycle, advanced, type != 6);
    }

    /**
     * Marks for one month indexed by day (k2), so k2 must stay below 32. Days without a row stay
     * null.
     */
    public static String[] getNotes(int year, int month) {
        String[] marks = new String[32];
        try {
            Cursor cursor = database.rawQueryWithFactory(null,
                "select k2, v from t where t=8356051 and k=7976338 and i=" + BaseScreen.monthKey(year, month),
                null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    marks[cursor.getInt(0)] = cursor.getString(1);
                }
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return marks;
    }

    /**
     * Legacy mode stores only the id under key 35541138. Otherwise a real programId writes the
     * chained file name (key 102), the id (key 29934783) and the next_pg_chain preference of that
     * setting, while programId -1 removes all three. resolvePage reads the rows back.
     */
    public static void setNextProgram(int settingId, String settingName, int programId, String fileName) {
        try {
            if (legacyMode) {
                setNextProgramId(settingId, programId);
            } else {
                Preferences prefs = new Preferences(settingName);
                if (programId != -1) {
                    saveSetting2(102, 0, settingId, 1, fileName);
                    setValueInt(29934783, 0, settingId, 1, programId);
                    prefs.saveString("next_pg_chain", fileName);
                } else {
                    deleteByKey(102, settingId, 1);
                    deleteByKey(29934783, settingId, 1);
                    prefs.remove("next_pg_chain");
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public static void savePageChain(int settingId, String settingName, int programId, String fileName) { setNextProgram(settingId, settingName, programId, fileName); }

    /**
     * getRoundValue reads this back from the shared defaults table.
     */
    public static void setRoundValue(int key) {
        setCounterSetting(17342975, 0, key);
    }

    /**
     * Null in gives null out. Java's split drops trailing empty strings, and an empty text gives a
     * single empty element.
     */
    public static String[] splitLines(String text) {
        if (text != null) {
            return text.split("\n");
        }
        return null;
    }

    /**
     * Loads WorkoutTimer's speech state for one phase from its cue row. In advanced mode the set
     * goes through getSpeechSet and the cycle is kept; otherwise both are 0. Advanced type 5 with
     * speech set 0 is looked up as type 1, and type 7 always as type 3. With no row, an advanced
     * lookup retries non-advanced, and a non-advanced type 5 retries as type 1.
     */
    public static void prepareSpeech(int set, int cycle, int type, int number, boolean advanced, int mode) {
        int speechSet = advanced ? getSpeechSet(set) : 0;
        int speechCycle = advanced ? cycle : 0;
        int speechType;
        if (advanced && type == 5 && speechSet == 0) {
            speechType = 1;
        } else {
            speechType = type;
        }
        if (speechType == 7) {
            speechType = 3;
        }
        long row = findSpeech(speechSet, speechCycle, speechType, speechType, advanced, false);
        // For type 8 the text comes from AdvancedUtils.getQuarotiaName and replaces the row text
        // that findSpeech just left in lastRowValue.
        if (speechType == 8) {
            lastRowValue = AdvancedUtils.getQuarotiaName(set, cycle);
        }
        // Defaults applied before reading the row, so a missing row or a kind of 0 leaves
        // speechMode 61, no repeat and no delay.
        WorkoutTimer.speechMode = 61;
        WorkoutTimer.speechRepeat = 0;
        WorkoutTimer.speechDelay = -1;
        if (row != -1L) {
            // Bits 24 to 31 hold the kind saveTimer packed: its ones digit is the level passed to
            // addSpeechText and its tens digit picks the mode below. Example: kind 32 gives level
            // 2 and, from tens 3, speechMode 2 with speechRepeat 1.
            int kind = extractBits(row, 24, 8);
            if (kind > 0) {
                int level = kind % 10;
                String text;
                // Rows of speech type 0 add their text for any set; for speechType 1 with another
                // row type, text is added only on set 1 and as the first entry. Both calls pass
                // true as addSpeechText's advanced argument, so the text goes to savedMessages.
                if (getSpeechType(row) == 0) {
                    text = lastRowValue;
                    if (text != null && level <= 2) {
                        addSpeechText(row, speechType, level, text, number, true, mode, false, speechSet, speechCycle);
                    }
                } else if (speechType == 1) {
                    text = lastRowValue;
                    if (text != null && level <= 2 && set == 1) {
                        addSpeechText(row, speechType, level, text, number, true, mode, true, speechSet, speechCycle);
                    }
                }
                switch (kind / 10) {
                    case 1:
                        WorkoutTimer.speechMode = 1;
                        break;
                    case 2:
                        WorkoutTimer.speechMode = 2;
                        break;
                    case 3:
                        WorkoutTimer.speechMode = 2;
                        WorkoutTimer.speechRepeat = 1;
                        break;
                    case 4:
                        // Tens digit 4 takes the delay from bits 0 to 7, saveTimer's delay field;
                        // tens digits other than 1 to 4 keep the defaults.
                        WorkoutTimer.speechDelay = extractBits(row, 0, 8);
                        WorkoutTimer.speechDelayFlag = 1;
                        break;
                    default:
                        break;
                }
            }
        } else if (advanced) {
            prepareSpeech(set, cycle, type, number, false, mode);
        } else if (speechType == 5) {
            prepareSpeech(set, cycle, 1, number, false, mode);
        }
    }

    /**
     * Removes the ^ entirely, so a default pattern like "<cycle>^" becomes just the word.
     */
    public static String getLabelPlain(int key) {
        return getLabelPattern(key).replace("^", "");
    }

    public static String formatSlotLabel(RowSelection selection) {
        return getCyclePattern(selection.type, selection.set, selection.cycle, selection.advanced);
    }

    public static boolean isSlotVisible(RowSelection selection) {
        return isPhaseEnabled(selection.type, selection.set, selection.cycle, selection.advanced);
    }

    /**
     * Builds an in-memory cursor with one row per day from 1 to 31 that has a note or photo text;
     * the day serves as _id and date. Values are trimmed, so whitespace-only text counts as empty.
     * Index 0 of the day arrays is never read.
     */
    public static Cursor buildCursor(int year, int month) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "year", "month", "date", "note", "camera"});
        try {
            String[] notes = getDayNotes(year, month);
            String[] photos = getDayPhotos(year, month);
            int length = notes.length;
            for (int day = 1; day < length; day++) {
                String note = trimString(notes[day]);
                String photo = trimString(photos[day]);
                if (!note.isEmpty() || !photo.isEmpty()) {
                    cursor.addRow(new Object[]{Integer.valueOf(day), Integer.valueOf(year), Integer.valueOf(month),
                        Integer.valueOf(day), note, photo});
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return cursor;
    }

    /**
     * When the global switch for (key, subKey) is on, with true as the default, the value is also
     * written to the global owner 28774152; the per-setting row in table 1 is always written. The
     * switch itself is read under owner 28774140.
     */
    public static void saveRest(int key, int subKey, int id, int value) {
        if (isGlobal(key, subKey, true)) {
            setGlobalInt(key, subKey, value);
        }
        setValueInt(key, subKey, id, 1, value);
    }

    /**
     * Writes the phase's own value and also the shared default (sub key 0 in table 15658922) that
     * isBool falls back on, so the latest choice becomes the default for phases without their own
     * row.
     */
    public static void saveFlags(int type, int set, int cycle, boolean advanced, boolean visible) {
        String value = visible ? "1" : "0";
        savePhaseString(15774849, type, set, cycle, advanced, value);
        saveSetting2(15774849, 0, 0, 15658922, value);
    }

    /**
     * Type 9 gives the x_complete string filled with the activity string; types 0 to 6 have their
     * own strings; any other type gives "".
     */
    public static String getPhaseTitle(int type) {
        if (type != 9) {
            int resId;
            switch (type) {
                case 0:
                    resId = R.string.preparation;
                    break;
                case 1:
                    resId = R.string.workout;
                    break;
                case 2:
                    resId = R.string.rest;
                    break;
                case 3:
                    resId = R.string.cycles;
                    break;
                case 4:
                    resId = R.string.sets;
                    break;
                case 5:
                    resId = R.string.between_tabatas_rest_title;
                    break;
                case 6:
                    resId = R.string.cool_down;
                    break;
                default:
                    resId = -1;
                    break;
            }
            return resId != -1 ? BaseScreen.getString2(resId) : "";
        }
        return BaseScreen.formatString(R.string.x_complete, BaseScreen.getString2(R.string.activity));
    }

    public static String getStepName(int type) { return getPhaseTitle(type); }

    /**
     * Legacy mode returns the non-advanced type-3 slot with cycle 1, ending at 8 from
     * getDefaultDuration; otherwise the per-type default for type 3.
     */
    public static int getCycleCount() {
        if (legacyMode) {
            return getDefaultCycles();
        }
        return getPhaseDefault(3, currentSettingId);
    }

    /**
     * Reads owner 0 in table 7, giving "" when absent.
     */
    public static String getSettingStr(int key, int subKey) {
        return queryValue(key, subKey, 0, 7, "");
    }

    /**
     * A stored -1 and a missing row both give defaultValue.
     */
    public static int getDefaultValue(int key, int defaultValue) {
        int value = getIntValue(key, 0, 0, 10, -1);
        return value != -1 ? value : defaultValue;
    }

    /**
     * Reads key 15733498 through getPhaseFlag, default false; saveStep writes it.
     */
    public static boolean isHalfwayEnabled(int type, int set, int cycle, boolean advanced) {
        return getPhaseFlag(15733498, type, set, cycle, advanced, false);
    }

    /**
     * Day notes of one month indexed by k2, the day; rows with k2 of 32 or more are skipped.
     */
    public static String[] getDayNotes(int year, int month) {
        String[] notes = new String[32];
        try {
            Cursor cursor = database.rawQuery(
                "select k2, v from t where t=8356051 and k=8243058 and i=" + BaseScreen.monthKey(year, month), null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int day = cursor.getInt(0);
                    if (day < 32) {
                        notes[day] = cursor.getString(1);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return notes;
    }

    /**
     * Unlike saveRest, the global switch defaults to off here, so without a switch row only the
     * per-setting row is written.
     */
    public static void saveRestSetting(int key, int globalKey, int subKey, int id, boolean on) {
        if (isGlobal(globalKey, subKey, false)) {
            setGlobalFlag(key, subKey, on);
        }
        saveSetting2(key, subKey, id, 1, on ? "1" : "0");
    }

    /**
     * Saves the pattern for the phase and as the shared default of its group (sub key 3 for cycle
     * types, 4 for types 0 and 5) that getCyclePattern falls back on.
     */
    public static void saveRepetitions(int type, int set, int cycle, boolean advanced, String pattern) {
        savePhaseString(15560260, type, set, cycle, advanced, pattern);
        saveSetting2(15560260, type != 0 && type != 5 ? 3 : 4, 0, 15658922, pattern);
    }

    /**
     * The column order t, i, k2, k, v differs from the other inserts here, and OR IGNORE skips a
     * row whose (k, i, t, k2) already exists instead of replacing it. The caller binds, executes
     * and closes the statement.
     */
    public static SQLiteStatement compileInsert() {
        return database.compileStatement("INSERT OR IGNORE INTO t (t, i, k2, k, v) VALUES (?, ?, ?, ?, ?)");
    }

    /**
     * Type 3 with cycle 1 of the given set, with the caller's advanced flag.
     */
    public static int getCycleCountFor(int set, boolean advanced) {
        return getSettingValue2(currentSettingId, 3, set, 1, advanced);
    }

    /**
     * Reads a phase flag of owner id at packKey(type, set, cycle, advanced) with no set-0
     * fallback, unlike getPhaseFlag.
     */
    public static boolean getEnabledFlag(int id, int key, int type, int set, int cycle, boolean advanced,
            boolean defaultValue) {
        return getBoolSetting(key, packKey(type, set, cycle, advanced), id, 1, defaultValue);
    }

    /**
     * Shared defaults live under owner 0 in table 15658922, with the sub key usually naming the
     * phase type.
     */
    public static String getDefaultSetting(int key, int subKey) {
        return queryValue(key, subKey, 0, 15658922, null);
    }

    public static boolean isCooldownOn(RowSelection selection) {
        return isHalfwayEnabled(selection.type, selection.set, selection.cycle, selection.advanced);
    }

    /**
     * Photo path lists of one month indexed by day, as written by updatePhoto and saveList2; rows
     * with k2 of 32 or more are skipped.
     */
    public static String[] getDayPhotos(int year, int month) {
        String[] photos = new String[32];
        try {
            Cursor cursor = database.rawQuery(
                "select k2, v from t where t=8356051 and k=8243069 and i=" + BaseScreen.monthKey(year, month), null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int day = cursor.getInt(0);
                    if (day < 32) {
                        photos[day] = cursor.getString(1);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return photos;
    }

    /**
     * Writes table 9 under key with sub key subKey; getIntOrDefault reads the same rows.
     */
    public static void setSetValue(int subKey, int value, int key) {
        saveSetting2(key, subKey, currentSettingId, 9, "" + value);
    }

    /**
     * Writes the type-4 slot with set 0 and cycle 0, the set count that getSetCountMode reads.
     */
    public static void setEnabled(int value, boolean advanced) {
        setRoundFlag(4, 0, 0, advanced, value);
    }

    /**
     * The caller must close the returned statement.
     */
    public static SQLiteStatement compile(String sql) {
        return database.compileStatement(sql);
    }

    public static SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Non-advanced lookups and set 0 read the exact slot. An advanced set above 0 reads its own
     * slot, then the set-0 slot of the same type and cycle, then defaultValue. Example: type 1,
     * set 2, cycle 3 reads sub key 100200301 and then 100000301.
     */
    public static boolean getPhaseFlag(int key, int type, int set, int cycle, boolean advanced, boolean defaultValue) {
        if (advanced) {
            if (set == 0) {
                return getBoolSetting(key, packKey(type, set, cycle, true), currentSettingId, 1, defaultValue);
            }
            String value = queryValue(key, packKey(type, set, cycle, true), currentSettingId, 1, null);
            if (value != null) {
                return value.equals("1");
            }
            return getBoolSetting(key, packKey(type, 0, cycle, true), currentSettingId, 1, defaultValue);
        }
        return getBoolSetting(key, packKey(type, set, cycle, advanced), currentSettingId, 1, defaultValue);
    }

    /**
     * Slot rows live in table 17636570 with the owner id and the sub key from slotKey.
     */
    private static String getRawSlot(int id, int type, boolean advanced, int key) {
        return queryValue(key, slotKey(type, advanced), id, 17636570, null);
    }

    /**
     * Reads key 15471638 through getPhaseFlag, default false; getNoteOf also depends on this flag.
     */
    public static boolean isNextOn(int type, int set, int cycle, boolean advanced) {
        return getPhaseFlag(15471638, type, set, cycle, advanced, false);
    }

    /**
     * Rows that saveDate writes: column v holds the text, i the currentTimeStamp used as owner,
     * and rowid identifies the row. The caller must close the cursor.
     */
    public static Cursor queryTimers() {
        return database.rawQueryWithFactory(null, "select v, i, rowid from t where t=32151450 and k=16558534 and k2=0",
            null, null, null);
    }

    /**
     * Legacy mode writes the type-6 slot with loadNewUi() && isSoundOn() as the advanced flag;
     * loadNewUi also refreshes newUi. Otherwise the key-6 row that getDownTime reads.
     */
    public static void setRestTime(int value) {
        try {
            if (legacyMode) {
                setRoundFlag(6, 0, 0, loadNewUi() && isSoundOn(), value);
            } else {
                setIntSetting(6, currentSettingId, 1, value);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Writes a global int in table 10 that getDefaultValue reads.
     */
    public static void setDefaultValue(int key, int value) {
        setValueInt(key, 0, 0, 10, value);
    }

    /**
     * packBytes puts advanced in bits 0 to 7, 0 in bits 8 to 15, type in bits 16 to 23 and column
     * in bits 24 to 31. intervalTable is the column-2 case, and speechTable uses column 1 with its
     * secondary flag in bits 8 to 15.
     */
    private static int tableFor(int type, boolean advanced, int column) {
        return packBytes(advanced ? 1 : 0, 0, type, column);
    }

    /**
     * Decodes what saveTimed stores: 0 returns {0, 0}; otherwise {ones digit, the rest}. Example:
     * 53 gives {3, 5}.
     */
    public static int[] getSlotPair(int type, int set, int cycle, boolean advanced) {
        int value = getIntValue(9778113, packKey(type, set, cycle, advanced), currentSettingId, 1, 0);
        if (value == 0) {
            return new int[]{0, 0};
        }
        return new int[]{value % 10, value / 10};
    }

    /**
     * Stored text must be an integer; anything else throws to the caller, since there is no catch
     * here. Without a row each listed key has a fixed default, key 28437219 uses getPhaseColor of
     * subKey, and any other key gives -1.
     */
    public static int getColor(int key, int subKey, int id) {
        String value = getSettingValueFor(key, subKey, id, false);
        if (value != null) {
            return Integer.parseInt(value);
        }
        if (key == 4275046) {
            return -14575885;
        }
        if (key == 20075099) {
            return -1;
        }
        if (key == 28836104) {
            return 0;
        }
        if (key == 28141781) {
            return -1;
        }
        if (key == 28235807) {
            return -16777216;
        }
        if (key == 28361111) {
            return 0;
        }
        if (key == 28535707) {
            return -16745729;
        }
        if (key == 28562141) {
            return -1;
        }
        if (key == 28437219) {
            return getPhaseColor(subKey);
        }
        if (key == 31728776) {
            return -1;
        }
        if (key == 31728789) {
            return -16777216;
        }
        if (key == 31728824) {
            return 0;
        }
        return -1;
    }

    public static String getSoundPath(int id, int type, boolean advanced, boolean allowRemote) {
        try {
            String path = getRawSlot(id, type, advanced, 17657233);
            if (path != null) {
                if (!path.startsWith("http")) {
                    if (path.startsWith("asset:///")) {
                        return path;
                    }
                    if (new File(path).exists()) {
                        return path;
                    }
                } else {
                    if (allowRemote) {
                        return path;
                    }
                    File file = getDownloadedFile(path);
                    if (file != null && file.exists()) {
                        return file.getAbsolutePath();
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return getDefaultSound(type, advanced);
    }

    /**
     * Reads key 15447043 through getPhaseFlag, default false; saveTimerPair writes it.
     */
    public static boolean isTimerOn(int type, int set, int cycle, boolean advanced) {
        return getPhaseFlag(15447043, type, set, cycle, advanced, false);
    }

    /**
     * Key-16558534 rows of table 1 across all owners, with v, owner id and rowid. The caller must
     * close the cursor.
     */
    public static Cursor queryNotes() {
        return database.rawQueryWithFactory(null, "select v, i, rowid from t where t=1 and k=16558534", null, null,
            null);
    }

    /**
     * Legacy mode writes key 15378073 at type 6 through saveCoolDownSetting with loadNewUi() &&
     * isSoundOn() as the advanced flag, matching the sub key isCoolDownEnabled reads. Otherwise
     * the key-8 row and the cool0805eanble preference are both updated.
     */
    public static void setCoolDown(boolean enable) {
        try {
            if (legacyMode) {
                saveCoolDownSetting(6, 0, 0, loadNewUi() && isSoundOn(), enable);
            } else {
                setIntSetting(8, currentSettingId, 1, enable ? 1 : 0);
                QuarotiaSettings.putPreferenceBoolean("cool0805eanble", enable);
            }
        } catch (Exception e) { ErrorLogger.logException(e); }
    }

    /**
     * Writes the shared default table 15658922 under owner 0.
     */
    public static void setCounterSetting(int key, int index, int value) {
        setValueInt(key, index, 0, 15658922, value);
    }

    /**
     * Closes the cursor in finally, so it is released on both the success and the error path.
     */
    public static String getStringById(int key, int id, int table, String defaultValue) {
        Cursor cursor = null;
        try {
            cursor = database.rawQueryWithFactory(null,
                "select v from t where k=" + key + " and i=" + id + " and t=" + table, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                defaultValue = cursor.getString(0);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Exception e2) { ErrorLogger.logException(e2); }
            }
        }
        return defaultValue;
    }

    public static String getDefaultSound(int type, boolean advanced) {
        String sound = "sound/Sound 1.mp3";
        if (type != 0) {
            if (type == 1) {
                if (advanced) {
                    sound = "sound/Sound 3.mp3";
                } else {
                    sound = "sound/Sound 2.mp3";
                }
            } else if (type == 2) {
                if (advanced) {
                    sound = "sound/Sound 2.mp3";
                }
            } else if (type == 3 || type == 9) {
                sound = "sound/Sound 4.mp3";
            } else if (type != 6) {
                sound = "sound/Sound 7.mp3";
            } else {
                sound = "sound/Sound 2.mp3";
            }
        }
        return "asset:///" + sound;
    }

    /**
     * index is the sub key and type the owner id, in table 1. Unparseable text is logged and gives
     * defaultValue.
     */
    public static int getIntSetting(int key, int index, int type, int defaultValue) {
        String s = getSettingValueFor(key, index, type, false);
        if (s != null) {
            try {
                return Integer.parseInt(s);
            } catch (Exception e) {
                ErrorLogger.logException(e);
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static File getDownloadedFile(String url) {
        try {
            String name = getFileName(url);
            if (name != null) {
                return new File(BaseScreen.getRingtonesDir(), name);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return null;
    }

    public static int getSettingId() {
        return currentSettingId;
    }

    /**
     * Key-13054879 rows of the current setting in table 13054779, ascending by k2. The caller must
     * close the cursor.
     */
    public static Cursor querySets() {
        return database.rawQuery(
            "select k2, v from t where t=13054779 and i=" + currentSettingId + " and k=13054879 order by k2 asc",
            null);
    }

    /**
     * Persists the choice through saveCurrentSetting, then loadSettings reads the id and name back
     * from the rows just written.
     */
    public static void selectSetting(int id) {
        saveCurrentSetting(id, getSettingName(id));
        loadSettings();
    }

    /**
     * Key and sub key both equal index, owner 0, table 7; isFlagOn reads the same shape.
     */
    public static void setVisible(int index, boolean value) {
        saveSetting2(index, index, 0, 7, value ? "1" : "0");
    }

    /**
     * Unknown resource ids map to 0 here, where typeOfLabel returns -1.
     */
    private static int mapLabelToType(int resId) {
        if (resId == R.string.between_tabatas_rest || resId == R.string.between_tabatas_rest_title) { return 5; }
        if (resId == R.string.cool_down) { return 6; }
        if (resId == R.string.tabatas || resId == R.string.quarotia) { return 4; }
        if (resId == R.string.cycles || resId == R.string.cycle) { return 3; }
        if (resId == R.string.rest) { return 2; }
        if (resId == R.string.workout || resId == R.string.work) { return 1; }
        if (resId == R.string.preparation || resId == R.string.prepare) { return 0; }
        return 0;
    }

    /**
     * With stored, reads the current setting's non-advanced slot for type, which can itself end
     * here with stored false. Without it, fixed values: type 1 gives 20, type 4 gives 1, type 3
     * gives 8, any other type 10. These are the last fallback of getSettingValue2.
     */
    public static int getDefaultDuration(int type, boolean stored) {
        if (stored) {
            return getSettingValue2(currentSettingId, type, 0, 0, false);
        }
        if (type == 1) {
            return 20;
        }
        if (type == 4) {
            return 1;
        }
        if (type == 3) {
            return 8;
        }
        return 10;
    }

    /**
     * Reads table 9 of the current setting; a stored -1 and a missing row both give defaultValue.
     */
    public static int getIntOrDefault(int subKey, int key, int defaultValue) {
        int value = getIntValue(key, subKey, currentSettingId, 9, -1);
        return value != -1 ? value : defaultValue;
    }

    /**
     * Reads the count setRoundsNote stores; without a row the default is 3 for non-advanced types
     * 0 and 2 and 1 otherwise. Non-numeric text throws to the caller.
     */
    public static int getTimeValue(int id, int type, boolean advanced) {
        String value = getRawSlot(id, type, advanced, 17657144);
        return value != null ? Integer.parseInt(value) : !advanced && (type == 2 || type == 0) ? 3 : 1;
    }

    /**
     * Reads the key-1 row of table 2 that deleteRestRows removes.
     */
    public static void checkFlag() {
        if (getSettingInt(1, 0, 2, -1) == 1) {
            featureUnlocked = true;
        }
    }

    /**
     * Column 0 is v and column 1 the owner id; saveOrCreate checks names against column 0. The
     * caller must close the cursor.
     */
    public static Cursor queryValues2() {
        return database.rawQueryWithFactory(null, "select v, i from t where t=12260160", null, null, null);
    }

    /**
     * Both branches also write the name row and the "current_settting_quarotia" preference, which
     * getCurrentSettingName and getSettingText fall back on.
     */
    public static void saveCurrentSetting(int id, String name) {
        try {
            // Legacy mode stores the id with saveValue and fills a missing name from
            // getSettingName; the other branch stores the id through setIntSetting and keeps a
            // null name, which saveSetting2 then stores as empty text.
            if (legacyMode) {
                if (name == null) {
                    name = getSettingName(id);
                }
                saveValue(26634909, 0, 4, "" + id);
            } else {
                setIntSetting(26634909, 0, 4, id);
            }
            saveValue(2641864, 0, 4, name);
            Preferences.system().saveString("current_settting_quarotia", name);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public static void saveSettingsFile(int id, String name) { saveCurrentSetting(id, name); }

    /**
     * Writes a profile name (key 33075124 in table 17636570); a null note deletes it.
     */
    public static void setNote(String note, int index) {
        saveOrDelete(33075124, 0, index, 17636570, note);
    }

    /**
     * Uses another numbering from mapLabelToType: rest gives 3, work 2, preparation 1,
     * between-sets rest 5, cool-down 6, anything else -1.
     */
    public static int setSoundByLabel(int resId) {
        if (resId == R.string.between_tabatas_rest || resId == R.string.between_tabatas_rest_title) { return 5; }
        if (resId == R.string.cool_down) { return 6; }
        if (resId == R.string.rest) { return 3; }
        if (resId == R.string.workout || resId == R.string.work) { return 2; }
        if (resId == R.string.preparation) { return 1; }
        return -1;
    }

    /**
     * Removes every row of owner id in the table, whatever its key and sub key.
     */
    public static void deleteRows(int id, int table) {
        database.delete("t", "i=" + id + " and t=" + table, null);
    }

    public static String getNameSetting() {
        return getSettingText(currentSettingId);
    }

    /**
     * Reads the offset setRoundSetting2 stores; without a row the default is -3 for non-advanced
     * types 0 and 2 and 0 otherwise. Non-numeric text throws to the caller.
     */
    public static int getCounter(int id, int type, boolean advanced) {
        String value = getRawSlot(id, type, advanced, 17657355);
        return value != null ? Integer.parseInt(value) : !advanced && (type == 2 || type == 0) ? -3 : 0;
    }

    /**
     * Reads the key-9123860 flag that setCoolEnabled writes, default false. Many methods pass its
     * result as their advanced flag.
     */
    public static boolean isSoundOn() {
        return getBoolSetting(9123860, 0, currentSettingId, 1, false);
    }

    /**
     * All table-1 rows of owner id as k, k2, v. The caller must close the cursor.
     */
    public static Cursor queryKeys(int id) {
        return database.rawQuery("select k, k2, v from t where t=1 and i=" + id, null);
    }

    /**
     * getCurrentSetting reads this choice back.
     */
    public static void setLastSet(int key) {
        setValueInt(19738225, 19738821, 0, 10, key);
    }

    /**
     * Writes the row shape getRawSlot reads: table 17636570, owner id, sub key from slotKey.
     */
    public static void saveSlot(int id, int type, boolean advanced, int key, String value) {
        saveSetting2(key, slotKey(type, advanced), id, 17636570, value);
    }

    /**
     * Swaps the order (k2) of two entries of owner id, moving both their key-26050382 and
     * key-29470687 rows. The first pass moves firstOrder to Integer.MAX_VALUE and secondOrder to
     * MAX_VALUE - 1; the second moves MAX_VALUE to secondOrder and MAX_VALUE - 1 to firstOrder.
     */
    public static void swapOrder(int id, int firstOrder, int secondOrder) {
        try {
            SQLiteStatement stmt = database.compileStatement(
                "UPDATE t SET k2=? WHERE k2=? and k=? and t=25955309 and i=" + id);
            int[] types = { 26050382, 29470687 };
            int[] current = { firstOrder, secondOrder };
            // Move both rows to temporary orders first so the primary key never collides.
            int[] temp = { Integer.MAX_VALUE, 2147483646 };
            for (int i = 0; i < 2; i++) {
                stmt.bindLong(1, temp[i]);
                stmt.bindLong(2, current[i]);
                for (int j = 0; j < 2; j++) {
                    stmt.bindLong(3, types[j]);
                    stmt.executeUpdateDelete();
                }
            }
            current[0] = temp[0];
            current[1] = temp[1];
            temp[0] = secondOrder;
            temp[1] = firstOrder;
            for (int i = 0; i < 2; i++) {
                stmt.bindLong(1, temp[i]);
                stmt.bindLong(2, current[i]);
                for (int j = 0; j < 2; j++) {
                    stmt.bindLong(3, types[j]);
                    stmt.executeUpdateDelete();
                }
            }
            stmt.close();
        } catch (Exception e) { ErrorLogger.logException(e); }
    }

    /**
     * Removes every sub key of the key for that owner and table.
     */
    private static void deleteByKey(int key, int id, int table) {
        try {
            database.delete("t", "k=" + key + " and i=" + id + " and t=" + table, null);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Non-legacy: the key-100 row, else the text of the file named by the
     * "current_settting_quarotia" preference in the settings directory, else null. Legacy: key 100,
     * else 14533864 from table 14533787, else "".
     */
    public static String getSettingText(int settingId) {
        if (legacyMode) {
            String name = queryValue(100, 0, settingId, 1, "");
            return name.isEmpty() ? getStringByKey(14533864, settingId, 14533787, "") : name;
        }
        try {
            String name = getStringSetting(100, settingId == -1 ? currentSettingId : settingId, 1, null);
            if (name != null) {
                return name;
            }
            // The preference is read before beforeLegacyRead runs.
            String settingsFile = Preferences.system().getString("current_settting_quarotia", null);
            beforeLegacyRead();
            if (settingsFile != null) {
                try {
                    Context context = BaseScreen.activity;
                    File dir = context.getDir(context.getString(R.string.dir_setting), 0);
                    return WorkoutTimer.readFileTrimmed(new File(dir, settingsFile));
                } catch (Exception e) { ErrorLogger.logException(e); }
            }
        } catch (Exception e) { ErrorLogger.logException(e); }
        // Reached when no key-100 row exists and the file was not read, or when the preference is
        // absent; the preference is read again and a second failure to read the file returns null.
        String settingsFile;
        try {
            settingsFile = Preferences.system().getString("current_settting_quarotia", null);
        } catch (Exception e) { ErrorLogger.logException(e); return ""; }
        if (settingsFile != null) {
            try {
                Context context = BaseScreen.activity;
                File dir = context.getDir(context.getString(R.string.dir_setting), 0);
                return WorkoutTimer.readFileTrimmed(new File(dir, settingsFile));
            } catch (Exception e) { return null; }
        }
        return null;
    }

    /**
     * Profile name written by setNote; null when absent.
     */
    public static String getProfileName(int id) {
        return queryValue(33075124, 0, id, 17636570, null);
    }

    public static String getTimerName(int id) { return getProfileName(id); }

    /**
     * Same flag as isSoundOn but for any owner id.
     */
    public static boolean isSoundOnFor(int id) {
        return getBoolSetting(9123860, 0, id, 1, false);
    }

    /**
     * Columns are owner id, v, k2 and rowid; getRoundIds reads columns 0 and 2. The caller must
     * close the cursor.
     */
    public static Cursor queryRows() {
        return database.rawQuery(
            "select i, v, k2, rowid from t where t=14533787 and k=14533864 order by k2 desc", null);
    }

    /**
     * Blank or null text deletes the row instead of storing an empty value.
     */
    public static void saveOptionalText(int id, int subKey, String text) {
        try {
            String trimmed;
            if (text != null) {
                trimmed = text.trim();
            } else {
                trimmed = "";
            }
            if (!trimmed.isEmpty()) {
                saveSetting2(26050382, subKey, id, 25955309, trimmed);
            } else {
                deleteRow(26050382, subKey, id, 25955309);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Stores a sound path under key 17657233, which getSoundPath reads and checks before use.
     */
    public static void setLabel(int id, int type, boolean advanced, String path) {
        saveSlot(id, type, advanced, 17657233, path);
    }

    /**
     * Outside legacy mode a stored 0 or negative count is returned as 1.
     */
    public static int getSetsCount() {
        if (legacyMode) {
            return getSetCountMode(isSoundOn());
        }
        int sets = getPhaseDefault(4, currentSettingId);
        return sets <= 0 ? 1 : sets;
    }

    /**
     * Deletes the one row that matches all four primary key columns.
     */
    public static void deleteRow(int key, int subKey, int id, int table) {
        try {
            database.delete("t", "t=" + table + " and k=" + key + " and k2=" + subKey + " and i=" + id, null);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Last chosen measure (key 19738225, sub key 19738821 in table 10, default 0). If that measure
     * no longer has a name row in table 19736395, the choice is reset to 0 and 0 is returned.
     */
    public static int getCurrentSetting() {
        int key = getIntValue(19738225, 19738821, 0, 10, 0);
        if (queryValue(19738225, 0, key, 19736395, null) == null) {
            setLastSet(0);
            return 0;
        }
        return key;
    }

    public static String getSoundTitle(String path) {
        if (path != null) {
            if (!path.startsWith("http")) {
                int slash = path.lastIndexOf(File.separator);
                if (slash != -1) {
                    int dot = path.lastIndexOf(".");
                    slash++;
                    if (dot != -1) {
                        return path.substring(slash, dot);
                    }
                    path = path.substring(slash);
                }
                return path;
            }
            int start = path.lastIndexOf("/") + 1;
            String name = path.substring(start);
            int dot = name.lastIndexOf(".");
            if (dot != -1) {
                return name.substring(0, dot);
            }
            return path.substring(start);
        }
        return "";
    }

    /**
     * Starts from false, so a missing row leaves newUi false; only the text "1" turns it on.
     */
    public static boolean loadNewUi() {
        newUi = false;
        String value = getSetting(19835640, 10, null);
        if (value != null) {
            newUi = "1".equals(value);
        }
        return newUi;
    }

    public static boolean loadNewUiFlag() { return loadNewUi(); }

    /**
     * Same rows as getSavedIds, with rowid for deleteRowId. The caller must close the cursor.
     */
    public static Cursor queryPairs() {
        return database.rawQueryWithFactory(null, "select v, rowid from t where i=0 and k2=0 and k=30271586 and t=30271491",
            null, null, null);
    }

    /**
     * Stores the note untrimmed under key 16558534 for type 3 at packKey(3, set, cycle, true);
     * blank text deletes it. Set 0 also applies the same change to every set from 1 to getMaxSets,
     * keeping the shared entry and each set equal.
     */
    public static void setOptionalNote(int set, int cycle, String text) {
        String trimmed;
        if (text != null) {
            trimmed = text.trim();
        } else {
            trimmed = "";
        }
        if (!trimmed.isEmpty()) {
            savePhaseString(16558534, 3, set, cycle, true, text);
        } else {
            deleteRow(16558534, packKey(3, set, cycle, true), currentSettingId, 1);
        }
        if (set == 0) {
            int max = getMaxSets();
            for (int other = 1; other <= max; other++) {
                if (!trimmed.isEmpty()) {
                    savePhaseString(16558534, 3, other, cycle, true, text);
                } else {
                    deleteRow(16558534, packKey(3, other, cycle, true), currentSettingId, 1);
                }
            }
        }
    }

    /**
     * Stores the count under key 17657144 that getTimeValue reads.
     */
    public static void setRoundsNote(int id, int type, boolean advanced, int count) {
        saveSlot(id, type, advanced, 17657144, "" + count);
    }

    /**
     * Runs after loadMode in initialize; loadColor supplies defaults when the rows are absent or
     * unparseable.
     */
    public static void loadColors() {
        firstColor = loadColor(0);
        secondColor = loadColor(1);
    }

    /**
     * The owner id is currentTimeStamp, so a second save with the same stamp updates the first row
     * instead of adding a new one.
     */
    public static void saveDate(String text) {
        try {
            saveSetting2(16558534, 0, currentTimeStamp(32151450), 32151450, text);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * In one transaction, deletes the current setting's speech tables for types 0 to 8, primary
     * and secondary, for the given layout, plus the table-9 key-0 rows that setSpeechSet writes.
     * The transaction is marked successful only after every delete, so an exception rolls all of
     * them back.
     */
    public static void clearSpeech(boolean advanced) {
        try {
            database.beginTransaction();
            SQLiteStatement deleteTable = database.compileStatement(
                "DELETE FROM t WHERE i=" + currentSettingId + " and t=?");
            for (int type = 0; type < 9; type++) {
                deleteTable.bindLong(1, speechTable(type, false, advanced));
                deleteTable.executeUpdateDelete();
                deleteTable.bindLong(1, speechTable(type, true, advanced));
                deleteTable.executeUpdateDelete();
            }
            SQLiteStatement deleteSets = database.compileStatement(
                "DELETE FROM t WHERE i=" + currentSettingId + " and t=9 and k=0");
            deleteSets.executeUpdateDelete();
            deleteTable.close();
            deleteSets.close();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        } finally {
            try {
                database.endTransaction();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Reads the text saveOptionalText stores; null when absent.
     */
    public static String getNameOfSet(int id, int subKey) {
        return queryValue(26050382, subKey, id, 25955309, null);
    }

    /**
     * Falls back from the phase's own text to the shared default (sub key type in table 15658922),
     * then to the start_x string filled with the phase title.
     */
    public static String getStartText(int type, int set, int cycle, boolean advanced) {
        String text = getPhaseString(15732438, type, set, cycle, advanced, null);
        if (text == null) {
            text = queryValue(15732438, type, 0, 15658922, null);
            if (text == null) {
                text = BaseScreen.formatString(R.string.start_x, getPhaseTitle(type));
            }
        }
        return text;
    }

    /**
     * The switch rows live under owner 28774140, apart from the global values under 28774152.
     */
    public static boolean isGlobal(int key, int subKey, boolean defaultValue) {
        return getBoolSetting(key, subKey, 28774140, 28638651, defaultValue);
    }

    /**
     * Profile names ordered by owner id. The caller must close the cursor.
     */
    public static Cursor queryOrdered() {
        return database.rawQueryWithFactory(null, "select v, i from t where t=17636570 and k=33075124 order by i asc",
            null, null, null);
    }

    /**
     * Legacy mode marks the named entry and ignores unknown names. Otherwise key 30055739 of table
     * 11 is set for the current setting. isSoundSetting reads the same places.
     */
    public static void setTimerEnabled(String name, boolean on) {
        if (legacyMode) {
            int id = findNameId(name);
            if (id > -1) {
                setNameMarked(id, on);
            }
        } else {
            setValueInt(30055739, 0, currentSettingId, 11, on ? 1 : 0);
        }
    }

    /**
     * Stores the offset under key 17657355 that getCounter reads.
     */
    public static void setRoundSetting2(int id, int type, boolean advanced, int offset) {
        saveSlot(id, type, advanced, 17657355, "" + offset);
    }

    /**
     * Normalises the slot first: preparation always uses cycle 1 and cool-down set 0 and cycle 0.
     * A disabled phase gives the none string, a fixed one its formatted duration, any other the
     * stopwatch string.
     */
    public static String getStartLabel(int type, int set, int cycle, boolean advanced) {
        if (type == 0) {
            cycle = 1;
        } else if (type == 6) {
            set = 0;
            cycle = 0;
        }
        if (isPhaseEnabled(type, set, cycle, advanced)) {
            if (isFixed(type, set, cycle, advanced)) {
                return BaseScreen.formatDuration(getSettingValue2(currentSettingId, type, set, cycle, advanced));
            }
            return BaseScreen.getString2(R.string.timer_stopwatch);
        }
        return BaseScreen.getString2(R.string.none);
    }

    /**
     * The caller must call commit after its writes and endTransaction in every case; without
     * commit, endTransaction rolls the writes back.
     */
    public static void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * Removes all rows of id in table 25955309 and the table-1 selections whose k2 is id, which is
     * how saveSelection stores them.
     */
    public static void deleteSet(int id) {
        try {
            database.delete("t", "i=" + id + " and t=25955309", null);
            database.delete("t", "k=26050382 and k2=" + id + " and t=1", null);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Two values for the same owner and sub key: index 0 is the key-26050382 text and index 1 the
     * key-29470687 lines, null where absent.
     */
    public static String[] getNotesList(int id, int subKey) {
        return queryValues(new int[]{26050382, 29470687}, subKey, id, 25955309, null);
    }

    public static String getSlotLabel(RowSelection selection) {
        return getStartText(selection.type, selection.set, selection.cycle, selection.advanced);
    }

    /**
     * The global value is used when the switch for globalKey is on (defaulting to defaultValue)
     * and a global row exists; otherwise the current setting's own row, else defaultValue.
     */
    public static boolean isSlotActive(int key, int globalKey, int subKey, boolean defaultValue) {
        String value;
        if (isGlobal(globalKey, subKey, defaultValue)) {
            value = getGlobalValue(key, subKey);
        } else {
            value = null;
        }
        if (value == null) {
            value = queryValue(key, subKey, currentSettingId, 1, null);
        }
        if (value != null) {
            return value.equals("1");
        }
        return defaultValue;
    }

    /**
     * Measure names in insertion order (rowid). The caller must close the cursor.
     */
    public static Cursor queryRest() {
        return database.rawQueryWithFactory(null,
            "select v, i from t where t=19736395 and k=19738225 and k2=0 order by rowid asc", null, null, null);
    }

    /**
     * true stores 2335204 under its own key, the value isLegacyAllowed checks; false stores -1
     * there and also -1 in the key-14738634 flag that loadMode reads. The legacyMode field itself
     * changes only at the next loadMode.
     */
    public static void setRestAction(boolean allowed) {
        setDefaultValue(2335204, allowed ? 2335204 : -1);
        if (!allowed) {
            disableFeature(14738634);
        }
    }

    /**
     * Builds one spoken entry and files it under an index in savedMessages (advanced) or
     * savedSounds. The index comes from bits 32 to 39 when advanced or bits 16 to 23 otherwise,
     * becomes 0 when first is true and -1 for non-advanced mode 1. Any text already at that index
     * stays and the new text follows after a ^. Returns the index used, or Integer.MIN_VALUE when
     * an advanced index-0 entry went to the speaker or an error occurred.
     */
    private static int addSpeechText(long row, int type, int level, String text, int number, boolean advanced,
            int mode, boolean first, int set, int cycle) {
        try {
            SparseArray<String> texts;
            if (advanced) {
                texts = WorkoutTimer.savedMessages;
            } else {
                texts = WorkoutTimer.savedSounds;
            }
            int index = extractBits(row, advanced ? 32 : 16, 8);
            if (first) {
                index = 0;
            }
            if (!advanced && mode == 1) {
                index = -1;
            }
            String previous = texts.get(index);
            String prefix;
            if (previous != null) {
                prefix = previous + "^";
            } else {
                prefix = "";
            }
            StringBuilder builder = new StringBuilder();
            if (level == 2) {
                int labelKey = 28432051;
                // For advanced entries the condition reduces to type not 1 and not 5, which get
                // the cycle label; types 1 and 5 keep the quarotia label. Non-advanced entries use
                // the cycle label when bits 48 to 55, saveTimer's label flag, equal 1.
                if (advanced ? type != 1 && (type == 2 || type == 3 || type != 5) : extractBits(row, 48, 8) == 1) {
                    labelKey = 28262251;
                }
                // Bits 40 to 47, saveTimer's order field, equal to 1 put the numbered label before
                // the text; otherwise the text comes first. Example, outside legacy mode, number 3
                // and text "Go": order 1 gives "<cycle> 3 ^Go", any other order "Go^<cycle> 3 ".
                if (extractBits(row, 40, 8) == 1) {
                    builder.append(prefix);
                    if (legacyMode) {
                        builder.append(getCyclePattern(toPhaseType(type), set, cycle, isSoundOn())
                            .replace("^", " " + number + " ").replace("|", " "));
                    } else {
                        builder.append(getLabelPattern(labelKey).replace("^", " " + number + " "));
                    }
                    builder.append("^");
                    builder.append(text);
                } else {
                    builder.append(prefix);
                    builder.append(text);
                    builder.append("^");
                    if (legacyMode) {
                        builder.append(getCyclePattern(toPhaseType(type), set, cycle, isSoundOn())
                            .replace("^", " " + number + " ").replace("|", " "));
                    } else {
                        builder.append(getLabelPattern(labelKey).replace("^", " " + number + " "));
                    }
                }
            } else {
                // Levels other than 2 add only the text, after any earlier text and its ^.
                builder.append(prefix);
                builder.append(text);
            }
            String combined = builder.toString();
            // Index -1 only arises from non-advanced mode 1. That case takes the branch that
            // leaves savedCounts alone, so index % 10 in the other branch is never negative.
            if (!advanced || index != 0) {
                // Non-advanced entries with a nonzero mode are stored without counting. The others
                // also raise savedCounts at index % 10, so index 13 raises slot 3.
                if (!advanced && mode != 0) {
                    texts.put(index, combined);
                } else {
                    texts.put(index, combined);
                    WorkoutTimer.savedCounts[index % 10]++;
                }
                return index;
            }
            // Advanced index 0 is spoken immediately when the speaker is ready. Otherwise slot 0's
            // count is raised and the texts are passed to TextSpeaker.queueSpeech.
            if (TextSpeaker.isReady()) {
                TextSpeaker.speak(combined);
                TextSpeaker.interruptible = false;
            } else {
                int[] counts = WorkoutTimer.savedCounts;
                counts[0]++;
                TextSpeaker.queueSpeech(texts, 0, counts);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Table number for the interval rows of one type: advanced in bits 0 to 7, type in bits 16 to
     * 23, column 2 in bits 24 to 31.
     */
    public static int intervalTable(int type, boolean advanced) {
        return packBytes(advanced ? 1 : 0, 0, type, 2);
    }

    /**
     * Stores id as text under key 30271586 in table 30271491, read back by getSavedIds and
     * queryPairs.
     */
    public static void saveRowId(long id) {
        saveSetting2(30271586, 0, 0, 30271491, "" + id);
    }

    public static void deleteSetRow(int id, int subKey) {
        try {
            deleteRow(26050382, subKey, id, 25955309);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Newline-separated lines under key 29470687; null when absent.
     */
    public static String getLines(int id, int subKey) {
        return queryValue(29470687, subKey, id, 25955309, null);
    }

    public static String getNoteRaw(int id, int subKey) { return getLines(id, subKey); }

    /**
     * Fixed color per phase type; types without their own case give 0.
     */
    public static int getPhaseColor(int type) {
        switch (type) {
            case 0:
                return -19712;
            case 1:
                return -769226;
            case 2:
                return -11751600;
            case 5:
                return -13124453;
            case 6:
                return -11549705;
            default:
                return 0;
        }
    }

    /**
     * Fixed means key 15249179 holds 0 or is missing; setTimerRest stores 1 for a phase that is
     * not fixed.
     */
    public static boolean isFixedFor(int id, int type, int set, int cycle, boolean advanced) {
        return getIntValue(15249179, packKey(type, set, cycle, advanced), id, 1, 0) == 0;
    }

    /**
     * Removes every key-101 icon row of the owner, whatever its sub key.
     */
    public static void deleteRest(int id) {
        deleteByKey(101, id, 1);
    }

    /**
     * Overwrites the cached answer that ensureSetDefined returns.
     */
    public static void setSound(boolean hasNames) {
        saveValue(30836259, currentSettingId, 1, hasNames ? "1" : "0");
    }

    /**
     * Saves the start text for the phase and as the shared default under sub key type, the
     * fallback getStartText reads.
     */
    public static void saveSetting(int type, int set, int cycle, boolean advanced, String text) {
        savePhaseString(15732438, type, set, cycle, advanced, text);
        saveSetting2(15732438, type, 0, 15658922, text);
    }

    /**
     * Null gives "", so callers can call isEmpty without a null check.
     */
    public static String trimOrEmpty(String text) {
        if (text != null) {
            return text.trim();
        }
        return "";
    }

    /**
     * Like prepareSpeech, but text is added only for rows whose speech type (bits 8 to 15) is 2,
     * always into savedSounds, and the index from addSpeechText is returned; Integer.MIN_VALUE
     * means nothing was added. With no advanced row it retries non-advanced, and for lookup type 5
     * the retry uses type 1 when no non-advanced type-5 row exists for set 0 and cycle 0.
     */
    public static int prepareIntervalSpeech(int set, int cycle, int type, int lookupType, int number,
            boolean advanced, int mode) {
        int speechSet;
        if (advanced) {
            speechSet = getSpeechSet(set);
        } else {
            speechSet = 0;
        }
        int speechCycle;
        if (advanced) {
            speechCycle = cycle;
        } else {
            speechCycle = 0;
        }
        long row = findSpeech(speechSet, speechCycle, lookupType, lookupType, advanced, false);
        // For type 8 the text is replaced after the lookup, so the row's own text is not spoken.
        if (lookupType == 8) {
            lastRowValue = AdvancedUtils.getQuarotiaName(set, cycle);
        }
        if (row != -1L) {
            int level = extractBits(row, 24, 8) % 10;
            if (lastRowValue != null && level <= 2 && getSpeechType(row) == 2) {
                return addSpeechText(row, type, level, lastRowValue, number, false, mode, false, speechSet, speechCycle);
            }
        } else if (advanced) {
            if (lookupType == 5) {
                if (findSpeech(0, 0, 5, 5, false, false) == -1L) {
                    return prepareIntervalSpeech(set, cycle, type, 1, number, false, mode);
                }
                return prepareIntervalSpeech(set, cycle, type, lookupType, number, false, mode);
            }
            return prepareIntervalSpeech(set, cycle, type, lookupType, number, false, mode);
        }
        return Integer.MIN_VALUE;
    }

    public static int getOrCreateSetting(int set, int cycle, int type, int lookupType, int number, boolean advanced, int mode) { return prepareIntervalSpeech(set, cycle, type, lookupType, number, advanced, mode); }

    /**
     * Removes every table-7934682 row of owner id.
     */
    public static void deleteNotes(int id) {
        try {
            database.delete("t", "t=7934682 and i=" + id, null);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Reads the advanced type-3 note that setOptionalNote writes, without falling back to the
     * non-advanced slot.
     */
    public static String getNoteOr(int set, int cycle, String defaultValue) {
        String text = getPhaseString(16558534, 3, set, cycle, true, null);
        if (text != null) {
            return text;
        }
        return defaultValue;
    }

    /**
     * Returns {row, text, found}: the advanced lookup comes first and falls back to non-advanced,
     * text is lastRowValue from the final lookup, and found is row != -1.
     */
    public static Object[] getSpeechRow(int set, int cycle, int type, boolean advanced) {
        int speechSet = advanced ? getSpeechSet(set) : 0;
        int speechCycle = advanced ? cycle : 0;
        long row = queryLongAndText("select k, v from t where i=" + currentSettingId + " and k2="
            + packBytes(type, speechSet, speechCycle) + " and t=" + speechTable(type, false, advanced), -1L);
        if (advanced && row == -1L) {
            return getSpeechRow(set, cycle, type, false);
        }
        return new Object[]{row, lastRowValue, row != -1L};
    }

    /**
     * Same test as isFixedFor for the current setting.
     */
    public static boolean isFixed(int type, int set, int cycle, boolean advanced) {
        return getIntValue(15249179, packKey(type, set, cycle, advanced), currentSettingId, 1, 0) == 0;
    }

    public static boolean isNotTimed(int type, int set, int cycle, boolean advanced) { return isFixed(type, set, cycle, advanced); }

    /**
     * Non-advanced type-3 slot with cycle 1, ending at 8 from getDefaultDuration.
     */
    public static int getDefaultCycles() {
        return getSettingValue2(currentSettingId, 3, 0, 1, false);
    }

    /**
     * Stores "1" or "0" under key 29637678 for owner id; isNameMarked reads it.
     */
    public static void setNameMarked(int id, boolean marked) {
        saveBool(29637678, 0, id, 25955309, marked);
    }

    /**
     * clearRound removes all of these rows for the current setting at once.
     */
    public static void setPageRest(int subKey, int value) {
        setValueInt(14156818, subKey, currentSettingId, 1, value);
    }

    /**
     * The kind field, bits 24 to 31, whose ones digit prepareSpeech uses as the level and tens
     * digit as the mode.
     */
    public static int getKey(long row) {
        return extractBits(row, 24, 8);
    }

    /**
     * Deletes the day's table-7934682 rows keyed by encodeDate, then that day's count rows, which
     * getCounts tallies per month.
     */
    public static void clearDay(Calendar calendar) {
        try {
            int year = calendar.get(1);
            int month = calendar.get(2);
            int day = calendar.get(5);
            deleteByDay(7934682, BaseScreen.encodeDate(year, month, day));
            int monthKey = BaseScreen.monthKey(year, month);
            // v is compared as quoted day text, matching the count rows that getCounts reads.
            database.delete("t", "t=7934682 and k=10879359 and k2=" + monthKey + " and v='" + day + "'", null);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Parses each v as a long; values that fail are logged one by one and skipped, so the rest are
     * still returned.
     */
    public static Set<Long> getIds(int table, int key) {
        Set<Long> ids = new HashSet<>();
        try {
            Cursor cursor = database.rawQuery("select v from t where t=" + table + " and k=" + key, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        ids.add(Long.parseLong(cursor.getString(0)));
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return ids;
    }

    /**
     * Maps a set to its speech set through the table-9 key-0 row that setSpeechSet writes; missing
     * or -1 gives 0.
     */
    public static int getSpeechSet(int set) {
        int value = getIntValue(0, set, currentSettingId, 9, -1);
        return value != -1 ? value : 0;
    }

    public static int getLevelOf(int set) { return getSpeechSet(set); }

    /**
     * Legacy mode checks the marked flag of the named entry, false for null or unknown names;
     * otherwise the key-30055739 row of table 11 must be exactly 1.
     */
    public static boolean isSoundSetting(String name) {
        if (legacyMode) {
            if (name != null) {
                int id = findNameId(name);
                if (id >= 0) {
                    return isNameMarked(id);
                }
            }
            return false;
        }
        return getIntValue(30055739, 0, currentSettingId, 11, -1) == 1;
    }

    /**
     * Type 3 with cycle 1 of the given set for owner id.
     */
    public static int getCyclesFor(int id, int set, boolean advanced) {
        return getSettingValue2(id, 3, set, 1, advanced);
    }

    public static int getSetCountFor(int id, int set, boolean advanced) { return getCyclesFor(id, set, advanced); }

    public static void setSpeechEnabled(boolean enabled) {
        saveSetting2(14262030, 0, currentSettingId, 1, enabled ? "1" : "0");
    }

    /**
     * Packs the cue fields into k (layout in packBytesLong's javadoc) and the slot (keyType, set,
     * cycle) into k2 with packBytes, then upserts with update true, so the slot's existing row in
     * that speech table is replaced, k included. Example: delay 5 and speechType 2 give 517 in the
     * low 16 bits. An advanced cue for a set above 0 also maps the set to itself in table 9, which
     * getSpeechSet then returns.
     */
    public static void saveTimer(int type, int set, int cycle, int delay, int speechType, int basicIndex,
            int advancedIndex, int kind, String text, int order, boolean secondary, boolean advanced,
            boolean useCycleLabel, int keyType) {
        saveRow(packBytesLong(delay, speechType, basicIndex, kind, advancedIndex, order, useCycleLabel ? 1 : 0),
            packBytes(keyType, set, cycle), currentSettingId, text, speechTable(type, secondary, advanced), true);
        if (advanced && set != 0) {
            setSpeechSet(set, set);
        }
    }

    /**
     * The delay field, bits 0 to 7.
     */
    public static int getIndex(long row) {
        return extractBits(row, 0, 8);
    }

    /**
     * Deletes every row of the table whose k2 equals subKey, whatever its key and owner.
     */
    private static void deleteByDay(int table, int subKey) {
        database.delete("t", "t=" + table + " and k2=" + subKey, null);
    }

    /**
     * The file name is bound as an argument, not joined into the SQL. Returns the owner of the
     * first key-103 row with that exact name, or -1.
     */
    public static int findSettingByFile(String fileName) {
        int id = -1;
        Cursor cursor = null;
        try {
            cursor = database.rawQueryWithFactory(null, "select i from t where t=1 and k2=0 and k=103 and v=?",
                new String[]{fileName}, null, null);
            if (cursor != null && cursor.moveToNext()) {
                id = cursor.getInt(0);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Exception e2) { ErrorLogger.logException(e2); }
            }
        }
        return id;
    }

    /**
     * Returns the stored engine name (key 18956237 in table 10), or without one the engine named
     * com.google.android.tts when installed, else the first listed engine, else null; label
     * chooses the display label over the package name. A temporary TextToSpeech is created and
     * shut down when TextSpeaker has none. With a stored name and label true, the matching
     * engine's label is returned, else the stored name.
     */
    public static String getTtsEngine(boolean label) {
        boolean created = false;
        String preferred = null;
        String engine = queryValue(18956237, 0, 0, 10, null);
        try {
            if (engine == null) {
                TextToSpeech tts = TextSpeaker.tts;
                if (tts == null) {
                    tts = new TextToSpeech(BaseScreen.activity, null);
                    created = true;
                }
                String first = null;
                for (TextToSpeech.EngineInfo info : tts.getEngines()) {
                    if (first == null) {
                        first = label ? info.label : info.name;
                    }
                    if ("com.google.android.tts".equals(info.name)) {
                        preferred = label ? info.label : info.name;
                        break;
                    }
                }
                if (created) {
                    tts.shutdown();
                }
                return preferred == null ? first : preferred;
            }
            if (label) {
                for (TextToSpeech.EngineInfo info : TextSpeaker.tts.getEngines()) {
                    if (engine.equals(info.name)) {
                        return info.label;
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return engine;
    }

    /**
     * Level rows hold 2 for this state; see getLevel and setLevel.
     */
    public static boolean isCompleted(int key) {
        return getIntValue(key, key, key, 10, -1) == 2;
    }

    /**
     * Type 3 with cycle 1 of the given set for the current setting.
     */
    public static int getCyclesOfSet(int set, boolean advanced) {
        return getSettingValue2(currentSettingId, 3, set, 1, advanced);
    }

    public static int getSetsOf(int set, boolean advanced) { return getCyclesOfSet(set, advanced); }

    public static void setLabel2(int id, int key, boolean on) {
        saveSetting2(key, 0, id, 1, on ? "1" : "0");
    }

    /**
     * getSpeechSet reads this mapping, and clearSpeech deletes it.
     */
    public static void setSpeechSet(int set, int value) {
        saveSetting2(0, set, currentSettingId, 9, "" + value);
    }

    /**
     * Bits 16 to 23 for advanced rows and bits 32 to 39 otherwise.
     */
    public static int getFlag(long row, boolean advanced) {
        return extractBits(row, advanced ? 16 : 32, 8);
    }

    /**
     * File names (key 103) of every setting in table 1.
     */
    public static Set<String> getNames() {
        Set<String> names = new HashSet<>();
        try {
            Cursor cursor = database.rawQueryWithFactory(null, "select v from t where k=103 and t=1", null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    names.add(cursor.getString(0));
                }
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return names;
    }

    public static void deleteValue(int key, int subKey, int id) {
        deleteRow(key, subKey, id, 1);
    }

    /**
     * Non-legacy: the key-101 row, else the "quarotia_icon" preference.
     */
    public static String getIcon() {
        if (legacyMode) {
            return queryValue(101, 0, currentSettingId, 1, null);
        }
        try {
            String icon = getStringSetting(101, currentSettingId, 1, null);
            if (icon != null) {
                return icon;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        // beforeLegacyRead runs only when the preference exists.
        if (QuarotiaSettings.getPreferenceString("quarotia_icon") != null) {
            beforeLegacyRead();
        }
        return QuarotiaSettings.getPreferenceString("quarotia_icon");
    }

    /**
     * Returns the stored language tag (key 18956247) or the speaker's current locale. displayName
     * turns a stored tag into its display name when an available language has that tag; otherwise
     * the tag comes back.
     */
    public static String getLanguage(boolean displayName) {
        String language = queryValue(18956247, 0, 0, 10, null);
        try {
            if (language == null) {
                return displayName ? TextSpeaker.getLocale().getDisplayName() : TextSpeaker.getLocale().toLanguageTag();
            }
            if (displayName) {
                Set<Locale> availableLanguages = TextSpeaker.tts.getAvailableLanguages();
                if (availableLanguages != null) {
                    for (Locale locale : availableLanguages) {
                        if (language.equals(locale.toLanguageTag())) {
                            return locale.getDisplayName();
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return language;
    }

    /**
     * True only when the key-2335204 row in table 10 holds its own key, as setRestAction(true)
     * stores it.
     */
    public static boolean isLegacyAllowed() {
        return getDefaultValue(2335204, -1) == 2335204;
    }

    public static boolean hasTts() { return isLegacyAllowed(); }

    public static String formatRepsTimes(int reps) {
        return BaseScreen.getString2(R.string.reps) + " x " + reps;
    }

    /**
     * Writes key 15541021 through saveSettingPair; isBeepEnabled reads it.
     */
    public static void saveRound(int type, int set, int cycle, boolean advanced, boolean enabled) {
        saveSettingPair(15541021, type, set, cycle, advanced, enabled);
    }

    /**
     * getTtsEngine returns this stored name before any lookup.
     */
    public static void setDefault(String engine) {
        saveGlobal(18956237, 10, engine);
    }

    /**
     * The speech type field, bits 8 to 15.
     */
    public static int getSpeechType(long row) {
        return extractBits(row, 8, 8);
    }

    /**
     * Each row is deleted only when it is in the given table. An error stops the loop, leaving the
     * remaining ids in place.
     */
    public static void deleteIds(List<Long> rowIds, int table) {
        if (rowIds != null) {
            try {
                for (Long rowId : rowIds) {
                    long value = rowId;
                    database.delete("t", "rowid=" + value + " and t=" + table, null);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Icon text under key 101 of owner id; null when absent.
     */
    public static String getSettingBy(int id) {
        return queryValue(101, 0, id, 1, null);
    }

    /**
     * Normalises like prepareSpeech: advanced type 5 with set 0 counts as type 1, and type 7 as 3.
     * A missing row and a stored 1 are active; setSpeechOn writes 0 or 1.
     */
    public static boolean isActiveSlot(int set, int cycle, int type, boolean advanced) {
        if (advanced && type == 5 && set == 0) {
            type = 1;
        }
        int value = getIntValue(24254621, speechKey(set, cycle, type == 7 ? 3 : type, advanced), currentSettingId, 1,
            -1);
        return value == -1 || value == 1;
    }

    /**
     * The key-7 row of the setting wins; otherwise the rest_between_set_excluded preference,
     * default true.
     */
    public static boolean isRestExcluded(int id) {
        try {
            int value = getSettingInt(7, id == -1 ? currentSettingId : id, 1, -1);
            if (value != -1) {
                return value == 1;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        beforeLegacyRead();
        return Preferences.system().getBoolOrDefault("rest_between_set_excluded", true);
    }

    public static String formatReps(int reps) {
        return BaseScreen.getString2(R.string.reps) + " " + reps;
    }

    public static String formatRepsNumber(int reps) { return formatReps(reps); }

    /**
     * isSetUsed reads this "1" or "0" back.
     */
    public static void setNotes(int id, int type, boolean advanced, boolean used) {
        saveSlot(id, type, advanced, 17636067, used ? "1" : "0");
    }

    /**
     * getLanguage returns this stored tag first.
     */
    public static void setLanguage(String language) {
        saveGlobal(18956247, 10, language);
    }

    /**
     * An advanced call fills the second* fields of state and then, except for type 8, recurses
     * non-advanced with set 0 and cycle 0 to fill the first* fields, returning that result. A row
     * whose kind (bits 24 to 31) is 5 counts as not found. Advanced type 1 for speech sets above 1
     * is looked up as type 5 first, then as type 1. state may be null.
     */
    public static boolean loadSpeechState(int set, int cycle, int type, boolean advanced, TrackState state) {
        if (advanced) {
            set = getSpeechSet(set);
        }
        boolean found = true;
        int lookupType;
        if (advanced && type == 1 && set > 1) {
            lookupType = 5;
        } else {
            lookupType = type;
        }
        long row = queryLongAndText("select k, v from t where i=" + currentSettingId + " and k2="
            + packBytes(lookupType, set, cycle) + " and t=" + speechTable(lookupType, false, advanced), -1L);
        if (advanced) {
            if (row == -1L && set > 1 && lookupType == 5) {
                row = queryLongAndText("select k, v from t where i=" + currentSettingId + " and k2="
                    + packBytes(1, set, cycle) + " and t=" + speechTable(1, false, advanced), -1L);
            }
            if (row == -1L || extractBits(row, 24, 8) == 5) {
                found = false;
            }
            if (state != null) {
                state.secondId = row;
                state.secondFlag = found;
                state.secondText = lastRowValue;
            }
            if (type != 8) {
                return loadSpeechState(0, 0, type, false, state);
            }
        } else {
            if (row == -1L || extractBits(row, 24, 8) == 5) {
                found = false;
            }
            if (state != null) {
                state.firstId = row;
                state.firstFlag = found;
                state.firstText = lastRowValue;
            }
        }
        return found;
    }

    public static boolean loadSlot(int set, int cycle, int type, boolean advanced, TrackState state) { return loadSpeechState(set, cycle, type, advanced, state); }

    /**
     * Null entries are skipped, so removed lines leave no empty line behind; all-null input gives
     * defaultValue.
     */
    private static String joinLines(String[] lines, String defaultValue) {
        try {
            StringBuilder builder = null;
            for (String line : lines) {
                if (line != null) {
                    if (builder == null) {
                        builder = new StringBuilder(line);
                    } else {
                        builder.append("\n");
                        builder.append(line);
                    }
                }
            }
            return builder != null ? builder.toString() : defaultValue;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return defaultValue;
        }
    }

    /**
     * Deletes the day's note row. With alsoDaily, it also sets the note column to null in
     * DailyDatabase's table my for the entry whose rowid the key-10762002 row of that day stores.
     */
    public static void clearNote(Calendar calendar, boolean alsoDaily) {
        try {
            int year = calendar.get(1);
            int month = calendar.get(2);
            int day = calendar.get(5);
            database.delete("t", "t=8356051 and k=8243058 and k2=" + day + " and i=" + BaseScreen.monthKey(year, month),
                null);
            if (alsoDaily) {
                long entryId = getEntryId(calendar);
                if (entryId != -1L) {
                    SQLiteOpenHelper helper = new DailyDatabase(BaseScreen.activity);
                    ContentValues values = new ContentValues();
                    values.putNull("note");
                    helper.getWritableDatabase().update("my", values, "rowid=" + entryId, null);
                    helper.close();
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public static File getAppDir() {
        return BaseScreen.getIconsDirectory();
    }

    /**
     * Text stored by setSettingNote for subKey, else defaultValue.
     */
    public static String getNameOrDefault(int subKey, String defaultValue) {
        String text = queryValue(29479123, subKey, 0, 10, null);
        return text != null ? text : defaultValue;
    }

    /**
     * Reads key 7 for the setting: when isSoundOn is true, the set's own row and then sub key 0;
     * otherwise only sub key 0. With no row the answer is true.
     */
    public static boolean isSoundEnabledFor(int id, int set) {
        if (id == -1) {
            id = currentSettingId;
        }
        if (isSoundOn()) {
            String value = queryValue(7, set, id, 1, null);
            if (value != null) {
                return "1".equals(value);
            }
            String fallback = queryValue(7, 0, id, 1, null);
            if (fallback != null) {
                return "1".equals(fallback);
            }
        } else {
            String value = queryValue(7, 0, id, 1, null);
            if (value != null) {
                return "1".equals(value);
            }
        }
        return true;
    }

    /**
     * Legacy mode only. Turns off key 9123860 first, then for every set from 0 to the advanced set
     * count and every cycle deletes the five per-phase keys for types 0, 1, 2, 5 and 3 in the
     * advanced layout. Each set's cycle count is read before that set's rows are deleted.
     */
    public static void resetTimers() {
        if (legacyMode) {
            setCoolEnabled(false);
            int sets = getSetCountMode(true);
            int[] types = {0, 1, 2, 5, 3};
            int[] keys = {9142046, 15249179, 16558534, 16633653, 15471638};
            try {
                SQLiteStatement stmt = database.compileStatement("delete from t where i=" + currentSettingId
                    + " and t=1 and k=? and k2=?");
                for (int set = 0; set <= sets; set++) {
                    int cycles = getCyclesOfSet(set, true);
                    for (int cycle = 1; cycle <= cycles; cycle++) {
                        for (int t = 0; t < 5; t++) {
                            int subKey = packKey(types[t], set, cycle, true);
                            for (int k = 0; k < 5; k++) {
                                stmt.bindLong(1, keys[k]);
                                stmt.bindLong(2, subKey);
                                stmt.executeUpdateDelete();
                            }
                        }
                    }
                }
                stmt.close();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Writes the enabled flag (key 15378073) that isPhaseEnabled reads, with the same 0/5
     * mirroring for sets above 1 as savePhaseString.
     */
    public static void saveCoolDownSetting(int type, int set, int cycle, boolean advanced, boolean enabled) {
        String value;
        if (enabled) {
            value = "1";
        } else {
            value = "0";
        }
        saveSetting2(15378073, packKey(type, set, cycle, advanced), currentSettingId, 1, value);
        if (set > 1) {
            int subKey;
            if (type == 0) {
                subKey = packKey(5, set, cycle, advanced);
            } else {
                if (type != 5) {
                    return;
                }
                subKey = packKey(0, set, cycle, advanced);
            }
            saveSetting2(15378073, subKey, currentSettingId, 1, value);
        }
    }

    /**
     * Writes 1 or 0 under key 24254621; isActiveSlot reads it back.
     */
    public static void setSpeechOn(int set, int cycle, int type, boolean advanced, boolean on) {
        setValueInt(24254621, speechKey(set, cycle, type, advanced), currentSettingId, 1, on ? 1 : 0);
    }

    /**
     * tableType picks the speech table and keyType goes into k2 with the set and cycle;
     * lastRowValue holds the found row's text afterwards.
     */
    public static long findSpeech(int set, int cycle, int tableType, int keyType, boolean advanced, boolean secondary) {
        return queryLongAndText("select k, v from t where i=" + currentSettingId + " and k2="
            + packBytes(keyType, set, cycle) + " and t =" + speechTable(tableType, secondary, advanced), -1L);
    }

    /**
     * Removes one line from the key-29470687 text. Example: "a\nb\nc" with index 1 becomes "a\nc".
     * Removing the only line deletes the row, and an index past the end does nothing.
     */
    public static void removeLine(int id, int subKey, int index) {
        try {
            String text = getLines(id, subKey);
            if (text != null) {
                String[] lines = text.split("\n");
                if (index < lines.length) {
                    lines[index] = null;
                    String joined = joinLines(lines, null);
                    if (joined != null) {
                        saveSetting2(29470687, subKey, id, 25955309, joined);
                    } else {
                        deleteRow(29470687, subKey, id, 25955309);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Owner id of the first row that matches table, key and sub key, or defaultValue.
     */
    public static int findId(int table, int key, int subKey, int defaultValue) {
        try {
            Cursor cursor = database.rawQuery("select i from t where t=" + table + " and k2=" + subKey + " and k=" + key,
                null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    defaultValue = cursor.getInt(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return defaultValue;
    }

    /**
     * Falls back from the phase's own value to the non-advanced slot, then to the shared default
     * under sub key type, then 0. Non-numeric text is logged and gives 0.
     */
    public static int getInterval(int type, int set, int cycle, boolean advanced) {
        String value = getPhaseString(15835064, type, set, cycle, advanced, null);
        if (value == null) {
            if (advanced) {
                value = getPhaseString(15835064, type, set, cycle, false, null);
            }
            if (value == null) {
                value = getDefaultSetting(15835064, type);
            }
            if (value == null) {
                return 0;
            }
        }
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return 0;
        }
    }

    /**
     * Flag of the current setting with subKey, default true.
     */
    public static boolean isEnabledTrue(int subKey) {
        return getBoolSetting(27842475, subKey, currentSettingId, 1, true);
    }

    /**
     * Same clearing as resetTimers, limited to the given types and without resetting cool-down.
     */
    public static void resetSetRows(int... types) {
        if (legacyMode) {
            // The advanced set count is read once, before any delete.
            int sets = getSetCountMode(true);
            int[] keys = {9142046, 15249179, 16558534, 16633653, 15471638};
            try {
                SQLiteStatement stmt = database.compileStatement("delete from t where i=" + currentSettingId
                    + " and t=1 and k=? and k2=?");
                for (int set = 0; set <= sets; set++) {
                    int cycles = getCyclesOfSet(set, true);
                    for (int cycle = 1; cycle <= cycles; cycle++) {
                        for (int type : types) {
                            int subKey = packKey(type, set, cycle, true);
                            for (int k = 0; k < 5; k++) {
                                stmt.bindLong(1, keys[k]);
                                stmt.bindLong(2, subKey);
                                stmt.executeUpdateDelete();
                            }
                        }
                    }
                }
                stmt.close();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Passes the selection to saveCoolDownSetting, which writes the key-15378073 enabled flag.
     */
    public static void saveOptionFromSlot(RowSelection selection, boolean enabled) {
        saveCoolDownSetting(selection.type, selection.set, selection.cycle, selection.advanced, enabled);
    }

    /**
     * getNameOrDefault reads this text back.
     */
    public static void setSettingNote(int subKey, String text) {
        saveSetting2(29479123, subKey, 0, 10, text);
    }

    /**
     * Table number for cue rows: advanced in bits 0 to 7, secondary in 8 to 15, type in 16 to 23,
     * 1 in 24 to 31. Example: speechTable(2, true, true) = 1 + 256 + 131072 + 16777216 = 16908545.
     */
    public static int speechTable(int type, boolean secondary, boolean advanced) {
        return packBytes(advanced ? 1 : 0, secondary ? 1 : 0, type, 1);
    }

    /**
     * Removes all rows of owner id in table 14533787 and in table 1.
     */
    public static void deleteSetRows(int id) {
        try {
            database.delete("t", "i=" + id + " and t=14533787", null);
            database.delete("t", "i=" + id + " and t=1", null);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Reads an int of the current setting at packKey(type, set, cycle, advanced), with no set-0
     * fallback.
     */
    public static int getPhaseInt(int key, int type, int set, int cycle, boolean advanced, int defaultValue) {
        return getIntValue(key, packKey(type, set, cycle, advanced), currentSettingId, 1, defaultValue);
    }

    public static int getCountFromSlot(RowSelection selection) {
        return getInterval(selection.type, selection.set, selection.cycle, selection.advanced);
    }

    /**
     * Reads key 4275669, default true; setSoundFlag writes it and deleteDefaults removes it.
     */
    public static boolean isHintShown() {
        return getBoolSetting(4275669, 0, 0, 10, true);
    }

    /**
     * A null instance throws inside the try and is logged; a null player does nothing.
     */
    public static void stopPlayer() {
        try {
            Player activePlayer = instance.player;
            if (activePlayer != null) {
                activePlayer.pause();
                activePlayer.stop();
                activePlayer.clearMediaItems();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Writes key 15733498 through saveSettingPair; isHalfwayEnabled reads it.
     */
    public static void saveStep(int type, int set, int cycle, boolean advanced, boolean enabled) {
        saveSettingPair(15733498, type, set, cycle, advanced, enabled);
    }

    /**
     * Writes the phase value and the shared default under sub key type, both of which getInterval
     * reads.
     */
    public static void setLevels(int type, int set, int cycle, boolean advanced, int value) {
        savePhaseInt(15835064, type, set, cycle, advanced, value);
        setCounterSetting(15835064, type, value);
    }

    /**
     * Closes the cursor it is given. A null cursor counts as unique.
     */
    private static boolean isUnique(String value, Cursor cursor, int column) {
        boolean unique = true;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (value.equals(cursor.getString(column))) {
                    unique = false;
                    break;
                }
            }
            cursor.close();
            return unique;
        }
        return unique;
    }

    /**
     * Compares the color's distance from RGB (0, 0, 0) with its distance from (255, 255, 255),
     * using the inverted channels. Colors nearer (0, 0, 0) return -1 and the rest -16777216. Alpha
     * is ignored.
     */
    public static int contrastColor(int color) {
        float red = Color.red(color);
        float green = Color.green(color);
        float blue = Color.blue(color);
        float invRed = 255.0F - red;
        float invGreen = 255.0F - green;
        float invBlue = 255.0F - blue;
        return Math.sqrt(invRed * invRed + invGreen * invGreen + invBlue * invBlue)
            > Math.sqrt(red * red + green * green + blue * blue) ? -1 : -16777216;
    }

    /**
     * Deletes one row by rowid, only if it belongs to table 30271491.
     */
    public static void deleteRowId(long rowId) {
        database.delete("t", "t=30271491 and rowid=" + rowId, null);
    }

    /**
     * Returns column 0 of the first row as a long, or -1 when there is no row or an error occurs;
     * findRowId relies on that -1.
     */
    private static long queryLong(String sql) {
        long result = -1L;
        Cursor cursor = null;
        try {
            cursor = database.rawQueryWithFactory(null, sql, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                result = cursor.getLong(0);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Exception e2) { ErrorLogger.logException(e2); }
            }
        }
        return result;
    }

    /**
     * Only when the next flag (key 15471638) is on. The ^ in the pattern becomes the set for types
     * 0 and 5 and the cycle otherwise, | becomes a space, and blank results give null. Example:
     * pattern "Next|^", type 2, cycle 3 gives "Next 3".
     */
    public static String getNoteOf(int type, int set, int cycle, boolean advanced) {
        boolean enabled = getPhaseFlag(15471638, type, set, cycle, advanced, false);
        String result = null;
        if (enabled) {
            String pattern = getPhaseString(18935965, type, set, cycle, advanced, null);
            if (pattern != null) {
                String number = "" + (type != 0 && type != 5 ? cycle : set);
                String text = pattern.replace("^", number).replaceAll("\\|", " ").trim();
                if (!text.isEmpty()) {
                    result = text;
                }
            }
        }
        return result;
    }

    /**
     * True when table 2 has no int under key at sub key 0 and owner 0, or holds -1.
     */
    public static boolean isNew(int key) {
        return getTableInt(key, 2, -1) == -1;
    }

    /**
     * Removes both stored colors and the hint flag, so loadColor and isHintShown return their
     * built-in defaults.
     */
    public static void deleteDefaults() {
        try {
            deleteRow(4275046, 0, 0, 10);
            deleteRow(4275046, 1, 0, 10);
            deleteRow(4275669, 0, 0, 10);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Writes key 15471638 through saveSettingPair; isNextOn and getNoteOf read it.
     */
    public static void saveSettingWithFlag(int type, int set, int cycle, boolean advanced, boolean enabled) {
        saveSettingPair(15471638, type, set, cycle, advanced, enabled);
    }

    /**
     * Same writes as setLevels, for the selection's slot.
     */
    public static void setSlotValue(RowSelection selection, int value) {
        savePhaseInt(15835064, selection.type, selection.set, selection.cycle, selection.advanced, value);
        setCounterSetting(15835064, selection.type, value);
    }

    /**
     * Null entries are skipped; an empty or all-null list deletes the row.
     */
    public static void saveLines(int id, int subKey, List<String> lines) {
        try {
            String joined = joinList(lines, null);
            if (joined != null) {
                saveSetting2(29470687, subKey, id, 25955309, joined);
            } else {
                deleteRow(29470687, subKey, id, 25955309);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Deletes every row of the table.
     */
    public static void deleteType(int table) {
        database.delete("t", "t=" + table, null);
    }

    /**
     * Fixed folder name, with or without slashes around it.
     */
    public static String getAppFolder(boolean withSlashes) {
        return withSlashes ? "/Quarotia Timer App/" : "Quarotia Timer App";
    }

    /**
     * Reads text of the current setting at packKey(type, set, cycle, advanced); getCyclePattern,
     * getStartText and getInterval start with it.
     */
    public static String getPhaseString(int key, int type, int set, int cycle, boolean advanced, String defaultValue) {
        return queryValue(key, packKey(type, set, cycle, advanced), currentSettingId, 1, defaultValue);
    }

    public static boolean isRestricted() {
        return false;
    }

    /**
     * Same two deletes as one loop step of clearIntervalTables, for one type and outside a
     * transaction.
     */
    public static void deleteSetSettings(int type, boolean advanced) {
        try {
            database.delete("t", "i=" + currentSettingId + " and t=" + intervalTable(type, advanced), null);
            database.delete("t", "i=" + currentSettingId + " and k=1 and t=" + tableFor(type, advanced, 3), null);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Writes key 15447043 through saveSettingPair; isTimerOn reads it.
     */
    public static void saveTimerPair(int type, int set, int cycle, boolean advanced, boolean enabled) {
        saveSettingPair(15447043, type, set, cycle, advanced, enabled);
    }

    /**
     * getNoteOf reads this pattern when the next flag is on.
     */
    public static void setNoteSlot(RowSelection selection, String text) {
        savePhaseString(18935965, selection.type, selection.set, selection.cycle, selection.advanced, text);
    }

    public static void loadSettingName() {
        settingsFileName = ListLiteHelper.getFileName(currentSettingId);
    }

    /**
     * Non-legacy defaults per type are stored under key = type. -1 or no row falls back to
     * QuarotiaSettings.getDefaultTime.
     */
    public static int getPhaseDefault(int type, int id) {
        // id -1 means the current setting.
        int value = getIntValue(type, 0, id == -1 ? currentSettingId : id, 1, -1);
        if (value != -1) {
            return value;
        }
        beforeLegacyRead();
        return QuarotiaSettings.getDefaultTime(labelOfType(type));
    }

    /**
     * Removes the key-1 row of table 2 that checkFlag reads.
     */
    public static void deleteRestRows() {
        deleteByKey(1, 0, 2);
    }

    /**
     * Builds the player on first use from BaseScreen.activity with repeat mode 2, which is
     * Player.REPEAT_MODE_ALL. instance must already exist.
     */
    public static ExoPlayer getPlayer() {
        QuarotiaDatabase helper = instance;
        if (helper.player == null) {
            helper.player = new ExoPlayer.Builder(BaseScreen.activity).build();
            instance.player.setRepeatMode(2);
        }
        return instance.player;
    }

    /**
     * Picks singular or plural patterns: 1 minute and 30 seconds joins the minute pattern with 1
     * and the seconds pattern with 30; zero seconds shows only minutes, and zero minutes only
     * seconds. With both zero it returns the plural minutes pattern with 0.
     */
    public static String getSetLabelPair(int minutes, int seconds) {
        if (seconds != 0) {
            if (minutes == 0) {
                return getLabelPattern(seconds != 1 ? 35357804 : 35357797).replace("^", " " + seconds + " ");
            }
            return getLabelPattern(minutes != 1 ? 35357817 : 35357810).replace("^", " " + minutes + " ")
                + getLabelPattern(seconds != 1 ? 35357804 : 35357797).replace("^", " " + seconds + " ");
        }
        return getLabelPattern(minutes != 1 ? 35357817 : 35357810).replace("^", " " + minutes + " ");
    }

    /**
     * False when there is no player yet or on any error.
     */
    public static boolean isPlaying() {
        try {
            Player activePlayer = instance.player;
            if (activePlayer != null) {
                return activePlayer.isPlaying();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return false;
    }

    /**
     * In one transaction, deletes the current setting's interval table for types 0 to 8 and the
     * set-mapping rows beside it. Failure of any step rolls back every delete.
     */
    public static void clearIntervalTables(boolean advanced) {
        try {
            database.beginTransaction();
            SQLiteStatement deleteTable = database.compileStatement(
                "DELETE FROM t WHERE i=" + currentSettingId + " and t=?");
            SQLiteStatement deleteSets = database.compileStatement(
                "DELETE FROM t where i=" + currentSettingId + " and k=1 and t=?");
            for (int type = 0; type < 9; type++) {
                deleteTable.bindLong(1, intervalTable(type, advanced));
                deleteTable.executeUpdateDelete();
                // These are the key-1 rows of the column-3 table that saveRound3 writes for
                // advanced sets.
                deleteSets.bindLong(1, tableFor(type, advanced, 3));
                deleteSets.executeUpdateDelete();
            }
            deleteTable.close();
            deleteSets.close();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        } finally {
            try {
                database.endTransaction();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Writes the key-101 icon row directly, with no preference update, unlike saveIcon outside
     * legacy mode.
     */
    public static void setRest2(int id, String icon) {
        saveSetting2(101, 0, id, 1, icon);
    }

    /**
     * Types 0 and 5 mirror each other for sets above 1: writing one also writes the other with the
     * same set and cycle. Other types, and sets 0 and 1, write only their own key. savePhaseInt,
     * saveSettingPair, saveCoolDownSetting, setTimerRest and setSlotSetting follow the same rule.
     */
    public static void savePhaseString(int key, int type, int set, int cycle, boolean advanced, String value) {
        saveSetting2(key, packKey(type, set, cycle, advanced), currentSettingId, 1, value);
        if (set > 1) {
            int subKey;
            if (type == 0) {
                subKey = packKey(5, set, cycle, advanced);
            } else {
                if (type != 5) {
                    return;
                }
                subKey = packKey(0, set, cycle, advanced);
            }
            saveSetting2(key, subKey, currentSettingId, 1, value);
        }
    }

    /**
     * Missing or nonexistent files are ignored; the file's absolute path goes to updatePhoto.
     */
    public static void saveCalendarFile(Calendar calendar, File file, boolean add, boolean syncDaily) {
        if (file != null && file.exists()) {
            updatePhoto(calendar, file.getAbsolutePath(), add, syncDaily);
        }
    }

    /**
     * Uses the same masks and shift rule as setBits. Example: value 0x12A4, index 2, shift -1,
     * width 4 reads at shift 8 and returns 2.
     */
    public static int extractBits(int value, int index, int shift, int width) {
        int mask;
        if (width != 4) {
            mask = 255;
            if (width != 8 && width == 16) {
                mask = 65535;
            }
        } else {
            mask = 15;
        }
        // A shift of -1 becomes width*index; any other shift is used as given.
        return value >> (shift == -1 ? width * index : shift) & mask;
    }

    /**
     * first must be 0..9 to survive the % 10 in getSlotPair. An enabled pair with first 0 and second 0
     * also stores 0, which reads back the same as disabled.
     */
    public static void saveTimed(int type, int set, int cycle, boolean advanced, boolean enabled, int first, int second) {
        int subKey = packKey(type, set, cycle, advanced);
        // Example: first 3 and second 5 store 53.
        int value = enabled ? second * 10 + first : 0;
        setValueInt(9778113, subKey, currentSettingId, 1, value);
    }

    /**
     * Parses the comma list in the first key-13055458 row for subKey. A non-numeric part throws,
     * is logged, and the ids parsed before it are returned.
     */
    public static Set<Integer> getSetIds(int subKey) {
        Set<Integer> ids = new HashSet<>();
        try {
            Cursor cursor = database.rawQuery("select v from t where t=13054779 and i=" + currentSettingId + " and k2="
                + subKey + " and k=13055458", null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    String value = cursor.getString(0);
                    if (value != null && !value.isEmpty()) {
                        for (String part : value.split(",")) {
                            ids.add(Integer.parseInt(part));
                        }
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return ids;
    }

    /**
     * Reads key 15451492 for the phase, default 5; setTimerWith writes it.
     */
    public static int getFlagLevel(int type, int set, int cycle, boolean advanced) {
        return getPhaseInt(15451492, type, set, cycle, advanced, 5);
    }

    /**
     * Missing global row or "1" in table 6 counts as pending.
     */
    public static boolean isPending(int key, int subKey) {
        String value = getSetting(key, 6, null);
        return value == null || value.equals("1");
    }

    /**
     * Legacy mode reads the non-advanced type-2 slot with set and cycle 0; otherwise the per-type
     * default for type 2.
     */
    public static int getRestTime() {
        if (legacyMode) {
            return getRestTimeFor(0, 0, false);
        }
        return getPhaseDefault(2, currentSettingId);
    }

    /**
     * Legacy mode writes only the key-101 row. Otherwise the same row is written and also the
     * quarotia_icon preference of settingName, which getIcon falls back on.
     */
    public static void saveIcon(int id, String icon, String settingName) {
        try {
            if (legacyMode) {
                saveSetting2(101, 0, id, 1, icon);
            } else {
                saveValue(101, id, 1, icon);
                new Preferences(settingName).saveString("quarotia_icon", icon);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Null deletes the row, so reads fall back to their default; any other value, including "", is
     * stored.
     */
    public static void saveOrDelete(int key, int subKey, int id, int table, String value) {
        if (value != null) {
            saveSetting2(key, subKey, id, table, value);
        } else {
            deleteRow(key, subKey, id, table);
        }
    }

    /**
     * Adds or removes one path in the day's newline list of photo paths (key 8243069). Adding
     * appends after existing text; removing keeps every other line in order. Example: "a\nb\nc"
     * with "b" removed becomes "a\nc", and removing the only path stores "". With syncDaily the
     * result also goes to DailyDatabase.
     */
    public static void updatePhoto(Calendar calendar, String path, boolean add, boolean syncDaily) {
        try {
            String remaining = "";
            int day = calendar.get(5);
            int monthKey = BaseScreen.calendarMonthKey(calendar);
            String existing = queryValue(8243069, day, monthKey, 8356051, "");
            if (add) {
                // A month key of -1 is replaced by currentTimeStamp before the write when adding.
                if (monthKey == -1) {
                    monthKey = currentTimeStamp(7934682);
                }
                if (!existing.trim().isEmpty()) {
                    path = existing + "\n" + path;
                }
            } else {
                String[] lines = splitLines(existing);
                boolean started = false;
                for (String line : lines) {
                    if (!line.equals(path)) {
                        if (started) {
                            remaining = remaining + "\n" + line;
                        } else {
                            remaining = line;
                            started = true;
                        }
                    }
                }
                path = remaining;
            }
            saveSetting2(8243069, day, monthKey, 8356051, path);
            if (syncDaily) {
                DailyDatabase.setCamera(calendar, path);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Null gives "", otherwise trimmed text.
     */
    public static String trimString(String text) {
        return text != null ? text.trim() : "";
    }

    /**
     * Index 0 defaults to the same value firstColor starts with, and any other index to -1.
     * Unparseable text is logged and also gives the default.
     */
    public static int loadColor(int index) {
        String value = queryValue(4275046, index, 0, 10, null);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
        if (index == 0) {
            return -14575885;
        }
        return -1;
    }

    public static int getColorSetting(int index) { return loadColor(index); }

    /**
     * Reads key 9778114 for the phase, default 0; setSlotLevel writes it.
     */
    public static int getLevelFlag(int type, int set, int cycle, boolean advanced) {
        return getIntValue(9778114, packKey(type, set, cycle, advanced), currentSettingId, 1, 0);
    }

    /**
     * Falls back from the phase's own row to the shared default under sub key 0, then to true.
     */
    public static boolean isBool(int type, int set, int cycle, boolean advanced) {
        String value = getPhaseString(15774849, type, set, cycle, advanced, null);
        if (value == null) {
            value = queryValue(15774849, 0, 0, 15658922, null);
            if (value == null) {
                return true;
            }
        }
        return value.equals("1");
    }

    /**
     * Type 2 slot of owner id through getSettingValue2.
     */
    public static int getCountPair(int id, int set, int cycle, boolean advanced) {
        return getSettingValue2(id, 2, set, cycle, advanced);
    }

    /**
     * Integer counterpart of savePhaseString, with the same 0/5 mirroring for sets above 1.
     */
    public static void savePhaseInt(int key, int type, int set, int cycle, boolean advanced, int value) {
        setValueInt(key, packKey(type, set, cycle, advanced), currentSettingId, 1, value);
        if (set > 1) {
            int subKey;
            if (type == 0) {
                subKey = packKey(5, set, cycle, advanced);
            } else {
                if (type != 5) {
                    return;
                }
                subKey = packKey(0, set, cycle, advanced);
            }
            setValueInt(key, subKey, currentSettingId, 1, value);
        }
    }

    /**
     * getFlagLevel reads this count.
     */
    public static void setTimerWith(int type, int set, int cycle, boolean advanced, int count) {
        savePhaseInt(15451492, type, set, cycle, advanced, count);
    }

    /**
     * Replaces the day's whole list. Null entries are skipped, and an empty list stores "" and
     * passes "" to DailyDatabase.
     */
    public static void saveList2(Calendar calendar, List<String> photos, boolean syncDaily) {
        String empty = "";
        try {
            String joined = joinList(photos, "");
            saveSetting2(8243069, calendar.get(5), BaseScreen.calendarMonthKey(calendar), 8356051, joined != null ? joined : empty);
            if (syncDaily) {
                DailyDatabase.setCamera(calendar, joined);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    // Hook run before falling back to legacy preferences; currently does nothing.
    private static void beforeLegacyRead() {}

    /**
     * Returns {currentStamp(), next order}, where the next order is one above the highest k2 among
     * the rows. An empty table gives order 0, because the maximum starts at -1; a null cursor
     * gives 1.
     */
    public static int[] getRoundIds() {
        Cursor cursor = queryRows();
        if (cursor != null) {
            int maxOrder = -1;
            int maxId = -1;
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                int order = cursor.getInt(2);
                if (id > maxId) {
                    maxId = id;
                }
                if (order > maxOrder) {
                    maxOrder = order;
                }
            }
            cursor.close();
            return new int[]{currentStamp(), maxOrder + 1};
        }
        return new int[]{currentStamp(), 1};
    }

    /**
     * Reads key 35370422 for the phase, default 3; setWorkSet writes it.
     */
    public static int getSlotSetting(int type, int set, int cycle, boolean advanced) {
        return getPhaseInt(35370422, type, set, cycle, advanced, 3);
    }

    /**
     * Key and sub key both key, owner 0, table 7, as setVisible writes; only "1" is true.
     */
    public static boolean isFlagOn(int key, boolean defaultValue) {
        String value = queryValue(key, key, 0, 7, null);
        if (value != null) {
            return value.equals("1");
        }
        return defaultValue;
    }

    /**
     * Type 2 slot of the current setting through getSettingValue2's fallbacks.
     */
    public static int getRestTimeFor(int set, int cycle, boolean advanced) {
        return getSettingValue2(currentSettingId, 2, set, cycle, advanced);
    }

    /**
     * Keeps one row per (key, id, table) whatever its sub key. More than one existing row deletes
     * them all and inserts afresh; a single row is updated in place, sub key included.
     */
    public static void saveUniqueRow(int key, int subKey, int id, int table, String value) {
        try {
            Cursor cursor = database.rawQueryWithFactory(null,
                "select rowid from t where k=" + key + " and i=" + id + " and t=" + table, null, null, null);
            long rowId;
            if (cursor != null) {
                rowId = -1L;
                int count = 0;
                while (cursor.moveToNext()) {
                    rowId = cursor.getLong(0);
                    count++;
                }
                cursor.close();
                if (count > 1) {
                    database.delete("t", "t=" + table + " and i=" + id + " and k=" + key, null);
                    rowId = -1L;
                }
            } else {
                rowId = -1L;
            }
            String sql;
            if (rowId == -1L) {
                sql = "INSERT INTO t (k, i, v, t, k2) VALUES (?, ?, ?, ?, ?)";
            } else {
                sql = "UPDATE t SET v=?,k2=? WHERE rowid=" + rowId;
            }
            SQLiteStatement stmt = database.compileStatement(sql);
            if (rowId == -1L) {
                stmt.bindLong(1, key);
                stmt.bindLong(2, id);
                stmt.bindString(3, value);
                stmt.bindLong(4, table);
                stmt.bindLong(5, subKey);
            } else {
                stmt.bindString(1, value);
                stmt.bindLong(2, subKey);
            }
            stmt.executeUpdateDelete();
            stmt.close();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Writes key 9778114 for the phase; getLevelFlag reads it.
     */
    public static void setSlotLevel(int type, int set, int cycle, boolean advanced, int index) {
        setValueInt(9778114, packKey(type, set, cycle, advanced), currentSettingId, 1, index);
    }

    /**
     * Moves every row of fromTable to toTable in one statement.
     */
    public static void renameType(int fromTable, int toTable) {
        try {
            SQLiteStatement stmt = database.compileStatement("UPDATE t SET t=? WHERE t=?");
            stmt.bindLong(1, toTable);
            stmt.bindLong(2, fromTable);
            stmt.executeUpdateDelete();
            stmt.close();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Marks the open transaction successful; endTransaction then commits it.
     */
    public static void commit() {
        database.setTransactionSuccessful();
    }

    /**
     * Outside legacy mode the same key-100 row is read through getStringSetting.
     */
    public static boolean settingExists(int id) {
        if (legacyMode) {
            return queryValue(100, 0, id, 1, null) != null;
        }
        return getStringSetting(100, id, 1, null) != null;
    }

    /**
     * The stored program id counts only if that id has a key-100 row; otherwise -1.
     */
    public static int getNextProgramId(int id) {
        int programId = getIntValue(35541138, 0, id, 1, -1);
        if (queryValue(100, 0, programId, 1, null) != null) {
            return programId;
        }
        return -1;
    }

    /**
     * Legacy mode reads the key-15249179 value for the mapped phase (advanced first), else 1 when
     * the non-advanced phase is not fixed. Otherwise, when key 15953771 counts as unlocked, it
     * returns the k column saveRound3 stored at k2 packPair(mapped set, cycle) in the interval
     * table; an advanced miss falls back to the non-advanced result and a non-advanced miss gives
     * 0.
     */
    public static int getSpeechFlag(int set, int cycle, int type, boolean advanced) {
        if (legacyMode) {
            int phase = toPhaseType(type);
            if (advanced) {
                String value = queryValue(15249179, packKey(phase, set, cycle, true), currentSettingId, 1, null);
                if (value != null) {
                    return parseIntOr(value, 0);
                }
            }
            return !isFixed(phase, 0, 0, false) ? 1 : 0;
        }
        if (isUnlocked(15953771)) {
            int tableSet = advanced ? getTableValue(set, 1, type, 3, 0, true) : 0;
            int tableCycle = !advanced ? 0 : cycle;
            return (int) queryLongAndText("select k, v from t where i=" + currentSettingId + " and k2="
                + packPair(tableSet, tableCycle) + " and t=" + intervalTable(type, advanced),
                advanced ? getSpeechFlag(0, 0, type, false) : 0L);
        }
        return 0;
    }

    public static int getWorkCount(int set, int cycle, int type, boolean advanced) { return getSpeechFlag(set, cycle, type, advanced); }

    /**
     * Reads key 15444490 through getPhaseFlag, default true; setSlotFlag writes it.
     */
    public static boolean isRestOn(int type, int set, int cycle, boolean advanced) {
        return getPhaseFlag(15444490, type, set, cycle, advanced, true);
    }

    /**
     * Legacy mode reads the non-advanced type-5 slot of set 1; otherwise the key-5 row, then the
     * per-setting resource value with 10 as default.
     */
    public static int getBetweenRestTime() {
        if (legacyMode) {
            return getBetweenRest(1, false);
        }
        try {
            int value = getSettingInt(5, currentSettingId, 1, -1);
            if (value != -1) {
                return value;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        beforeLegacyRead();
        return WorkoutTimer.currentSettings().getOrCreateInt(R.string.between_tabatas_rest, 10);
    }

    /**
     * Writes the current setting's key-7 row, the global key-7 row in table 5 and the
     * rest_between_set_excluded preference that isRestExcluded falls back on.
     */
    public static void setRestExcludedFlag(boolean excluded) {
        try {
            setIntSetting(7, currentSettingId, 1, excluded ? 1 : 0);
            setIntSetting(7, 0, 5, !excluded ? 0 : 1);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        Preferences.system().saveBoolean("rest_between_set_excluded", excluded);
    }

    /**
     * getSlotSetting reads this limit.
     */
    public static void setWorkSet(int type, int set, int cycle, boolean advanced, int limit) {
        savePhaseInt(35370422, type, set, cycle, advanced, limit);
    }

    /**
     * Text after the last slash, or the whole string when there is none. A null url throws inside
     * the try and returns null.
     */
    public static String getFileName(String url) {
        try {
            return url.substring(url.lastIndexOf("/") + 1);
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return null;
        }
    }

    /**
     * Closes the helper's connection; the static fields keep their values.
     */
    public static void closeDb() {
        try {
            SQLiteOpenHelper helper = instance;
            if (helper != null) {
                helper.close();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Highest k2 among key-14533864 rows in table 14533787, or 0.
     */
    public static int getMaxSetId() {
        return queryInt("select MAX(k2)" + buildWhere(14533787, 14533864, Integer.MIN_VALUE, Integer.MIN_VALUE), 0);
    }

    /**
     * Like getSpeechFlag's legacy path, but for any owner id.
     */
    public static int getCountOr(int id, int set, int cycle, int type, boolean advanced) {
        int phase = toPhaseType(type);
        if (advanced) {
            String value = queryValue(15249179, packKey(phase, set, cycle, true), id, 1, null);
            if (value != null) {
                return parseIntOr(value, 0);
            }
        }
        return !isFixedFor(id, phase, 0, 0, false) ? 1 : 0;
    }

    /**
     * Example: packPair(2, 3) = 3002. low must stay below 1000 for the two parts to stay separate.
     */
    public static int packPair(int low, int high) {
        return low + high * 1000;
    }

    /**
     * With matchBySubKey, any row of the owner and table with that k2 matches, whatever its k;
     * otherwise all four columns must match.
     */
    public static long findRowId(long key, int subKey, int id, int table, boolean matchBySubKey) {
        return queryLong(matchBySubKey ? "select rowid from t where k2=" + subKey + " and i=" + id + " and t=" + table
            : "select rowid from t where k=" + key + " and i=" + id + " and t=" + table + " and k2=" + subKey);
    }

    /**
     * With isSoundOn: set 0 writes every set from 0 to the advanced set count, set 1 writes set 1
     * and the shared sub key 0, and other sets only their own. Without it, only sub key 0 is
     * written.
     */
    public static void setWorkFlag(boolean excluded, int set) {
        try {
            int value;
            if (excluded) {
                value = 1;
            } else {
                value = 0;
            }
            if (isSoundOn()) {
                if (set == 0) {
                    int sets = getSetCountMode(true);
                    for (int other = 0; other <= sets; other++) {
                        setValueInt(7, other, currentSettingId, 1, value);
                    }
                    return;
                }
                setValueInt(7, set, currentSettingId, 1, value);
                if (set != 1) {
                    return;
                }
            }
            setValueInt(7, 0, currentSettingId, 1, value);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Writes key 15444490 through saveSettingPair; isRestOn reads it.
     */
    public static void setSlotFlag(int type, int set, int cycle, boolean advanced, boolean enabled) {
        saveSettingPair(15444490, type, set, cycle, advanced, enabled);
    }

    /**
     * Legacy mode reads the non-advanced slot for typeOfLabel's type; otherwise the per-type
     * default for mapLabelToType's type.
     */
    public static int getTypeCount(int resId) {
        if (legacyMode) {
            return getSettingValue2(currentSettingId, typeOfLabel(resId), 0, 0, false);
        }
        return getPhaseDefault(mapLabelToType(resId), currentSettingId);
    }

    /**
     * instance is cleared first, so a failing close still leaves it null.
     */
    public static void closeDatabase() {
        try {
            instance = null;
            database.close();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Same query as getStringById, without the finally block.
     */
    public static String getStringByKey(int key, int id, int table, String value) {
        try {
            Cursor cursor = database.rawQueryWithFactory(null,
                "select v from t where k=" + key + " and i=" + id + " and t=" + table, null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    value = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return value;
    }

    /**
     * Key-100 text of the current setting, or "".
     */
    public static String getCurrentSettingValue() {
        return queryValue(100, 0, currentSettingId, 1, "");
    }

    /**
     * Non-advanced keys keep only the type. Advanced keys are 100000000 + set*100000 + cycle*100 +
     * type, so type 2, set 3, cycle 4 gives 100300402. The fields stay apart while type is below
     * 100 and cycle below 1000.
     */
    public static int packKey(int type, int set, int cycle, boolean advanced) {
        return advanced ? type + (set * 100000 + 100000000 + cycle * 100) : type;
    }

    /**
     * Stores the int as text in a global row (sub key 0, owner 0).
     */
    public static void saveGlobalInt(int key, int table, int value) {
        saveSetting2(key, 0, 0, table, "" + value);
    }

    /**
     * Stores 1 in table 2 under key; loadMode reads the key-14738634 flag there.
     */
    public static void setRound2(int key) {
        saveGlobalInt(key, 2, 1);
    }

    public static void saveRound3(int set, int cycle, int type, int value, boolean advanced) {
        long key = value;
        try {
            // k holds value and k2 packPair(set, cycle); with update true, any row already in that
            // slot is replaced, k included.
            saveRow(key, packPair(set, cycle), currentSettingId, "", intervalTable(type, advanced), true);
            // Records the set under key 1 of the column-3 table. getTableValue reads it back for
            // speechKey and getSpeechFlag, and deleteSetSettings removes it.
            if (advanced && set != 0) {
                setValueInt(1, set, currentSettingId, tableFor(type, true, 3), set);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Legacy mode reads the non-advanced type-1 slot with set and cycle 0; otherwise the per-type
     * default for type 1.
     */
    public static int getWorkTime() {
        if (legacyMode) {
            return getWorkTimeFor(0, 0, false);
        }
        return getPhaseDefault(1, currentSettingId);
    }

    /**
     * Width 4 uses mask 15, 16 uses 65535, any other width 255; shift is used as given, with no -1
     * rule.
     */
    public static int extractBits(long value, int shift, int width) {
        int mask;
        if (width != 8) {
            if (width == 4) {
                mask = 15;
            } else if (width == 16) {
                mask = 65535;
            } else {
                mask = 255;
            }
        } else {
            mask = 255;
        }
        return (int) (value >> shift & mask);
    }

    /**
     * type*100000 + mapped set*1000 + cycle*10 + 1 for advanced; non-advanced keeps only
     * type*100000. The set is mapped through the column-3 table saveRound3 fills, 0 when absent.
     * Example: advanced type 1, mapped set 2, cycle 3 gives 102031.
     */
    public static int speechKey(int set, int cycle, int type, boolean advanced) {
        return type * 100000 + (advanced ? getTableValue(set, 1, type, 3, 0, true) : 0) * 1000
            + (!advanced ? 0 : cycle) * 10 + (advanced ? 1 : 0);
    }

    /**
     * Reads the day's note row (key 8243058) that saveCalendarValue writes; errors give
     * defaultValue.
     */
    public static String getDateNote(Calendar calendar, String defaultValue) {
        try {
            int year = calendar.get(1);
            int month = calendar.get(2);
            return queryValue(8243058, calendar.get(5), BaseScreen.monthKey(year, month), 8356051, defaultValue);
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return defaultValue;
        }
    }

    public static String getSettingValueText(int id) {
        return queryValue(100, 0, id, 1, "");
    }

    /**
     * Resource id for getPhaseDefault's preference fallback; other types give -1.
     */
    private static int labelOfType(int type) {
        switch (type) {
            case 0:
                return R.string.preparation;
            case 1:
                return R.string.workout;
            case 2:
                return R.string.rest;
            case 3:
                return R.string.cycles;
            case 4:
                return R.string.tabatas;
            case 5:
                return R.string.between_tabatas_rest;
            case 6:
                return R.string.cool_down;
            default:
                return -1;
        }
    }

    /**
     * Stores the int as text at sub key 0.
     */
    public static void setIntSetting(int key, int id, int table, int value) {
        saveSetting2(key, 0, id, table, "" + value);
    }

    /**
     * Writes a color row (key 4275046) that loadColor reads at index.
     */
    public static void setLevelValue(int index, int color) {
        setValueInt(4275046, index, 0, 10, color);
    }

    /**
     * Stores 1 for a phase that is not fixed and 0 for a fixed one, mirroring types 0 and 5 for
     * sets above 1. Advanced set 0 also copies the value to every set from 1 to the advanced set
     * count.
     */
    public static void setTimerRest(int type, int set, int cycle, boolean advanced, boolean fixed) {
        setValueInt(15249179, packKey(type, set, cycle, advanced), currentSettingId, 1, !fixed ? 1 : 0);
        if (set > 1) {
            if (type == 0) {
                setValueInt(15249179, packKey(5, set, cycle, advanced), currentSettingId, 1, !fixed ? 1 : 0);
            } else if (type == 5) {
                setValueInt(15249179, packKey(0, set, cycle, advanced), currentSettingId, 1, !fixed ? 1 : 0);
            }
        }
        if (advanced && set == 0) {
            int sets = getSetCountMode(true);
            int value = !fixed ? 1 : 0;
            for (int other = 1; other <= sets; other++) {
                setValueInt(15249179, packKey(type, other, cycle, true), currentSettingId, 1, value);
            }
        }
    }

    /**
     * Type 1 slot of owner id through getSettingValue2.
     */
    public static int getSetValue2(int id, int set, int cycle, boolean advanced) {
        return getSettingValue2(id, 1, set, cycle, advanced);
    }

    /**
     * Reads sub key 0 and owner 0 of any table.
     */
    public static int getTableInt(int key, int table, int defaultValue) {
        return getIntValue(key, 0, 0, table, defaultValue);
    }

    /**
     * The stored v is a rowid in DailyDatabase; a missing row or non-numeric text gives -1.
     */
    public static long getEntryId(Calendar calendar) {
        long id = -1L;
        try {
            Cursor cursor = database.rawQuery(
                "select v from t where t=8356051 and k=10762002 and k2=" + BaseScreen.calendarDayKey(calendar), null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    id = Long.parseLong(cursor.getString(0));
                }
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return id;
    }

    /**
     * Returns {sum of fixed durations, count of untimed phases} for one setting. Each set adds its
     * type-0 value plus work and rest of every enabled cycle. When key 7 marks rest between sets
     * as excluded, the last cycle's rest is taken back out. Example: 2 sets, 3 cycles, type-0
     * value 10, work 20, rest 10, excluded: (10 + 90 - 10)*2 = 180.
     */
    public static int[] getTotals(int id) {
        boolean advanced = isSoundOnFor(id);
        int sets = getSetCountMode(advanced);
        int[] phases = {1, 2};
        int total = 0;
        int untimed = 0;
        for (int set = 1; set <= sets; set++) {
            total += getCounterValue(id, set, advanced);
            int cycles = getCyclesFor(id, set, advanced);
            for (int cycle = 1; cycle <= cycles; cycle++) {
                for (int p = 0; p < 2; p++) {
                    int type = phases[p];
                    if (isPhaseEnabledFor(id, type, set, cycle, advanced)) {
                        if (isFixedFor(id, type, set, cycle, advanced)) {
                            total += getSettingValue2(id, type, set, cycle, advanced);
                        } else {
                            untimed++;
                        }
                    }
                }
            }
            if (isSoundEnabledFor(id, set) && isPhaseEnabledFor(id, 2, set, cycles, advanced)) {
                if (isFixedFor(id, 2, set, cycles, advanced)) {
                    total -= getSettingValue2(id, 2, set, cycles, advanced);
                } else {
                    untimed--;
                }
            }
        }
        // Cool-down is counted once at the end, not per set.
        if (isCoolDownEnabled(id)) {
            if (isFixedFor(id, 6, 0, 0, advanced)) {
                total += getSettingValue2(id, 6, 0, 0, advanced);
            } else {
                untimed++;
            }
        }
        return new int[]{total, untimed};
    }

    // Reads the first column as a long and keeps the second column in lastRowValue.
    public static long queryLongAndText(String sql, long defaultValue) {
        Cursor cursor = null;
        try {
            cursor = database.rawQueryWithFactory(null, sql, null, null, null);
            // Cleared only once the query has run, so an exception while querying leaves the
            // previous text in place.
            lastRowValue = null;
            if (cursor != null && cursor.moveToNext()) {
                defaultValue = cursor.getLong(0);
                lastRowValue = cursor.getString(1);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Exception e2) { ErrorLogger.logException(e2); }
            }
        }
        return defaultValue;
    }

    /**
     * Stores the int as text through saveSetting2.
     */
    public static void setValueInt(int key, int subKey, int id, int table, int value) {
        saveSetting2(key, subKey, id, table, "" + value);
    }

    /**
     * Writes the key-4275669 flag that isHintShown reads.
     */
    public static void setSoundFlag(boolean isDefault) {
        saveSetting2(4275669, 0, 0, 10, isDefault ? "1" : "0");
    }

    /**
     * Writes the key-100 row of the owner, which settingExists and getSettingText read.
     */
    public static void setNoteRow(int id, String value) {
        saveValue(100, id, 1, value);
    }

    /**
     * Type 1 slot of the current setting through getSettingValue2.
     */
    public static int getWorkTimeFor(int set, int cycle, boolean advanced) {
        return getSettingValue2(currentSettingId, 1, set, cycle, advanced);
    }

    public static int getRoundsCount2(int set, int cycle, boolean advanced) { return getWorkTimeFor(set, cycle, advanced); }

    /**
     * Value n goes into bits 8n to 8n+7; values outside 0 to 255 are skipped, leaving those bits
     * 0. Example: packBytes(2, 3, 4) = 2 + 768 + 262144 = 262914. Java masks int shift counts to 0
     * to 31, so only four values fit.
     */
    public static int packBytes(int... values) {
        int result = 0;
        int shift = 0;
        for (int value : values) {
            if (value >= 0 && value <= 255) {
                result |= value << shift;
            }
            shift += 8;
        }
        return result;
    }

    /**
     * Reads sub key 0 of owner id in table.
     */
    public static int getSettingInt(int key, int id, int table, int defaultValue) {
        return getIntValue(key, 0, id, table, defaultValue);
    }

    /**
     * The listed colors give -1; any other color gets contrastColor.
     */
    public static int getColorOrDefault(int color) {
        if (color != -19712 && color != -769226 && color != -11751600 && color != -11549705 && color != -13124453
                && color != -14575885 && color != -16537100 && color != -16728876) {
            return contrastColor(color);
        }
        return -1;
    }

    /**
     * Moves a path from the default icons location to the current icons directory, but only when
     * the moved file exists; otherwise the path is returned as is.
     */
    public static String fixPath(String path) {
        try {
            String oldPath = BaseScreen.getDefaultIconsPath();
            if (path.contains(oldPath)) {
                String newPath = path.replace(oldPath, BaseScreen.getIconsDirectory().getAbsolutePath());
                if (new File(newPath).exists()) {
                    return newPath;
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return path;
    }

    /**
     * Maps labels to phase types: reps counts as cycles (3), set and quarotia as sets (4); unknown
     * ids give -1.
     */
    public static int typeOfLabel(int resId) {
        if (resId == R.string.preparation) {
            return 0;
        }
        if (resId != R.string.workout && resId != R.string.work) {
            if (resId == R.string.rest) {
                return 2;
            }
            if (resId != R.string.cycles && resId != R.string.cycle && resId != R.string.reps) {
                if (resId != R.string.tabatas && resId != R.string.quarotia && resId != R.string.sets
                        && resId != R.string.set) {
                    if (resId == R.string.cool_down) {
                        return 6;
                    }
                    if (resId != R.string.between_tabatas_rest && resId != R.string.between_tabatas_rest_title) {
                        return -1;
                    }
                    return 5;
                }
                return 4;
            }
            return 3;
        }
        return 1;
    }

    /**
     * Central upsert: null becomes empty text, the rowid is found by all four key columns, then a
     * new row is inserted or only v is updated. The lookup and the write are separate statements,
     * so callers that need them atomic wrap them in beginTransaction, commit and endTransaction.
     */
    public static void saveSetting2(int key, int subKey, int id, int table, String value) {
        try {
            if (value == null) {
                value = "";
            }
            Cursor cursor = database.rawQueryWithFactory(null,
                "select rowid from t where k=" + key + " and i=" + id + " and t=" + table + " and k2=" + subKey,
                null, null, null);
            long rowId;
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    rowId = cursor.getLong(0);
                } else {
                    rowId = -1L;
                }
                cursor.close();
            } else {
                rowId = -1L;
            }
            String sql;
            if (rowId == -1L) {
                sql = "INSERT INTO t (k, i, v, t, k2) VALUES (?, ?, ?, ?, ?)";
            } else {
                sql = "UPDATE t SET v=? WHERE rowid=" + rowId;
            }
            SQLiteStatement stmt = database.compileStatement(sql);
            if (rowId == -1L) {
                stmt.bindLong(1, key);
                stmt.bindLong(2, id);
                stmt.bindString(3, value);
                stmt.bindLong(4, table);
                stmt.bindLong(5, subKey);
            } else {
                stmt.bindString(1, value);
            }
            stmt.executeUpdateDelete();
            stmt.close();
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Stores -1 in table 2 under key, which loadMode does not read as "1".
     */
    public static void disableFeature(int key) {
        saveGlobalInt(key, 2, -1);
    }

    /**
     * Legacy mode writes the non-advanced slot for the label's type; sets (4) are also written
     * advanced, and a cycles value of 0 or less is rewritten as 1. Otherwise the key-type row and
     * the resource value of the current setting are updated.
     */
    public static void setSetValue2(int resId, int value) {
        try {
            if (legacyMode) {
                int type = typeOfLabel(resId);
                setRoundFlag(type, 0, 0, false, value);
                if (type == 4) {
                    setRoundFlag(type, 0, 0, true, value);
                } else if (type == 3 && value <= 0) {
                    setRoundFlag(type, 0, 0, false, 1);
                }
            } else {
                setIntSetting(mapLabelToType(resId), currentSettingId, 1, value);
                WorkoutTimer.currentSettings().saveResourceValue(resId, value);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Missing rows and unparseable text both give defaultValue.
     */
    public static int getIntValue(int key, int subKey, int id, int table, int defaultValue) {
        return parseIntOr(queryValue(key, subKey, id, table, null), defaultValue);
    }

    /**
     * Reads the day's photo path list (key 8243069); errors give defaultValue.
     */
    public static String getDateTime(Calendar calendar, String defaultValue) {
        try {
            int year = calendar.get(1);
            int month = calendar.get(2);
            return queryValue(8243069, calendar.get(5), BaseScreen.monthKey(year, month), 8356051, defaultValue);
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return defaultValue;
        }
    }

    /**
     * Moves a path from the pictures directory to the photos directory, but only when the moved
     * file exists.
     */
    public static String fixSoundPath(String path) {
        try {
            String oldPath = BaseScreen.getPicturesDirectory().getAbsolutePath();
            if (path.contains(oldPath)) {
                String newPath = path.replace(oldPath, BaseScreen.getPhotosDirectory().getAbsolutePath());
                if (new File(newPath).exists()) {
                    return newPath;
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return path;
    }

    /**
     * Same joining as joinLines without its catch, so a null list throws to the caller.
     */
    private static String joinList(List<String> lines, String defaultValue) {
        StringBuilder builder = null;
        for (String line : lines) {
            if (line != null) {
                if (builder == null) {
                    builder = new StringBuilder(line);
                    continue;
                }
                builder.append("\n");
                builder.append(line);
            }
        }
        return builder != null ? builder.toString() : defaultValue;
    }

    /**
     * Stores "1" or "0"; getBoolSetting reads it back.
     */
    public static void saveBool(int key, int index, int type, int flag, boolean value) {
        saveSetting2(key, index, type, flag, value ? "1" : "0");
    }

    /**
     * Legacy-mode program chain; getNextProgramId reads it.
     */
    public static void setNextProgramId(int id, int programId) {
        setValueInt(35541138, 0, id, 1, programId);
    }

    /**
     * Writes the main duration and count rows (key 9142046) that getSettingValue2 reads.
     */
    public static void setRoundFlag(int type, int set, int cycle, boolean advanced, int value) {
        setValueInt(9142046, packKey(type, set, cycle, advanced), currentSettingId, 1, value);
    }

    /**
     * The four key columns form the primary key, so at most one row can match. A missing row or an
     * error gives defaultValue.
     */
    public static String queryValue(int key, int subKey, int id, int table, String defaultValue) {
        try {
            Cursor cursor = database.rawQueryWithFactory(null,
                "select v from t where k=" + key + " and i=" + id + " and t=" + table + " and k2=" + subKey,
                null, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    defaultValue = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return defaultValue;
    }

    /**
     * Returns the name id of a set when its name row exists, else -1. For sets above 0 a missing
     * key-29648468 row (read as -2) triggers a one-time move: the older key-29450734 text is
     * resolved with findNameId, that row is deleted and the id or -1 is stored for the set, so
     * later calls read it directly. Set 0 has no such step and a missing row gives -1.
     */
    public static int getSetName(int set) {
        int missing = -1;
        int settingId = currentSettingId;
        int nameId;
        if (set > 0) {
            nameId = getIntValue(29648468, set, settingId, 1, -2);
            if (nameId != -1 && nameId == -2) {
                String name = queryValue(29450734, set, currentSettingId, 1, null);
                if (name != null) {
                    nameId = findNameId(name.trim());
                } else {
                    nameId = -1;
                }
                deleteRow(29450734, set, currentSettingId, 1);
                setAllSets(set, nameId);
            }
        } else {
            nameId = getIntValue(29648468, set, settingId, 1, -1);
        }
        if (nameId != -1) {
            return queryValue(25955505, 0, nameId, 25955309, null) != null ? nameId : missing;
        }
        return nameId;
    }

    public static int getCurrentPage(int set) { return getSetName(set); }

    /**
     * Chain for key 9142046: the exact slot; for advanced sets above 0 the set-0 slot of the same
     * type and cycle; then the non-advanced slot (sub key type); then getDefaultDuration. Example:
     * advanced type 1, set 2, cycle 3 reads 100200301, then 100000301, then 1, then returns 20.
     */
    public static int getSettingValue2(int id, int type, int set, int cycle, boolean advanced) {
        int value = getIntValue(9142046, packKey(type, set, cycle, advanced), id, 1, -1);
        if (value != -1) {
            return value;
        }
        if (advanced) {
            if (set != 0) {
                String shared = queryValue(9142046, packKey(type, 0, cycle, true), id, 1, null);
                if (shared != null) {
                    int parsed = parseIntOr(shared, -1);
                    if (parsed != -1) {
                        return parsed;
                    }
                }
            }
            return getSettingValue2(id, type, set, cycle, false);
        }
        return getDefaultDuration(type, false);
    }

    /**
     * Passes 1 to currentTimeStamp.
     */
    public static int currentStamp() {
        return currentTimeStamp(1);
    }

    public static int getCurrentTimeStamp() { return currentStamp(); }

    /**
     * Writes sub key 0.
     */
    public static void saveValue(int key, int id, int table, String value) {
        saveSetting2(key, 0, id, table, value);
    }

    /**
     * A null note is ignored, unlike saveCalendarNote, which stores "".
     */
    public static void saveCalendarValue(Calendar calendar, String note) {
        if (note != null) {
            int year = calendar.get(1);
            int month = calendar.get(2);
            saveSetting2(8243058, calendar.get(5), BaseScreen.monthKey(year, month), 8356051, note);
        }
    }

    /**
     * Type 0 and 5 mirror each other for sets above 1, as in savePhaseString.
     */
    public static void setSlotSetting(RowSelection selection, int value) {
        setRoundFlag(selection.type, selection.set, selection.cycle, selection.advanced, value);
        if (selection.set > 1) {
            int type = selection.type;
            if (type == 0) {
                setRoundFlag(5, selection.set, selection.cycle, selection.advanced, value);
            } else if (type == 5) {
                setRoundFlag(0, selection.set, selection.cycle, selection.advanced, value);
            }
        }
    }

    /**
     * Long version with room for eight bytes. saveTimer passes seven values: bits 0-7 delay, 8-15
     * speechType, 16-23 basicIndex, 24-31 kind, 32-39 advancedIndex, 40-47 order, and 48-55 the
     * cycle-label flag.
     */
    public static long packBytesLong(int... values) {
        long result = 0L;
        int shift = 0;
        for (int value : values) {
            if (value >= 0 && value <= 255) {
                result |= (long) value << shift;
            }
            shift += 8;
        }
        return result;
    }

    /**
     * index is the owner id and type the table, at sub key 0.
     */
    public static String getStringSetting(int key, int index, int type, String defaultValue) {
        return queryValue(key, 0, index, type, defaultValue);
    }

    /**
     * Reads up to three colors from the key-3778071 rows (k2 0 to 2) only when the setting's flag
     * under key is on, then fills zeros with per-key defaults. A stored 0 counts the same as a
     * missing color.
     */
    public static int[] getColors(int id, int key) {
        int[] colors = {0, 0, 0};
        try {
            if (getBoolSetting(key, 0, id, 1, false)) {
                Cursor cursor = database.rawQueryWithFactory(null, "select v, k2 from t where t=1 and k=3778071 and i=" + id,
                    null, null, null);
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            int slot = cursor.getInt(1);
                            if (slot < 3) {
                                colors[slot] = Integer.parseInt(cursor.getString(0));
                            }
                        }
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                    cursor.close();
                }
            }
            if (colors[0] == 0) {
                if (key == 3636049) {
                    colors[0] = firstColor;
                } else if (key == 3636072) {
                    colors[0] = -14575885;
                } else if (key == 3636059) {
                    colors[0] = -1;
                }
            }
            if (colors[1] == 0) {
                if (key == 3636049) {
                    colors[1] = secondColor;
                } else if (key == 3636072) {
                    colors[1] = -1;
                } else if (key == 3636059) {
                    colors[1] = counter;
                }
            }
            if (key == 3636059 && colors[2] == 0) {
                colors[2] = -15108398;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return colors;
    }

    public static int[] getSoundSettings(int id, int key) { return getColors(id, key); }

    public static int getSettingValue3(int type, int set, int cycle, boolean advanced) {
        return getSettingValue2(currentSettingId, type, set, cycle, advanced);
    }

    /**
     * Starts one above the last id stored in table 3 under counterKey (0 when none) and steps up
     * until no row of table with k2 0 uses that owner id; that id is saved and returned. Errors
     * return 0.
     */
    public static int findFreeId(int counterKey, int table) {
        try {
            int last = getSettingInt(counterKey, 0, 3, -1);
            boolean taken = true;
            int next = last + 1;
            do {
                Cursor cursor = database.rawQueryWithFactory(null,
                    "select rowid rowid from t where k2=0 and i=" + next + " and t=" + table, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        next++;
                    } else {
                        taken = false;
                    }
                    cursor.close();
                } else {
                    taken = false;
                }
            } while (taken);
            setIntSetting(counterKey, 0, 3, next);
            return next;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return 0;
        }
    }

    /**
     * Writes sub key 0 and owner 0.
     */
    public static void saveGlobal(int key, int table, String value) {
        saveSetting2(key, 0, 0, table, value);
    }

    /**
     * Stores -1 for sets 0 to getMaxSets, so getSetName returns -1 for them without its one-time
     * move.
     */
    public static void resetRounds() {
        try {
            int max = getMaxSets();
            for (int set = 0; set <= max; set++) {
                setValueInt(29648468, set, currentSettingId, 1, -1);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Writes under owner 28774152 in table 28638651, the rows getGlobalValue reads.
     */
    public static void setGlobalInt(int key, int subKey, int value) {
        setValueInt(key, subKey, 28774152, 28638651, value);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The primary key (k, i, t, k2) is what makes each four-part lookup unique and lets
        // compileInsert skip duplicates.
        database.execSQL("create table if not exists t (k INTEGER, i INTEGER, t INTEGER, v text, k2 INTEGER DEFAULT 0, PRIMARY KEY(k,i,t,k2));");
    }

    /**
     * Schema version 1 is the only one, so no upgrade steps exist.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}
}
