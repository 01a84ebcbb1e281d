/*
 * Edits the list of text pieces that are spoken for one combination of mode, sets, reps and repeat
 * flag, and whether that speech is enabled. onClose loads a pipe-separated pattern from
 * QuarotiaDatabase into TextEntry objects and builds the rows: an on/off switch, a summary row,
 * add buttons, one text field per entry, and a spoken preview. The entry "^" is a placeholder for
 * the count: it is shown as "N" and cannot be edited, and the preview replaces it with the reps or
 * sets. The add buttons insert an empty entry at the start or at the end. Before the fields are
 * rebuilt, the focused entry and its cursor position are recorded, and afterwards they are
 * restored. OK or back saves the trimmed, non-empty entries and the enabled flag, notifies the
 * parent, and then rebuilds the screen.
 */
package app.quarotia.settings;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.alert.TextSpeaker;
import app.image.KeyboardHelper;
import app.rows.SpaceAdapter;
import app.rows.SwitchAdapter;
import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

public class TtsTextScreen extends BaseScreen implements CompoundButton.OnCheckedChangeListener {
    private final BaseScreen parentScreen;
    private final int mode;
    private final int sets;
    private final int reps;
    private final boolean repeatFlag;
    private String label;
    /**
     * Read from the database when the screen is built, changed by the switch, and written back by
     * saveEntries.
     */
    private boolean enabled;
    /**
     * Set by setEditing. The preview rows are fully transparent unless this flag and enabled are
     * both true.
     */
    private boolean textVisible = true;

    private final SwitchAdapter switchRow;
    private final SpaceAdapter optionsSection = new SpaceAdapter();
    private final TextRowAdapter textRows = new TextRowAdapter();
    private final SpaceAdapter controlsSection = new SpaceAdapter();
    private final PreviewAdapter previewRows = new PreviewAdapter();

    private String previewText;
    private final List<TextEntry> entries = new ArrayList<>();
    /**
     * False for modes 0 and 5. The preview then puts sets, instead of reps, where the count goes.
     */
    private boolean showCount = true;
    private final KeyboardHelper renderer = new KeyboardHelper(this);

    private final int styleId = QuarotiaDatabase.getCurrentIndex();
    /**
     * When true, buildRows throws away the text fields and inflates them again from entries.
     * Adding an entry sets it to true, and setEditing sets it to false, so a bind that only
     * follows a keyboard change keeps the existing fields.
     */
    private boolean rowsNeedRebuild = true;
    /**
     * Holds the index of the entry found with focus by findFocusedEntry, or -1 when no entry has
     * focus.
     */
    private int focusedIndex = -1;
    /**
     * True while speech started out disabled and the switch has not yet changed. While it is true,
     * bound text rows are made invisible.
     */
    private boolean pendingCheck;

    public TtsTextScreen(BaseScreen parent, int mode, int sets, int reps, boolean repeatFlag, String label) {
        screenTag = 20172468;
        parentScreen = parent;
        this.mode = mode;
        this.sets = sets;
        this.reps = reps;
        this.repeatFlag = repeatFlag;
        this.label = label;
        enabled = QuarotiaDatabase.isBeepEnabled(mode, sets, reps, repeatFlag);
        if (mode == 0 || mode == 5) {
            showCount = false;
        }
        setPreviousScreen(parent, this);
        switchRow = new SwitchAdapter(buildTitle(), enabled, this);
        // Taken after the switch row is built, from the initial enabled value.
        pendingCheck = !enabled;
    }

    @Override
    public final void onLayerHidden() {
        refresh();
    }

