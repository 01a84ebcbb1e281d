/*
 * Builds the advanced music screen, where music can be set for the preparation, for each cycle's
 * workout and rest phases, and for the cool-down. refresh uses toggleAdvanced to hide the simple
 * player views and clear the container, then rebuilds the rows from the stored selections, with a
 * note icon where music is set. Tapping the cycle-count row opens a number picker that reports
 * back to onNumberPicked; tapping any other row opens a MusicSelectFragment for that row, and its
 * confirm calls refresh again. cycleCount is the shared state that decides which cycle's settings
 * are read and written.
 */
package app.music2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.QuarotiaSettings;
import com.zenmelin.workout.quarotia.WorkoutTimer;

import advanced.cycle.AdvancedUtils;
import advanced.cycle.QuarotiaPickerDialog;
import app.tts.events.OkCancelDialog;
import app.ui2.ErrorLogger;
import app.ui2.StringStore;

public class MusicAdvanceFragment extends BaseScreen implements QuarotiaPickerDialog.NumberPickedListener, MusicSelectFragment.MusicSelectListener, OkCancelDialog.OkCancelListener
{
    private int cycleCount = 0;
    private ViewGroup musicContainer;
    private final View root;
    private final MusicFragment host;


    public MusicAdvanceFragment(MusicFragment pHost, View pRoot)
    {
        root = pRoot;
        host = pHost;
        // Starts at cycle 0, which edits all cycles at once, when that settings entry is absent;
        // otherwise it starts at cycle 1.
        cycleCount = QuarotiaSettings.isAbsent(1471151422431L) ? 0 : 1;
        animated = false;
    }

    /**
     * Inflates a row into musicContainer, so refresh must set that container first. With null
     * childIds the whole row carries the tag and click listener; otherwise only each listed child
     * does, so MusicSelectFragment can read the row number from whichever child was tapped.
     */
    private final View addRow(int layoutId, int tag, int... childIds)
    {
        View rowView = inflater.inflate(layoutId, musicContainer, false);

        if (childIds == null)
        {
            rowView.setTag(tag);
            rowView.setOnClickListener(this);
        }
        else
        {
            for (int childId : childIds)
            {
                View child = rowView.findViewById(childId);
                child.setTag(tag);
                child.setOnClickListener(this);
            }
        }

        musicContainer.addView(rowView);
        return rowView;
    }

