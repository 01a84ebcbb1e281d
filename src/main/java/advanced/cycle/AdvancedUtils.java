/*
 * Static helpers for the advanced per-quarotia, per-cycle settings. They read and write
 * QuarotiaSettings records addressed by a long key plus a quarotia index and a cycle index,
 * falling back to the general values in QuarotiaDatabase. When QuarotiaDatabase.legacyMode is set,
 * several readers and clear methods use QuarotiaDatabase instead or as well. hasAdvancedChanges,
 * isConsistent and differsFromSaved decide whether the tabatas differ from the plain settings or
 * from each other. migrateAdvanced runs AdvancedPrefsImporter until its completion flag is
 * recorded.
 */
package advanced.cycle;

import android.view.View;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.QuarotiaSettings;

import app.alert.TrackState;
import app.ui2.CacheDatabase;
import app.ui2.ErrorLogger;
import app.ui2.StringStore;

public class AdvancedUtils {
    /**
     * A count of 0 gives the all text with the tabatas label in parentheses. Any other count
     * replaces the caret in the label with the number padded by spaces, so 3 turns "^" into " 3 ".
     * Failures, including a missing view, are logged and leave the text unchanged.
     */
    public static void setTabatasLabel(View screenView, int count) {
        try {
            ((TextView) screenView.findViewById(R.id.tabatas))
                    .setText(count == 0
                            ? BaseScreen.getString2(R.string.all)
                            + " (" + StringStore.textOrDefault(4, R.string.tabatas) + ")"
                            : QuarotiaDatabase.getLabel(28432051).replace("^", " " + count + " "));
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public static void saveCycles(int cycles) {
        // Counts of 0 or less are ignored, and nothing is written in legacy mode.
        if (cycles > 0 && !QuarotiaDatabase.legacyMode) {
            QuarotiaDatabase.setSetValue2(R.string.cycles, cycles);
        }
    }

    public static int getWorkoutSeconds(int quarotiaIndex, int cycleIndex) {
        // The general workout count is both the read default and the value returned on an
        // exception; unlike getRestSeconds, the exception is not logged.
        try {
            return QuarotiaSettings.readIntRecord(1470669683157L, quarotiaIndex, cycleIndex, QuarotiaDatabase.getTypeCount(R.string.workout));
        } catch (Exception e) {
            return QuarotiaDatabase.getTypeCount(R.string.workout);
        }
    }

    /**
     * Returns true as soon as any quarotia or cycle differs from the plain settings. The cycle count
     * is compared with the previous quarotia; the between-rest value is compared with the general
     * rest only for quarotia 1, and later tabatas may also match the between-tabatas rest.
     */
    public static boolean hasAdvancedChanges() {
        // rest holds the preparation time, which getBetweenRest returns for quarotia 1 when
        // nothing is stored. rounds holds getRestTime and is the reference for each cycle's rest
        // seconds.
        int rest = QuarotiaDatabase.getTypeCount(R.string.preparation);
        int workout = QuarotiaDatabase.getWorkTime();
        int rounds = QuarotiaDatabase.getRestTime();
        int sets = QuarotiaDatabase.getSetsCount();
        int betweenRest = QuarotiaDatabase.getTypeCount(R.string.between_tabatas_rest);
        // Slot 1 at quarotia 0, cycle 0 is the reference for each quarotia's first slot; slots 2
        // and 3 are the references for every cycle.
        int w2 = QuarotiaDatabase.getWorkCount(0, 0, 1, false);
        int preQuarotia = QuarotiaDatabase.getWorkCount(0, 0, 2, false);
        int postQuarotia = QuarotiaDatabase.getWorkCount(0, 0, 3, false);
        TrackState state = new TrackState();
        // Starting from quarotia 1 makes the first pass compare quarotia 1 with itself, so only
        // later tabatas can fail the size check.
        int previousSize = getCycleCount(1);
        int i = 1;
        while (i <= sets) {
            int currentSize = getCycleCount(i);
            if (currentSize != previousSize) {
                return true;
            }
            // Example: with no stored between-rest, quarotia 1 returns the preparation time and
            // passes. Quarotia 2 returns the between-tabatas rest, which differs from rest but
            // equals betweenRest, so it passes too.
            if (rest != getBetweenRest(i)) {
                if (i == 1) {
                    return true;
                }
                if (getBetweenRest(i) != betweenRest) {
                    return true;
                }
            }
            if (w2 != QuarotiaDatabase.getWorkCount(i, 1, 1, true)) {
                return true;
            }
            // The same state object is reused for every loadSlot call; hasChanged is read right
            // after each load.
            QuarotiaDatabase.loadSlot(i, 1, 1, true, state);
            if (state.hasChanged()) {
                return true;
            }
            // Cycles run from 1 to the current quarotia's own count.
            for (int j = 1; j <= currentSize; j++) {
                if (getWorkoutSeconds(i, j) != workout) {
                    return true;
                }
                if (getRestSeconds(i, j) != rounds) {
                    return true;
                }
                // Any name counts as a change. Outside legacy mode, a quarotia without its own
                // name can inherit quarotia 1's name through getQuarotiaName.
                if (getQuarotiaName(i, j) != null) {
                    return true;
                }
                QuarotiaDatabase.loadSlot(i, j, 2, true, state);
                if (state.hasChanged()) {
                    return true;
                }
                QuarotiaDatabase.loadSlot(i, j, 3, true, state);
                if (state.hasChanged()) {
                    return true;
                }
                if (QuarotiaDatabase.getWorkCount(i, j, 2, true) != preQuarotia) {
                    return true;
                }
                if (QuarotiaDatabase.getWorkCount(i, j, 3, true) != postQuarotia) {
                    return true;
                }
            }
            previousSize = currentSize;
            i++;
        }
        return false;
    }

    /**
     * Outside sound mode this always returns true. Otherwise each quarotia is compared with the
     * next, so the loop stops at sets - 1.
     */
    public static boolean isConsistent() {
        if (QuarotiaDatabase.isSoundOn()) {
            // With sets of 1 or fewer the loop body never runs and the result is true.
            int sets = QuarotiaDatabase.getSetRounds(true);
            for (int i = 1; i < sets; i++) {
                if (QuarotiaDatabase.getCyclesOfSet(i, true) != QuarotiaDatabase.getCyclesOfSet(i + 1, true)) {
                    return false;
                }
                if (QuarotiaDatabase.getRoundCount(i, true) != QuarotiaDatabase.getRoundCount(i + 1, true)) {
                    return false;
                }
                // isNotTimed is checked with first argument 0 once per quarotia pair, and with 1
                // and 2 for each cycle below.
                if (QuarotiaDatabase.isNotTimed(0, i, 1, true) != QuarotiaDatabase.isNotTimed(0, i + 1, 1, true)) {
                    return false;
                }
                // The inner loop length comes from quarotia i; quarotia i + 1 is assumed to match it,
                // which the check above already ensures.
                int cycles = QuarotiaDatabase.getCyclesOfSet(i, true);
                for (int j = 1; j <= cycles; j++) {
                    if (QuarotiaDatabase.getRoundsCount2(i, j, true) != QuarotiaDatabase.getRoundsCount2(i + 1, j, true)) {
                        return false;
                    }
                    // Missing notes read as empty strings, so an absent note matches an empty one.
                    if (!QuarotiaDatabase.getNoteOr(i, j, "").equals(QuarotiaDatabase.getNoteOr(i + 1, j, ""))) {
                        return false;
                    }
                    if (QuarotiaDatabase.isNotTimed(1, i, j, true) != QuarotiaDatabase.isNotTimed(1, i + 1, j, true)) {
                        return false;
                    }
                    if (QuarotiaDatabase.getRestTimeFor(i, j, true) != QuarotiaDatabase.getRestTimeFor(i + 1, j, true)) {
                        return false;
                    }
                    if (QuarotiaDatabase.isNotTimed(2, i, j, true) != QuarotiaDatabase.isNotTimed(2, i + 1, j, true)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static void clearKey(long key) {
        // Errors are logged here, while clearHintProfile and the other clear methods let them
        // propagate to the caller.
        try {
            QuarotiaSettings.deleteRecords(key);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public static void clearHintProfile() {
        QuarotiaSettings.deleteRecords(1471005156600L);
    }

    public static void clearRestSeconds() {
        QuarotiaSettings.deleteRecords(1470669784443L);
        // In legacy mode the rows of group 2 are reset too, as clearWorkoutSeconds does with group
        // 1 and clearKeyAndSync with group 3.
        if (QuarotiaDatabase.legacyMode) {
            QuarotiaDatabase.resetSetRows(2);
        }
    }

    public static void clearWorkoutSeconds() {
        QuarotiaSettings.deleteRecords(1470669683157L);
        if (QuarotiaDatabase.legacyMode) {
            QuarotiaDatabase.resetSetRows(1);
        }
    }

    // Falls back to the first quarotia's count, then to the default.
    public static int getCycleCount(int quarotiaIndex) {
        int count;
        try {
            // -1 marks a missing record. Example: quarotia 3 with no record while quarotia 1
            // stores 5 returns 5; with neither stored, the default cycle count is used.
            count = QuarotiaSettings.readIntRecord(1470744000032L, quarotiaIndex == 0 ? 1 : quarotiaIndex, 0, -1);
            if (count == -1 && (count = QuarotiaSettings.readIntRecord(1470744000032L, 1, 0, -1)) == -1) {
                count = QuarotiaDatabase.getDefaultCycles();
            }
        } catch (Exception e) {
            count = QuarotiaDatabase.getDefaultCycles();
        }
        return count;
    }

    // Null-safe inequality check.
    private static boolean differs(String a, String b) {
        if (a == null || b == null) {
            // Two nulls count as equal; exactly one null counts as different.
            return a != null || b != null;
        }
        return !a.equals(b);
    }

    public static String getString(long key) {
        return QuarotiaSettings.readStringRecord(key, 0, 0, null);
    }

    public static String getStringForIndex(long key, int quarotiaIndex) {
        return QuarotiaSettings.readStringRecord(key, quarotiaIndex, 0, null);
    }

    public static String getHint(int quarotiaIndex) {
        try {
            if (QuarotiaDatabase.legacyMode) {
                // Legacy mode first looks up a page for the quarotia, mapping 0 to 1. A negative
                // page falls through to the stored hint, which is read at cycle 0 with the index
                // as given.
                int page = QuarotiaDatabase.getCurrentPage(quarotiaIndex > 0 ? quarotiaIndex : 1);
                if (page >= 0) {
                    return QuarotiaDatabase.getNameOf(page);
                }
            }
            return QuarotiaSettings.readStringRecord(1471005156600L, quarotiaIndex, 0, null);
        } catch (Exception e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    /**
     * Compares each quarotia's stored records with the next one, from quarotia 1 to sets - 1. Any
     * difference, or any nonzero level, means the tabatas are not uniform.
     */
    public static boolean differsFromSaved(boolean checkTime, boolean checkHint, boolean checkMusic) {
        // In legacy mode a time check is answered by isConsistent alone, and the hint and music
        // flags are not consulted.
        if (checkTime && QuarotiaDatabase.legacyMode) {
            return !isConsistent();
        }
        String settingsName = QuarotiaSettings.loadCurrentSettingName();
        int sets = QuarotiaDatabase.getSetsCount();
        CacheDatabase db = QuarotiaSettings.getDatabase();
        // Each quarotia is compared with the next one. With sets of 1 or fewer, only the final
        // level check can report a difference.
        for (int i = 1; i < sets; i++) {
            int cycles = getCycleCount(i);
            // Cycle counts come from getCycleCount and its fallbacks. The between-rest strings
            // come straight from the database under the current settings name, with no fallback.
            if (checkTime && (cycles != getCycleCount(i + 1) || differs(db.getIndexed(settingsName, 1471272917789L, i, 0), db.getIndexed(settingsName, 1471272917789L, i + 1, 0)))) {
                return true;
            }
            if (checkTime || checkMusic) {
                // The loop length is quarotia i's cycle count.
                for (int j = 1; j <= cycles; j++) {
                    if (checkTime) {
                        String k = db.getIndexed(settingsName, 1470669683157L, i, j);
                        if (differs(k, db.getIndexed(settingsName, 1470669683157L, i + 1, j))) {
                            return true;
                        }
                        if (differs(db.getIndexed(settingsName, 1470669784443L, i, j), db.getIndexed(settingsName, 1470669784443L, i + 1, j))) {
                            return true;
                        }
                        if (differs(db.getIndexed(settingsName, 1470669549595L, i, j), db.getIndexed(settingsName, 1470669549595L, i + 1, j))) {
                            return true;
                        }
                    }
                    if (checkMusic && differs(db.getIndexed(settingsName, 1470803248656L, i, j), db.getIndexed(settingsName, 1470803248656L, i + 1, j))) {
                        return true;
                    }
                    // This key is compared whenever the inner loop runs, whether the loop was
                    // entered for time or for music.
                    if (differs(db.getIndexed(settingsName, 1470803327789L, i, j), db.getIndexed(settingsName, 1470803327789L, i + 1, j))) {
                        return true;
                    }
                }
            }
            if (checkHint && differs(db.getIndexed(settingsName, 1471005156600L, i, 0), db.getIndexed(settingsName, 1471005156600L, i + 1, 0))) {
                return true;
            }
            if (checkTime && QuarotiaDatabase.getLevelOf(i) != 0) {
                return true;
            }
        }
        // The loop stops before the last quarotia, so its level is checked here.
        if (checkTime && QuarotiaDatabase.getLevelOf(sets) != 0) {
            return true;
        }
        // When a settings file name is set, the same checks are repeated against the records
        // stored under that name.
        if (QuarotiaDatabase.settingsFileName != null) {
            return differsFromCustom(checkTime, checkHint, checkMusic);
        }
        return false;
    }

    /**
     * Runs the same checks as differsFromSaved, but uses QuarotiaDatabase.settingsFileName as the
     * settings name when reading the database.
     */
    private static boolean differsFromCustom(boolean checkTime, boolean checkHint, boolean checkMusic) {
        if (QuarotiaDatabase.settingsFileName != null) {
            if (checkTime && QuarotiaDatabase.legacyMode) {
                return !isConsistent();
            }
            String settingsName = QuarotiaDatabase.settingsFileName;
            int sets = QuarotiaDatabase.getSetsCount();
            CacheDatabase db = QuarotiaSettings.getDatabase();
            for (int i = 1; i < sets; i++) {
                int cycles = getCycleCount(i);
                if (checkTime && (cycles != getCycleCount(i + 1) || differs(db.getIndexed(settingsName, 1471272917789L, i, 0), db.getIndexed(settingsName, 1471272917789L, i + 1, 0)))) {
                    return true;
                }
                if (checkTime || checkMusic) {
                    for (int j = 1; j <= cycles; j++) {
                        if (checkTime) {
                            String k = db.getIndexed(settingsName, 1470669683157L, i, j);
                            if (differs(k, db.getIndexed(settingsName, 1470669683157L, i + 1, j))) {
                                return true;
                            }
                            if (differs(db.getIndexed(settingsName, 1470669784443L, i, j), db.getIndexed(settingsName, 1470669784443L, i + 1, j))) {
                                return true;
                            }
                            if (differs(db.getIndexed(settingsName, 1470669549595L, i, j), db.getIndexed(settingsName, 1470669549595L, i + 1, j))) {
                                return true;
                            }
                        }
                        if (checkMusic && differs(db.getIndexed(settingsName, 1470803248656L, i, j), db.getIndexed(settingsName, 1470803248656L, i + 1, j))) {
                            return true;
                        }
                        if (differs(db.getIndexed(settingsName, 1470803327789L, i, j), db.getIndexed(settingsName, 1470803327789L, i + 1, j))) {
                            return true;
                        }
                    }
                }
                if (checkHint && differs(db.getIndexed(settingsName, 1471005156600L, i, 0), db.getIndexed(settingsName, 1471005156600L, i + 1, 0))) {
                    return true;
                }
                if (checkTime && QuarotiaDatabase.getLevelOf(i) != 0) {
                    return true;
                }
            }
            if (checkTime && QuarotiaDatabase.getLevelOf(sets) != 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAdvancedEnabled() {
        if (QuarotiaDatabase.legacyMode) {
            // Outside legacy mode the result is the flag that AdvancedPrefsImporter sets when it
            // copied changes and the old enable preference was on.
            return QuarotiaDatabase.isSoundOn();
        }
        return QuarotiaSettings.hasFlag(1470673470260L);
    }

    public static void migrateAdvanced() {
        try {
            // The importer runs only while the entry is absent; afterwards the flag is recorded under
            // the same key.
            if (QuarotiaSettings.isAbsent(1470722823701L)) {
                AdvancedPrefsImporter importer = new AdvancedPrefsImporter();
                importer.importAdvancedPrefs();
                // The flag is recorded only after the import returns. If the importer throws, the
                // exception is logged and the import is tried again on the next call.
                QuarotiaSettings.recordFlag(1470722823701L, true);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public static String getStringForIndexes(long key, int quarotiaIndex, int cycleIndex) {
        return QuarotiaSettings.readStringRecord(key, quarotiaIndex, cycleIndex, null);
    }

    public static String getQuarotiaName(int quarotiaIndex, int cycleIndex) {
        if (QuarotiaDatabase.legacyMode) {
            // Legacy mode returns the note with null as its default.
            return QuarotiaDatabase.getNoteOr(quarotiaIndex, cycleIndex, null);
        }
        String name = QuarotiaSettings.readStringRecord(1470669549595L, quarotiaIndex, cycleIndex, null);
        // A missing name for tabatas other than 1 falls back to quarotia 1 when this entry is absent.
        if (name == null && quarotiaIndex != 1 && QuarotiaSettings.isAbsent(1471002689229L)) {
            // The recursion ends because it is always called with quarotia 1.
            return getQuarotiaName(1, cycleIndex);
        }
        return name;
    }

    public static int getBetweenRest(int setIndex) {
        // Index 0 is read as quarotia 1.
        if (setIndex == 0) {
            setIndex = 1;
        }
        if (QuarotiaDatabase.legacyMode) {
            return QuarotiaDatabase.getRoundCount(setIndex, true);
        }
        // Stored values are read as strings and parsed with Integer.valueOf.
        String stored = QuarotiaSettings.readStringRecord(1471272917789L, setIndex, 0, null);
        if (stored != null) {
            return Integer.valueOf(stored).intValue();
        }
        // Without a stored value, quarotia 1 uses the preparation time and later tabatas use the
        // between-tabatas rest.
        if (setIndex <= 1) {
            return QuarotiaDatabase.getTypeCount(R.string.preparation);
        }
        return QuarotiaDatabase.getTypeCount(R.string.between_tabatas_rest);
    }

    public static void clearAllAdvanced() {
        // Removes the workout, rest, name, cycle-count and between-rest records together with the
        // enabled flag, using the same keys their readers use; legacy mode also resets the timers.
        QuarotiaSettings.deleteRecords(1470669683157L, 1470669784443L, 1470673470260L, 1470744000032L, 1470669549595L, 1471272917789L);
        if (QuarotiaDatabase.legacyMode) {
            QuarotiaDatabase.resetTimers();
        }
    }

    public static void clearKeyAndSync(long key) {
        QuarotiaSettings.deleteRecords(key);
        // Only the cycle-count key triggers the legacy row reset.
        if (key == 1470744000032L && QuarotiaDatabase.legacyMode) {
            QuarotiaDatabase.resetSetRows(3);
        }
    }

    public static int getRestSeconds(int quarotiaIndex, int cycleIndex) {
        try {
            // Uses the same fallback as getWorkoutSeconds, with the general rest count instead,
            // but failures are logged.
            return QuarotiaSettings.readIntRecord(1470669784443L, quarotiaIndex, cycleIndex, QuarotiaDatabase.getTypeCount(R.string.rest));
        } catch (Exception e) {
            ErrorLogger.log(e);
            return QuarotiaDatabase.getTypeCount(R.string.rest);
        }
    }

    public static void setString(long key, int quarotiaIndex, String value) {
        QuarotiaSettings.recordEvent(key, quarotiaIndex, 0, value);
    }

    public static void setAllTabatas(long key, int value) {
        int sets = QuarotiaDatabase.getSetsCount();
        // Example: value 15 with 3 sets writes the string "15" at cycle 0 of tabatas 1, 2 and 3.
        String vstr = "" + value;
        for (int i = 1; i <= sets; i++) {
            QuarotiaSettings.recordEvent(key, i, 0, vstr);
        }
    }

    public static void setCycleCount(int quarotiaIndex, int count) {
        // Cycle 0 is the slot that getCycleCount reads.
        QuarotiaSettings.recordValue(1470744000032L, quarotiaIndex, 0, count);
    }

    // Index 0 applies the hint to every quarotia.
    public static void setHint(int quarotiaIndex, String value) {
        try {
            if (quarotiaIndex == 0) {
                int sets = QuarotiaDatabase.getSetsCount();
                for (int i = 1; i <= sets; i++) {
                    // Each quarotia gets its own record at cycle 0, which is where getHint reads
                    // it.
                    QuarotiaSettings.recordEvent(1471005156600L, i, 0, value);
                }
            } else {
                QuarotiaSettings.recordEvent(1471005156600L, quarotiaIndex, 0, value);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Index 0 writes the value to every quarotia.
     */
    public static void setBetweenRest(int quarotiaIndex, int seconds) {
        if (quarotiaIndex == 0) {
            setAllTabatas(1471272917789L, seconds);
        } else {
            // A single quarotia is written with recordValue; index 0 goes through setAllTabatas,
            // which uses recordEvent with a string value.
            QuarotiaSettings.recordValue(1471272917789L, quarotiaIndex, 0, seconds);
        }
    }
}