    /**
     * Unregisters the keyboard helper before onClose registers it again on the new root view.
     * onClose also reloads the entries from the database, so edits that were not saved are
     * dropped.
     */
    private void refresh() {
        try {
            renderer.unregister();
            onClose();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Returns the first entry whose field has focus and records its index, or returns null and -1
     * when none has focus. captureFocus also stores the cursor position of every entry it checks
     * before the match.
     */
    private TextEntry findFocusedEntry() {
        TextEntry focused = null;
        focusedIndex = -1;
        try {
            Iterator<TextEntry> iterator = entries.iterator();
            while (iterator.hasNext()) {
                TextEntry entry = iterator.next();
                if (entry.captureFocus()) {
                    focused = entry;
                    focusedIndex = entry.index;
                    break;
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return focused;
    }

    /**
     * The title says reps for every mode except 0, where it says set. This differs from showCount,
     * which also treats mode 5 specially.
     */
    private String buildTitle() {
        return mode != 0
            ? getString2(R.string.text) + " (" + getString2(R.string.reps) + ")"
            : getString2(R.string.text) + " (" + getString2(R.string.set) + ")";
    }

    /**
     * Receives whether the keyboard is hidden. With the keyboard hidden, OK and back are shown and
     * the keyboard button is hidden; with the keyboard showing, the reverse. Focus is recorded,
     * and the field rebuild is turned off, so the next bind only restores the focus and the
     * cursor.
     */
    private void setEditing(boolean editing) {
        try {
            textVisible = editing;
            boolean keepDistData = !editing;
            findFocusedEntry();
            rowsNeedRebuild = false;
            switchRow.setIcons(editing, true);
            showIdsIf(editing, rootView, R.id.ok, R.id.navigation_bar_title_back);
            showIdsIf(keepDistData, rootView, R.id.keyboard);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void dismissKeyboard() {
        try {
            Iterator<TextEntry> iterator = entries.iterator();
            while (iterator.hasNext()) {
                TextEntry entry = iterator.next();
                // Only a field that has focus can hold the keyboard, so only those fields are
                // asked to hide it.
                if (entry.input != null && entry.input.hasFocus()) {
                    hideKeyboard(entry.input);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Entries are trimmed, blank ones are dropped, and the rest are joined with "|": for "Go", "
     * " and "^" the saved pattern is "Go|^". Placeholder entries keep their text "^", because no
     * watcher is attached to their fields. The pattern and the enabled flag are both stored before
     * the parent is notified, so the parent reads the new values.
     */
    private void saveEntries() {
        renderer.unregister();
        hideKeyboard(rootView);

        StringBuilder patternBuilder = new StringBuilder();
        boolean first = true;
        Iterator<TextEntry> iterator = entries.iterator();
        String normalized;
        while (iterator.hasNext()) {
            TextEntry entry = iterator.next();
            normalized = entry.text.trim();
            if (!normalized.isEmpty()) {
                if (first) {
                    patternBuilder.append(normalized);
                    first = false;
                } else {
                    patternBuilder.append("|");
                    patternBuilder.append(normalized);
                }
            }
        }

        QuarotiaDatabase.saveRepetitions(mode, sets, reps, repeatFlag, patternBuilder.toString());
        QuarotiaDatabase.saveRound(mode, sets, reps, repeatFlag, enabled);
        parentScreen.onEvent(15754051);
    }

    /**
     * Rebuilds entries from the stored pattern, skipping blank parts and numbering the kept
     * entries from 0. For " a||^ " the trimmed text splits into "a", "" and "^", which gives entry
     * 0 "a" and entry 1 as a placeholder.
     */
    private void loadEntries() {
        entries.clear();
        String source = QuarotiaDatabase.getCyclePattern(mode, sets, reps, repeatFlag).trim();
        // The bar is escaped because split takes a regular expression, in which a bare bar means
        // alternation.
        String[] parts = source.split("\\|");
        int index = 0;
        for (String part : parts) {
            String normalized = part.trim();
            if (normalized.isEmpty()) {
                continue;
            }
            TextEntry entry = new TextEntry(index);
            entry.setValue(normalized);
            entries.add(entry);
            index++;
        }
    }

    @Override
    public void onEvent(int actionId, Object ... args) {
        // Only this event id is handled. It passes to setEditing whether the keyboard helper
        // reports the keyboard as hidden.
        if (actionId == 30748983) {
            try {
                setEditing(renderer.isKeyboardHidden());
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    @Override
    public void onClose() {
        rootView = showLayout(R.layout.ios_generic_layout);
        if (rootView != null) {
            // The keyboard helper is attached to the new root view before the rows are added.
            renderer.register(rootView);
            setNavigationBarRight(this, null, label, R.id.keyboard);
            setCenterBarColor(rootView, styleId);
            // Entries are loaded before the rows are added, so the text and preview adapters bind
            // the stored pattern.
            loadEntries();
            addBlankRow();
            addRow(switchRow);
            addRow(optionsSection);
            addRow(textRows);
            addRow(controlsSection);
            addRow(previewRows);
            refreshAdapter();
        } else {
            clearReturnScreen(parentScreen);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        try {
            // Callbacks that match the current state are ignored, so setChecked below does not
            // handle the same change twice. The first real change clears pendingCheck, which lets
            // the text rows become visible.
            if (isChecked != enabled) {
                pendingCheck = false;
                enabled = isChecked;
                switchRow.setChecked(isChecked, false);
                textRows.notifyDataSetChanged();
                previewRows.notifyDataSetChanged();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();
            if (id == R.id.ok || id == R.id.navigation_bar_title_back) {
                saveEntries();
                onClose();
                return;
            }
            // Sets the rebuild flag, so the new field is inflated, and records the focus, so it
            // can be restored after the rebuild.
            if (id == R.id.add_right || id == R.id.add_left) {
                rowsNeedRebuild = true;
                findFocusedEntry();
                // Indexes are identifiers and not positions, because inserting at the front does
                // not renumber. Using the maximum plus one keeps them unique: for 0, 1 and 2 the
                // new entry gets 3. With no entries the result is Integer.MIN_VALUE + 1, which
                // cannot equal -1.
                int maxIndex = Integer.MIN_VALUE;
                for (TextEntry entry : entries) {
                    if (entry.index > maxIndex) {
                        maxIndex = entry.index;
                    }
                }
                TextEntry added = new TextEntry(maxIndex + 1);
                added.setValue("");
                if (id == R.id.add_left) {
                    entries.add(0, added);
                } else {
                    entries.add(added);
                }
                // Rebinds only the row that holds the text fields, and that bind runs buildRows.
                textRows.notifyItemChanged(textRows.fieldsIndex, "");
                return;
            }
            if (id == R.id.keyboard) {
                dismissKeyboard();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Has three rows: summary, add buttons and text fields. Their indexes come from rowCount++ in
     * the order the fields are declared, which leaves rowCount at 3.
     */
    private class TextRowAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> {
        private int rowCount = 0;
        private final int labelIndex = rowCount++;
        private final int addButtonsIndex = rowCount++;
        private final int fieldsIndex = rowCount++;

        private TextRowAdapter() {
        }

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
            try {
                View row = holder.itemView;
                if (pendingCheck) {
                    holder.setVisibilityInternal(View.INVISIBLE, false);
                }
                // Rows are shown only while speech is enabled. Their content is filled below only
                // in that case too.
                holder.setShownAnimated(enabled, true);

                if (enabled) {
                    if (position == fieldsIndex) {
                        buildRows((ViewGroup) row);
                    } else if (position == labelIndex) {
                        StringBuilder buffer = new StringBuilder();
                        for (TextEntry entry : entries) {
                            // Placeholders appear as "N". For "Go" and "^" the label reads "Text:
                            // Go N".
                            buffer.append(entry.skipped ? "N" : entry.text);
                            buffer.append(" ");
                        }
                        String value = buffer.toString().trim();
                        setRowLabelTextAction(row, getString2(R.string.text) + ": " + value, "", false);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        /**
         * A rebuild inflates one field per entry and links each entry to its input. Placeholder
         * fields show "N" and cannot be focused, clicked or edited. Other fields get the entry as
         * a text watcher, so typing updates entry.text. Focus is then restored by entry index,
         * which still works after an insert at the front.
         */
        private void buildRows(ViewGroup row) {
            if (rowsNeedRebuild) {
                row.removeAllViews();
                for (TextEntry entry : entries) {
                    View view = inflater.inflate(R.layout.ios_row_tts_state_text_textfield_item, row, false);
                    TextInputEditText input = view.findViewById(R.id.textInputEditText);
                    TextInputLayout layout = view.findViewById(R.id.textInputLayout);
                    entry.input = input;
                    if (entry.skipped) {
                        input.setText("N");
                        input.setFocusable(false);
                        input.setCursorVisible(false);
                        input.setClickable(false);
                        layout.setEndIconDrawable(null);
                    } else {
                        input.setText(entry.text);
                        input.addTextChangedListener(entry);
                        input.setBackground(makeRoundedBackground(Color.WHITE, 1.0F, 520093696, 6.0F));
                        layout.setEndIconDrawable(R.drawable.ios_textfield_edit);
                    }
                    row.addView(view);
                }
            }
            if (focusedIndex != -1) {
                Iterator<TextEntry> iterator = entries.iterator();
                while (iterator.hasNext()) {
                    TextEntry entry = iterator.next();
                    if (entry.index == focusedIndex) {
                        entry.restoreFocus();
                        break;
                    }
                }
            }
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup row, int position) {
            // Here position is the view type, a layout id, so each layout gets its own setup. The
            // add buttons call the screen's onClick.
            View view = inflateOnly(position, row);
            if (position == R.layout.ios_row_tts_state_text_add_buttons) {
                view.findViewById(R.id.add_left).setOnClickListener(TtsTextScreen.this);
                view.findViewById(R.id.add_right).setOnClickListener(TtsTextScreen.this);
                setTouchFeedback(view, R.id.add_left, R.id.add_right);
            } else if (position == R.layout.ios_row_tts_state_text_textfield_layouts) {
                setRowCorners(view, 3);
            } else if (position == R.layout.ios_row_label_text_action_corner_top) {
                setRowCornersAuto(view, position);
            }
            return new CollapsibleViewHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            if (position == labelIndex) {
                return R.layout.ios_row_label_text_action_corner_top;
            }
            if (position == addButtonsIndex) {
                return R.layout.ios_row_tts_state_text_add_buttons;
            }
            if (position == fieldsIndex) {
                return R.layout.ios_row_tts_state_text_textfield_layouts;
            }
            return R.layout.ios_row_space;
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }
    }

    /**
     * Has two rows: a label and a preview line that speaks its text when tapped.
     */
    private class PreviewAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
        private int rowCount = 0;
        private final int labelIndex = rowCount++;
        private final int previewIndex = rowCount++;
        private final Drawable icon;

        private PreviewAdapter() {
            icon = getIconDrawable(17762008);
        }

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
            try {
                View row = holder.itemView;
                // The row's view id is set to its position, so onClick can recognise the preview
                // row.
                row.setId(position);
                row.setAlpha((enabled && textVisible) ? 1.0f : 0.0f);
                if (enabled) {
                    if (position == labelIndex) {
                        setLabelText(row, R.string.example);
                    } else if (position == previewIndex) {
                        StringBuilder buffer = new StringBuilder();
                        // The count put in place of each placeholder is reps, or sets when
                        // showCount is false, and it is raised to 1 if it is not positive. With
                        // reps 10, "Go" and "^" give "Go 10"; with reps 0 they give "Go 1".
                        int total = showCount ? reps : sets;
                        if (total <= 0) {
                            total = 1;
                        }
                        for (TextEntry entry : entries) {
                            if (entry.skipped) {
                                buffer.append(total);
                            } else {
                                buffer.append(entry.text);
                            }
                            buffer.append(" ");
                        }
                        // Kept so that a tap can speak it. It is set only when the preview row is
                        // bound while speech is enabled.
                        previewText = buffer.toString().trim();
                        setLabelIcon(row, previewText, icon);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup row, int position) {
            View view = inflateClickable(position, row, this);
            setRowCornersAuto(view, position);
            if (position == R.layout.ios_row_label_text_action_bottom) {
                setTouchFeedbackAll(view);
            }
            return new CollapsibleViewHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            if (position == labelIndex) {
                return R.layout.ios_row_desc_small_corner_top;
            }
            if (position == previewIndex) {
                return R.layout.ios_row_label_text_action_bottom;
            }
            return R.layout.ios_row_space;
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        @Override
        public void onClick(View view) {
            try {
                if (view.getId() == previewIndex) {
                    TextSpeaker.speakNow(previewText);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Holds one spoken piece: its text, whether it is the count placeholder, and an index that
     * stays with the entry as entries are inserted. As a text watcher, it copies each edit of its
     * field into text.
     */
    private class TextEntry implements TextWatcher {
        /**
         * Set by buildRows. Stays null until the fields are built.
         */
        TextInputEditText input;
        String text;
        boolean skipped;
        private int index;
        private int cursor = 0;

        public TextEntry(int index) {
            this.index = index;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s != null) {
                text = s.toString();
            }
        }

        /**
         * The value is trimmed before the placeholder check, so " ^ " counts as a placeholder.
         */
        public void setValue(String value) {
            text = value.trim();
            // "^" marks the place of the count
            skipped = text.equals("^");
        }

        /**
         * Stores the cursor position whether or not the field has focus, and returns whether it
         * has focus. Returns false when there is no field or an error is logged.
         */
        public final boolean captureFocus() {
            try {
                if (input != null) {
                    cursor = Selection.getSelectionStart(input.getText());
                    return input.hasFocus();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return false;
        }

        /**
         * Requests focus, then puts the cursor back at the position stored by captureFocus.
         */
        public final void restoreFocus() {
            try {
                if (input != null) {
                    input.requestFocus();
                    Selection.setSelection(input.getText(), cursor);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }
}
