/*
 * Attaches a recorded voice clip to one action slot of a workout. The user picks one of two types,
 * rest/prepare or workout, and a time for the chosen type. The setting is loaded from VoiceStore
 * by the workout's profile name and the row's cycle number, then edited in memory through
 * checkbox, time-picker, rename and record callbacks, and saved only when OK is pressed. The list
 * of known clips is rebuilt on a background thread from VoiceDatabase and handed to the adapter on
 * the UI thread. onClose builds the layout through showLayout, or releases the preview player when
 * showLayout returns null.
 */
package app.voice;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.music.MusicPreviewPlayer;
import app.ui2.ErrorLogger;
import app.ui2.MinSecTime;
import app.ui2.NumberSelectorDialog;
import app.ui2.SettingEntry;
import app.ui2.TextInputFragment;
import app.ui2.VoiceListAdapter;
import app.ui2.ViewFactory;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import exercises.actions.ActionEditorDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VoiceEditorDialog extends BaseScreen implements VoiceStore.OnRecordedListener, CompoundButton.OnCheckedChangeListener, NumberSelectorDialog.SelectionListener, TextInputFragment.InputListener
{

    /**
     * One type choice: a checkbox tagged with the type number, and a time label that opens a
     * number selector. Type 0 is rest/prepare and type 1 is workout.
     */
    private class TypeRow implements View.OnClickListener
    {
        int type;
        CheckBox checkBox;
        TextView timeView;
        String label;
        private final MinSecTime time = new MinSecTime();

        public TypeRow(int type, int checkBoxId, int timeViewId)
        {
            this.type = type;

            checkBox = (CheckBox) rootView.findViewById(checkBoxId);
            timeView = (TextView) rootView.findViewById(timeViewId);
            timeView.setOnClickListener(this);

            // The tag carries the type so that onCheckedChanged can tell which row was checked.
            checkBox.setTag(type);
            checkBox.setOnCheckedChangeListener(VoiceEditorDialog.this);

            label = activity.getString((type == 0) ? R.string.rest_prepare : R.string.workout);
        }

        /**
         * A negative value shows only the bare label without the edit icon, which is how unchecked
         * rows look.
         */
        public final void showTime(int seconds)
        {
            if(seconds >= 0)
            {
                time.setTotalSeconds(seconds);
                timeView.setText(time.format() + "  (" + label + ")");
                timeView.setVisibility(View.VISIBLE);
                timeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.widget_wirte, 0);
            }
            else
            {
                timeView.setText(label);
                timeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }

        @Override
        public void onClick(View v)
        {
            // Seeds the picker with the current time in seconds. The chosen value comes back
            // through onSelected.
            time.setTotalSeconds(setting.maxValue);
            new NumberSelectorDialog(VoiceEditorDialog.this, time).onClose();
        }
    }

    /**
     * slot and key together address this setting in VoiceStore.
     */
    private final int slot;
    private final String key;
    private final ActionEditorDialog workout;

    /**
     * label holds the voice path, minValue the chosen type, maxValue the time in seconds, and
     * selected whether the voice is on.
     */
    private SettingEntry setting;
    CheckBox checkBox;
    private TypeRow[] typeRows = new TypeRow[2];
    private TextView voiceNameView;
    private ListView voiceList;
    private VoiceListAdapter adapter;
    private View playButton;
    private View recordButton;
    /**
     * The adapter holds this same list. reloadVoices locks on it while filling its separate list.
     */
    private List<ViewFactory> voices = new ArrayList<ViewFactory>();
    private MusicPreviewPlayer player;

    public VoiceEditorDialog(ActionEditorDialog workout, ActionEditorDialog.ActionRow row)
    {
        this.player = new MusicPreviewPlayer();
        this.workout = workout;
        this.slot = row.cycleNumber;
        this.key = workout.profileName;

        setting = VoiceStore.loadSetting(key, slot);
    }

    /**
     * Reads the DATA column of the first row. Any failure, such as a null cursor or no rows, ends
     * in the catch and returns null.
     */
    private String resolveMediaPath(Uri mediaUri)
    {
        try
        {
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = activity.getContentResolver().query(mediaUri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            cursor.moveToFirst();
            String mediaPath = cursor.getString(column_index);
            cursor.close();
            return mediaPath;
        }
        catch(Exception e){}
        return null;
    }



    private final void reloadVoices()
    {
        new Thread()
        {
            public void run()
            {
                final List<ViewFactory> loaded = new ArrayList<ViewFactory>();
                synchronized(voices)
                {
                    try
                    {
                        // Filled off the UI thread into a separate list, by one reload at a time; the
                        // list the adapter holds is only changed on the UI thread.

                        VoiceDatabase vdb = new VoiceDatabase();
                        Cursor cursor = vdb.queryVoices();

                        if(cursor != null)
                        {
                            Set<String> readPaths = new HashSet<>();

                            while(cursor.moveToNext())
                            {
                                String path = cursor.getString(0);

                                if(path != null)
                                {
                                    path = path.trim();

                                    // Paths are trimmed before the set check, so a path stored
                                    // twice, even with different whitespace, is listed once.
                                    if(readPaths.add(path))
                                    {
                                        if (new File(path).exists())
                                        {
                                            loaded.add(new VoiceRowItem(path, VoiceEditorDialog.this, setting, player));
                                        } else {
                                            path = resolveMediaPath(Uri.parse("content://media" + path));
                                            if(path != null) loaded.add(new VoiceRowItem(path, VoiceEditorDialog.this, setting, player));
                                        }
                                    }
                                }
                            }

                            cursor.close();
                        }

                        vdb.close();
                    }
                    catch(Exception e)
                    {
                        ErrorLogger.log(e);
                    }
                }

                activity.runOnUiThread(new Runnable(){
                    public void run()
                    {
                        try
                        {
                            // An empty result hides the list but keeps the old adapter attached.
                            voices.clear();
                            voices.addAll(loaded);
                            if(voices.size() > 0)
                            {
                                adapter = new VoiceListAdapter(R.layout.voice_selectable_row, activity.getLayoutInflater(), voices);
                                voiceList.setAdapter(adapter);
                                voiceList.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                voiceList.setVisibility(View.GONE);
                            }
                        }
                        catch(Exception e)
                        {
                            ErrorLogger.log(e);
                        }
                    }
                });
            }
        }.start();
    }



    private final void refreshAll()
    {
        reloadVoices();
        updateViews();
    }



    /**
     * The voice controls show only when setting.label names a file that exists. In that case, the
     * row whose type equals minValue is checked and shows its time.
     */
    final void updateViews()
    {
        try
        {
            if ((setting.label != null) && (new File(setting.label).exists()))
            {
                voiceNameView.setText(
                        new File(setting.label).getName().replaceFirst("[.][^.]+$", ""));
                voiceNameView.setVisibility(View.VISIBLE);

                for (TypeRow row : typeRows) {
                    if (row.type == setting.minValue) {
                        row.showTime(setting.maxValue);
                        // setChecked fires onCheckedChanged only on a change. That callback sets
                        // the same minValue and runs updateViews again, where the box is already
                        // checked, so the nesting stops after one level.
                        row.checkBox.setChecked(true);
                    } else {
                        row.showTime( -1);
                        row.checkBox.setChecked(false);
                    }

                    row.checkBox.setEnabled(true);
                }

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recordButton.getLayoutParams();
                // Puts the record button to the left of the dummy anchor, beside the play button.
                // The else branch centers it alone instead.
                params.addRule(RelativeLayout.LEFT_OF, R.id.dummy);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                // The record button's right margin copies the play button's left margin.
                params.rightMargin = ((RelativeLayout.LayoutParams) playButton.getLayoutParams()).leftMargin;
                playButton.setVisibility(View.VISIBLE);
                playButton.setTag(setting.label);
            } else {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) recordButton.getLayoutParams();
                layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                playButton.setVisibility(View.GONE);

                voiceNameView.setVisibility(View.INVISIBLE);

                for (TypeRow row : typeRows) {
                    row.showTime( -1);
                    row.checkBox.setChecked(false);
                    row.checkBox.setEnabled(false);
                }
            }
        }
        catch(Exception e){ ErrorLogger.log(e); }
    }

    /**
     * Removes the database row and the file. If that clip was the current voice, the label is
     * cleared, so updateViews hides the controls. The setting is saved only on OK.
     */
    public final void deleteVoice(String voiceFile)
    {
        if(voiceFile == null) return;

        try
        {
            VoiceDatabase vdb = new VoiceDatabase();
            vdb.removeVoice(voiceFile);
            vdb.close();

            new File(voiceFile).delete();

            if(voiceFile.equals(setting.label)) setting.label = null;

            reloadVoices();
            updateViews();
        }
        catch(Exception e){ ErrorLogger.log(e); }
    }

    @Override
    public void onTextEntered(String text)
    {
        if(text == null) return;

        try{

            text = text.trim();
            if(text.length() <= 0) return;

            String oldPath = setting.label;

            if(oldPath == null) return;

            File oldFile = new File(oldPath);
            File dir = oldFile.getParentFile();

            if(dir == null) return;

            // Keeps the directory and extension, so "/d/old.m4a" with text "new" becomes
            // "/d/new.m4a". A path without a dot throws here, and the catch skips the rename
            // without notice.
            String finalPath = dir.getAbsolutePath() +"/" + text + oldPath.substring(oldPath.lastIndexOf("."));
            File newFile = new File(finalPath);

            // The setting and the database are updated only when the file rename succeeds.
            if(oldFile.renameTo(newFile))
            {
                setting.label = finalPath;

                VoiceDatabase vdb = new VoiceDatabase();
                vdb.updateVoicePath(oldPath, finalPath);
                vdb.close();

                refreshAll();
            }

        }catch(Exception e){}
    }



    @Override
    public final void onClose()
    {
        rootView = showLayout(R.layout.voice_editor_dialog);

        if(rootView != null)
        {
            voiceNameView = (TextView) rootView.findViewById(R.id.voice_name);
            voiceNameView.setOnClickListener(this);
            recordButton = rootView.findViewById(R.id.record);
            playButton = rootView.findViewById(R.id.play);
            playButton.setOnClickListener(player);

            // OK, Cancel and Record go through this screen's onClick. The voice name view was
            // registered above and play goes to the player.
            setClickListeners(R.id.ok, R.id.cancel, R.id.record);

            typeRows[0] = new TypeRow(0, R.id.type_rest_prepare_checkbox, R.id.type_rest_prepare_time);
            typeRows[1] = new TypeRow(1, R.id.type_workout_checkbox, R.id.type_workout_time);

            this.voiceList = (ListView) rootView.findViewById(R.id.voice_listview);

            // Lists the clips and fills the controls. It must come after typeRows and voiceList
            // are set, since both are used there.
            refreshAll();

            setCardTouchId(rootView, R.id.cardview);

            setBackgroundById(rootView, R.id.record, makeGradient(0xff2196f3, 0));
            setBackgroundById(rootView, R.id.play, getBadgeDrawable(true));
        }
        else
        {
            // When no layout is shown, the preview player's resources are released.
            if(player != null) player.releaseAll();
        }
    }



    @Override
    public void onRecordedPath(String path)
    {
        if(path == null) return;

        try
        {
            // Uses the same file-or-media resolution as the list. A path that cannot be resolved
            // makes the label null, and saveVoice then returns early.
            if(new File(path).exists())
            {
                setting.label = path;
            }
            else
            {
                path = resolveMediaPath(Uri.parse("content://media" + path));
                setting.label = path;
            }

            // Writes the voice file, turns the slot on and records the path in the database right
            // away, before OK is pressed.
            VoiceStore.saveVoice(key, slot, path);

            refreshAll();
        }
        catch(Exception e){ ErrorLogger.log(e); }
    }



    @Override
    public void onSelected(MinSecTime value)
    {
        // Only the time changes; the type stays as it was.
        setting.maxValue = value.totalSeconds();
        updateViews();
    }



    @Override
    public void onDeleted()
    {
    }



    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if(isChecked)
        {
            try
            {
                // Only checks are handled. Checking one row unchecks the other through
                // updateViews, so the two boxes act as a radio pair.
                setting.minValue = Integer.valueOf(buttonView.getTag().toString()).intValue();
                updateViews();
            }
            catch(Exception e){}
        }
    }



    @Override
    public final void onClick(View view)
    {
        if(screenId == -1) return;

        switch(view.getId())
        {
            case R.id.ok:
                int count = 0;
                // With no row checked the voice is removed. With a checked row it is kept, though
                // saveSetting sets selected from the label anyway.
                for(TypeRow row : typeRows) if(row.checkBox.isChecked()) { count++; }

                if(count == 0)
                {
                    setting.label = null;
                    setting.selected = false;
                }
                else
                {
                    setting.selected = true;
                }

                VoiceStore.saveSetting(key, slot, setting);

                // Lets the workout editor show the new voice state.
                workout.refreshRows();
                // Saving also closes the dialog
            case R.id.cancel:
                onClose();
                break;
            case R.id.record:
                // The result arrives later through onRecordedPath, after
                // VoiceStore.handleRecordResult gets the activity result.
                VoiceStore.startRecording(this);
                break;

            case R.id.voice_name:
            {
                new TextInputFragment(this, voiceNameView.getText().toString(), true).onClose();
            }break;
        }
    }

}
