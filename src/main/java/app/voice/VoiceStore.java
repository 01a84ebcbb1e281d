/*
 * Static store for the per-slot voice settings of workouts. The on/off flag, time and type are
 * kept in a Preferences file under keys built as workout name plus "_onoff_", "_time_" or "_type_"
 * plus the slot number. The voice path itself is a text file, named by the slot number, in a
 * per-workout directory under private app storage. Recording uses the system sound recorder:
 * startRecording snapshots the existing media-store audio paths and remembers the listener, and
 * handleRecordResult reports either the intent's data path or the newest path missing from the
 * snapshot. prefs, listener and recordedPaths are static and shared by all callers.
 */
package app.voice;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.WorkoutTimer;

import app.ui2.Preferences;
import app.ui2.SettingEntry;
import exercises.actions.ActionEditorDialog;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class VoiceStore
{
    /**
     * Reopened on every loadSetting and saveSetting call.
     */
    private static Preferences prefs;
    private static OnRecordedListener listener;
    private static Set<String> recordedPaths;

    public interface OnRecordedListener
    {
        void onRecordedPath(String path);
    }

    public static final String soundsPath = Environment.getExternalStorageDirectory().getPath() + "/sounds/";

    private static final SettingEntry copySetting(SettingEntry s)
    {
        SettingEntry copy = new SettingEntry();
        copySettingFields(s, copy);
        return copy;
    }

    /**
     * Copies all four fields in place. swapSettings uses it to exchange two entries.
     */
    private static final void copySettingFields(SettingEntry src, SettingEntry dst)
    {
        dst.selected = src.selected;
        dst.label = src.label;
        dst.maxValue = src.maxValue;
        dst.minValue = src.minValue;
    }

    public static final void saveVoice(String workoutName, int index, String value)
    {
        if(value == null) return;

        value = value.trim();

        try
        {
            File cDir = getOrCreateDir(getVoiceDir(), workoutName);

            if(cDir != null)
            {
                // Save voice setting: We just have to write file name
                // The file name will serve as the key
                BaseScreen.writeText(new File(cDir, index + ""), value.trim());
                // A saved voice also turns the slot's on/off flag on.
                setOnOff(workoutName, index, true);
            }

            // Save the voice ans used (voice filter)
            VoiceDatabase voiceDatabase = new VoiceDatabase();
            voiceDatabase.insertVoice(value);
            voiceDatabase.close();
        }
        catch(Exception e){}
    }

    public static final File getDirectory(String dirName, boolean createIfNotExist)
    {
        try
        {
            File dir = BaseScreen.activity.getDir(dirName, Context.MODE_PRIVATE);

            if (dir != null && !dir.exists()) {
                if (createIfNotExist) dir.mkdir();
            }

            return dir;
        }
        catch(Exception e){}
        return null;
    }

    // Name is the directory name
    public static final File getOrCreateDir(File parent, String name)
    {
        if(name != null)
        {
            try
            {
                File dir = new File(parent, name);

                // If mkdir fails here, the dir is still returned, and callers that need a
                // directory check isDirectory themselves.
                if (!dir.exists()) dir.mkdir();

                // Just in case there was some sort of file there, we have to
                // delete it
                if (!dir.isDirectory()) if (dir.delete()) dir.mkdir();

                return dir;
            }
            catch(Exception e){}
        }

        return null;
    }



    public static final void swapSettings(String workoutName, int a, int b)
    {
        if(workoutName == null) return;

        try{
            SettingEntry se1 = loadSetting(workoutName, a);
            SettingEntry se2 = loadSetting(workoutName, b);

            // Swap values
            SettingEntry tmp = copySetting(se1);
            copySettingFields(se2, se1);
            copySettingFields(tmp, se2);

            // Save the settings
            saveSetting(workoutName, a, se1);
            saveSetting(workoutName, b, se2);
        }
        catch(Exception e){}
    }



    public static final void loadVoiceFiles(String workoutName, ActionEditorDialog.ActionRow[] rows)
    {
        File dir = getOrCreateDir(getVoiceDir(), workoutName);

        if(dir != null && dir.isDirectory())
        {
            File voices[] = dir.listFiles();

            int count = rows.length;
            File[] files = new File[count];

            for(File f : voices)
            {
                try
                {
                    // File names are slot numbers starting at 1, so file "3" with five rows fills
                    // rows[2]. Names that are not numbers, or fall out of range, are skipped.
                    int index = Integer.valueOf(f.getName()).intValue() - 1; // 1 based index
                    if (index >= 0 && index < count)
                        files[index] = f;
                }
                catch (Exception e)
                {
                }
            }

            for(int n = 0; n < rows.length; n++)
            {
                File f = files[n];
                if(f != null) rows[n].note = WorkoutTimer.readFileTrimmed(f);
            }
        }

    }



    public static final File getVoiceDir()
    {
        return getDirectory("voice_v1_50318604" + "dir_150607", true);
    }



    public static final Preferences openPrefs()
    {
        return new Preferences("voice_987pref" + "_150607");
    }



    /**
     * Missing keys default to a time of 1 and type 0. The label is read from its file only while
     * the on/off flag is true.
     */
    public static final SettingEntry loadSetting(String workoutName, int cycleNumber)
    {
        // Opened from the current activity, as setOnOff and the workout's player do.
        prefs = openPrefs();

        SettingEntry entry = new SettingEntry();
        entry.selected = prefs.getBool(workoutName + "_onoff_" + cycleNumber);
        entry.maxValue = prefs.readIntDefault(workoutName + "_time_" + cycleNumber, 1);
        entry.minValue = prefs.readIntDefault(workoutName + "_type_" + cycleNumber, 0);

        if(entry.selected)
        {
            try
            {
                File workoutDir = new File(getVoiceDir(), workoutName);

                if(workoutDir.exists() && workoutDir.isDirectory())
                {
                    File voiceFile = new File(workoutDir, cycleNumber + "");

                    if(voiceFile.exists())
                        entry.label = WorkoutTimer.readFileTrimmed(voiceFile);
                }
            }
            catch(Exception e){}
        }

        return entry;
    }

    public static final void handleRecordResult(Intent intent)
    {
        try
        {
        String result = null;

        if(intent != null && intent.getData() != null)
        {
            // A result intent with no data falls through to the search for the latest file.
            result = intent.getData().getPath();
        }
        else
        {
            // Couldn't get it by the intent: Try to find by the latest file
            String projections[] = new String[] { MediaStore.Audio.Media.DATA };
            Cursor cursor = BaseScreen.activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projections, null, null, MediaStore.Audio.Media.DATE_ADDED);

            if(cursor != null)
            {
                // Rows come sorted by DATE_ADDED ascending, so the last path missing from the
                // snapshot is the newest new recording.
                while(cursor.moveToNext())
                {
                    String candidate = cursor.getString(0);
                    if(!recordedPaths.contains(candidate)) result = candidate;
                }

                cursor.close();
            }
        }

        if(result != null && listener != null)
            listener.onRecordedPath(result);

        }
        catch(Exception e){}
    }



    static final void startRecording(OnRecordedListener l)
    {
        // The snapshot is reset for each recording, so only files added since this call count as
        // new.
        if(recordedPaths ==  null) recordedPaths = new HashSet<String>();
        else recordedPaths.clear();

        String projections[] = new String[] {MediaStore.Audio.Media.DATA};
        Cursor cursor = BaseScreen.activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projections, null, null, MediaStore.Audio.Media.DATE_ADDED);

        // Store the paths into a set so it is easy to find the new one later
        while(cursor.moveToNext()) recordedPaths.add(cursor.getString(0));
        cursor.close();

        // Remember the listener for when the result comes
        listener = l;

        // Send a recording intent to the system:
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        // Starts the recorder only if some app handles the action. Otherwise the listener stays
        // set and nothing happens.
        if (intent.resolveActivity(BaseScreen.activity.getPackageManager()) != null)
        {
            BaseScreen.activity.startActivityForResult(intent, 6);
        }
    }



    public static final void setOnOff(String workoutName, int cycleNumber, boolean value)
    {
        new Preferences("voice_987pref" + "_150607").saveBoolean(workoutName + "_onoff_" + cycleNumber, value);
    }



    public static final void saveSetting(String workoutName, int cycleNumber, SettingEntry entry)
    {
        prefs = openPrefs();

        // The caller's selected value is ignored; a voice is on exactly when it has a label.
        entry.selected = (entry.label != null);

        prefs.saveBoolean(workoutName + "_onoff_" + cycleNumber, entry.selected);
        prefs.saveInt(workoutName + "_time_" + cycleNumber, entry.maxValue);
        prefs.saveInt(workoutName + "_type_" + cycleNumber, entry.minValue);

        // A null label leaves the old voice file on disk, but the saved off flag keeps loadSetting
        // from reading it.
        if(entry.label != null)
        {
            String voiceName = entry.label.trim();

            try
            {
                File cDir = getOrCreateDir(getVoiceDir(), workoutName);
                if(cDir != null) BaseScreen.writeText(new File(cDir, cycleNumber + ""), voiceName.trim());
            }
            catch(Exception e){}
        }
    }

}
