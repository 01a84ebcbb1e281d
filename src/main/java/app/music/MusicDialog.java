/*
 * Runs the music-choice screen: onClose inflates the dialog, fills the track rows through
 * MusicTrackList from the saved "Music" setting, and restores the play-during choice into two
 * checkboxes that MusicCheckSyncListener keeps mutually exclusive. Row checkboxes report to
 * onCheckedChanged, which keeps a single selection in selectedBox and selectedPath, while row play
 * buttons go to the shared previewPlayer. OK writes the selection and the play_music_during
 * preference, and reloads the timer's music when something changed. A file picked through the
 * system picker comes back through onResult as a new row at the top of the list.
 */
package app.music;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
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

import app.music2.MusicFragment;
import app.ui2.ErrorLogger;
import app.ui2.MessageBoxDialog;
import app.ui2.Preferences;
import app.ui2.ResultListener;

public class MusicDialog extends BaseScreen implements
        CompoundButton.OnCheckedChangeListener, ResultListener
{

    private final boolean fallbackEnabled = false;

    /**
     * Row checkbox that holds the current selection, so onCheckedChanged can tell an uncheck of
     * the live selection from the uncheck it triggers itself.
     */
    private CheckBox selectedBox;

    final MusicPreviewPlayer previewPlayer = new MusicPreviewPlayer();

    /**
     * Path tag of the selected row, or null; package-visible because MusicRowHolder pre-checks a
     * new row whose path matches it.
     */
    String selectedPath;

    private ViewGroup rowContainer;

    /**
     * Checked means play_music_during is saved as 1; dummyBox is its opposite and is checked when
     * playDuringBox is not.
     */
    private CheckBox playDuringBox;

    private CheckBox dummyBox;

    /**
     * Set when a row is checked and cleared when the selected row is unchecked; together with
     * applyOldVersion's result it decides whether OK reloads the timer's music.
     */
    private boolean changed;

    /**
     * Detaches this dialog from the old buttons, then onClose inflates a fresh layout, rebuilds
     * the rows from the saved setting and registers the listeners again.
     */
    private final void refreshDialog()
    {
        setClickListenerIds(rootView, null, R.id.no_music,
                R.id.files, R.id.cc, R.id.ok, R.id.play_rest_check_box,
                R.id.check_box_dummy, R.id.version_switch);
        onClose();
    }

    /**
     * Reads the DATA column of the first row returned for the picked content Uri; exceptions from
     * the query reach onResult, which logs them, and the cursor is closed in finally either way.
     */
    private String getPathFromUri(Context context, Uri contentUri)
    {
        Cursor cursor = null;
        try
        {
            String[] proj = { MediaStore.Audio.AudioColumns.DATA };
            cursor = context.getContentResolver().query(contentUri, proj,
                    null, null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        finally
        {
            if (cursor != null)
            {
                try
                {
                    cursor.close();
                }
                catch (Exception ex)
                {
                    ErrorLogger.log(ex);
                }
            }
        }
    }

    /**
     * Shows the music info layout in a message box, with one shared LinkMovementMethod so links in
     * both text views respond to taps.
     */
    private final void showMusicInfo()
    {
        View infoView = BaseScreen.inflater.inflate(R.layout.music_info, null);
        MovementMethod mm = LinkMovementMethod.getInstance();
        ((TextView) infoView.findViewById(R.id.vfr)).setMovementMethod(mm);
        ((TextView) infoView.findViewById(R.id.maou)).setMovementMethod(mm);
        new MessageBoxDialog(-1, infoView).onClose();
    }

    /**
     * Registers this dialog as the activity's result listener before starting the audio picker, so
     * the chosen item arrives in onResult; any exception while starting it is swallowed and
     * nothing happens.
     */
    private final void pickFile()
    {
        try
        {
            ((QuarotiaActivity) activity).setResultListener(this);
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            activity.startActivityForResult(intent, 62);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Mirrors the enable_old_version box into WorkoutTimer's keep-awake state and returns whether
     * it is checked; a missing box or an exception returns false.
     */
    private final boolean applyOldVersion()
    {
        try
        {
            CheckBox enableOldVersion = (CheckBox) rootView
                    .findViewById(R.id.enable_old_version);
            if (enableOldVersion != null)
            {
                boolean useOld = enableOldVersion.isChecked();
                if (enableOldVersion.isChecked())
                {
                    WorkoutTimer.enableKeepAwake();
                }
                else
                {
                    WorkoutTimer.disableKeepAwake();
                }
                return useOld;
            }
        }
        catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
        return false;
    }

    @Override
    public final void onClose()
    {
        // showLayout can return null, in which case no views are bound and the else branch frees
        // the preview players instead.
        rootView = showLayout(R.layout.dialog_mp3);
        if (rootView != null)
        {
            playDuringBox = (CheckBox) rootView
                    .findViewById(R.id.play_rest_check_box);
            dummyBox = (CheckBox) rootView
                    .findViewById(R.id.check_box_dummy);
            rowContainer = (ViewGroup) rootView
                    .findViewById(R.id.row_container);
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            MusicTrackList.populateMusicList(this, "music",
                    WorkoutTimer.currentSettings().getString("Music", null),
                    rowContainer);
            // Both boxes read the same preference: a value of 1 checks playDuringBox, and any
            // other value, including the default 0, checks dummyBox, so exactly one starts
            // checked.
            playDuringBox.setChecked(
                    Preferences.system().readInt("play_music_during", 0) == 1);
            dummyBox.setChecked(
                    Preferences.system().readInt("play_music_during", 0) != 1);
            // Each id listed here is routed to onClick; refreshDialog passes the same ids with a
            // null listener.
            setClickListenerIds(rootView, this, R.id.no_music,
                    R.id.files, R.id.cc, R.id.ok, R.id.play_rest_check_box,
                    R.id.check_box_dummy, R.id.version_switch);
            // Dual mode also creates and wires the rest player, which rows carrying a dual tag use
            // for previews.
            previewPlayer.setDualMode(true);
            playDuringBox.setText(
                    activity.getResources().getString(R.string.workout) + " & "
                            + activity.getResources().getString(R.string.rest));
            // A single instance serves both boxes, because it tells which one fired by comparing
            // the view with the two fields.
            MusicCheckSyncListener syncListener = new MusicCheckSyncListener();
            playDuringBox.setOnCheckedChangeListener(syncListener);
            dummyBox.setOnCheckedChangeListener(syncListener);
            rootView.findViewById(R.id.new_music_layout)
                    .setVisibility(View.VISIBLE);
            // Only a true keep-awake state is copied into the box; otherwise the box keeps its
            // state from the layout.
            if (WorkoutTimer.isKeepAwake())
            {
                ((CheckBox) rootView.findViewById(R.id.enable_old_version))
                        .setChecked(true);
            }
            setCardTouchId(rootView, R.id.cardview);
        }
        else
        {
            try
            {
                previewPlayer.releaseAll();
            }
            catch (Exception ex)
            {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Resolves the picked Uri to a file, selects its absolute path and inserts a row at index 0.
     * Because selectedPath already equals the row's path, createView checks the new box, which
     * runs onCheckedChanged: the box becomes selectedBox and the previous box is unchecked. A null
     * result is ignored, and failures are logged.
     */
    @Override
    public void onResult(Intent result)
    {
        if (result != null)
        {
            try
            {
                String path = getPathFromUri(activity, result.getData());
                File file = new File(path);
                selectedPath = file.getAbsolutePath();
                MusicRowHolder row = new MusicRowHolder(this,
                        file.getAbsolutePath(), file.getName(), null);
                View rowView = row.createView(inflater, rowContainer);
                rowContainer.addView(rowView, 0);
            }
            catch (Exception ex)
            {
                ErrorLogger.log(ex);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked)
    {
        if (isChecked)
        {
            // The new box becomes selectedBox before the previous one is unchecked, so that
            // callback leaves selectedPath and the saved music alone.
            CheckBox previousBox = selectedBox;
            selectedBox = (CheckBox) checkBox;
            if (previousBox != null && checkBox != previousBox)
            {
                previousBox.setChecked(false);
            }
            // The tag is the row path that MusicRowHolder set on the box.
            selectedPath = checkBox.getTag().toString();
            if (selectedPath != null)
            {
                changed = true;
            }
            // Checking any row also checks enable_old_version, and unchecking the selection
            // unchecks it.
            setCheckBox(rootView, R.id.enable_old_version, true);
        }
        else if (selectedBox != null && checkBox == selectedBox)
        {
            // Unchecking the live selection removes the saved "Music" entry right away, without
            // waiting for OK.
            selectedPath = null;
            changed = false;
            WorkoutTimer.currentSettings().remove("Music");
            setCheckBox(rootView, R.id.enable_old_version, false);
        }
    }

    @Override
    public void onClick(View button)
    {
        int id = button.getId();
        // Every button first stops any running preview.
        previewPlayer.stopPlayback();
        if (id == R.id.ok)
        {
            // Runs before the save, so the keep-awake change is applied even if saving throws.
            boolean enableOldVersion = applyOldVersion();
            try
            {
                if (selectedPath == null)
                {
                    WorkoutTimer.currentSettings().remove("Music");
                    WorkoutTimer.setMusicEnabled(false);
                }
                else if (!selectedPath.equals(WorkoutTimer.currentSettings()
                        .getString("Music", null)))
                {
                    if (selectedPath.startsWith("http"))
                    {
                        try
                        {
                            new SoundDownloadTask(selectedPath).execute();
                        }
                        catch (Exception ignored)
                        {
                        }
                    }
                    WorkoutTimer.currentSettings().saveString("Music",
                            selectedPath);
                }
                Preferences.system().saveInt("play_music_during",
                        playDuringBox.isChecked() ? 1 : 0);
                // The timer reloads its music only if a row was checked or enable_old_version is
                // checked.
                if (changed || enableOldVersion)
                {
                    WorkoutTimer.loadMusicChoice(true);
                    WorkoutTimer.setCycleMusicOn(false);
                }
            }
            catch (Exception ex)
            {
                ErrorLogger.log(ex);
            }
        }
        else if (id == R.id.no_music)
        {
            // Removes the saved choice and then falls through to refreshDialog.
            WorkoutTimer.currentSettings().remove("Music");
        }
        else if (id == R.id.files)
        {
            // Returns without rebuilding the dialog; the result comes back later through onResult.
            pickFile();
            return;
        }
        else if (id == R.id.cc)
        {
            showMusicInfo();
            return;
        }
        else if (id == R.id.version_switch)
        {
            // Applies keep-awake, rebuilds this dialog, then opens a MusicFragment on top.
            applyOldVersion();
            refreshDialog();
            new MusicFragment(false).onClose();
            return;
        }
        else
        {
            // The checkbox ids are also registered for clicks, but their state is handled by the
            // checked-change listeners, so the click itself does nothing here.
            return;
        }
        // Reached only after OK or no_music.
        refreshDialog();
    }

    private class MusicCheckSyncListener implements CompoundButton.OnCheckedChangeListener
    {

        @Override
        public void onCheckedChanged(CompoundButton view, boolean isChecked)
        {
            // keeps exactly one of the two boxes checked
            if (isChecked)
            {
                // Checking one box unchecks the other. That uncheck re-enters with isChecked
                // false, finds the first box checked and returns, so the two calls settle.
                CompoundButton peer = view == playDuringBox ? dummyBox
                        : playDuringBox;
                peer.setChecked(false);
                return;
            }
            // Unchecking the only checked box re-checks it: with playDuringBox off, unchecking
            // dummyBox runs dummyBox.setChecked(true), so the user cannot leave both off.
            if (view != playDuringBox)
            {
                if (playDuringBox.isChecked())
                {
                    return;
                }
                dummyBox.setChecked(true);
            }
            else if (dummyBox.isChecked())
            {
                return;
            }
            else
            {
                playDuringBox.setChecked(true);
            }
        }
    }

}
