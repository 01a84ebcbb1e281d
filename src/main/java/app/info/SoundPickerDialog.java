/*
 * Lets the user choose the sound for one timer phase, identified by a string resource id, along
 * with that phase's countdown length and repeat flag. onClose builds the layout, reads the stored
 * selection (falling back to a bundled asset), has SoundCatalog fill the rows, and shows the
 * matching label. Checking a row saves it at once: local paths go straight to the sound
 * preferences and restart the loader, while remote URLs go through SoundDownloadTask. Picking a
 * device file runs through pickFile, an optional permission request finished in onEvent, and
 * onResult, which adds a row at the top. OK saves the selection again, stores the countdown and
 * repeat settings, and clears the click listeners.
 */
package app.info;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.WorkoutTimer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.music.MusicPreviewPlayer;
import app.ui2.ErrorLogger;
import app.ui2.MessageBoxDialog;
import app.ui2.MinSecTime;
import app.ui2.NumberSelectorDialog;
import app.ui2.PermissionUtil;
import app.ui2.Preferences;
import app.ui2.ResultListener;

public class SoundPickerDialog extends BaseScreen implements CompoundButton.OnCheckedChangeListener, ResultListener, NumberSelectorDialog.SelectionListener {
    private final int soundType;
    private final String prefKey;
    private final Preferences prefs = Preferences.soundSettings();
    MusicPreviewPlayer player = new MusicPreviewPlayer();
    /**
     * Path or URL of the current choice. SoundRow.createView and SoundCatalog read it while
     * building rows, so it must be loaded before populateRows runs.
     */
    String selectedPath;
    TextView nameView;
    private TextView startAtView;
    private CheckBox selectedBox;
    private ViewGroup rowContainer;
    private CheckBox repeatBox;
    private List<SoundRow> rows = new ArrayList<>();
    /**
     * Set when pickFile had to request permission first, so onEvent knows to launch the picker
     * afterwards.
     */
    private boolean awaitingPick = false;
    // mp3 folder in the assets
    private static final String SOUND_DIR_ASSETS = "sound";
    // folder for downloaded sounds
    protected static final String SOUND_DIR_SD = "re_so_dir_8689123";
    /**
     * Holds the countdown value that startAtView displays and saveAndClose stores.
     */
    private MinSecTime valuePicker = new MinSecTime();

    /**
     * If name matches none of the listed resources, prefKey is null. isRepeatEnabled then catches
     * the NullPointerException and returns false, and getCountdownCount returns 1.
     */
    public SoundPickerDialog(int name) {
        soundType = name;
        screenTag = 35783944;
        prefKey = prefKeyFor(name);
    }

    /**
     * Returns the default sound used when nothing is stored for the slot. The paths are
     * asset-relative, the same form SoundCatalog builds from the "sound" folder, so the default
     * row gets checked.
     */
    private String soundFileFor(int soundName) {

        if (soundName == R.string.preparation) {
            return "sound/gong-played1.mp3";
        } else if (soundName == R.string.rest) {
            return "sound/gong-played1.mp3";
        } else if (soundName == R.string.workout) {
            return "sound/gong-played2.mp3";
        } else if (soundName == R.string.cycles) {
            return "sound/trumpet1.mp3";
        } else if (soundName == R.string.done) {
            return "sound/trumpet1.mp3";
        } else if (soundName == R.string.go) {
            return "sound/roll-finish1.mp3";
        } else if (soundName == R.string.cool_down) {
            return "sound/gong-played2.mp3";
        }
        return null;
    }

    /**
     * cycles and done map to the same key, so choosing a sound for either one changes both.
     */
    private String prefKeyFor(int soundType) {

        if (soundType == R.string.preparation) {
            return "sound_prepare_countdown";
        } else if (soundType == R.string.rest) {
            return "sound_rest_countdown";
        } else if (soundType == R.string.workout) {
            return "sound_cycle_done";
        } else if (soundType == R.string.cycles) {
            return "sound_all_done";
        } else if (soundType == R.string.done) {
            return "sound_all_done";
        } else if (soundType == R.string.go) {
            return "sound_go";
        } else if (soundType == R.string.cool_down) {
            return "sound_cool_down";
        }
        return null;
    }

