/*
 * Builds a choice list of titles gathered from two queries, keeps table t in step with edits to
 * it, and stores the chosen title as the cycle's note. onBackgroundWork rebuilds items from the
 * timer cursor, then the note cursor, saves titles found only among notes, and posts run to show
 * the list with the current choice checked. Adds, edits and deletes come back from TextInputScreen
 * as event 12750344 and go through the static SQL helpers. Each LabelItem carries every row id
 * sharing its text, so one change reaches all of them.
 */
package app.quarotia;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.view.View;

import androidx.recyclerview.widget.ConcatAdapter;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.ui2.ErrorLogger;

import app.rows.ChoiceAdapter;
import app.rows.Slot;

import app.image.TextInputScreen;

/**
 * Lists every distinct note title; choosing one stores it as the optional note of one quarotia
 * cycle.
 */
public class TitleListScreen extends BaseScreen implements Runnable
{
    /**
     * The choice value is the first row id seen for the text; rowIds gathers every row id with
     * that text.
     */
    private static class LabelItem extends Slot<Long>
    {
        private final List<Long> rowIds = new ArrayList<>();

        public LabelItem(String text, long rowId) {
            super(text, false, rowId);
            rowIds.add(rowId);
        }

        public final void addRowId(long rowId) {
            rowIds.add(rowId);
        }
    }

    private boolean editing = false;

    private final List<Slot<Long>> items = new ArrayList<>();
    private final ChoiceAdapter<Long> itemList;
    private final String title;
    private final BaseScreen parent;
    private final int quarotiaIndex, workoutIndex, cycleIndex;

    /**
     * Starts as the cycle's stored note, or the empty fallback passed to getNoteOr; selection,
     * edit and delete events change it, and saveSelection writes it.
     */
    private String selectedLabel;

    public TitleListScreen(BaseScreen screen, int color_index, int tab, int cycle)
    {
        screenTag = 16834811;
        parent = screen;
        quarotiaIndex = tab;
        // Holds the caller's colour index, used for the bar colour and passed to TextInputScreen.
        workoutIndex = color_index;
        cycleIndex = cycle;
        selectedLabel = QuarotiaDatabase.getNoteOr(tab, cycle, "");

        title = getStringFormat(R.string.x_title, R.string.workout);
        itemList = new ChoiceAdapter<>(this, title, true, true);
        itemList.setFlags(0);
        itemList.setLimit(0);

        setPreviousScreen(screen, this);
    }

