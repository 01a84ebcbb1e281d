/*
 * Represents one selectable sound in the picker, a path or URL plus a label, and turns it into a
 * row with a play button and a checkbox. createView wires the play button to the dialog's preview
 * player and the checkbox to the dialog itself. It stores the path in both views' tags and checks
 * the box when the path equals the dialog's selectedPath. With unavailable set, the row becomes a
 * network notice instead.
 */
package app.info;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

public class SoundRow {
    SoundPickerDialog dialog;
    final String path;
    final String label;
    View rowView;
    /**
     * Null until createView runs; saveAndClose checks for that before reading it.
     */
    CheckBox checkBox;
    TextView descView;
    ImageView playButton;
    /**
     * SoundCatalog sets this before createView for the offline placeholder.
     */
    boolean unavailable;

    public SoundRow(SoundPickerDialog d, String path, String label) {
        this.path = path;
        this.label = label;
        this.dialog = d;
    }

    public View createView(LayoutInflater inflater, ViewGroup container) {

        // Inflated with attachToRoot false so that each caller adds the view itself, at the
        // position it chooses.
        View rowView = inflater.inflate(R.layout.dialog_mp3_row_item, container, false);
        descView = (TextView) rowView.findViewById(R.id.dialog_mp3_row_desc);
        playButton = (ImageView) rowView.findViewById(R.id.dialog_mp3_play);
        playButton.setOnClickListener(dialog.player);
        checkBox = (CheckBox) rowView.findViewById(R.id.dialog_mp3_checkbox);
        checkBox.setOnCheckedChangeListener(dialog);
        descView.setText(label);
        playButton.setTag(path);
        playButton.setImageResource(R.drawable.music_play);
        playButton.setBackground(BaseScreen.getBadgeDrawable(true));
        checkBox.setTag(path);
        checkBox.setTag(R.id.name, label);
        if (checkBox.getVisibility() != View.VISIBLE) {
            checkBox.setVisibility(View.VISIBLE);
        }
        // check the row of the current selection
        if (path.equals(dialog.selectedPath)) {
            // The listener is already attached, so this check runs onCheckedChanged, which saves
            // the selection again.
            checkBox.setChecked(true);
        }
        this.rowView = rowView;

        // placeholder row shown when offline
        if (unavailable) {
            // Removing the listener and hiding the box keep the placeholder from being played or
            // selected.
            playButton.setOnClickListener(null);
            playButton.setImageResource(R.drawable.button_wifi);
            playButton.setBackground(BaseScreen.makeGradient(0xfff44336, 0));
            descView.setText(R.string.not_connect_to_network);
            checkBox.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }
}
