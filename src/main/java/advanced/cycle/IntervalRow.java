/*
 * Keeps one cycle's workout and rest time in two MinSecTime slots, tagged 0 and 1, beside the
 * seconds the row was built with, and marks a slot's layout selected when its time, speech setting
 * or work count no longer matches. bindRow must run first, since it inflates rowView, which every
 * other view method reads. Clicks open time, name, speech, insert, exchange and delete dialogs
 * with this row or the AdvancedScreen as callback; results return through onSelected,
 * onTextEntered, onDeleted, onEvent and accept, which record changes through QuarotiaSettings and
 * call listener.onChanged.
 */
package advanced.cycle;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.alert.TextSpeaker;
import app.alert.TrackState;
import app.alert.TtsSettingsFragment;
import app.tts.events.ConfirmDeletionDialog;
import app.tts.events.LongKeyMap;
import app.tts.events.PagedInfoDialog;
import app.ui2.ErrorLogger;
import app.ui2.MinSecTime;
import app.ui2.NumberSelectorDialog;
import app.ui2.TextInputFragment;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.QuarotiaSettings;

/**
 * One editable row of the advanced screen, holding a cycle's workout and rest interval and its
 * spoken title. Any edit is recorded through QuarotiaSettings and reported to the AdvancedScreen
 * listener.
 */