    /**
     * Adds a single text row for preparation or cool-down. vId becomes the view id so
     * MusicSelectFragment can tell the two apart, and the note icon appears only when the event
     * has stored music at step 0. Errors are logged so that one bad row does not stop refresh.
     */
    private final void addSpecialRow(int defaultTextId, int vId, int cycleIndex, int vTag, long eventId, int textId)
    {
        try
        {
            TextView prep = (TextView) addRow(R.layout.layout_music_advance_idv, vTag, null);
            prep.setId(vId);
            prep.setText(StringStore.textOrDefault(textId, defaultTextId));
            String prepMusic = AdvancedUtils.getStringForIndexes(eventId, cycleIndex, 0);

            if (prepMusic != null)
                prep.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.adv_music_note_small_on, 0, 0);
        }
        catch(Exception err)
        {
            ErrorLogger.log(err);
        }
    }

    /**
     * Clears the advanced container so refresh can rebuild it from scratch, swaps which group of
     * views is visible, and sets the timer's cycle-music flag to match the mode.
     */
    private final ViewGroup toggleAdvanced(boolean advanced)
    {
        int simpleVis = advanced ? View.GONE : View.VISIBLE;
        int advVis = advanced ? View.VISIBLE : View.GONE;
        ViewGroup advContainer;
        advContainer = findViewGroup(root, R.id.advance_container);
        advContainer.removeAllViews();
        setTextDrawableTop(root, R.id.advanced, -1, advanced ? R.drawable.music_advanced_on : R.drawable.music_advanced);
        applyVisibilityIds(simpleVis, root, R.id.recyclerView, R.id.progress_layout, R.id.play_layout, R.id.play_music_title, R.id.play_setting_layout);
        applyVisibilityIds(advVis, root, R.id.scrollview);
        WorkoutTimer.setCycleMusicOn(advanced);

        return advContainer;
    }

    public final void showSimpleView()
    {
        toggleAdvanced(false);
    }

    @Override
    public void onNumberPicked(int newCount)
    {
        try
        {
            // Switching to 0 while AdvancedUtils reports changes against the saved settings asks
            // first; onConfirmed then clears the stored music and applies 0.
            if (newCount == 0 && AdvancedUtils.differsFromSaved(false, false, true))
                new OkCancelDialog(getString2(R.string.discard_changes), this).onClose();
            else
            {
                cycleCount = newCount;
                AdvancedUtils.setTabatasLabel(root, newCount);
                refresh();
            }
        }
        catch(Exception err)
        {
            ErrorLogger.log(err);
        }
    }

    public final void refresh()
    {
        // Cycle 0 edits every cycle, so the rows show cycle 1's stored music: cycleCount 0 reads
        // index 1, and cycleCount 3 reads index 3.
        int cycleIndex = cycleCount != 0 ? cycleCount : 1;
        musicContainer = toggleAdvanced(true);
        int cc = AdvancedUtils.getCycleCount(cycleIndex);
        addRow(R.layout.layout_music_advance_tabats, 0, null);
        AdvancedUtils.setTabatasLabel(root, cycleCount);
        String cWorkout;// current workout
        String cRest;   // current rest
        addSpecialRow(R.string.preparation, R.id.preparation, cycleIndex, 0, 1470815627527L, 0);
        String wLabel = StringStore.textOrDefault(1, R.string.workout);
        String rLabel = StringStore.textOrDefault(2, R.string.rest);

        for(int c = 1; c <= cc; c++)
        {
            // Only the music, workout and rest children get tag c, and MusicSelectFragment parses
            // that tag as the row number.
            View cycle = addRow(R.layout.layout_music_advance_row, c, R.id.music, R.id.workout, R.id.rest);
            appendText(cycle, R.id.cycle, " " + c);
            cWorkout = AdvancedUtils.getStringForIndexes(1470803248656L, cycleIndex, c);
            cRest = AdvancedUtils.getStringForIndexes(1470803327789L, cycleIndex, c);

            // If both phases hold the same track, one note on the music icon stands for both;
            // different tracks, or a single one, mark the separate labels instead.
            if (cWorkout != null && cRest != null)
            {
                if (cWorkout.equals(cRest))
                    findImageView(cycle, R.id.music).setImageResource(R.drawable.adv_music_note_small_on);
                else
                {
                    setTextDrawableTop(cycle, R.id.workout, -1, R.drawable.adv_music_note_small_on);
                    setTextDrawableTop(cycle, R.id.rest, -1, R.drawable.adv_music_note_small_on);
                }
            }
            else
            {
                if (cWorkout != null)
                    setTextDrawableTop(cycle, R.id.workout, -1, R.drawable.adv_music_note_small_on);

                if (cRest != null)
                    setTextDrawableTop(cycle, R.id.rest, -1, R.drawable.adv_music_note_small_on);
            }

            setTextString(cycle, R.id.workout, wLabel);
            setTextString(cycle, R.id.rest, rLabel);
        }

        if (QuarotiaDatabase.isCoolEnabled())
            addSpecialRow(R.string.cool_down, R.id.cooldown, 0, 0, 1470815666406L, Integer.MAX_VALUE);

        WorkoutTimer.setCycleMusicOn(true);
    }

    @Override
    public void onConfirmed(boolean ok)
    {
        if (ok)
        {
            cycleCount = 0;
            // Clears the workout, rest and preparation records; the cool-down key is not in this
            // list, so its music stays.
            QuarotiaSettings.deleteRecords(1470803248656L, 1470803327789L, 1470815627527L);
            AdvancedUtils.setTabatasLabel(root, cycleCount);
            refresh();
        }
    }

    @Override
    public final void onClick(View v)
    {
        // The tabatas row opens the cycle picker; every other tagged row or child opens track
        // selection for the current cycleCount.
        if (v.getId() == R.id.tabatas)
            new QuarotiaPickerDialog(this, cycleCount, true, 1).onClose();
        else
            new MusicSelectFragment(cycleCount, this, this, v).onClose();
    }

    @Override
    public void onSelectionDone(String selected)
    {
        if (selected != null && host != null)
            host.showMusicEnable();
    }
}
