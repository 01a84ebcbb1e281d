/*
 * Shows one cycle of one quarotia and rewrites that quarotia's stored per-cycle settings when an
 * action is chosen. RowAdapter lays out five row positions and routes taps by the view id set when
 * each row is bound; the insert row opens an action sheet, and the outer onClick runs
 * prependCycles or appendCycles. Both feed insertCycleRows, which copies each cycle's colour slots
 * to a neighbouring cycle key, clears one cycle and stores the new timer count. The parent then
 * gets event 16873371 and onClose runs.
 */
package app.quarotia;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.util.ArrayList;
import java.util.List;

import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;
import app.rows.ActionRowAdapter;

/**
 * Edits one cycle of one quarotia: its note row plus actions that shift later cycles' color settings
 * up or down by one.
 */
public class QuarotiaCycleEditor extends BaseScreen
{
    /**
     * Pairs a colour type, used as the first packKey argument, with the value ids read and written
     * under it; types 1 and 2 share one array.
     */
    private class ColorGroup
    {
        int colorIndex;
        int[] colors;

        public ColorGroup(int colorIndex, int[] colors) {
            this.colorIndex = colorIndex;
            this.colors = colors;
        }
    }

    private final ActionRowAdapter titleRow = new ActionRowAdapter(this, R.layout.ios_row_top_title);
    private final RowAdapter adapter = new RowAdapter();
    /**
     * accentColor is read once from QuarotiaDatabase.getCurrentIndex() and passed on to
     * TitleListScreen; insertCycleRows reads the same method again for its listId.
     */
    private final int quarotiaIndex, cycleIndex, accentColor;
    private final BaseScreen parent;

    public QuarotiaCycleEditor(BaseScreen screen, int tab, int cycle) {
        screenTag = 16833834;
        parent = screen;
        accentColor = QuarotiaDatabase.getCurrentIndex();
        quarotiaIndex = tab;
        cycleIndex = cycle;
        titleRow.setLabel(QuarotiaDatabase.formatRepsNumber(cycle));
        // onEvent matches this position for event 4445825 and clears that view's background.
        titleRow.setPosition(5070345);
    }

