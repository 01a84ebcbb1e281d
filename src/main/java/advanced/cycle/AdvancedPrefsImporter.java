/*
 * Reads per-cycle advanced values from the older Preferences store and writes them as
 * QuarotiaSettings records for every quarotia, then sets flags based on what it found. It is
 * constructed and then importAdvancedPrefs is called once; AdvancedUtils.migrateAdvanced does
 * exactly this. The fields cycleIndex, quarotiaIndex and storedValue act as shared cursors between
 * the main loop and the two helpers.
 */
package advanced.cycle;

import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaSettings;

import app.ui2.Preferences;

// Copies the older per-cycle advanced preferences into the per-quarotia records.
public class AdvancedPrefsImporter {
    /**
     * Field initializers run in order before the constructor body. So prefs is set before cycles,
     * workoutSeconds and restSeconds read from it, and quarotiaCount is set by the constructor
     * before importAdvancedPrefs can run.
     */
    private final Preferences prefs = com.zenmelin.workout.quarotia.WorkoutTimer.currentSettings();
    /**
     * These general values are the defaults that loadValue compares each cycle's stored value
     * against.
     */
    final int cycles = prefs.getOrCreateInt(R.string.cycles, 8);
    final int workoutSeconds = prefs.getOrCreateInt(R.string.workout, 20);
    final int restSeconds = prefs.getOrCreateInt(R.string.rest, 10);
    /**
     * Never below 1, so every imported value reaches at least the first quarotia.
     */
    final int quarotiaCount;

    /**
     * Counts cycles with a non-default workout or rest value, or with a name; music alone is not
     * counted. A positive count together with the enabled preference sets the flag that
     * AdvancedUtils.isAdvancedEnabled checks.
     */
    int changeCount;
    int quarotiaIndex;
    int cycleIndex;

    // Only values that differ from the default are copied over.
    private final void loadValue(String key, int defaultValue, long recordId) {
        // The key is the prefix plus the cycle number. For example, with quarotiaCount 2, a stored
        // 30 under workout463_adv_3 against a default of 20 writes "30" to cycle 3 of tabatas 1
        // and 2.
        if ((this.storedValue = this.prefs.readInt(key + this.cycleIndex, defaultValue)) != defaultValue) {
            this.changeCount++;
            this.applyToTabatas(recordId, "" + this.storedValue);
        }
    }
    int storedValue;

    /**
     * Writes the same value to the given cycle of every quarotia from 1 to quarotiaCount.
     */
    private final void applyToTabatas(long recordId, String value) {
        this.quarotiaIndex = 1;
        while (this.quarotiaIndex <= this.quarotiaCount) {
            QuarotiaSettings.recordEvent(recordId, this.quarotiaIndex, this.cycleIndex, value);
            this.quarotiaIndex++;
        }
    }

    public final void importAdvancedPrefs() {
        // The cycle count is stored once, against quarotia 1, cycle 0.
        QuarotiaSettings.recordNumber(1470744000032L, 1, 0, this.cycles);
        this.cycleIndex = 1;
        boolean hasMusic = false;
        while (this.cycleIndex <= this.cycles) {
            loadValue("workout463_adv_", this.workoutSeconds, 1470669683157L);
            loadValue("rest351_adv_", this.restSeconds, 1470669784443L);
            String name = this.prefs.getString("name_86931_adv_" + this.cycleIndex, null);
            if (name != null) {
                this.changeCount++;
                applyToTabatas(1470669549595L, name);
            }
            String musicPath = this.prefs.getString("music9573_adv_" + this.cycleIndex, null);
            if (musicPath != null) {
                applyToTabatas(1470803248656L, musicPath);
                // The second music record is written only when the per-cycle boolean is explicitly
                // false; a missing preference counts as true.
                if (!this.prefs.getBoolOrDefault("mu_st_75699_adv_" + this.cycleIndex, true)) {
                    applyToTabatas(1470803327789L, musicPath);
                }
                hasMusic = true;
            }
            this.cycleIndex++;
        }
        // Reset to 0 so the hint written through applyToTabatas below lands on cycle 0 of each
        // quarotia, which is where AdvancedUtils.getHint reads it.
        this.cycleIndex = 0;
        boolean advancedEnabled = this.prefs.getBool("en_adv_68844798g");
        if (this.changeCount > 0 && advancedEnabled) {
            QuarotiaSettings.recordFlag(1470673470260L, true);
        }
        if (hasMusic) {
            QuarotiaSettings.recordFlag(1470630788116L, true);
            if (advancedEnabled) {
                QuarotiaSettings.recordFlag(1470577674112L, true);
            }
        }
        String musicCooldown = this.prefs.getString("music_cooldown_pref", null);
        if (musicCooldown != null) {
            // The cooldown music is one record at quarotia 0, cycle 0, not copied per quarotia.
            QuarotiaSettings.recordEvent(1470815666406L, 0, 0, musicCooldown);
        }
        String hint = this.prefs.getString("hint_profile", null);
        if (hint != null) {
            applyToTabatas(1471005156600L, hint);
        }
    }

    public AdvancedPrefsImporter() {
        int tabatas = this.prefs.getOrCreateInt(R.string.tabatas, 1);
        this.quarotiaCount = tabatas > 0 ? tabatas : 1;
    }
}