    /**
     * Inserts each label in one transaction through one compiled statement: k, t and k2 are bound
     * once and keep their values across executions, while i and v are rebound per label. An empty
     * set never touches the database; endTransaction in finally runs even when an insert throws.
     */
    private static void insertLabels(Set<String> labelList)
    {
        try {
            if (labelList.size() > 0)
            {
                try
                {
                    SQLiteStatement statement = QuarotiaDatabase.getDatabase().compileStatement("INSERT INTO t (k, i, v, t, k2) VALUES (?, ?, ?, ?, ?)");
                    statement.bindLong(1, 16558534L);
                    statement.bindLong(4, 32151450L);
                    statement.bindLong(5, 0);
                    int timestamp = QuarotiaDatabase.currentTimeStamp(32151450);

                    QuarotiaDatabase.beginTransaction();
                    for (String label : labelList) {
                        // i takes consecutive values from the starting stamp, so three labels from
                        // stamp T get T, T+1 and T+2 in HashSet order, which is unspecified.
                        statement.bindLong(2, timestamp);
                        statement.bindString(3, label);
                        statement.executeInsert();
                        timestamp++;
                    }
                    QuarotiaDatabase.commit();
                    statement.close();
                }
                catch (Exception e) {
                    ErrorLogger.log(e);
                }
                finally {
                    QuarotiaDatabase.endTransaction();
                }
            }
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Deletes every row id gathered for the title in one transaction; a null item or empty id list
     * does nothing.
     */
    private static void deleteLabels(LabelItem item)
    {
        if (item != null)
        {
            List<Long> rowIds = item.rowIds;
            if (rowIds.size() > 0)
            {
                try
                {
                    SQLiteStatement statement = QuarotiaDatabase.getDatabase().compileStatement("DELETE FROM t WHERE rowid=?");
                    QuarotiaDatabase.beginTransaction();
                    for (long rowId : rowIds) {
                        statement.bindLong(1, rowId);
                        statement.executeUpdateDelete();
                    }
                    statement.close();
                    QuarotiaDatabase.commit();
                }
                catch (Exception e) {
                    ErrorLogger.log(e);
                }
                finally {
                    QuarotiaDatabase.endTransaction();
                }
            }
        }
    }

    private void saveSelection()
    {
        try {
            QuarotiaDatabase.setOptionalNote(quarotiaIndex, cycleIndex, selectedLabel);
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Takes column 0 as the title and column 2 as the row id, skipping null titles and titles that
     * are blank after trimming. Non-primary titles reach labelSet2 only when the earlier primary
     * pass left them out of labelSet. Each kept row merges into items by exact trimmed text,
     * including the default entry, so a title found in both cursors becomes one LabelItem with
     * both row ids.
     */
    private void loadLabels(Cursor cursor, boolean primary, Set<String> labelSet, Set<String> labelSet2)
    {
        if (cursor != null)
        {
            try {
                while (cursor.moveToNext())
                {
                    String label = cursor.getString(0); // value
                    if (label != null) {
                        label = label.trim();
                        if (!label.isEmpty())
                        {
                            if (primary) {
                                labelSet.add(label);
                            }
                            else if (!labelSet.contains(label)) {
                                labelSet2.add(label);
                            }

                            long rowId = cursor.getLong(2);
                            boolean add = true;
                            for (Slot<Long> item : items) {
                                if (item.text.equals(label)) {
                                    ((LabelItem)item).addRowId(rowId);
                                    add = false;
                                    break;
                                }
                            }
                            if (add) {
                                items.add(new LabelItem(label, rowId));
                            }

                        }
                    }
                }
                cursor.close();
            }
            catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    private static void updateLabel(LabelItem item, String newText)
    {
        if (item != null)
        {
            List<Long> rowIds = item.rowIds;
            if (rowIds.size() > 0)
            {
                try
                {
                    // The new text is bound once as parameter 1; each row id is bound in turn as
                    // parameter 2.
                    SQLiteStatement statement = QuarotiaDatabase.getDatabase().compileStatement("UPDATE t SET v=? WHERE rowid=?");
                    statement.bindString(1, newText);

                    QuarotiaDatabase.beginTransaction();
                    for (long rowId : rowIds) {
                        statement.bindLong(2, rowId);
                        statement.executeUpdateDelete();
                    }
                    statement.close();
                    QuarotiaDatabase.commit();
                }
                catch (Exception e) {
                    ErrorLogger.log(e);
                }
                finally {
                    QuarotiaDatabase.endTransaction();
                }
            }
        }
    }

    @Override
    public final void onBackgroundWork()
    {
        try
        {
            itemList.resetItems();
            items.clear();

            // Its row id of -1 is what event 31830894 turns into an empty note.
            LabelItem defaultItem = new LabelItem(getString2(R.string.none), -1);
            items.add(defaultItem);

            Set<String> timerTitles = new HashSet<>();
            Set<String> otherTitles = new HashSet<>();

            // Example: timer titles {Legs} and note titles {Legs, Arms} give items none, Legs with
            // two row ids, and Arms, with otherTitles {Arms}.
            loadLabels(QuarotiaDatabase.queryTimers(), true, timerTitles, otherTitles);

            // titles not already listed are collected into otherTitles
            loadLabels(QuarotiaDatabase.queryNotes(), false, timerTitles, otherTitles);

            itemList.appendAll(items);
            itemList.updateRange();
            // Cycle notes that are not yet list titles get saved as titles, so the next load finds
            // them as primary titles.
            insertLabels(otherTitles);
            // run builds the list on the handler's thread once the items are ready.
            handler.post(this);
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Event 12750344 carries the entered text and the slot: null text deletes, null slot adds,
     * both set edits. Each slot comes from items, so the cast to LabelItem holds there.
     */
    @Override
    public void onEvent(int eventId, Object... params)
    {
        try
        {
            if (eventId == 12750344)
            {
                String text = (String) params[0];
                Slot<Long> slot = (Slot) params[1];

                if (text != null)
                {
                    // The method returns here when isNewItem reports false for the text, and
                    // nothing is saved.
                    if (!itemList.isNewItem(text)) {
                        return;
                    }

                    if (slot != null) // an edit
                    {
                        slot.text = text;
                        if (slot.flag) {
                            selectedLabel = text;
                        }
                        // An edit renames rows in place and refreshes only this slot, with no
                        // reload; when the slot's flag is set, selectedLabel takes the new text
                        // for saving.
                        updateLabel((LabelItem)slot, text);
                        itemList.refreshSlot(slot);
                        return;
                    }
                    else {
                        QuarotiaDatabase.saveDate(text); // new
                    }
                }
                else
                {
                    if (slot.flag) {
                        selectedLabel = "";
                    }
                    deleteLabels((LabelItem)slot); // delete
                }
                // Adds and deletes change the set of titles, so the whole list is reloaded.
                runInBackground();
            }
            else if (eventId == 31830894)
            {
                Slot<Long> slot = itemList.getLastClicked();
                // Choosing the default entry stores an empty note at once; selectedLabel keeps the
                // same value for saveSelection.
                String selectLabel = slot.getValue() == -1 ? "" : slot.text;
                selectedLabel = selectLabel; // for saving
                QuarotiaDatabase.setOptionalNote(quarotiaIndex, cycleIndex, selectLabel);
            }
            else if (eventId == 31842635)
            {
                Slot<Long> slot = itemList.getLastClicked();
                // Passing the slot makes the result arrive as an edit of it; the add button passes
                // null so the result arrives as a new title.
                new TextInputScreen(this, workoutIndex, title, slot.text, slot, true).onClose();
            }
        }
        catch (Exception exc)
        {
            ErrorLogger.log(exc);
        }
    }

    /**
     * Without a layout, control returns to the parent, and event 16738740 makes
     * QuarotiaCycleEditor rebind its note row.
     */
    @Override
    public void onClose()
    {
        rootView = showLayout(R.layout.ios_generic_layout);
        if (rootView != null)
        {
            setNavigationTitleBack(this, null, QuarotiaDatabase.describeSetReps(quarotiaIndex, cycleIndex));

            setCenterBarColor(rootView, workoutIndex);
            setupRecyclerList(false);
            runInBackground();
        }
        else {
            clearReturnScreen(parent);
            parent.onEvent(16738740);
        }
    }

    @Override
    public void onClick(View view)
    {
        try
        {
            int id = view.getId();
            if (id == R.id.navigation_bar_title_back || id == R.id.ok)
            {
                // Saved before onClose, so back and OK both keep the current choice, which may be
                // empty.
                saveSelection();
                onClose();
            }
            else if (id == R.id.edit)
            {
                editing = !editing;
                setEditButton(this, editing);
            }
            else if (id == R.id.add)
            {
                new TextInputScreen(this, workoutIndex, title, "", null, true).onClose();
            }
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * A fresh ConcatAdapter holds just the blank row and itemList; the entry whose text matches
     * selectedLabel is then checked.
     */
    @Override
    public void run()
    {
        try
        {
            listAdapter = new ConcatAdapter();
            addBlankRow();
            addRow(itemList);
            reloadList(true);
            itemList.checkByText(selectedLabel, 0);
        }
        catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
