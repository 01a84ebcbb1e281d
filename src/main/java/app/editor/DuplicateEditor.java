/*
 * Builds a screen that makes a copy of an existing entry under an edited title and icon. onClose
 * lays out a list with a blank row, a header adapter and RowAdapter, whose two rows are a title
 * field and an icon row. Typing updates title through the TextWatcher callbacks. Tapping the icon
 * row opens IconPicker, which sends the chosen path back through onEvent. OK or back runs
 * saveEntries, which stores the new entry and copies the source entry's rows, then finishEditing
 * notifies the parent; cancel only finishes. Keyboard events set the shared flags that
 * onBindViewHolder reads to show, focus or hide rows.
 */
package app.editor;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.image.KeyboardHelper;
import app.rows.TitleActionsAdapter;
import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

/**
 * DuplicateEditor — screen for making a copy of an entry.
 *
 * Displays a title-edit row and an icon row. Actions: save entries, close on cancel.
 */
public class DuplicateEditor extends BaseScreen implements TextWatcher {

    /**
     * Receives event 30450455 after a save, and is handed control again by clearReturnScreen when
     * no layout can be shown.
     */
    private final BaseScreen parent;
    /**
     * Registered on each new layout in onClose and unregistered in finishEditing and
     * onLayerHidden.
     */
    private final KeyboardHelper keyboardHelper = new KeyboardHelper(this);
    /**
     * keyboardShown, focusRequested and clearRequested are read by the title row's bind; the last
     * two are cleared there after one use, so each request acts on a single rebind.
     */
    private boolean keyboardShown;
    private boolean focusRequested;
    private boolean clearRequested;
    /**
     * Starts true. When false, the title row drops its separator and uses corner style 3, and the
     * icon row is collapsed.
     */
    private boolean iconsVisible = true;

    private final int itemId;
    /**
     * Kept current by afterTextChanged on every keystroke, so saveEntries stores the latest text;
     * a null editable leaves it unchanged.
     */
    private String title;
    /**
     * Starts as the source entry's value and is replaced by the path IconPicker reports.
     */
    private String icon;
    private final RowAdapter rowAdapter = new RowAdapter();
    private final TitleActionsAdapter titleInfo;

    public DuplicateEditor(BaseScreen parent, int nr, String title, String rest) {
        super();
        screenTag = 35650512;
        this.parent = parent;
        // The header text is built once from the original title, so it does not follow later
        // edits; with title "Legs" it reads the duplicate string followed by " (Legs)".
        titleInfo = new TitleActionsAdapter(getString2(R.string.duplicate) + " (" + title + ")", null);
        itemId = nr;
        this.title = title;
        this.icon = rest;
        setPreviousScreen(parent, this);
    }