    /**
     * Resolves a content URI from the media picker to a file path through the DATA column. If the
     * cursor is null or empty, this throws; onResult catches that and adds no row.
     */
    private String getRealPath(Context context, Uri fileUri) {
        String realPath;
        String[] columns = {MediaStore.Audio.Media.DATA};
        Cursor cursor = context.getContentResolver().query(fileUri, columns, null, null, null);
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            cursor.moveToFirst();
            realPath = cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }
        return realPath;
    }

    public static final boolean isRepeatEnabled(String key) {
        try {
            // Prepare and rest countdowns repeat by default; every other slot does not. The stored
            // key is the slot key plus a fixed suffix, the same one saveSettings writes.
            boolean defaultValue = key.equals("sound_prepare_countdown") || key.equals("sound_rest_countdown");
            return Preferences.soundSettings().getBoolOrDefault(key + "_repeat_89421", defaultValue);
        } catch (Exception e) {
            return false;
        }
    }

    public static final int getCountdownCount(String key) {
        try {
            // With nothing stored, sound_prepare_countdown yields 3 and sound_go yields 0. A
            // stored value is the totalSeconds figure that saveAndClose took from valuePicker.
            int defaultValue = key.equals("sound_prepare_countdown") || key.equals("sound_rest_countdown") ? 3 : 0;
            return Preferences.soundSettings().readIntDefault(key + "_countdown_89421", defaultValue);
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Both text views use LinkMovementMethod so links in their text respond to taps. The box is
     * then opened with onClose, the same call this class uses for NumberSelectorDialog.
     */
    private void showInfo() {
        MovementMethod movement = LinkMovementMethod.getInstance();
        View v = inflater.inflate(R.layout.music_info, null);
        TextView vfr = (TextView) v.findViewById(R.id.vfr);
        vfr.setMovementMethod(movement);
        TextView maou = (TextView) v.findViewById(R.id.maou);
        maou.setMovementMethod(movement);
        MessageBoxDialog info = new MessageBoxDialog(-1, v);
        info.onClose();
    }

    private void saveAndClose() {

        try {
            int i = 0;
            String path = null;
            // Takes the first checked row in list order. A row added by onResult is not in rows,
            // so it is never found here.
            for (int size = rows.size(); i < size; ++i) {
                try {
                    SoundRow row = rows.get(i);
                    if (row != null && row.checkBox != null && row.checkBox.isChecked()) {
                        path = row.path;
                        break;
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }

            if (path != null) {
                if (path.startsWith("http")) {
                    SoundDownloadTask task = new SoundDownloadTask(path, this.prefs, this.prefKey);
                    task.execute();
                } else {
                    this.prefs.saveString(this.prefKey, path);
                    WorkoutTimer.startSoundLoader();
                }
            } else {
                // no change reload sound
                WorkoutTimer.startSoundLoader();
            }

            // Countdown and repeat are saved for every slot, including done, go and cool down,
            // whose controls are hidden.
            saveSettings(this.prefKey, valuePicker.totalSeconds(), repeatBox.isChecked());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        if (player != null) {
            player.releaseAll();
        }
        // The same ids registered in onClose are passed again, with a null listener.
        setClickListenerIds(rootView, null, R.id.ok, R.id.files, R.id.current_play, R.id.start_at_value, R.id.cc);
        onClose();
    }

    private void pickFile() {
        try {
            // With permission, this screen becomes the activity's result listener and the system
            // audio picker starts with request code 61. Without it, awaitingPick is set and
            // permission is requested under screenTag. Exceptions are dropped silently.
            if (PermissionUtil.hasAllMediaPermissions()) {
                ((QuarotiaActivity) BaseScreen.activity).setResultListener(this);
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                activity.startActivityForResult(intent, 61);
            } else {
                awaitingPick = true;
                PermissionUtil.requestIfNeeded(screenTag);
            }
        } catch (Exception e) {
        }
    }

    public static final void openFor() {
        try {
            // Looks up an open picker screen by its layout id and starts a file pick on it;
            // nothing happens if none is open. The cast assumes the screen found is a
            // SoundPickerDialog.
            BaseScreen dialog = BaseScreen.findScreenById(R.layout.dialog_sound);

            if (dialog != null) {
                ((SoundPickerDialog) dialog).pickFile();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public static final void saveSettings(String key, int value, boolean repeat) {
        // These keys match the ones isRepeatEnabled and getCountdownCount read.
        Preferences.soundSettings().saveInt(key + "_countdown_89421", value);
        Preferences.soundSettings().saveBoolean(key + "_repeat_89421", repeat);
    }

    private void updateTitle() {
        // Only the slots whose repeat box stays visible get the extra label text.
        if (this.soundType == R.string.preparation || this.soundType == R.string.rest) {
            final String three = activity.getString(R.string.repeat_3_times);
            setTextString(rootView, R.id.repeat_checkbox, getString2(R.string.repeat) + " (" + three + ")");
        }
        setTextString(rootView, R.id.title, getString2(R.string.sound_new) + ": " + getString2(soundType));
    }

    private void updateCountdownText(int seconds) {
        // The value goes into valuePicker first, so the underlined text and the value later saved
        // are always the same.
        valuePicker.setTotalSeconds(seconds);
        SpannableString text = new SpannableString(valuePicker.format());
        UnderlineSpan uSpan = new UnderlineSpan();
        text.setSpan(uSpan, 0, text.length(), 0);
        startAtView.setText(text);
    }

    private void selectRowByPath() {

        for (SoundRow row : this.rows) {
            try {
                // Shows the label of the first row whose path equals selectedPath. If nothing
                // matches, nameView keeps its previous text.
                if (!row.path.equals(this.selectedPath)) {
                    continue;
                }
                nameView.setText(row.label);
                break;
            } catch (Exception e) {
            }
        }
    }

    // continue a pending pick after the permission request
    @Override
    public void onEvent(int event, Object... params) {

        try {
            if (event == 20235976) {
                // Clearing the flag first means a repeated event launches the picker only once per
                // request.
                if (awaitingPick) {
                    awaitingPick = false;
                    ((QuarotiaActivity) BaseScreen.activity).setResultListener(this);

                    Intent target = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

                    activity.startActivityForResult(target, 61);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public final void onClose() {
        // Runs the whole setup each time it is called. rows is not cleared, so a repeated call
        // appends another set of rows to the list.
        rootView = showLayout(R.layout.dialog_sound);
        if (rootView != null) {
            nameView = (TextView) rootView.findViewById(R.id.sound_name);
            startAtView = (TextView) rootView.findViewById(R.id.start_at_value);
            repeatBox = (CheckBox) rootView.findViewById(R.id.repeat_checkbox);
            rowContainer = (ViewGroup) rootView.findViewById(R.id.row_container);
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            player.setStreamType(AudioManager.STREAM_MUSIC);
            // prev selected
            selectedPath = prefs.getString(prefKey, soundFileFor(soundType));

            // selectedPath must be set before this call, because SoundRow.createView checks the
            // row whose path equals it.
            SoundCatalog.populateRows(this, SOUND_DIR_ASSETS, rowContainer, rows);
            setClickListenerIds(rootView, this, R.id.ok, R.id.files, R.id.current_play, R.id.start_at_value, R.id.cc);
            updateCountdownText(getCountdownCount(this.prefKey));
            selectRowByPath();
            updateTitle();

            repeatBox.setChecked(isRepeatEnabled(prefKey));

            // These three slots have no countdown, so the start time and repeat controls are
            // hidden.
            if (this.soundType == R.string.done || this.soundType == R.string.go || this.soundType == R.string.cool_down) {
                applyVisibilityIds(View.GONE, rootView, R.id.start_layout, R.id.repeat_checkbox);
            }
            setBackgroundById(rootView, R.id.current_play, BaseScreen.makeGradient(0xff4caf50, 0));

            // a local file is selected: ask for the media permission
            try {
                // URLs and asset paths are not existing files, so only a stored device file
                // triggers the request. A null selectedPath throws in new File and is logged.
                File f = new File(selectedPath);
                if (f.exists()) {
                    if (!PermissionUtil.hasAllMediaPermissions()) {
                        PermissionUtil.requestMediaPermissions(screenTag);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    @Override
    public void onSelected(MinSecTime time) {
        // NumberSelectorDialog, opened from onClick with this as listener and valuePicker,
        // delivers the chosen time here.
        updateCountdownText(time.totalSeconds());
    }

    @Override
    public void onResult(Intent resultData) {
        // Null data is ignored. The new row goes to the top of the container but is not added to
        // rows. createView checks its box because selectedPath was just set, and that check
        // reaches onCheckedChanged, which saves the path.
        if (resultData != null) {

            try {
                Uri uri = resultData.getData();
                String path = getRealPath(activity, uri);
                File f = new File(path);
                selectedPath = f.getAbsolutePath();
                String name = f.getName();
                if (name != null) {
                    nameView.setText(name);
                }
                SoundRow opt = new SoundRow(this, f.getAbsolutePath(), name);
                View rowView = opt.createView(inflater, rowContainer);
                rowContainer.addView(rowView, 0);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (isChecked) {

            // SoundRow.createView set these tags: the plain tag holds the path, and the R.id.name
            // tag holds the label.
            selectedPath = buttonView.getTag().toString();

            // Unchecking the previous box calls back here with isChecked false. Because
            // selectedPath already holds the new path, the else branch leaves that box unchecked.
            if (selectedBox != null && buttonView != selectedBox) {
                selectedBox.setChecked(false);
            }
            selectedBox = (CheckBox) buttonView;
            try {
                String selected = selectedBox.getTag(R.id.name).toString();
                if (!nameView.getText().toString().equals(selected)) {
                    selectRowByPath();
                }
            } catch (Exception e) {
            }
            // http -> download
            if (selectedPath != null) {
                // Every time a remote row is checked, a new download starts. The preference
                // changes only when that download succeeds.
                if (selectedPath.startsWith("http")) {
                    SoundDownloadTask task = new SoundDownloadTask(this.selectedPath, this.prefs, this.prefKey);
                    task.execute();
                } else {
                    prefs.saveString(prefKey, selectedPath);
                    WorkoutTimer.startSoundLoader();
                }
            }

        } else {
            // the current selection cannot be unchecked
            if (buttonView.getTag().equals(selectedPath)) {
                // Re-checking calls back here with isChecked true, which saves the same path again
                // and restarts the loader.
                selectedBox.setChecked(true);
            }
        }
    }

    @Override
    public void onClick(View v) {

        if (screenId == -1) {
            return;
        }

        int id = v.getId();
        // Any tap on a handled view stops the preview first, including OK and the file button.
        player.stopPlayback();

        if (id == R.id.ok) {

            saveAndClose();
        } else if (id == R.id.files) {
            pickFile();
        } else if (id == R.id.start_at_value) {
            new NumberSelectorDialog(this, this.valuePicker).onClose();
        } else if (id == R.id.current_play) {
            click(v);
            File fi = new File(selectedPath);
            // Device files play only with media permission. Assets and URLs are not existing
            // files, so they play without it.
            if (!fi.exists() || PermissionUtil.hasAllMediaPermissions()) {
                v.setTag(selectedPath);
                player.play(selectedPath, v, true);
            }

        } else if (id == R.id.cc) {
            showInfo();
        }
    }
}