    /**
     * Moves every cycle above cycleIndex down by one, visiting sources in ascending order so each
     * is read before a later step overwrites it. Example: sets 4, cycleIndex 2 copies 3 to 2 and 4
     * to 3, clears 4 and sets the timer count to 3. With cycleIndex at or above sets the list is
     * empty and only the clear and timer update run.
     */
    private void appendCycles()
    {
        try
        {
            int sets = QuarotiaDatabase.getSetsOf(quarotiaIndex, true);

            int p1 = cycleIndex + 1;
            List<Integer> cycle_numbers = new ArrayList<>();
            for (int c = p1; c <= sets; ++c) {
                cycle_numbers.add(c);
            }

            insertCycleRows(cycle_numbers, -1, sets-1, sets);
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Moves every cycle above cycleIndex up by one, visiting sources in descending order so the
     * top cycle reaches the new key before anything overwrites it. Example: sets 4, cycleIndex 2
     * copies 4 to 5 and 3 to 4, clears 3 and sets the timer count to 5.
     */
    private void prependCycles()
    {
        try
        {
            int sets = QuarotiaDatabase.getSetsOf(quarotiaIndex, true);

            int p1 = cycleIndex + 1;
            List<Integer> cycle_numbers = new ArrayList<>();
            for (int c = sets; c >= p1; --c) {
                cycle_numbers.add(c);
            }

            insertCycleRows(cycle_numbers, 1, sets+1, cycleIndex+1);

        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * For each source cycle in list order, copies every colour slot of every group to the key of
     * cycle + offset. A deleteCycle of -1 skips the clearing step; the callers shown pass sets or
     * cycleIndex + 1. An exception stops the copying where it occurs and skips setTimer, and the
     * caller logs it.
     */
    private void insertCycleRows(List<Integer> cycles, int offset, int timerValue, int deleteCycle)
    {
        int colors1[] = new int[] {0x8B7F1E, 0xE8AF1B};
        List<ColorGroup> groups = new ArrayList<>();
        groups.add(new ColorGroup(1, colors1));
        groups.add(new ColorGroup(2, colors1));
        groups.add(new ColorGroup(3, new int[] {0xFCA9C6, 0xFDCF35}));

        int listId = QuarotiaDatabase.getCurrentIndex();
        for (int cycle : cycles)
        {
            int cycleNumber = cycle + offset;
            for (ColorGroup group: groups)
            {
                int colorType = group.colorIndex;
                int colors[] = group.colors;
                // The destination key depends only on group and target cycle, so it is packed once
                // per group; getPhaseString reads the source by the unshifted cycle.
                int dstSettingKey = QuarotiaDatabase.packKey(colorType, quarotiaIndex, cycleNumber, true);

                for (int color: colors)
                {
                    // Slots with no stored value remove any old row at the target
                    // key.
                    String setting = QuarotiaDatabase.getPhaseString(color, colorType, quarotiaIndex, cycle, true, null);
                    if (setting != null) {
                        QuarotiaDatabase.saveSetting2(color, dstSettingKey, listId, 1, setting);
                    } else {
                        QuarotiaDatabase.deleteRow(color, dstSettingKey, listId, 1);
                    }
                }
            }
        }

        // Runs after all copies, so the cleared cycle is never read afterwards: for prepend it is
        // the first source, now held one key higher; for append it is the top cycle, now held one
        // key lower.
        if (deleteCycle != -1)
        {
            // delete existing setting row from current editing cycle
            for (ColorGroup group: groups)
            {
                int srcSettingKey = QuarotiaDatabase.packKey(group.colorIndex, quarotiaIndex, deleteCycle, true);

                int[] colors = group.colors;
                for (int color: colors) {
                    QuarotiaDatabase.deleteRow(color, srcSettingKey, listId, 1);
                }
            }
        }

        // update number of timer rows
        QuarotiaDatabase.setTimer(quarotiaIndex, timerValue, true);
    }

    /**
     * Event 16738740 rebinds the note row; TitleListScreen sends it to its parent when its onClose
     * gets no layout. For event 4445825, params must hold a View first and an int position second.
     */
    @Override
    public void onEvent(int eventId, Object... params)
    {
        try
        {
            if (eventId == 16738740) {
                adapter.notifyItemChanged(adapter.descRowId, "");
            }
            else if (eventId == 4445825)
            {
                View e = (View) params[0];
                int id = (int) params[1];
                if (id == 5070345) {
                    e.setBackground(null);
                }
            }
        }
        catch (Exception exc) {
            ErrorLogger.log(exc);
        }
    }

    /**
     * Shows the layout and fills the list; callers open this screen by calling this method on a
     * new instance. Nothing is built when showLayout returns null.
     */
    @Override
    public void onClose()
    {
        rootView = showLayout(R.layout.ios_generic_layout);
        if (rootView != null)
        {
            // The delete button is offered only when the quarotia has more than one set.
            boolean hasMultipleCycles = QuarotiaDatabase.getSetsOf(quarotiaIndex, true) > 1;
            // With zero or one set, -1 is passed in place of the delete button id.
            setNavigationBarRight(this, QuarotiaDatabase.formatSet(quarotiaIndex), QuarotiaDatabase.getNameSetting(), hasMultipleCycles ? R.id.delete: -1);

            setCenterBarColor(rootView, accentColor);
            setupRecyclerList(true);

            addBlankRow();
            addRow(titleRow);
            listAdapter.addAdapter(adapter);
            recyclerView.setAdapter(listAdapter);
        }
    }

    private class RowAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener
    {
        private int nextRowId;

        /**
         * Initializers run in textual order after nextRowId starts at 0: label 0, desc 1, more 3
         * with 2 skipped, insert 4, leaving nextRowId 5, which getItemCount reports.
         */
        private final int labelRowId = nextId();
        private final int descRowId = nextId();
        private final int moreRowId = nextId2();
        private final int insertRowId = nextId();

        private int nextId() {
            return nextRowId++;
        }
        // skips one id, which is left as a spacer row
        private int nextId2() {
            int id = nextRowId + 1;
            nextRowId += 2;
            return id;
        }

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position)
        {
            try
            {
                View e = holder.itemView;
                // The position becomes the view id, so onClick tells rows apart by v.getId();
                // position 2 matches no branch and stays a spacer.
                e.setId(position);

                if (position == labelRowId) {
                    setTextString(e, R.id.label, getStringFormat(R.string.x_title, R.string.workout));
                }
                else if (position == descRowId) {

                    String notesValue = QuarotiaDatabase.getNoteOr(quarotiaIndex, cycleIndex, getString2(R.string.none));
                    setLabelAndDesc(e, notesValue);
                }
                else if (position == moreRowId) {
                    setLabelText(e, R.string.more_actions);
                }
                else if (position == insertRowId) {
                    setRowLabelTextAction(e, formatString(R.string.insert_x_below, getString2(R.string.reps)), "", true);
                }
            }
            catch (Exception exc) {
                ErrorLogger.log(exc);
            }
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // viewType is the layout resource id from getItemViewType, inflated with this adapter
            // as the click listener; the spacer layout gets no corner styling.
            View itemView = inflateClickable(viewType, parent, this);

            if (viewType == R.layout.ios_row_desc_small_corner_top || viewType == R.layout.ios_row_label_text_action_corner_all || viewType == R.layout.ios_row_label_text_action_bottom)
                setRowCornersAuto(itemView, viewType);

            return new CollapsibleViewHolder(itemView);
        }

        @Override
        public int getItemCount()
        {
            return nextRowId;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Any position matching no id, here only 2, gets the spacer layout.
            if (position == descRowId) {
                return R.layout.ios_row_label_text_action_bottom;
            }
            else if (position == moreRowId || position == labelRowId) {
                return R.layout.ios_row_desc_small_corner_top;
            }
            else if (position == insertRowId) {
                return R.layout.ios_row_label_text_action_bottom;
            }
            else {
                return R.layout.ios_row_space;
            }
        }

        @Override
        public void onClick(View v)
        {
            try
            {
                int id = v.getId();
                if (id == descRowId) {
                    new TitleListScreen(QuarotiaCycleEditor.this, accentColor, quarotiaIndex, cycleIndex).onClose();
                }
                else if (id == insertRowId)
                {
                    // Example: quarotiaIndex 2 and cycleIndex 0 give "[<quarotia text> 2,  <cycle
                    // text> 1]", with two spaces after the comma; the cycle is shown one above
                    // cycleIndex, the quarotia index as stored.
                    String cycleSetString = "[" + getString2(R.string.quarotia) + " " + quarotiaIndex + ",  " + getString2(R.string.cycle) +" " + (cycleIndex + 1) + "]";
                    String insertBelowString = getString2(R.string.insert_x_below);
                    // The template's "1" is removed and its "^" marker is replaced by the
                    // bracketed quarotia and cycle text.
                    insertBelowString = insertBelowString.replace("1", "");
                    insertBelowString = insertBelowString.replace("^", cycleSetString);

                    // This editor is the sheet's listener; its outer onClick turns R.id.action_ok
                    // into prependCycles and R.id.action_delete into appendCycles.
                    showActionSheetWithTitle(rootView, getString2(R.string.action), insertBelowString, R.id.layouts_container, QuarotiaCycleEditor.this);
                }
            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Back and OK send the parent 16827439, and each data-changing action sends 16873371 before
     * onClose. R.id.delete only opens a sheet and changes no data.
     */
    @Override
    public void onClick(View view)
    {
        try
        {
            int id = view.getId();
            if (id == R.id.navigation_bar_title_back || id == R.id.ok)
            {
                parent.onEvent(16827439);
                onClose();
            }
            else if (id == R.id.delete)
            {
                showDeleteSheetForScreen(this);
            }
            else if (id == R.id.action_ok)
            {
                // Shifts later cycles up, leaving cycle cycleIndex + 1 cleared.
                prependCycles();
                parent.onEvent(16873371);
                onClose();
            }
            else if (id == R.id.action_delete)
            {
                // Shifts later cycles down onto cycleIndex and clears the top cycle.
                appendCycles();
                parent.onEvent(16873371);
                onClose();
            }
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