public class IntervalRow extends BaseScreen implements
        NumberSelectorDialog.SelectionListener,
        TextInputFragment.InputListener, LongKeyMap.ValueAcceptor {
    final int cycleIndex;
    int sectionNumber = 1;
    private final AdvancedScreen listener;
    /**
     * Seconds given to the constructor; nothing here changes them later, and they are the baseline
     * that decides whether a layout shows as selected.
     */
    final int[] originalValues = new int[2];
    /**
     * Current times; each slot's none field holds its own index, so a returned MinSecTime tells
     * which slot it belongs to.
     */
    final MinSecTime[] intervals = new MinSecTime[2];
    private boolean moreVisible = true;
    /**
     * One TrackState reused for both the workout and rest speech settings; refreshTtsIcons reads
     * it between loads.
     */
    private TrackState speechSettings;
    /**
     * Shared by every row; loadIcons must run while BaseScreen.activity is set, and after
     * clearIcons both icons are null until loaded again.
     */
    static Drawable ttsOffIcon;
    private final int workoutIndex = 0;
    private final int restIndex = 1;
    /**
     * Set by bindRow and also passed on as the all-sets flag to the dialogs; together with section
     * 1 it makes edits apply to every set.
     */
    private boolean expanded;
    String cycleTitle;
    View rowView;

    public IntervalRow(AdvancedScreen listener, int cycle_index, int workoutSeconds, int restSeconds, TrackState track) {
        cycleIndex = cycle_index;
        this.listener = listener;
        this.speechSettings = track;
        for (int i = 0; i < intervals.length; ++i) {
            intervals[i] = new MinSecTime();
        }
        originalValues[workoutIndex] = workoutSeconds;
        originalValues[restIndex] = restSeconds;
        intervals[workoutIndex].setTotalSeconds(workoutSeconds);
        intervals[workoutIndex].none = workoutIndex;
        intervals[restIndex].setTotalSeconds(restSeconds);
        intervals[restIndex].none = restIndex;
    }

    /**
     * cycleTitle is set before the view lookup, so the field changes even if rowView is missing
     * and the exception is logged; a null title empties the text view, and both cases end by
     * refreshing the speech icons, whose visibility depends on the title.
     */
    private final void setCycleTitle(String text) {
        try {
            TextView tv;
            cycleTitle = text;
            tv = rowView.findViewById(R.id.cycle_title);
            if (cycleTitle != null) {
                tv.setText(cycleTitle);
                tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            } else {
                tv.setText("");
            }
            refreshTtsIcons();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    static void clearIcons() {
        ttsOffIcon = null;
        ttsOnIcon = null;
    }

    static void loadIcons() {
        ttsOffIcon = ContextCompat.getDrawable(BaseScreen.activity, R.drawable.tts_off_small);
        ttsOnIcon = ContextCompat.getDrawable(BaseScreen.activity, R.drawable.tts_on_small);
    }

    static Drawable ttsOnIcon;

    /**
     * Shows the label, a line break, then the time, and marks the layout selected when the seconds
     * differ from the constructor value: built with 30, now 45 means selected.
     */
    private void updateInterval(int interval_index, int labelRes, int valueViewId, int layoutId, int seconds) {
        intervals[interval_index].setTotalSeconds(seconds);
        setTextString(rowView, valueViewId, getString(labelRes) + "\n" + intervals[interval_index].toString());
        rowView.findViewById(layoutId).setSelected(originalValues[interval_index] != seconds);
    }

    /**
     * Dialogs get section 0 while expanded, and the bound section otherwise.
     */
    private int effectiveSection() {
        return expanded ? 0 : sectionNumber;
    }

    private void updateLayoutSelection(int interval_index, boolean ttsChanged) {
        // Track 2 is the workout and 3 the rest, the same numbers passed to loadSlot and
        // getWorkCount elsewhere in this class.
        int trackId = (interval_index == workoutIndex) ? 2 : 3;
        try {
            // Selected if any of three differ from their baseline: the time against
            // originalValues, the speech setting as reported by the caller, or this cycle's work
            // count against the one read for section 0, cycle 0 with the flag false.
            boolean selected = (originalValues[interval_index] != intervals[interval_index].totalSeconds())
                    || ttsChanged
                    || QuarotiaDatabase.getWorkCount(sectionNumber, cycleIndex, trackId, true) != QuarotiaDatabase.getWorkCount(0, 0, trackId, false);
            rowView.findViewById(interval_index == workoutIndex
                    ? R.id.interval_workout_layout : R.id.interval_rest_layout)
                    .setSelected(selected);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onEvent(int eventCode, Object... args) {
        try {
            // One event code carries new title text in args[0], another only needs the icons
            // redrawn; every code, known or not, then calls listener.onChanged, unless reading
            // args fails for the title code, where the exception is logged and onChanged is
            // skipped.
            switch (eventCode) {
                case 28562480:
                    onTextEntered(args[0].toString());
                    refreshTtsIcons();
                    break;
                case 24648269:
                    refreshTtsIcons();
                    break;
                default:
                    break;
            }
            listener.onChanged();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void bindRow(int section, ViewGroup container, boolean expanded, boolean hideTtsIcons) {
        sectionNumber = section;
        this.expanded = expanded;
        // Each call inflates a fresh row, adds it to the container and replaces rowView, so
        // calling it twice adds two rows.
        container.addView(rowView = inflater.inflate(R.layout.advanced_row, container, false));
        setCycleTitle(AdvancedUtils.getQuarotiaName(section, cycleIndex));
        setClickListenerIds(rowView, this, R.id.interval_workout_layout, R.id.interval_rest_layout,
                R.id.cycleText, R.id.cycle_title, R.id.tts_play,
                R.id.cycle_more, R.id.tts_on_off, R.id.workout_tts, R.id.rest_tts);
        moreVisible = true;
        // Only the first cycle gets the name info button, and the lookup keeps it from being
        // inflated twice into the same row.
        if (cycleIndex == 1) {
            ViewGroup layoutRow = (ViewGroup) rowView.findViewById(R.id.cycle_row_layout);
            if (layoutRow.findViewById(R.id.cyclename_info) == null) {
                inflater.inflate(R.layout.advanced_row_cyclename_info, layoutRow, true);
                setClickListenerIds(rowView, this, R.id.cyclename_info);
            }
        }
        if (hideTtsIcons) {
            applyVisibilityIds(View.GONE, rowView, R.id.workout_tts, R.id.rest_tts);
        }
    }

    public final void updateCycleText(String format, boolean isWorkoutSelected) {
        try {
            // Each ^ in the format becomes the cycle number padded with spaces: "Cycle^" for cycle
            // 2 gives "Cycle 2 ".
            setTextString(rowView, R.id.cycleText, format.replace("^", " " + cycleIndex + " "));
            // Times are reloaded for the bound section, not effectiveSection, and setCycleTitle
            // runs last so the icons and selection are refreshed too.
            updateInterval(workoutIndex, R.string.workout, R.id.workoutValue, R.id.interval_workout_layout, AdvancedUtils.getWorkoutSeconds(sectionNumber, cycleIndex));
            updateInterval(restIndex, R.string.rest, R.id.restValue, R.id.interval_rest_layout, AdvancedUtils.getRestSeconds(sectionNumber, cycleIndex));
            setCycleTitle(AdvancedUtils.getQuarotiaName(sectionNumber, cycleIndex));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void applyInterval(int interval_index, MinSecTime time) {
        try {
            int totalSeconds = time.totalSeconds();
            intervals[interval_index].copyFrom(time);
            setTextString(rowView, (interval_index == workoutIndex) ? R.id.workoutValue : R.id.restValue,
                    getString(interval_index == workoutIndex ? R.string.workout : R.string.rest) + "\n" + intervals[interval_index].toString());
            rowView.findViewById((interval_index == workoutIndex) ? R.id.interval_workout_layout : R.id.interval_rest_layout)
                    .setSelected(originalValues[interval_index] != totalSeconds);
            // The value is always recorded for the bound section; when expanded on section 1 the
            // loop records it again for sections 1 through getSetsCount, so with 3 sets section 1
            // is written twice and sections 2 and 3 once each.
            QuarotiaSettings.recordValue(interval_index == workoutIndex ? 1470669683157L : 1470669784443L, sectionNumber, cycleIndex, totalSeconds);
            if (expanded && sectionNumber == 1) {
                int setsCount = QuarotiaDatabase.getSetsCount();
                for (int section = 1; section <= setsCount; section++) {
                    QuarotiaSettings.recordValue(interval_index == workoutIndex ? 1470669683157L : 1470669784443L, section, cycleIndex, totalSeconds);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    final void refreshTtsIcons() {
        try {
            // With no title, or an empty one, both title speech buttons are removed; otherwise the
            // on/off button shows the state loaded for track 8, and the play button keeps its
            // place but is INVISIBLE while that state is off.
            if (cycleTitle == null || cycleTitle.length() <= 0) {
                applyVisibilityIds(View.GONE, rowView, R.id.tts_play, R.id.tts_on_off);
            } else {
                applyVisibilityIds(View.VISIBLE, rowView, R.id.tts_on_off);
                boolean enabled = QuarotiaDatabase.loadSlot(sectionNumber, cycleIndex, 8, true, null);
                ((ImageView) rowView.findViewById(R.id.tts_on_off)).setImageDrawable(enabled ? ttsOnIcon : ttsOffIcon);
                if (enabled) {
                    applyVisibilityIds(View.VISIBLE, rowView, R.id.tts_play);
                } else {
                    applyVisibilityIds(View.INVISIBLE, rowView, R.id.tts_play);
                }
            }

            // speechSettings is reused, so hasChanged is read right after each load, before the
            // next loadSlot overwrites it.
            QuarotiaDatabase.loadSlot(sectionNumber, cycleIndex, 2, true, this.speechSettings);
            boolean workoutChanged = this.speechSettings.hasChanged();
            ((ImageView) rowView.findViewById(R.id.workout_tts)).setImageDrawable(this.speechSettings.isEnabledFor(true) ? ttsOnIcon : ttsOffIcon);

            QuarotiaDatabase.loadSlot(sectionNumber, cycleIndex, 3, true, this.speechSettings);
            boolean restChanged = this.speechSettings.hasChanged();
            ((ImageView) rowView.findViewById(R.id.rest_tts)).setImageDrawable(this.speechSettings.isEnabledFor(true) ? ttsOnIcon : ttsOffIcon);

            // A work count of exactly 1 replaces the time text with the stopwatch label.
            if (QuarotiaDatabase.getWorkCount(sectionNumber, cycleIndex, 2, true) == 1) {
                setTextString(rowView, R.id.workoutValue, getString(R.string.workout) + "\n" + getString(R.string.timer_stopwatch));
            }
            if (QuarotiaDatabase.getWorkCount(sectionNumber, cycleIndex, 3, true) == 1) {
                setTextString(rowView, R.id.restValue, getString(R.string.rest) + "\n" + getString(R.string.timer_stopwatch));
            }
            // Runs last so the selection uses the changed flags just read.
            updateLayoutSelection(workoutIndex, workoutChanged);
            updateLayoutSelection(restIndex, restChanged);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void accept(LongKeyMap eventData) {
        try {
            // The row is handed to ConfirmDeletionDialog as its acceptor; for this one key it
            // calls copyEntries(true, cycleIndex + 1, -1, cycleIndex, -1) through a new
            // QuarotiaWriter, which is (true, 3, -1, 2, -1) for cycle 2, and other keys do
            // nothing.
            if (eventData.getKey() == 1533177138935L) {
                QuarotiaWriter writer = new QuarotiaWriter(listener, sectionNumber, expanded);
                writer.copyEntries(true, 1 + cycleIndex, -1, cycleIndex, -1);
                writer.notifyChanged();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onTextEntered(String text) {
        try {
            // Blank text counts as no title: "  " becomes null, which hides the speech buttons.
            if (text != null && text.trim().length() == 0) {
                text = null;
            }
            setCycleTitle(text);
            QuarotiaSettings.recordEvent(1470669549595L, sectionNumber, cycleIndex, cycleTitle);
            listener.onChanged();
            // When expanded on section 1 the title is also recorded for every set, after
            // listener.onChanged has already run.
            if (expanded && sectionNumber == 1) {
                int setsCount = QuarotiaDatabase.getSetsCount();
                for (int section = 1; section <= setsCount; section++) {
                    QuarotiaSettings.recordEvent(1470669549595L, section, cycleIndex, cycleTitle);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onSelected(MinSecTime interval) {
        // interval.none is taken as the slot index, 0 for workout or 1 for rest, as tagged in the
        // constructor.
        applyInterval(interval.none, interval);
        refreshTtsIcons();
        listener.onChanged();
        try {
            // When isUnlocked is false for this id the whole screen layout is refreshed as well.
            if (!QuarotiaDatabase.isUnlocked(15953771)) {
                listener.refreshLayout();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onDeleted() {
        try {
            setCycleTitle(null);
            // Unlike onTextEntered, the cleared title is recorded only for the bound section.
            QuarotiaSettings.recordEvent(1470669549595L, sectionNumber, cycleIndex, null);
            listener.onChanged();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.workout_tts:
            case R.id.rest_tts:
                TtsSettingsFragment dialog;
                if (viewId == R.id.workout_tts) {
                    // Speech dialogs get effectiveSection as their section but the work count read
                    // for the bound section.
                    dialog = new TtsSettingsFragment(R.string.workout, effectiveSection(), cycleIndex, this, QuarotiaDatabase.getWorkCount(sectionNumber, cycleIndex, 2, true), 2, true);
                } else {
                    dialog = new TtsSettingsFragment(R.string.rest, effectiveSection(), cycleIndex, this, QuarotiaDatabase.getWorkCount(sectionNumber, cycleIndex, 3, true), 3, true);
                }
                dialog.onClose();
                break;
            case R.id.cycle_more:
                if (moreVisible) {
                    moreVisible = false;
                }
                ViewGroup moreLayout = (ViewGroup) rowView.findViewById(R.id.cycle_more_layout);
                // Toggles the extra actions: an open panel is emptied and hidden, a closed one is
                // inflated afresh, so its buttons are never added twice.
                if (moreLayout.getVisibility() == View.VISIBLE) {
                    moreLayout.removeAllViews();
                    moreLayout.setVisibility(View.GONE);
                } else {
                    inflater.inflate(R.layout.advanced_row_cycle_more, moreLayout, true);
                    setClickListenerIds(rowView, this, R.id.cycle_insert_above, R.id.cycle_exchange, R.id.cycle_delete);
                    // The first cycle has no earlier cycle to exchange with, and can be deleted
                    // only when the section has more than one cycle.
                    if (cycleIndex == 1) {
                        applyVisibilityIds(View.GONE, rowView, R.id.cycle_exchange);
                        applyVisibilityIds(AdvancedUtils.getCycleCount(sectionNumber) > 1 ? View.VISIBLE : View.GONE, rowView, R.id.cycle_delete);
                    }
                    moreLayout.setBackground(makeRoundedBackground(0, 1.0f, 0xffeeeeee, 4.0f));
                    moreLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.interval_workout_layout:
            case R.id.interval_rest_layout:
                (viewId == R.id.interval_workout_layout
                        ? new AdvancedTimeSetupDialog(this, intervals[workoutIndex], effectiveSection(), cycleIndex, 2, R.string.workout)
                        : new AdvancedTimeSetupDialog(this, intervals[restIndex], effectiveSection(), cycleIndex, 3, R.string.rest)
                ).onClose();
                break;
            case R.id.cycleText:
            case R.id.cycle_title:
                new TextInputFragment(this, cycleTitle, true).onClose();
                break;
            case R.id.tts_on_off:
                new TtsSettingsFragment(R.string.title, effectiveSection(), cycleIndex, this, QuarotiaDatabase.getWorkCount(sectionNumber, cycleIndex, 8, true), 8, true, cycleTitle).onClose();
                break;
            case R.id.tts_play:
                TextSpeaker.speakNow(cycleTitle);
                break;
            case R.id.cyclename_info:
                new PagedInfoDialog(
                        R.string.empty,
                        -1,
                        R.drawable.info_adv_cyclename_1,
                        R.string.empty,
                        -1,
                        R.drawable.info_adv_cyclename_2
                ).onClose();
                break;
            case R.id.cycle_insert_above:
                // The clicked id is passed so InsertCycleDialog sees the insert-above action.
                new InsertCycleDialog(listener, sectionNumber, cycleIndex, expanded, viewId).onClose();
                break;
            case R.id.cycle_exchange:
                new ChangeCycleDialog(listener, this.sectionNumber, this.cycleIndex, expanded).onClose();
                break;
            case R.id.cycle_delete:
                new ConfirmDeletionDialog(this).onClose();
                break;
            default:
                break;
        }
    }
}
