/*
 * Edits one row's name and icon on a screen built as a RecyclerView of stacked adapters.
 * FieldAdapter supplies a header, a title text input and an icon row, and ActionAdapter, used only
 * for existing rows, adds duplicate, colors and an optional next-program row. Typed text reaches
 * name through afterTextChanged, and saving trims it and writes it with iconName only when it is
 * non-empty. The keyboard state event toggles edit mode through shared flags that both adapters
 * read when they rebind. Focus and keyboard requests are left as pending flags that the title
 * row's next bind consumes.
 */
package app.editor;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;
import app.image.KeyboardHelper;
import app.valrerix.ProgramSelectActivity;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

public class ItemEditor extends BaseScreen implements TextWatcher {
    /**
     * Registered on the root view in onClose and unregistered before any close path rebuilds the
     * screen.
     */
    private final KeyboardHelper keyboard = new KeyboardHelper(this);
    private final FieldAdapter titleAdapter = new FieldAdapter();
    /**
     * Null for new rows because the action section is only added when isNew is false.
     */
    private final ActionAdapter actionAdapter;
    private final BaseScreen parent;
    private final int index;
    private final int tabId;
    private final boolean isNew;
    private final boolean canDelete;
    private final int stepCount;
    private String name;
    private String iconName;
    private boolean editable = true;
    private boolean keyboardPending;
    /**
     * One-shot flag read by the title row bind: while set and the field lacks focus, that bind
     * requests focus or shows the keyboard.
     */
    private boolean focusPending;
    /**
     * One-shot flag cleared by the title row bind after it hides the keyboard, so the keyboard is
     * hidden only once per refreshTitle call.
     */
    private boolean hideKeyboardPending;

    public ItemEditor(BaseScreen parent, boolean isNew, int rowIndex, int tabId,
                      String name, boolean canDelete, int stepCount) {
        super.screenTag = 20160867;
        this.parent = parent;
        this.index = rowIndex;
        this.tabId = tabId;
        this.isNew = isNew;
        this.canDelete = canDelete;
        this.stepCount = stepCount;
        this.name = BaseScreen.nullToEmpty(name);
        // New rows start with no icon, and existing rows load their stored setting by row index.
        this.iconName = isNew ? "" : BaseScreen.nullToEmpty(QuarotiaDatabase.getSettingBy(rowIndex));
        this.actionAdapter = !isNew ? new ActionAdapter() : null;
        BaseScreen.setPreviousScreen(parent, this);
    }

