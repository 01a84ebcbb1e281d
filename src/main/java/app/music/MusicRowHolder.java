/*
 * Holds one row of the track list: createView inflates the row layout, wires the play button to
 * the owner's preview player and the checkbox to the owner dialog, and tags both with the row's
 * path. A row whose path matches the dialog's selection starts checked, and an offline row shows a
 * network notice with play and selection disabled.
 */
package app.music;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

public class MusicRowHolder
{
    MusicDialog owner;

    final String path;

    final String title;

    /**
     * Stored on the play button under R.id.dual as the rest-player source; null means the row has
     * no second source.
     */
    final String dualTag;

    View rowView;

    TextView descView;

    ImageView playButton;

    CheckBox selectBox;

    /**
     * Read only in createView, so it must be set before the view is built.
     */
    boolean offline;

    public MusicRowHolder(MusicDialog activity, String path,
            String title, String dualTag)
    {
        this.path = path;
        this.title = title;
        owner = activity;
        this.dualTag = dualTag;
    }

    public View createView(LayoutInflater inflater, ViewGroup root)
    {
        View view = inflater.inflate(R.layout.dialog_mp3_row_item, root, false);
        descView = (TextView) view.findViewById(R.id.dialog_mp3_row_desc);
        playButton = (ImageView) view.findViewById(R.id.dialog_mp3_play);
        playButton.setOnClickListener(owner.previewPlayer);
        selectBox = (CheckBox) view.findViewById(R.id.dialog_mp3_checkbox);
        selectBox.setOnCheckedChangeListener(owner);
        descView.setText(title);
        // MusicPreviewPlayer reads this tag as the source to play; the checkbox tag below becomes
        // the dialog's selectedPath.
        playButton.setTag(path);
        playButton.setTag(R.id.dual, dualTag);
        playButton.setImageResource(owner.previewPlayer.playIcon);
        playButton.setBackground(BaseScreen.makeGradient(
                owner.previewPlayer.idleColor, 0));
        selectBox.setTag(path);
        // 0 is View.VISIBLE.
        if (selectBox.getVisibility() != 0)
        {
            selectBox.setVisibility(0);
        }
        if (path.equals(owner.selectedPath))
        {
            // The listener is already attached, so this fires the owner's onCheckedChanged and
            // makes this box the dialog's selectedBox.
            selectBox.setChecked(true);
        }
        rowView = view;
        if (offline)
        {
            // Removing the click listener leaves the offline button inert.
            playButton.setOnClickListener(null);
            playButton.setImageResource(R.drawable.button_wifi);
            playButton.setBackground(BaseScreen.makeGradient(
                    owner.previewPlayer.activeColor, 0));
            descView.setText(R.string.not_connect_to_network);
            selectBox.setVisibility(View.INVISIBLE);
        }
        return rowView;
    }
}
