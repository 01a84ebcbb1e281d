/*
 * Copies one program under a new title and icon. onClose shows a form with an editable title row
 * and an icon row; typed text reaches titleText through afterTextChanged, and a picked icon
 * arrives through ICON_PICKED_EVENT. OK or back runs saveCopy, which dismisses the parent, creates
 * the new entry and copies the source program's key rows into it, and then finishEdit notifies the
 * source screen. A keyboard event switches the form between editable mode and a mode that focuses
 * the title.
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

public class DuplicateDialogFragment extends BaseScreen implements TextWatcher {
    private final KeyboardHelper keyboardHelper = new KeyboardHelper(this);
    private final FormAdapter adapter = new FormAdapter();
    private final BaseScreen sourceScreen;
    private final TitleActionsAdapter dialogTitle;
    private final BaseScreen parentScreen;
    private final int programId;
    private String titleText;
    private String iconName;
    /**
     * When set, the next bind of the title row shows the keyboard with a delay instead of only
     * requesting focus; that bind then clears the flag.
     */
    private boolean focusFromKeyboard;
    /**
     * While true, OK, Cancel, the separator and the icon row are shown.
     */
    private boolean editable = true;
    /**
     * Set whenever editing is off. The next bind of the title row then focuses the text field.
     */
    private boolean focusPending;
    /**
     * One-shot flag that the next bind of the title row consumes.
     */
    private boolean keyboardRequested;

    public DuplicateDialogFragment(BaseScreen parent, BaseScreen sourceScreen, int programId, String title, String iconName) {
        this.screenTag = 20172062;
        dialogTitle = new TitleActionsAdapter(getString2(R.string.duplicate) + " (" + title + ")", null);
        this.parentScreen = parent;
        this.programId = programId;
        this.titleText = title;
        this.iconName = iconName;
        this.sourceScreen = sourceScreen;
        setPreviousScreen(parent, this);
    }

    /**
     * Stops keyboard tracking and hides the keyboard before leaving. The source screen gets its
     * event only when ok is true.
     */
    private void finishEdit(boolean ok) {
        try {
            keyboardHelper.unregister();
            hideKeyboard(rootView.findViewById(R.id.textInputEditText));
            if (ok) sourceScreen.onEvent(30450455);
            onClose();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Performs the same teardown as finishEdit but never notifies the source screen.
     */
    @Override
    public final void onLayerHidden() {
        keyboardHelper.unregister();
        onClose();
    }

    private void setEditable(boolean status) {
        try {
            this.editable = status;
            this.focusPending = !status;
            // Passes focusPending, so the keyboard button follows the inverse of status.
            setKeyboardButtonState(this, this.focusPending, this.programId);
            showIdsIf(status, this.rootView, R.id.ok, R.id.cancel);
            this.adapter.notifyDataSetChanged();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Rebinds only the title row. That bind sees the flag, hides the keyboard with a delay and
     * clears focusPending.
     */
    private void requestKeyboard() {
        try {
            this.keyboardRequested = true;
            this.adapter.notifyItemChanged(this.adapter.titleRow, "");
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * roundAndGroup[0] becomes the new entry's id, which the copied rows, note and icon use. The
     * transaction starts only when the first row is read, so an empty or null cursor writes
     * nothing and begins no transaction.
     */
    private void saveCopy() {
        try {
            this.parentScreen.dismiss();

            int[] roundAndGroup = QuarotiaDatabase.getRoundIds();
            int roundGroupId = roundAndGroup[0];

            QuarotiaDatabase.saveEntry(roundGroupId, roundAndGroup[1], this.titleText, this.iconName, false);

            boolean transaction = false;
            SQLiteDatabase db = QuarotiaDatabase.getDatabase();
            try {

                SQLiteStatement stmt = db.compileStatement("INSERT INTO t (t, i, k, k2, v) VALUES (?, ?, ?, ?, ?)");

                Cursor cursor = QuarotiaDatabase.queryKeys(this.programId);

                if (cursor != null) {

                    // The first two parameters are bound once, outside the loop; SQLiteStatement
                    // keeps its bindings across executeInsert calls, so each copied row only
                    // rebinds parameters 3 to 5.
                    stmt.bindLong(1, 1L);
                    stmt.bindLong(2, roundGroupId);

                    while (cursor.moveToNext()) {
                        if (!transaction) {
                            transaction = true;
                            db.beginTransaction();
                        }

                        int position = cursor.getInt(0);
                        int rest = cursor.getInt(1);
                        String value = cursor.getString(2);

                        stmt.bindLong(3, position);
                        stmt.bindLong(4, rest);
                        stmt.bindString(5, value);

                        stmt.executeInsert();
                    }

                    cursor.close();
                }

                stmt.close();

                // If an exception happens before this mark, endTransaction in finally rolls back
                // every copied row.
                if (transaction) db.setTransactionSuccessful();

                // These calls run after the transaction has been marked successful, so if they
                // fail the copied rows still commit.
                QuarotiaDatabase.setNoteRow(roundGroupId, this.titleText);
                QuarotiaDatabase.setRest2(roundGroupId, this.iconName);

            } catch (Exception e) {

                ErrorLogger.log(e);
            } finally {
                if (transaction) {
                    try {
                        db.endTransaction();
                    } catch (Exception e2) {
                        ErrorLogger.log(e2);
                    }
                }
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onEvent(int eventCode, Object... values) {
        try {
            if (eventCode == IconPicker.ICON_PICKED_EVENT) {

                this.iconName = (String) values[0];
                this.adapter.notifyItemChanged(this.adapter.iconRow, "");

            } else if (eventCode == 30748983) {
                // The form can be edited only while the keyboard is hidden; when it is shown, OK
                // and Cancel are hidden and focus is queued.
                final boolean focused = this.keyboardHelper.isKeyboardHidden();
                this.setEditable(focused);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onClose() {
        // If no layout can be shown, the parent becomes the return screen.
        this.rootView = this.showLayout(R.layout.ios_generic_layout);
        if (null != this.rootView) {
            this.keyboardHelper.register(this.rootView);
            this.setupNavigationTitle(this, R.layout.ios_navigation_ok_cancel, this.getString2(R.string.make_a_copy));
            this.setCenterBarColor(this.rootView, this.programId);
            this.setupRecyclerList(true);
            this.addBlankRow();
            this.addRow(this.dialogTitle);
            this.addRow(this.adapter);
            this.reloadList(true);
        } else {
            clearReturnScreen(this.parentScreen);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            if (id == R.id.ok || id == R.id.navigation_bar_title_back) {

                // The copy is saved before finishEdit notifies the source screen.
                this.saveCopy();
                this.finishEdit(true);

            } else if (id == R.id.keyboard) {

                this.requestKeyboard();

            } else if (id == R.id.cancel) {

                this.finishEdit(false);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Keeps titleText in step with the field, so saveCopy uses the title as typed.
        if (null != s) try {
            this.titleText = s.toString();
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
     * Has two fixed rows, title at position 0 and icon at position 1. View types are layout ids,
     * which onCreateViewHolder inflates directly.
     */
    private class FormAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
        private final int titleRow;
        private final int iconRow;
        private int rowCount;

        private FormAdapter() {
            int index = 0;

            this.titleRow = index++;
            this.iconRow = index++;

            this.rowCount = index;
        }

        @Override
        public void onBindViewHolder(final CollapsibleViewHolder holder, final int index) {
            try {
                final View view = holder.itemView;
                // Setting the view's id to its position lets onClick recognize the icon row by
                // getId.
                view.setId(index);

                if (index == this.titleRow) {
                    try {

                        TextInputEditText editText = view.findViewById(R.id.textInputEditText);
                        // Each rebind rewrites the field from titleText, so titleText must stay
                        // current through afterTextChanged.
                        editText.setText(null != titleText ? titleText : "");
                        if (focusPending && !editText.hasFocus()) {
                            if (focusFromKeyboard) {
                                focusFromKeyboard = false;

                                showKeyboardDelayed(editText);
                            } else editText.requestFocus();
                        }


                        if (keyboardRequested) {
                            keyboardRequested = false;
                            focusPending = false;
                            hideKeyboardDelayed(editText);
                        }

                        showIdsIf(editable, view, R.id.separator);
                        setRowCorners(view, editable ? -1 : 3);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                } else if (index == this.iconRow) {

                    // The icon row collapses with animation while editing is off, and its label
                    // and icon are set only while it is shown.
                    holder.setShownAnimated(editable, true);

                    if (editable) {
                        setRowLabelIcon(view, getString2(R.string.icon), iconName);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = inflateOnly(viewType, parent);

            if (viewType == R.layout.ios_row_title_edit) {
                // The text watcher is attached once, when the view is created, not on every bind.
                addTextWatcher(view, R.id.textInputEditText, titleText, DuplicateDialogFragment.this, Gravity.END);

            } else if (viewType == R.layout.ios_row_label_icon_action) {
                view.setOnClickListener(this);
                setTouchFeedback(view);
                setRowCorners(view, 3);
            }

            return new CollapsibleViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return this.rowCount;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == this.titleRow) return R.layout.ios_row_title_edit;
            else if (position == this.iconRow) return R.layout.ios_row_label_icon_action;
            // The spacer layout is a fallback; positions 0 and 1 never return it.
            return R.layout.ios_row_space;
        }

        @Override
        public void onClick(View view) {
            try {
                // This check depends on onBindViewHolder having set the view's id to its position.
                if (view.getId() == this.iconRow) {

                    IconPicker screen = new IconPicker(DuplicateDialogFragment.this, iconName, true);
                    // The picker sends its choice back to this screen through ICON_PICKED_EVENT in
                    // onEvent.
                    screen.onClose();

                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }
}