    /**
     * When active is false, focusPending is set so the next title bind pulls focus back to the
     * field. The ok button is shown only when active, delete is shown only when active and
     * canDelete allows it, and the keyboard button is shown only when inactive. Both adapters are
     * rebound so their rows follow the new editable value.
     */
    private void applyEditable(boolean active) {
        try {
            this.editable = active;
            this.focusPending = !active;
            BaseScreen.setRightButton(this, !active, R.id.delete);
            BaseScreen.showIdsIf(active, this.rootView, R.id.ok);
            if (active) {
                BaseScreen.showIdsIf(this.canDelete, this.rootView, R.id.delete);
            } else {
                BaseScreen.showIdsIf(true, this.rootView, R.id.keyboard);
            }
            titleAdapter.notifyDataSetChanged();
            if (actionAdapter != null) {
                actionAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The empty payload gives a partial rebind of the title row only, which hides the keyboard and
     * clears focusPending.
     */
    private void refreshTitle() {
        try {
            hideKeyboardPending = true;
            titleAdapter.notifyItemChanged(titleAdapter.titleRow, "");
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Trimming happens here rather than on each keystroke. A name of "  " becomes "" and is not
     * saved, though the field still holds the trimmed value.
     */
    private void saveName() {
        name = BaseScreen.nullToEmpty(name).trim();
        if (!name.isEmpty()) {
            QuarotiaDatabase.saveEntry(index, tabId, name, iconName, true);
        }
    }

    /**
     * Unregisters the keyboard first so the register call in onClose does not run on top of an
     * existing registration.
     */
    @Override
    public final void onLayerHidden() {
        keyboard.unregister();
        onClose();
    }

    @Override
    public void onClose() {
        // Each call appends the layout again and rebuilds the row list from scratch.
        ViewGroup root = super.showLayoutAppend(R.layout.ios_generic_layout);
        super.rootView = root;
        if (root != null) {
            keyboard.register(root);
            BaseScreen.setNavigationTitleAction(this,
                    BaseScreen.getString2(isNew ? R.string.add : R.string.edit), R.id.delete);
            BaseScreen.setCenterBarColor(super.rootView, index);
            if (!canDelete) {
                BaseScreen.showIdsIf(false, super.rootView, R.id.delete);
            }
            // The order of rows is a blank row, the field section, a null row, then the action
            // section for existing rows.
            super.setupRecyclerList(true);
            super.addBlankRow();
            super.addRow(titleAdapter);
            super.addRow(null);
            if (!isNew) {
                super.addRow(actionAdapter);
            }
            reloadList(true);
        } else {
            // Without a root view, the parent's return link is cleared instead.
            BaseScreen.clearReturnScreen(parent);
        }
    }

    @Override
    public void onEvent(int event, Object... extras) {
        try {
            RecyclerView.Adapter adapter;
            int position;
            // The picked icon name arrives as the first extra, and only the icon row is rebound.
            if (event == IconPicker.ICON_PICKED_EVENT) {
                iconName = (String) extras[0];
                adapter = titleAdapter;
                position = titleAdapter.iconRow;
            } else if (event == 30748983) {
                // The keyboard state event switches edit mode: editable follows whether the
                // keyboard is hidden.
                applyEditable(keyboard.isKeyboardHidden());
                return;
            } else if (event == 20477349) {
                // The first extra must be an Integer. It is stored as this row's next program, and
                // the next row is rebound to show it.
                int rest = (Integer) extras[0];
                QuarotiaDatabase.setNextProgramId(index, rest);
                adapter = actionAdapter;
                position = actionAdapter.nextRow;
            } else {
                // The bar color is refreshed for this event, and any other event is ignored.
                if (event == 4234777) {
                    BaseScreen.setCenterBarColor(this.rootView, index);
                }
                return;
            }
            // Reached only from the two branches above that set both adapter and position.
            adapter.notifyItemChanged(position, "");
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            int viewId = v.getId();
            boolean close = false;
            // Ok and back both save and report to the parent. New rows pass their index, and edits
            // pass -1.
            if (viewId == R.id.ok || viewId == R.id.navigation_bar_title_back) {
                saveName();
                parent.onEvent(27579265, isNew ? index : -1);
                close = true;
            } else if (viewId == R.id.cancel) {
                close = true;
            } else if (viewId == R.id.delete) {
                // Only opens the sheet, and the actual deletion happens when its action_delete
                // view is clicked.
                BaseScreen.showDeleteSheetForScreen(this);
            } else if (viewId == R.id.action_delete) {
                QuarotiaDatabase.deleteSetRows(index);
                parent.onEvent(27579265, -1);
                close = true;
            } else if (viewId == R.id.keyboard) {
                refreshTitle();
            }
            // Every close unregisters the keyboard, queues a keyboard hide on the title row, then
            // calls onClose.
            if (close) {
                keyboard.unregister();
                refreshTitle();
                onClose();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Stores the raw text with its spaces, and saveName trims it later.
     */
    @Override
    public void afterTextChanged(Editable s) {
        try {
            if (s != null) {
                name = s.toString();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Rows are fixed at construction. rowCount starts at 1 for the header at 0, then titleRow
     * takes 1 and iconRow takes 2, leaving rowCount at 3.
     */
    private class FieldAdapter extends RecyclerView.Adapter<CollapsibleViewHolder>
            implements View.OnClickListener {
        private final int cornerRow = 0;
        private final int titleRow;
        private final int iconRow;
        private int rowCount = 0 + 1;

        private FieldAdapter() {
            this.titleRow = rowCount++;
            this.iconRow = rowCount++;
        }

        public final void refreshTitleRow() {
            notifyItemChanged(titleRow, "");
        }

        /**
         * Each row's view id is set to its position so onClick can tell rows apart with v.getId().
         */
        @Override
        public void onBindViewHolder(CollapsibleViewHolder viewHolder, int position) {
            try {
                View itemView = viewHolder.itemView;
                itemView.setId(position);
                if (position != titleRow) {
                    if (position == iconRow) {
                        // The icon row is shown only in edit mode, and its label and icon are
                        // bound only then.
                        viewHolder.setShown(editable);
                        if (editable) {
                            BaseScreen.setRowLabelIcon(itemView,
                                    BaseScreen.getString2(R.string.icon), iconName);
                        }
                    }
                } else {
                    try {
                        TextInputEditText field = itemView.findViewById(R.id.textInputEditText);
                        field.setText(name != null ? name : "");
                        // keyboardPending picks between showing the keyboard after a delay and
                        // only requesting focus.
                        if (focusPending && !field.hasFocus()) {
                            if (keyboardPending) {
                                keyboardPending = false;
                                BaseScreen.showKeyboardDelayed(field);
                            } else {
                                field.requestFocus();
                            }
                        }
                        if (hideKeyboardPending) {
                            hideKeyboardPending = false;
                            focusPending = false;
                            BaseScreen.hideKeyboardDelayed(field);
                        }
                        BaseScreen.showIdsIf(editable, itemView, R.id.separator);
                        // Uses corner style -1 while editable and 3 otherwise.
                        BaseScreen.setRowCorners(itemView, editable ? -1 : 3);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View view;
            // The header layout is inflated without a click listener and gets a fixed label, while
            // every other type gets this adapter as its listener.
            if (type != R.layout.ios_row_desc_small_corner_top) {
                view = BaseScreen.inflateClickable(type, parent, this);
                if (type == R.layout.ios_row_title_edit) {
                    // The title input gets the enclosing editor as its TextWatcher, so edits land
                    // in name.
                    BaseScreen.addTextWatcher(view, R.id.textInputEditText,
                            name, ItemEditor.this, 8388613);
                } else if (type == R.layout.ios_row_label_icon_action) {
                    BaseScreen.setRoundedBackground(view, QuarotiaDatabase.defaultColor, 3);
                    BaseScreen.setTouchFeedbackAll(view);
                }
            } else {
                view = BaseScreen.inflateOnly(type, parent);
                BaseScreen.setTextResource(view, R.id.label, R.string.basic);
                BaseScreen.setRowCornersAuto(view, type);
            }
            return new CollapsibleViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == titleRow) {
                return R.layout.ios_row_title_edit;
            }
            if (position == iconRow) {
                return R.layout.ios_row_label_icon_action;
            }
            if (position == cornerRow) {
                return R.layout.ios_row_desc_small_corner_top;
            }
            return R.layout.ios_row_space;
        }

        @Override
        public void onClick(View v) {
            try {
                // Refreshes the title first to hide the keyboard, then opens IconPicker, whose
                // choice returns through ICON_PICKED_EVENT.
                if (v.getId() == iconRow) {
                    refreshTitleRow();
                    new IconPicker(ItemEditor.this, iconName, true).onClose();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * The header is row 0 and colorsRow is 1. nextRow takes the next slot only when stepCount > 1.
     * With stepCount 3, nextRow is 2 and rowCount is 3. With stepCount 1, nextRow is -1, which
     * matches no position, and rowCount is 2.
     */
    private class ActionAdapter extends RecyclerView.Adapter<CollapsibleViewHolder>
            implements View.OnClickListener {
        private final int headerRow = 0;
        private final int colorsRow;
        private final int nextRow;
        private int rowCount = 0 + 1;

        public ActionAdapter() {
            this.colorsRow = rowCount++;
            // The "next" row only exists when there is more than one step
            this.nextRow = stepCount > 1 ? rowCount++ : -1;
        }

        @Override
        public void onBindViewHolder(CollapsibleViewHolder viewHolder, int position) {
            try {
                View itemView = viewHolder.itemView;
                // Rows collapse with animation when not editable, and ids and labels are bound
                // only while editable.
                viewHolder.setShownAnimated(editable, true);
                if (editable) {
                    itemView.setId(position);
                    if (position == headerRow) {
                        BaseScreen.setTextResource(itemView, R.id.label, R.string.duplicate);
                    } else if (position == colorsRow) {
                        BaseScreen.setLabelAndAction(itemView, R.string.colors);
                    } else if (position == nextRow) {
                        // A resolved page of -1 shows an empty value instead of looking up setting
                        // text.
                        int setIndex = QuarotiaDatabase.resolvePage(index);
                        BaseScreen.setLabelTextVisible(itemView, R.string.next,
                                setIndex == -1 ? "" : QuarotiaDatabase.getSettingText(setIndex), true);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View view = BaseScreen.inflateRowWithTouch(type, parent, this, true);
            if (type == R.layout.ios_row_desc_label_action) {
                BaseScreen.setTextResource(view, R.id.desc, R.string.more);
                BaseScreen.setRowCorners(view, 2);
            } else if (type == R.layout.ios_row_label_action_bottom) {
                BaseScreen.setRowCorners(view, 3);
            }
            return new CollapsibleViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return this.rowCount;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == headerRow) {
                return R.layout.ios_row_desc_label_action;
            }
            // The last position gets the bottom layout: colorsRow when nextRow is absent,
            // otherwise nextRow. Position 0 is checked first, so the header always keeps its own
            // layout.
            if (position == this.rowCount - 1) {
                return R.layout.ios_row_label_action_bottom;
            }
            return R.layout.ios_row_label_action;
        }

        @Override
        public void onClick(View v) {
            try {
                int viewId = v.getId();
                // Every click first queues a keyboard hide on the title row before any child
                // screen opens.
                titleAdapter.refreshTitleRow();
                if (viewId == headerRow) {
                    new DuplicateDialogFragment(ItemEditor.this, parent, index, name, iconName)
                            .onClose();
                } else if (viewId == colorsRow) {
                    new ColorPickerFragment(ItemEditor.this, index, name).onClose();
                } else if (viewId == nextRow) {
                    // The picker starts at this row's resolved page and excludes this row's own
                    // index from the choices.
                    ProgramSelectActivity picker = new ProgramSelectActivity(ItemEditor.this,
                            QuarotiaDatabase.resolvePage(index), true, true, index);
                    picker.excludeIds(index);
                    picker.onClose();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }
}
