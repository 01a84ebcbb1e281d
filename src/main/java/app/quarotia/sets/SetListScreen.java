/*
 * Edits one numbered entry: its name, a speech switch, a timer row, a set count and an ordered
 * list of sets, each with a label and image rows. The constructor reads the starting values.
 * onClose shows the layout and starts runInBackground, and onBackgroundWork then loads the set
 * labels into items and rebuilds the adapters before run refreshes the list on the handler's
 * thread. Child rows and screens report back through onEvent with integer codes, and most of these
 * write to QuarotiaDatabase and trigger another background reload. The flags active, editing and
 * pendingRefresh are shared by the adapter, the click handlers and onEvent, and they decide
 * whether set rows are shown, draggable or clickable.
 */
package app.quarotia.sets;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageCache;
import app.image.KeyboardHelper;
import app.image.TouchEffects;
import app.rows.CheckRowAdapter;
import app.rows.StepperAdapter;
import app.rows.StepperAdapter2;
import app.rows.TextEditAdapter;
import app.rows.TitleActionsAdapter;
import app.swipe.CollapsibleViewHolder;
import app.swipe.SwipeCallback;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.util.ArrayList;
import java.util.List;

public class SetListScreen extends BaseScreen implements Runnable {

    private final BaseScreen parentScreen;
    private final CheckRowAdapter speechSwitch = new CheckRowAdapter(this, R.string.text_to_speach);
    private final TitleActionsAdapter textRow = new TitleActionsAdapter("", null);
    private final StepperAdapter2 repsRow = new StepperAdapter2(this);
    private final StepperAdapter timerRow;
    private final SetAdapter rowAdapter = new SetAdapter();
    /**
     * Indexed by set number: index 0 is a placeholder for the separator row and index n holds set
     * n. The list must therefore hold at least setCount + 1 entries before binding, and
     * onBackgroundWork pads it to that size.
     */
    private final List<SetItem> items = new ArrayList<>();
    /**
     * True while sets are reordered by dragging; rows then show the drag icon and take no clicks.
     */
    private boolean editing = false;
    /**
     * Number of sets; the set adapter shows setCount + 1 rows because of the leading separator.
     */
    private int setCount;
    /**
     * The action view that started the current drag, kept so its dimmed alpha can be restored when
     * the move event 12336034 arrives.
     */
    private View draggedView;

    private final TextEditAdapter nameField;

    private final Drawable actionIcon = getIconDrawable(13834151);
    private final Drawable dragIcon = getIconDrawable(26150224);
    private final SwipeCallback touchCallback = new SwipeCallback(this);
    private final ItemTouchHelper dragHelper = new ItemTouchHelper(touchCallback);

    private final String title = formatString(R.string.x_profile, getString2(R.string.action));
    private final KeyboardHelper toolbarHelper = new KeyboardHelper(this);

    private int exerciseId;
    /**
     * False while setEditMode or setSelectMode hides the set rows. Bound rows then return early,
     * and back navigation does not save.
     */
    private boolean active = true;
    /**
     * Stays false until the first mode change, so holders are shown or hidden only once a mode has
     * been switched.
     */
    private boolean pendingRefresh = false;
    /**
     * Images load at one third of the screen width, matching three images per row.
     */
    private final int imageSize;
    /**
     * The slots inside one ios_row_images_3 row, chosen by image number modulo 3.
     */
    private final int[] imageIds = new int[]{
            R.id.image_1,
            R.id.image_2,
            R.id.image_3
    };
    private final ImageCache imageLoader = new ImageCache();

    /**
     * Draws the set rows: a separator at position 0, then one row per set, with the last one using
     * a corner container layout. The same object handles row clicks and the touches on action
     * icons that start drags.
     */
    private class SetAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener, View.OnTouchListener {

        private int lastIndex;
        private final View.OnTouchListener touchListener = TouchEffects.getSharedListener();

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            final View view = inflateClickable(viewType, parent, this);

