/*
 * Shows one editable row per cycle of the chosen quarotia and keeps the stored advanced values,
 * the advanced flag and the app's texts in step with edits. onClose opens the screen and builds
 * rows through buildRows. A second onClose call closes it and releases rows and icons. The
 * quarotia field is shared state: the picker sets it through onNumberPicked, a reset sets it back
 * to 0, and every rebuild reads it. Cycle writers report a new count through accept, which saves
 * it in "all" mode, rebuilds the rows and refreshes the flag and texts, in that order.
 */
package advanced.cycle;

import android.view.View;
import android.view.ViewGroup;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.QuarotiaActivity;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;
import com.zenmelin.workout.quarotia.QuarotiaSettings;
import com.zenmelin.workout.quarotia.R;

import app.alert.TextSpeaker;
import app.alert.TrackState;
import app.tts.events.LongKeyMap;
import app.tts.events.OkCancelDialog;
import app.ui2.ErrorLogger;
import app.ui2.StringStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The advanced interval editor: one IntervalRow per cycle of the chosen quarotia, each with its
 * own workout and rest time and spoken title. Quarotia 0 means all tabatas at once; the rows then
 * edit quarotia 1 in expanded mode, which IntervalRow and QuarotiaWriter spread to every quarotia.
 */
public class AdvancedScreen extends BaseScreen implements LongKeyMap.ValueAcceptor,
        QuarotiaPickerDialog.NumberPickedListener, OkCancelDialog.OkCancelListener {

    /**
     * Record key whose flag onChanged sets to whether any advanced value differs from the plain
     * settings.
     */
    private static final long ADVANCED_ENABLED = 1470673470260L;
    /**
     * Key of the LongKeyMap message that accept reacts to; messages with any other key are
     * ignored.
     */
    private static final long QUAROTIA_CHANGED = 1533177135630L;
    /**
     * Key under which that message carries the new cycle count.
     */
    private static final long OK_COUNT_VALUE = 1489421371295L;
    /** Copy mode of QuarotiaCopyDialog that copies cycle counts, times and titles. */
    private static final int COPY_CYCLES = 0;

    /**
     * Rebuilt from scratch by buildRows, so refreshLayout only ever walks the rows of the current
     * quarotia.
     */
    private final List<IntervalRow> rows = new ArrayList<>();
    private ViewGroup rowContainer;
    private int quarotia;

    public AdvancedScreen() {
        // Tabatas that already differ from each other open on quarotia 1; otherwise on "all".
        quarotia = AdvancedUtils.differsFromSaved(true, false, false) ? 1 : 0;
        animated = false;
    }

    /**
     * Maps the "all" choice to the quarotia the rows actually edit. For example, quarotia 0 gives
     * section 1, and quarotia 3 gives section 3.
     */
    private int section() {
        return quarotia == 0 ? 1 : quarotia;
    }

    /**
     * Rebuilds every row from the stored values of the current quarotia. A row is marked changed
     * while its time differs from the plain workout and rest setting it started from.
     */
    private void buildRows() {
        try {
            // Views and row objects are both dropped, so old rows cannot outlive a switch of
            // quarotia.
            rowContainer.removeAllViews();
            rows.clear();
            AdvancedUtils.setTabatasLabel(rootView, quarotia);

            int section = section();
            boolean expanded = quarotia == 0;
            boolean hideTts = TextSpeaker.isTtsDataMissing();
            int plainWorkout = QuarotiaDatabase.getTypeCount(R.string.workout);
            int plainRest = QuarotiaDatabase.getTypeCount(R.string.rest);
            // One row per cycle. With a count of 8 the loop makes rows 1 to 8; with 0 the
            // container stays empty.
            int cycles = AdvancedUtils.getCycleCount(section);
            String format = cycleFormat();

            for (int j = 1; j <= cycles; j++) {
                IntervalRow row = new IntervalRow(this, j, plainWorkout, plainRest, new TrackState());
                row.bindRow(section, rowContainer, expanded, hideTts);
                row.updateCycleText(format, false);
                rows.add(row);
            }
        } catch (Exception e) {
            // An exception stops the loop, and the rows added so far stay shown.
            ErrorLogger.log(e);
        }
    }

    /**
     * Built the same way for buildRows and refreshLayout, so new and refreshed rows show the same
     * cycle text.
     */
    private static String cycleFormat() {
        return StringStore.textOrDefault(5, R.string.cycle) + "^";
    }

    /** Called by the rows after any edit: keeps the advanced flag in step with the stored values. */
    public final void onChanged() {
        try {
            QuarotiaSettings.recordFlag(ADVANCED_ENABLED, AdvancedUtils.hasAdvancedChanges());
            QuarotiaActivity.updateIconTint(true);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /** Re-reads the times and titles of every row, as an edit may have changed other rows too. */
    public final void refreshLayout() {
        try {
            String format = cycleFormat();
            for (IntervalRow row : rows) {
                row.updateCycleText(format, false);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The cycle writers (insert, exchange, delete) send the quarotia's new cycle count. In "all"
     * mode that count is every quarotia's count, so it also becomes the plain cycle setting.
     */
    @Override
    public void accept(LongKeyMap map) {
        try {
            // Any other key is ignored.
            if (map.getKey() == QUAROTIA_CHANGED) {
                if (quarotia == 0) {
                    // Only in "all" mode is the count the same for every quarotia, so only then is
                    // it written as the plain setting.
                    AdvancedUtils.saveCycles(map.getIntOrDefault(OK_COUNT_VALUE, -1));
                }
                // The message can arrive while the screen is not showing; then only the stored
                // values and flag are updated.
                if (rootView != null && screenId != -1) {
                    buildRows();
                }
                onChanged();
                QuarotiaActivity.updateTexts();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onNumberPicked(int number) {
        // The number comes from QuarotiaPickerDialog: 0 for "All (tabatas)", otherwise 1 to the
        // number of sets.
        quarotia = number;
        if (rootView != null && screenId != -1) {
            buildRows();
        }
    }

    /** Confirmed reset: all advanced values are dropped and the plain settings apply again. */
    @Override
    public void onConfirmed(boolean ok) {
        if (ok) {
            try {
                AdvancedUtils.clearAllAdvanced();
                // After a reset no tabata differs, so the screen returns to "all" mode, as the
                // constructor would choose.
                quarotia = 0;
                buildRows();
                onChanged();
                QuarotiaActivity.updateTexts();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    @Override
    public final void onClose() {
        // Opens or closes the screen. A null view is taken as the closing call, and the else
        // branch then releases rows and icons and refreshes both icon tints.
        rootView = showLayout(R.layout.layout_advanced);
        if (rootView != null) {
            // Icons are loaded before buildRows creates the rows.
            IntervalRow.loadIcons();
            setHeader(rootView, R.string.advanced_new, 0xff43a047);
            setClickListeners(R.id.ok, R.id.tabatas, R.id.reset);
            rowContainer = findViewGroup(rootView, R.id.row_container);
            buildRows();
            setCardTouchId(rootView, R.id.cardview);
        } else {
            rows.clear();
            IntervalRow.clearIcons();
            QuarotiaActivity.updateIconTint(true);
            QuarotiaActivity.updateIconTint(false);
        }
    }

    @Override
    public final void onClick(View v) {
        if (screenId == -1)
            return;
        int id = v.getId();
        if (id == R.id.ok) {
            onClose();
        } else if (id == R.id.tabatas) {
            // allowAll adds the "all" entry, and COPY_CYCLES offers the copy button for the
            // current quarotia.
            new QuarotiaPickerDialog(this, quarotia, true, COPY_CYCLES).onClose();
        } else if (id == R.id.reset) {
            // The answer returns through onConfirmed.
            new OkCancelDialog(getString2(R.string.discard_changes), this).onClose();
        }
    }
}