    private void finishEditing(boolean flag) {
        try {
            keyboardHelper.unregister();
            hideKeyboard(rootView.findViewById(R.id.textInputEditText));

            // Only the OK/back path passes true, so the parent gets 30450455 only after
            // saveEntries has run; cancel skips it.
            if (flag) parent.onEvent(30450455);
            onClose();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private void setKeyboardVisible(boolean flag) {
        try {
            // A true flag means the keyboard is hidden: icons are shown and keyboardShown is
            // cleared. A false flag does the reverse.
            iconsVisible = flag;
            keyboardShown = !flag;
            setKeyboardButton(this, keyboardShown);
            // A separate try keeps a failed tint from stopping the list refresh below.
            try {
                setImageTint(rootView.findViewById(R.id.navigation_bar), R.id.keyboard, -1);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            // Rebinds both rows so the separator, corners and icon row follow the new flags.
            rowAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private void showKeyboard() {
        try {
            // Sets the one-shot flag that the title row's bind consumes. On the rebind below, that
            // bind clears keyboardShown and hides the keyboard after a delay.
            clearRequested = true;
            // A non-null payload asks RecyclerView to rebind only the title row.
            rowAdapter.notifyItemChanged(rowAdapter.titleRowId, "");
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    // Stores the new entry and copies the rows of the source entry to it
    private void saveEntries() {
        try {
            // getRoundIds supplies two ids. Index 0 groups the new entry and its copied rows;
            // index 1 is passed to saveEntry as its second id.
            int[] group = QuarotiaDatabase.getRoundIds();
            int newGroup = group[0];
            int newContent = group[1];
            // The entry itself is saved before and outside the transaction, so a failure while
            // copying rows leaves it in place.
            QuarotiaDatabase.saveEntry(newGroup, newContent, title, icon, false);
            SQLiteDatabase db = QuarotiaDatabase.getDatabase();
            boolean useTx = false;
            try {
                // One compiled statement is reused for every row. SQLite keeps bound values
                // between executions, so the first two columns are bound only once.
                SQLiteStatement insert = db.compileStatement("INSERT INTO t (t, i, k, k2, v) VALUES (?, ?, ?, ?, ?)");
                Cursor cursor = QuarotiaDatabase.queryKeys(itemId);
                // With a null cursor no rows are copied, but the note and rest values below are
                // still written.
                if (cursor != null) {
                    insert.bindLong(1, 1L);
                    insert.bindLong(2, newGroup);
                    boolean firstRow = true;
                    while (cursor.moveToNext()) {
                        // The transaction starts only at the first row, so a source with no rows
                        // never opens one; useTx records this for the finally block.
                        if (firstRow) {
                            firstRow = false;
                            useTx = true;
                            db.beginTransaction();
                        }

                        // Columns 0, 1 and 2 of the key query become k, k2 and v. A source with
                        // three rows gives three inserts, all with t = 1 and i = newGroup.
                        int k = cursor.getInt(0);
                        int k2 = cursor.getInt(1);
                        String v = cursor.getString(2);

                        insert.bindLong(3, k);
                        insert.bindLong(4, k2);
                        insert.bindString(5, v);

                        insert.executeInsert();
                    }
                    cursor.close();
                }
                insert.close();

                // This runs only after every insert has completed. If an exception skips it,
                // endTransaction rolls back the copied rows.
                if (useTx) {
                    db.setTransactionSuccessful();
                }

                QuarotiaDatabase.setNoteRow(newGroup, title);
                QuarotiaDatabase.setRest2(newGroup, icon);

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            } finally {
                try {
                    // Guarded by useTx because endTransaction needs a matching beginTransaction.
                    if (useTx) db.endTransaction();
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public final void onLayerHidden() {
        keyboardHelper.unregister();
        onClose();
    }

    @Override
    public void onEvent(int i, Object... aobj) {
        try {
            if (i == IconPicker.ICON_PICKED_EVENT) {
                // IconPicker passes its selected path as the first argument; only the icon row is
                // rebound.
                icon = (String) aobj[0];
                rowAdapter.notifyItemChanged(rowAdapter.actionRowId, "");
            } else if (i == 30748983) {
                // Event 30748983 reports a keyboard change; icons are visible when the helper says
                // it is hidden.
                setKeyboardVisible(keyboardHelper.isKeyboardHidden());
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        try {
            if (editable != null) {
                title = editable.toString();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {}

    @Override
    public void onClose() {
        ViewGroup viewgroup = showLayout(R.layout.ios_generic_classic_layout);
        rootView = viewgroup;
        if (viewgroup != null) {
            keyboardHelper.register(viewgroup);
            setTextString(rootView, R.id.navigation_bar_title,
                    getString2(R.string.make_a_copy));
            setClickListenerIds(rootView, this, R.id.ok, R.id.cancel);
            setupRecyclerList(true);

            // Row order on the list: blank spacer, then the header adapter with the original
            // title, then the title field and icon row.
            addBlankRow();
            addRow(titleInfo);
            addRow(rowAdapter);

            reloadList(true);
        } else {
            // Without a layout, the screen hands control back to the parent.
            clearReturnScreen(parent);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();

            // The back arrow saves just like OK, so leaving by back keeps the copy; only cancel
            // discards it.
            if (id == R.id.ok || id == R.id.navigation_bar_title_back) {
                saveEntries();
                finishEditing(true);
            } else if (id == R.id.cancel) {
                finishEditing(false);
            } else if (id == R.id.keyboard) {
                // The keyboard button goes through showKeyboard, which hides the keyboard through
                // clearRequested on the next title bind.
                showKeyboard();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onTextChanged(CharSequence charsequence, int i, int j, int k) {}

    /**
     * Fixed two-row adapter: position 0 is the title field and position 1 is the icon row, so
     * rowCount is 2.
     */
    private class RowAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
        private final int titleRowId = 0;
        private final int actionRowId = titleRowId + 1;
        private int rowCount = actionRowId + 1;

        private RowAdapter() {}

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int id) {
            try {
                View view = holder.itemView;
                // The position becomes the view id, which onClick uses to recognise the icon row
                // (id 1).
                view.setId(id);

                if (id == titleRowId) {
                    try {
                        TextInputEditText editText = view.findViewById(R.id.textInputEditText);
                        // The text is reset from title on every bind, so a rebind keeps what was
                        // typed.
                        editText.setText(title != null ? title : "");

                        // Focus is taken only while keyboardShown is set and the field lacks
                        // focus; a pending focusRequested shows the keyboard after a delay instead
                        // of only focusing.
                        if (keyboardShown && !editText.hasFocus()) {
                            if (focusRequested) {
                                focusRequested = false;
                                showKeyboardDelayed(editText);
                            } else {
                                editText.requestFocus();
                            }
                        }

                        if (clearRequested) {
                            clearRequested = false;
                            keyboardShown = false;
                            hideKeyboardDelayed(editText);
                        }

                        showIdsIf(iconsVisible, view, R.id.separator);
                        // Corner style is -1 while icons are visible and 3 when the icon row is
                        // collapsed.
                        setRowCorners(view, iconsVisible ? -1 : 3);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                } else if (id == actionRowId) {
                    // Collapses or expands the icon row with animation; the label and icon are set
                    // only while it is shown.
                    holder.setShownAnimated(iconsVisible, true);
                    if (iconsVisible) setRowLabelIcon(view, getString2(R.string.icon), icon);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        @Override
        public int getItemViewType(int pos) {
            if (pos == titleRowId) {
                return R.layout.ios_row_title_edit;
            } else if (pos == actionRowId) {
                return R.layout.ios_row_label_icon_action;
            }
            return R.layout.ios_row_space;
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup viewgroup, int i) {
            View view = inflateOnly(i, viewgroup);
            if (i == R.layout.ios_row_title_edit) {
                // The title field gets the editor itself as its TextWatcher, is prefilled with
                // title and aligned to the end.
                addTextWatcher(view, R.id.textInputEditText, title, DuplicateEditor.this, Gravity.END);
            } else if (i == R.layout.ios_row_desc_small_corner_top) {
                setRowCornersAuto(view, i);
            } else if (i == R.layout.ios_row_label_icon_action) {
                setTouchFeedback(view);
                view.setOnClickListener(this);
                setRowCorners(view, 3);
            }
            return new CollapsibleViewHolder(view);
        }

        @Override
        public void onClick(View view) {
            try {
                if (view.getId() == actionRowId) {
                    // Opens the picker with the current icon; its choice comes back through
                    // ICON_PICKED_EVENT in onEvent.
                    new IconPicker(DuplicateEditor.this, icon, true).onClose();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }
}