            if (viewType != R.layout.ios_row_separator) {

                if (viewType == R.layout.ios_row_corner_container) {
                    fillRow(view, R.layout.ios_row_linearlayout, 3);
                }

                final TextView text = view.findViewById(R.id.text);
                if (text != null) {
                    text.setMaxLines(7);
                }

                final View action = view.findViewById(R.id.action);
                if (action != null) {
                    // The action icon gets this adapter's onTouch, which dims it and, in editing
                    // mode, starts a drag.
                    action.setOnTouchListener(this);
                }
            }

            return new CollapsibleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final CollapsibleViewHolder holder, final int position) {
            try {
                // setShown is applied only after a mode change; from then on, rows are hidden
                // whenever active is false.
                if (pendingRefresh) {
                    holder.setShown(active);
                }

                if (!active) {
                    return;
                }

                final View row = holder.itemView;
                // The row id carries the adapter position, which onClick reads back as the set
                // number.
                row.setId(position);
                row.setTag(holder);

                if (position > 0) {

                    final SetItem item = items.get(position);

                    // The row title is the formatted set number taken from item.position, with the
                    // stored label as its text.
                    setRowLabelTextAction(row, QuarotiaDatabase.formatRepsNumber(item.position), item.label, true);

                    final ImageView img = row.findViewById(R.id.action);
                    final ViewGroup linearLayout = row.findViewById(R.id.linearlayout);

                    // In editing mode the row loses its click and touch listeners, and its images
                    // are hidden. The icon's tag holds the holder that onTouch passes to the drag
                    // helper.
                    if (editing) {
                        row.setOnTouchListener(null);
                        row.setOnClickListener(null);
                        img.setTag(holder);
                        img.setImageDrawable(dragIcon);
                        linearLayout.setVisibility(View.GONE);
                        return;
                    }

                    row.setOnClickListener(this);
                    row.setOnTouchListener(touchListener);
                    img.setImageDrawable(actionIcon);

                    try {
                        linearLayout.removeAllViews();
                        linearLayout.setVisibility(View.VISIBLE);

                        final String raw = QuarotiaDatabase.getNoteRaw(exerciseId, item.position);
                        if (raw != null) {
                            // The stored note is split into lines, one image path per line.
                            final String[] imagePaths = QuarotiaDatabase.splitLines(raw);
                            final LayoutInflater inflater = BaseScreen.inflater;
                            ViewGroup groupRoot = null;
                            ImageView imageView;

                            // three images per inflated row
                            for (int i = 0; i < imagePaths.length; i++) {
                                // Every third path starts a new three-slot row. For example, five
                                // paths give two rows, and the second row fills only slots 0 and
                                // 1, leaving slot 2 unloaded.
                                final int imageNumber = i % 3;
                                if (imageNumber == 0) {
                                    groupRoot = (ViewGroup) inflater.inflate(R.layout.ios_row_images_3, linearLayout, false);
                                    linearLayout.addView(groupRoot);
                                }
                                imageView = groupRoot.findViewById(imageIds[imageNumber]);
                                imageLoader.load(imagePaths[i], imageView, imageSize);
                            }
                        } else {
                            linearLayout.removeAllViews();
                        }

                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public int getItemCount() {
            // getItemViewType compares positions against lastIndex, which is set here. For
            // example, setCount 3 gives four rows: the separator at 0, plain rows at 1 and 2, and
            // the corner container at 3.
            lastIndex = setCount;
            return setCount + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position > 0) {
                return (position < lastIndex) ? R.layout.ios_row_linearlayout : R.layout.ios_row_corner_container;
            }
            return R.layout.ios_row_separator;
        }

        @Override
        public void onClick(final View v) {
            try {
                final int position = v.getId();
                if (position > 0) {
                    if (editing) {

                        final View second = v.findViewById(R.id.second_delete);
                        // In editing mode a click only collapses an open second delete control
                        // back to the first one.
                        if (second.getVisibility() == View.VISIBLE) {
                            second.setVisibility(View.GONE);
                            v.findViewById(R.id.first_delete).setVisibility(View.VISIBLE);
                        }

                    } else {
                        // Outside editing mode, the click hides the keyboard, enters edit mode and
                        // opens the photo list after 100 ms. The item is looked up inside the
                        // delayed task, using the position taken from the row id.
                        nameField.setKeyboardShown(false);
                        setEditMode(true);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                final SetItem item = items.get(position);
                                new PhotoListFragment(SetListScreen.this, exerciseId, item.label, item.position).onClose();
                            }
                        }, 100);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            try {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN: {
                        // The touched icon is dimmed here, and UP or CANCEL restores it.
                        view.setAlpha(0.5f);
                        if (editing) {
                            draggedView = view;
                            dragHelper.startDrag((RecyclerView.ViewHolder) view.getTag());
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        view.setAlpha(1);
                        draggedView = null;
                        break;
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            // Returning false lets the touch continue to other listeners and to click handling.
            return false;
        }
    }

    public SetListScreen(BaseScreen parent, int exerciseId) {
        screenTag = 25962611;

        parentScreen = parent;

        this.exerciseId = exerciseId;
        this.nameField = new TextEditAdapter(QuarotiaDatabase.getNameOf(exerciseId), title, null);
        // The result of getOrCreatePageId is used as the set count, both here and in onEvent
        // 26170013.
        this.setCount = QuarotiaDatabase.getOrCreatePageId(exerciseId);

        speechSwitch.applyChecked(QuarotiaDatabase.isNameMarked(exerciseId));
        repsRow.setLabelAndValue(getString2(R.string.reps) + " x ^", setCount);
        textRow.setActions(1);
        textRow.setActionListener(this);

        // One third of the screen width, used as the image size in each three-image row.
        imageSize = screenWidth / 3;

        final String startTime = BaseScreen.formatString(R.string.x_start_time, QuarotiaDatabase.getStepName(1));
        timerRow = new StepperAdapter(this, QuarotiaDatabase.getCycleSetting(exerciseId), startTime, 0, Integer.MIN_VALUE);

        setPreviousScreen(parent, this);

        keepOnBack = true;
    }


    /**
     * One set: its label and its set number. empty stays true until a database row fills the item,
     * so only the first stored row for a position is used.
     */
    private class SetItem {

        String label;
        int position;
        boolean empty = true;

        public SetItem(int position) {
            this.position = position;
        }

        public void save() {
            QuarotiaDatabase.saveOptionalText(exerciseId, position, label);
        }

        /**
         * Swaps only the labels and leaves each item at its own position, then writes both so the
         * stored order matches the move. For example, dragging set 1 onto set 3 stores set 1's old
         * label at 3 and set 3's old label at 1.
         */
        public void swapWith(SetItem item) {
            final String tmp = item.label;
            item.label = label;
            label = tmp;
            save();
            item.save();
        }
    }

    /**
     * Deletes set removePosition by moving every later set down one place and saving it, then
     * deleting the extra row at the old last position and lowering the stored count. For example,
     * with setCount 3 and position 1, sets 2 and 3 are saved as 1 and 2, row 3 is deleted and the
     * count becomes 2. Nothing changes when no item has that position.
     */
    private void removeSet(int removePosition) {
        try {
            SetItem removeItem = null;
            for (final SetItem item : items) {
                if (item.position == removePosition) {
                    removeItem = item;
                    break;
                }
            }

            if (removeItem != null) {
                int i = removeItem.position;
                // This loop needs items to hold at least setCount + 1 entries, which
                // onBackgroundWork ensures.
                while (++i <= setCount) {
                    final SetItem item = items.get(i);
                    item.position -= 1;
                    item.save();
                }
                final int length = items.size();

                // Items from index setCount onward are blanked, and each pass calls deleteSetRow
                // with the old last position.
                for (int c = setCount; c < length; c++) {
                    final SetItem item = items.get(c);
                    item.label = null;
                    item.position = 0;
                    QuarotiaDatabase.deleteSetRow(exerciseId, setCount);
                }

                QuarotiaDatabase.setRest(exerciseId, --setCount);

                // Clearing items makes the next onBackgroundWork rebuild them from the database.
                items.clear();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Entering edit mode switches the name, speech, timer and reps rows to their edit state and
     * sets active to false, so the notify below binds every set row hidden. Leaving edit mode
     * shows them again.
     */
    private void setEditMode(final boolean edit) {
        try {
            nameField.setShowPrefix(!edit, true);
            speechSwitch.setChecked(!edit);
            timerRow.setVisible(!edit, true);
            repsRow.setVisible(!edit, true);
            pendingRefresh = true;
            active = !edit;
            rowAdapter.notifyItemRangeChanged(0, rowAdapter.getItemCount());
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Called from onEvent with the keyboard state. While the keyboard is up, select is false, so
     * the set rows, side rows and ok button are hidden; hiding the keyboard reverses this.
     */
    private void setSelectMode(final boolean select) {
        try {
            active = select;
            BaseScreen.setRightButton(this, !select, R.id.delete);
            pendingRefresh = true;
            nameField.setFocusRequested(!select);
            speechSwitch.updateChecked(select, true);
            timerRow.setVisible(select, true);
            textRow.setRowEnabled(select, true);
            repsRow.setVisible(select, true);
            // Only set rows 0 to setCount are notified, which is the count getItemCount reports.
            rowAdapter.notifyItemRangeChanged(0, setCount + 1);
            BaseScreen.showIdsIf(select, rootView, R.id.ok);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Saves the trimmed name when it is not empty, tells the parent to reload with 30450455, and
     * closes. For a negative exerciseId nothing is saved and the screen stays open.
     */
    private void saveWorkout() {
        try {
            toolbarHelper.unregister();
            if (exerciseId >= 0) {
                final String name = QuarotiaDatabase.trimOrEmpty(nameField.getText());
                if (!name.isEmpty()) {
                    QuarotiaDatabase.saveName(exerciseId, name);
                }
                parentScreen.onEvent(30450455);
                onClose();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public final void onLayerHidden() {
        // When active, this follows the saveWorkout path, except that onClose runs even for a
        // negative id. When inactive, it only hides the keyboard.
        if (active) {
            toolbarHelper.unregister();
            if (exerciseId >= 0) {
                final String name = QuarotiaDatabase.trimOrEmpty(nameField.getText());
                if (!name.isEmpty()) {
                    QuarotiaDatabase.saveName(exerciseId, name);
                }
                parentScreen.onEvent(30450455);
            }
            onClose();
        } else {
            nameField.setKeyboardShown(false);
        }
    }

    @Override
    public final void onBackgroundWork() {

        try {
            // Pads items to setCount + 1 entries so every shown row has one; for example, setCount
            // 3 needs indexes 0 to 3.
            for (int i = items.size(); i <= setCount; i++) {
                items.add(new SetItem(i));
            }

            Cursor cursor = QuarotiaDatabase.queryEntries(exerciseId);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Column 1 is the set position and column 0 its label. Positions beyond the
                    // list grow it, so stored rows past setCount are kept too.
                    int position = cursor.getInt(1);

                    for (int i = items.size(); i <= position; i++) {
                        items.add(new SetItem(i));
                    }

                    SetItem item = items.get(position);
                    // Only empty items take a label, so the first row for a position wins. Items
                    // loaded earlier keep their label until event 26077358 marks them empty.
                    if (item.empty) {
                        item.empty = false;
                        item.label = cursor.getString(0);
                        item.position = position;
                    }
                }
                cursor.close();
            }

            listAdapter = new androidx.recyclerview.widget.ConcatAdapter();
            addBlankRow();
            addAdapter(nameField);
            // For exerciseId -1 only the name field is shown.
            if (exerciseId != -1) {
                // pridam dalsi riadky
                addAdapter(null);
                addAdapter(speechSwitch);
                addAdapter(null);
                addAdapter(timerRow);
                addAdapter(null);
                addAdapter(textRow);
                repsRow.setValue(setCount, false);
                addAdapter(repsRow);
                addAdapter(rowAdapter);
                addAdapter(null);
                reloadList(false);
            }

            handler.post(this);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onEvent(int code, Object... args) {

        // Every code ends in runInBackground unless it clears refresh. The drag move, page setting
        // and keyboard codes skip the reload.
        boolean refresh = true;
        try {
            if (code == 26170013) {
                // Switches the screen to another entry. items is dropped so the next load reads
                // only that entry's labels, and the set count is read again.
                exerciseId = (Integer) args[0];
                items.clear();
                QuarotiaDatabase.saveSelection(exerciseId);
                setCount = QuarotiaDatabase.getOrCreatePageId(exerciseId);
                repsRow.setValue(setCount, true);

            } else if (code == 31343945) {
                removeSet((Integer) args[0]);
                // After a removal, edit mode is left so the rows show again.
                setEditMode(false);

            } else if (code == 31535674) {
                QuarotiaDatabase.setNameMarked(exerciseId, (Boolean) args[0]);

            } else if (code == 12336034) {
                final int from = (Integer) args[0];
                final int to = (Integer) args[1];
                final int length = items.size();
                // Move indexes outside items are ignored, but the dragged icon's alpha is always
                // restored.
                if (from >= 0 && to >= 0 && from < length && to < length) {
                    items.get(from).swapWith(items.get(to));
                    rowAdapter.notifyItemChanged(from, "");
                    rowAdapter.notifyItemChanged(to, "");
                }
                if (draggedView != null) {
                    draggedView.setAlpha(1);
                }
                refresh = false;

            } else if (code == 26040881) {
                // Stores the new set count; the reload that follows pads items to match it.
                setCount = (Integer) args[0];
                QuarotiaDatabase.setRest(exerciseId, setCount);

            } else if (code == 30046305) {
                QuarotiaDatabase.setPageSetting(exerciseId, (Integer) args[0]);
                refresh = false;

            } else if (code == 26077358) {
                hideKeyboard(rootView);
                final int position = (Integer) args[0];
                if (position < items.size()) {
                    // Marks that set as empty so the reload takes its label from the database
                    // again, then leaves the edit mode that was entered when the set row was
                    // opened.
                    items.get(position).empty = true;
                }
                setEditMode(false);

            } else if (code == 30748983) {
                setSelectMode(toolbarHelper.isKeyboardHidden());
                refresh = false;
            }

            if (refresh) {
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
        // The keyboard helper is registered each time the layout is shown; the save and delete
        // paths unregister it.
        toolbarHelper.register(rootView);
        setupNavigationTitle(this, R.layout.ios_navigation_back_delete, title);
        setupRecyclerList(false);
        runInBackground();
    }

    @Override
    public void onClick(View v) {
        try {
            final int id = v.getId();
            if (id == R.id.ok || id == R.id.navigation_bar_title_back) {
                nameField.setKeyboardShown(false);
                // Back saves only when active; in edit or select mode it just hides the keyboard.
                if (active) {
                    saveWorkout();
                }

            } else if (id == R.id.sort) {
                // Sort and edit both toggle dragging. The drag helper is attached only while
                // editing and is detached by passing null.
                editing = toggleSelectedStyle(v, editing);
                rowAdapter.notifyItemRangeChanged(0, rowAdapter.getItemCount());
                dragHelper.attachToRecyclerView(editing ? recyclerView : null);

            } else if (id == R.id.edit) {
                editing = !editing;
                setEditLabel(this, editing);
                rowAdapter.notifyItemRangeChanged(0, rowAdapter.getItemCount());
                dragHelper.attachToRecyclerView(editing ? recyclerView : null);

            } else if (id == R.id.delete) {
                showDeleteSheetForScreen(this);

            } else if (id == R.id.action_delete) {
                // Deletes the whole entry, then has the parent reload and closes.
                QuarotiaDatabase.deleteSet(exerciseId);
                parentScreen.onEvent(30450455);
                toolbarHelper.unregister();
                onClose();

            } else if (id == R.id.keyboard) {
                nameField.setKeyboardShown(false);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void run() {
        try {
            refreshAdapter();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
