/*
 * Holds the backup XML format shared with BackupRestorer. It defines element tags and preference
 * prefixes, and the column lists for each table tag together with which columns are parsed as
 * integers. It also names the encrypted and plain settings files and the private settings folder,
 * which the constructor resolves from BaseScreen.activity.
 */
package app.backup;

import android.content.Context;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import java.io.File;

public class BackupSettings {
    protected final String appTag = "quarotia",
            soundPref = "sound",
            appPrefName = "appPref",
            voicePrefName = "voicePref",
            recordTable = "dbRecord",
            dailyTable = "dbDaily",
            weightTable = "dbWeight",
            bmiFatTable = "dbBmiFat",
            voiceTable = "dbVoice",
            dailyPlusTable = "dbDailyPlus",
            keyValueTable = "dbkeyvalue",
            exercisesDir = "exercises",
            voiceDir = "voicedir",
            tidKey = "tid",
            tnameKey = "tname",
            prefPrefix = "PREF_",
            feedTag = "feed",
            nameTag = "name",
            cyclePrefix = "cycle_";
    /**
     * Relative to the external storage root. It starts with "/" and has no trailing separator, so
     * callers add "/" before file names.
     */
    static String backupFolder = "/Quarotia Timer Backup";
    /**
     * Column order must match the order of values inside each row of the XML, and index i must
     * line up with columnRequired(table)[i]. Returns null for an unknown tag.
     */
    protected String[] columnNames(String table) {
        String[] names = null;
        if (dailyTable.equals(table)) {
            names = new String[]{"year", "month", "day", "note", "camera", "icon"};
        } else if (recordTable.equals(table)) {
            names = new String[]{"year", "month", "day"};
        } else if (weightTable.equals(table)) {
            names = new String[]{"w", "d", "m", "y"};
        } else if (bmiFatTable.equals(table)) {
            names = new String[]{"w", "d", "m", "y", "type"};
        } else if (voiceTable.equals(table)) {
            names = new String[]{"path"};
        }  else if (dailyPlusTable.equals(table)) {
            names = new String[]{"year", "month", "day", "times", "icon", "program"};
        } else if (keyValueTable.equals(table)) {
            names = new String[]{"k", "v"};
        }
        return names;
    }

    /**
     * true means the value is parsed as a number. For dbWeight, "w" stays text while d, m and y
     * become integers. Returns null for an unknown tag.
     */
    protected boolean[] columnRequired(String table) {
        boolean[] toIntFlag = null;
        if (dailyTable.equals(table)) {
            toIntFlag = new boolean[]{true, true, true, false, false, false};
        } else if (recordTable.equals(table)) {
            toIntFlag = new boolean[]{true, true, true};
        } else if (weightTable.equals(table)) {
            toIntFlag = new boolean[]{false, true, true, true};
        } else if (bmiFatTable.equals(table)) {
            toIntFlag = new boolean[]{false, true, true, true, true};
        } else if (voiceTable.equals(table)) {
            toIntFlag = new boolean[]{false};
        } else if (dailyPlusTable.equals(table)) {
            toIntFlag = new boolean[]{true, true, true, true, false, false};
        } else if (keyValueTable.equals(table)) {
            toIntFlag = new boolean[]{false, false};
        }
        return toIntFlag;
    }
    /**
     * settingsFile is tried first through decryption; settingsFileP is the plain-text fallback.
     */
    protected String settingsFile = "quarotia timer.xml",
            settingsFileP = "quarotia timer_p.xml";
    protected final File settingsDir;
    /**
     * Requires BaseScreen.activity to be set before any subclass is built. Context.getDir returns
     * the private folder and creates it if missing.
     */
    public BackupSettings() {
        Context context = BaseScreen.activity;
        settingsDir =  context.getDir(context.getString(R.string.dir_setting), Context.MODE_PRIVATE);
    }
}
