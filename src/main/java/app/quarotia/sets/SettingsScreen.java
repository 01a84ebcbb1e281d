/*
 * Shows a switch and, below it, one row for each numbered slot from 1 to maxCount, with the name
 * currently assigned to that slot; tapping a row opens NamePickerScreen for it. onClose shows the
 * layout and starts runInBackground. onBackgroundWork then reads each slot's value into rows,
 * rebuilds the adapters and hands this Runnable to reloadThen, so run refreshes the list. The
 * switch state is kept in enabled and decides whether the slot rows are shown. Event 30450455,
 * which NamePickerScreen sends on ok or back, triggers a reload.
 */
package app.quarotia.sets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import app.rows.SwitchAdapter;
import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.util.ArrayList;
import java.util.List;

public class SettingsScreen extends BaseScreen implements Runnable, CompoundButton.OnCheckedChangeListener {

    /**
     * Mirrors the switch; every bind shows or hides the slot rows according to it.
     */
    private boolean enabled;

    private final RowAdapter adapter = new RowAdapter();
    private final List<RowItem> rows = new ArrayList<>();
    private final String title = formatString(R.string.x_profile, getString2(R.string.action));
    /**
     * Fixed at construction from the sound setting at that moment; toggling the switch later does
     * not change it.
     */
    private final int maxCount = QuarotiaDatabase.getSetRounds(QuarotiaDatabase.isSoundOn());
    private final SwitchAdapter toggleRow;
    private final BaseScreen parentScreen;
    /**
     * Size of rows after a load, that is maxCount + 1 including the header at index 0.
     */
    private int rowCount;

    public SettingsScreen(BaseScreen parent) {
        screenTag = 29646419;

        enabled = QuarotiaDatabase.ensureSetDefined();
        toggleRow = new SwitchAdapter(R.string.action, enabled, this, 1);

        parentScreen = parent;
        setPreviousScreen(parent, this);

        keepOnBack = true;
    }

    @Override
    public final void onLayerHidden() {
        parentScreen.onEvent(30450388);
        onClose();
    }

    @Override
    public final void onBackgroundWork() {
        try {
            rows.clear();
            // Index 0 is a placeholder for the header row.
            rows.add(new RowItem(0));

            RowItem item;
            item = null;
            boolean innerEnabled = true;

            for (int i = 1; i <= maxCount; i++) {
                final RowItem prev = item;
                item = new RowItem(i);
                // innerEnabled becomes false as soon as two neighbouring slots differ. For
                // example, values 5, 5, 5 keep it true, while 5, 5, 7 clear it.
                if (prev != null && prev.count != item.count) {
                    innerEnabled = false;
                }

                rows.add(item);
            }

            // all rows share one value: store it as the common setting
            if (innerEnabled && item != null && item.count != -1) {
                // This is skipped when maxCount is 0, since item then stays null, and when the
                // shared value is -1.
                QuarotiaDatabase.setAllSets(0, item.count);
            }
            rowCount = rows.size();

            listAdapter = new androidx.recyclerview.widget.ConcatAdapter();
            addBlankRow();
            addAdapter(toggleRow);
            addAdapter(null);
            addAdapter(adapter);
            // run refreshes the list once reloadThen calls it.
            reloadThen(this);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onEvent(int code, Object... args) {

        try {
            if (code == 30450455) {
                runInBackground();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onClose() {
        rootView = showLayout(R.layout.ios_generic_layout);
        if (rootView == null) {
            clearReturnScreen(parentScreen);
            return;
        }

        setNavigationTitleBack(this, getString2(R.string.action), QuarotiaDatabase.getNameSetting());
        setCenterBarColor(rootView, QuarotiaDatabase.getCurrentIndex());
        setupRecyclerList(false);
        runInBackground();
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        try {
            // A call with the state already held does nothing. A real change stores the state with
            // setSound and rebinds all rows so setShown follows it.
            if (isChecked != enabled) {
                enabled = isChecked;
                QuarotiaDatabase.setSound(isChecked);
                toggleRow.setChecked(enabled, false);
                adapter.notifyItemRangeChanged(0, rowCount);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onClick(View v) {

        try {
            final int id = v.getId();
            if (id == R.id.ok || id == R.id.navigation_bar_title_back) {
                parentScreen.onEvent(30450388);
                onClose();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void run() {
        refreshAdapter();
    }

    /**
     * One slot index and its value, read from getCurrentPage when the item is created; the -1
     * default is replaced in the constructor.
     */
    private class RowItem {

        final int index;
        int count = -1;

        public RowItem(int index) {
            this.index = index;
            count = QuarotiaDatabase.getCurrentPage(index);
        }
    }

    private class RowAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {

        private int lastIndex;

        @Override
        public CollapsibleViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

            final View view;
            // Position 0 uses the header layout with the apply-to label and title. The last row
            // uses the bottom layout with corner style 3, and the rows between use the plain label
            // layout.
            final boolean second = viewType == R.layout.ios_row_desc_small_corner_top_start_end;
            if (second) {
                view = inflateOnly(viewType, parent);
                setLabels(view, getString2(R.string.apply_to), title);
                setRowCorners(view, 2);
            } else {
                view = inflateRowWithTouch(viewType, parent, this, true);
                if (viewType == R.layout.ios_row_label_text_action_bottom) {
                    setRowCorners(view, 3);
                }
            }
            return new CollapsibleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final CollapsibleViewHolder holder, final int position) {

            try {
                holder.setShown(enabled);

                if (enabled) {
                    final View row = holder.itemView;
                    row.setId(position);

                    if (position > 0) {
                        final RowItem item = rows.get(position);
                        final String title = QuarotiaDatabase.formatSet(item.index);
                        // The subtitle reads the slot's current value again instead of the count
                        // cached in rows, so it shows changes made since the last load.
                        final String subtitle = QuarotiaDatabase.getNameOf(QuarotiaDatabase.getCurrentPage(item.index));
                        setRowLabelTextAction(row, title, subtitle, true);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public int getItemCount() {
            // lastIndex, which getItemViewType uses, is updated here. For example, maxCount 3
            // gives rowCount 4, with the bottom layout at position 3.
            lastIndex = rowCount - 1;
            return rowCount;
        }

        @Override
        public int getItemViewType(final int position) {
            if (position > 0) {
                return (position < lastIndex) ? R.layout.ios_row_label_text_action : R.layout.ios_row_label_text_action_bottom;
            }
            return R.layout.ios_row_desc_small_corner_top_start_end;
        }

        @Override
        public void onClick(final View v) {
            try {
                final int id = v.getId();
                if (id > 0) {
                    // The row id set during binding is the slot index. NamePickerScreen receives
                    // that slot's current value as its selection and the index as its exerciseId
                    // argument.
                    new NamePickerScreen(SettingsScreen.this, QuarotiaDatabase.getCurrentPage(id), id).onClose();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }
}
