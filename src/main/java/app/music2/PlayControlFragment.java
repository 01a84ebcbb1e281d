/*
 * Shows a dialog of music play options: play mode (autoplay or loop), when music starts
 * (preparation, workout or manually) and when it plays (workout or rest). onClose inflates the
 * layout, gives each option row its label and an integer tag, and applies the current settings as
 * checked state. Pressing OK reads the single checked tag in each group, stores the play mode and
 * a track record, records the other two choices, reports success to the listener and calls onClose
 * again. Selection is read from two view tags: the plain tag holds the option value and the
 * R.id.checked tag holds a boolean string.
 */
package app.music2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.MusicPlayerManager;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaSettings;
import com.zenmelin.workout.quarotia.WorkoutTimer;

import app.ui2.ErrorLogger;

import java.util.List;

public class PlayControlFragment extends BaseScreen {

    public interface ResultListener {
        void onResult(boolean ok);
    }

    /**
     * Receives true once the play mode has been applied. It is never called with false here.
     */
    private final ResultListener listener;
    private final MusicFragment parentPanel;
    /**
     * Index of the track to store when looping. A value of -1 falls back to the first track.
     */
    private final int playlistIndex;

    public PlayControlFragment(ResultListener listener, MusicFragment parent, int track) {
        this.listener = listener;
        this.parentPanel = parent;
        this.playlistIndex = track;
        animated = false;
    }

    /**
     * Stores whatever getSelectedIndex returns, including -1 for none or -2 for several. With only
     * play_at_rest checked, its tag 1 is stored.
     */
    private final void recordPlayEvent(long type, int... optionIds) {
        int selection = this.getSelectedIndex(optionIds);
        QuarotiaSettings.recordIntValue(type, selection);
    }

    private final void applyPlayControl() {
        try {
            // With no tracks in the parent panel, nothing is saved and the listener is not called.
            if (this.parentPanel.tracks.size() > 0) {
                // The mode is the checked row's tag as set in onClose: autoplay gives 0 and loop
                // gives 1.
                int mode = getSelectedIndex(R.id.autoplay, R.id.loop);
                MusicPlayerManager.setPlayMode(mode);
                // Mode 0 clears the record. Any other value stores a track's value: with loop
                // checked and playlistIndex -1, tracks.get(0).value is stored.
                if (mode == 0) {
                    QuarotiaSettings.writeRecord(1470633547185L, null);
                } else {
                    List<MusicItem> list = this.parentPanel.tracks;
                    int idx = (this.playlistIndex != -1) ? this.playlistIndex : 0;
                    QuarotiaSettings.writeRecord(1470633547185L, list.get(idx).value);
                }
                this.listener.onResult(true);

            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    // Each row takes four values: view id, tag value, unused, string resource id.
    private final void bindOptionRows(int... rowIds) {
        try {
            int i = 0;
            // Steps four values at a time. A length that is not a multiple of four throws at an
            // index past the end, which is logged, and rows bound before it stay bound.
            while (i < rowIds.length) {
                TextView row = (TextView) this.rootView.findViewById(rowIds[i]);
                row.setTag(rowIds[i + 1]);
                row.setText(BaseScreen.getString2(rowIds[i + 3]), TextView.BufferType.NORMAL);
                i += 4;
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    // Returns the tag of the single checked view, -1 if none is checked, -2 if several are.
    private final int getSelectedIndex(int... ids) {
        int selectedCount = 0;
        int result = -1;
        for (int id : ids) {
            View view = this.rootView.findViewById(id);
            // Every id passed in must carry an R.id.checked tag. A missing one throws here, and
            // since nothing catches it, the exception reaches the caller.
            boolean selected = Boolean.valueOf(view.getTag(R.id.checked).toString());
            if (selected) {
                // For rows set up by bindOptionRows, this is the Integer tag stored there. With
                // autoplay unchecked and loop checked, the result is 1 with a count of 1, so 1 is
                // returned.
                result = Integer.valueOf(view.getTag().toString());
                selectedCount++;
            }
        }
        if (selectedCount == 1) {
            return result;
        }
        if (selectedCount == 0) {
            return -1;
        }
        return -2;
    }

    @Override
    public final void onClose() {
        this.rootView = (ViewGroup) this.showLayout(R.layout.layout_music_playlist_play_control);
        if (this.rootView != null) {
            BaseScreen.setClickListenerIds(this.rootView, this, R.id.loop, R.id.autoplay,
                    com.google.android.gms.auth.api.R.id.info, R.id.ok);
            // Tags and labels are set per group. The same 0, 1, 2 values repeat across groups, so
            // each group is read on its own.
            this.bindOptionRows(
                    R.id.autoplay, 0, -1, R.string.autoplay,
                    R.id.loop, 1, -1, R.string.loop);
            this.bindOptionRows(
                    R.id.start_time_prepare, 0, -1, R.string.preparation,
                    R.id.start_time_workout, 1, -1, R.string.workout,
                    R.id.start_time_manually, 2, -1, R.string.manually);
            this.bindOptionRows(
                    R.id.play_at_workout, 0, -1, R.string.workout,
                    R.id.play_at_rest, 1, -1, R.string.rest);
            // Check state comes from the live settings: the player's play mode, the timer's sound
            // mode and the timer's play mode.
            BaseScreen.applyOptionState(this.rootView, MusicPlayerManager.playMode, true, R.id.autoplay, R.id.loop);
            BaseScreen.applyOptionState(this.rootView, WorkoutTimer.getSoundMode(), true, R.id.start_time_prepare, R.id.start_time_workout, R.id.start_time_manually);
            BaseScreen.applyOptionState(this.rootView, WorkoutTimer.getPlayMode(), false, R.id.play_at_rest, R.id.play_at_workout);
            // Only the workout start option shows a cycle note. The other two get a blank second
            // line so all three rows have two lines.
            BaseScreen.appendText(this.rootView, R.id.start_time_workout, "\n(" + BaseScreen.getString2(R.string.cycle) + " 1)");
            BaseScreen.appendText(this.rootView, R.id.start_time_prepare, "\n ");
            BaseScreen.appendText(this.rootView, R.id.start_time_manually, "\n ");
            if (!QuarotiaActivity.portrait) {
                BaseScreen.rotateLayout(this.rootView, true);
            }
            BaseScreen.setCardTouchId(this.rootView, R.id.cardview);
        }
    }

    @Override
    public final void onClick(View v) {
        // Clicks are handled only while screenId is not -1.
        if (this.screenId != -1) {
            int i = v.getId();
            if (i == com.google.android.gms.auth.api.R.id.info) {
                new InfoDialog().onClose();
            } else if (i == R.id.ok) {
                // Listeners are cleared before saving, so further taps on these views are not
                // handled during the save.
                BaseScreen.setClickListenerIds(this.rootView, null, R.id.loop, R.id.autoplay,
                        com.google.android.gms.auth.api.R.id.info, R.id.ok);
                this.applyPlayControl();
                // Order: play mode and track first, then the start-time and play-at choices, then
                // onClose.
                this.recordPlayEvent(1470590237793L, R.id.start_time_prepare, R.id.start_time_workout, R.id.start_time_manually);
                this.recordPlayEvent(1470590246609L, R.id.play_at_rest, R.id.play_at_workout);
                this.onClose();
            }

        }
    }
}
