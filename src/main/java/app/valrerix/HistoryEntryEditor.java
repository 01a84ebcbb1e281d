/*
 * Runs an Android screen for creating or editing one workout history entry on a calendar day,
 * holding its title, icon, notes and duration in seconds. The screen's list is built from several
 * row adapters plus an inner adapter that shows a time summary row, a collapsible
 * hours/minutes/seconds picker, a spacer row and an icon row. Picker changes and click toggles in
 * the inner adapter write straight into the outer screen's fields, which the save path later
 * reads. For an existing entry the constructor loads stored values; onClose then builds the
 * layout, and saving goes through the static saveEntry, which writes every field under the same
 * date code and entry id.
 */
package app.valrerix;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.util.Calendar;

import app.calendar2.DailyDetailDatabase;
import app.editor.IconPicker;
import app.image.FieldStyle;
import app.image.KeyboardHelper;
import app.rows.ActionRowAdapter;
import app.rows.SpaceAdapter;
import app.rows.TextEditAdapter;
import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

/**
 * Holds the entry state that every row reads; run() shows the ok and cancel buttons only while
 * isEditing is true.
 */
public class HistoryEntryEditor  extends BaseScreen implements Runnable {
    /**
     * Serves four fixed rows and handles both their clicks and every picker value change, so all
     * edits to the duration and expanded state pass through this class.
     */
    private class EntryAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener, NumberPicker.OnValueChangeListener {
        private EntryAdapter() {
            // The itemCount initializer runs before this body, so counting starts at 0: the expand
            // row gets 0, time 1, switch 2 and icon 3, leaving itemCount at 4. Reordering these
            // lines reorders the rows.
            expandRowIndex = itemCount++;
            timeRowIndex = itemCount++;
            switchRowIndex = itemCount++;
            iconRowIndex = itemCount++;
            iconDrawable = getIconDrawable(13834151);
            // The arrow replaces the normal icon on the summary row while the picker is expanded.
            arrowDrawable = getIconDrawable(R.drawable.ios_action_down);
        }
        /**
         * Built with the outer screen and titleMessage, and handed to the text watcher of the
         * title edit layout in onCreateViewHolder.
         */
        private final FieldStyle textHelper = new FieldStyle(HistoryEntryEditor.this, titleMessage);
        private final int expandRowIndex, timeRowIndex, iconRowIndex, switchRowIndex;
        private int itemCount = 0;
        private final int unusedIndex = -1;
        private final Drawable iconDrawable, arrowDrawable;
        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
            try {
                View view = holder.itemView;
                if (position == unusedIndex) {
                    try {
                        TextInputEditText editText = view.findViewById(R.id.textInputEditText);
                        editText.setText(title != null ? title : "");
                        if (readOnly && !editText.hasFocus()) {
                            if (keyboardPending) {
                                keyboardPending = false;
                                BaseScreen.showKeyboardDelayed(editText);
                            } else {
                                editText.requestFocus();
                            }
                        }
                        if (focusPending) {
                            focusPending = false;
                            readOnly = false;
                            BaseScreen.hideKeyboardDelayed(editText);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                } else if (position == timeRowIndex) {
                    // A negative duration means the stored time could not be parsed, so the
                    // pickers keep whatever they showed. For 3725 s: hours 1, minutes 62 % 60 = 2,
                    // seconds 5. Hours are capped at 23 to stay inside the picker's 0..23 range,
                    // so 90000 s shows 23.
                    if (durationSeconds >= 0) {
                        ((NumberPicker) view.findViewById(R.id.hours)).setValue(Math.min(23, durationSeconds / 3600));
                        ((NumberPicker) view.findViewById(R.id.minutes)).setValue((durationSeconds / 60) % 60);
                        ((NumberPicker) view.findViewById(R.id.seconds)).setValue(durationSeconds % 60);
                    }
                    if(expanded) {
                        holder.setShownAnimated(true, animateScroll);
                        // scroll the opened time selector into view once it has expanded
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    recyclerView.setNestedScrollingEnabled(false);
                                    recyclerView.smoothScrollToPosition(timeRowIndex);
                                } catch (Exception e) {
                                    ErrorLogger.log(e);
                                }
                            }
                        }, 350L);
                    } else {
                        holder.setShownAnimated(false, animateScroll);
                    }
                    // The animation flag is used by a single bind of the time row and then
                    // cleared.
                    animateScroll = false;
                } else {
                    // Summary, spacer and icon rows are visible only in edit mode.
                    holder.setShownAnimated(isEditing,true);
                    // The row at switchRowIndex falls through to the ios_row_space layout in
                    // getItemViewType and serves as a spacer.
                    boolean changed = position == switchRowIndex;
                    if (position == expandRowIndex) {
                        // The view id is set to the adapter position so that onClick can tell the
                        // two clickable rows apart by id.
                        view.setId(position);
                        // The value column shows the formatted duration, or "-" when the duration
                        // is negative.
                        BaseScreen.setRowContent(view
                                , getString(R.string.time)
                                , durationSeconds >= 0 ? BaseScreen.formatTime(durationSeconds) : "-"
                                , expanded ? arrowDrawable : iconDrawable);
                    } else if (changed) {
                        // The spacer follows the picker's expanded state, so it disappears
                        // together with the picker.
                        holder.setShown(expanded);
                    } else if (position == iconRowIndex) {
                        view.setId(position);
                        // The corner style of the icon row changes with whether the picker above
                        // it is open.
                        BaseScreen.setRowCorners(view, expanded ? 1 : 3);
                        BaseScreen.setRowLabelIcon(view
                                , getString(R.string.icon), icon);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // getItemViewType returns layout resource ids, so the view type can be inflated
            // directly as a layout.
            View view = BaseScreen.inflateOnly(viewType,parent);
            try {
                if (viewType ==  R.layout.ios_row_title_edit) {
                    BaseScreen.addTextWatcher(view, R.id.textInputEditText, title, textHelper
                            , Gravity.END);
                } else if (viewType ==  R.layout.ios_row_time_selector) {
                    // Hours range over 0..23 and minutes and seconds over 0..59, and all three
                    // report to this adapter's onValueChange.
                    NumberPicker hoursAdapter = view.findViewById(R.id.hours);
                    hoursAdapter.setMaxValue(23);
                    hoursAdapter.setMinValue(0);
                    hoursAdapter.setOnValueChangedListener(this);
                    int[] ids = new int[] {R.id.minutes, R.id.seconds};
                    for (int i = 0, len = 2; i < len; i++) {
                        NumberPicker p = view.findViewById(ids[i]);
                        p.setMaxValue(59);
                        p.setMinValue(0);
                        p.setOnValueChangedListener(this);
                    }
                    BaseScreen.setRowCorners(view, 3);
                } else if (viewType ==  R.layout.ios_row_label_text_action) {
                    // Both action row layouts send their clicks to this adapter, which branches on
                    // the view id set during binding.
                    view.setOnClickListener(this);
                    BaseScreen.showSeparator(view);
                    BaseScreen.setTouchFeedback(view);
                } else if (viewType ==  R.layout.ios_row_label_icon_action) {
                    view.setOnClickListener(this);
                    BaseScreen.setRowCornersAuto(view, 3);
                    BaseScreen.setTouchFeedback(view);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return new CollapsibleViewHolder(view);
        }
        @Override
        public int getItemCount() {
            // Fixed at 4 once the constructor has run.
            return itemCount;
        }
        @Override
        public int getItemViewType(int index) {
            // The switch row, and any index not listed, gets the space layout.
            if(index == unusedIndex) {
                return R.layout.ios_row_title_edit;
            } else if(index == expandRowIndex) {
                return R.layout.ios_row_label_text_action;
            } else if(index == timeRowIndex) {
                return  R.layout.ios_row_time_selector;
            }   else if(index == iconRowIndex) {
                return  R.layout.ios_row_label_icon_action;
            }
            return R.layout.ios_row_space;
        }
        @Override
        public void onClick(View v) {
            try {
                int id = v.getId();
                // Toggling rebinds all four rows so the arrow, picker visibility, spacer and icon
                // row corners change together.
                if (id == expandRowIndex) {
                    expanded = !expanded;
                    notifyItemChanged(expandRowIndex);
                    notifyItemChanged(timeRowIndex);
                    notifyItemChanged(switchRowIndex);
                    notifyItemChanged(iconRowIndex);
                } else if (id == iconRowIndex) {
                    // onEvent handles IconPicker.ICON_PICKED_EVENT by storing args[0] as the icon
                    // and rebinding the rows.
                    new IconPicker(HistoryEntryEditor.this, icon, false).onClose();
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        @Override
        public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
            try {
                // The total is recomputed from all three pickers rather than only the one that
                // changed. The ids are ordered to match the scale 1, 60, 3600, so seconds 5,
                // minutes 2 and hours 1 give 5 + 120 + 3600 = 3725.
                int[] ids = new int[] {R.id.seconds, R.id.minutes, R.id.hours};
                int time = 0;
                for (int i = 0, len = 3, scale = 1; i < len; i++, scale *= 60) {
                    NumberPicker p = rootView.findViewById(ids[i]);
                    time += p.getValue() * scale;
                }
                HistoryEntryEditor.this.durationSeconds = time;
                // Only the summary row is rebound, leaving the pickers as the user set them.
                notifyItemChanged(expandRowIndex);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }
    /**
     * readOnly is kept as the inverse of isEditing by setEditing; the pending flags are one-shot
     * and are cleared when consumed.
     */
    private boolean readOnly,keyboardPending,focusPending;
    private final TextEditAdapter titleRow = new TextEditAdapter("", getString(R.string.title));
    private final EntryAdapter adapter = new EntryAdapter();
    private final ActionRowAdapter actionRow = new ActionRowAdapter(getString(R.string.edit), 3);
    private boolean animateScroll = false;
    /**
     * -1 marks a duration that could not be read from storage.
     */
    private int durationSeconds = 0;
    private String icon = "";
    private String title = "";
    private String notes = "";
    private final int titleMessage = 20452389;
    private final int notesMessage = 20452561;
    private boolean expanded = false;
    private boolean isEditing = true;
    private final KeyboardHelper keyboardHelper = new KeyboardHelper(this);
    /**
     * Receives an event each time the editor closes.
     */
    private final BaseScreen parent;
    private final Calendar date;
    private  final int entryId;
    private final boolean isNew;
    /**
     * programRow and timeRow are created only for new entries and are null otherwise.
     */
    private final ActionRowAdapter programRow;
    private final SpaceAdapter timeRow;
    /**
     * An entryId of -1 means a new entry; any other value selects a stored entry to load.
     */
    public HistoryEntryEditor(BaseScreen parent, Calendar date, int entryId) {
        screenTag = 20160906;
        this.parent = parent;
        this.date = date;
        this.entryId = entryId;
        isNew = entryId == -1;
        if(isNew) {
            // Clicking this row reports R.id.programs to this screen, whose onClick opens program
            // selection.
            programRow = new ActionRowAdapter(getString(R.string.exercise_programs)
                    , R.layout.ios_row_label_action
                    , this, R.id.programs, 1);
            timeRow = new SpaceAdapter();
        } else {
            programRow = null;
            timeRow = null;
            // stored title, icon, notes and total time of the entry
            title = QuarotiaDatabase.queryStringByKey(entryId, 7976282);
            icon = QuarotiaDatabase.queryStringByKey(entryId, 7976338);
            notes = QuarotiaDatabase.queryStringByKey(entryId, 8243058);
            // Falls back to -1 so that a missing or non-numeric stored time shows as "-".
            durationSeconds =  parseIntOr(QuarotiaDatabase.queryStringByKey(entryId, 7976324), -1);
        }
        // The title row starts end-aligned and not editable, holding the loaded title, or an empty
        // string for a new entry.
        titleRow.setText(title);
        titleRow.setEditable(false);
        titleRow.setEndAligned(true);
        setPreviousScreen(parent, this);
    }
    /**
     * Writes an entry only when legacyMode is set, using the name and icon settings, empty notes
     * and isManual false; a new id is generated because -1 is passed.
     */
    static public void addEntry(Calendar today, int timeSeconds) {
        if(QuarotiaDatabase.legacyMode) {
            try {
                saveEntry(today,-1, QuarotiaDatabase.getNameSetting(), timeSeconds, QuarotiaDatabase.getIcon(), "", false);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }
    /**
     * The keyboard helper is unregistered before onClose, which registers it again on the newly
     * shown layout; the parent is then notified.
     */
    private void closeEditor(boolean sendEvent) {
        try {
            BaseScreen.hideKeyboard(rootView.findViewById(R.id.textInputEditText));
            keyboardHelper.unregister();
            onClose();
            parent.onEvent(9255904);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    private void setEditing(boolean isNewAndVisible)  {
        // The assignment inside the condition sets isEditing, and readOnly becomes its inverse.
        if (isEditing = isNewAndVisible) {
            readOnly = false;
        } else {
            readOnly = true;
        }
        // programRow and timeRow are both either set or null, so one check covers both.
        if(programRow!= null) {
            programRow.updateChecked(isNewAndVisible, true);
            timeRow.setDividers(isNewAndVisible, true);
        }
        actionRow.updateChecked(isNewAndVisible, true);
        titleRow.addDigitsWithMode(isNewAndVisible, false, 100);
        titleRow.addDigits(readOnly ? 1 : -1, false, 1000);
        titleRow.setFocusRequested(readOnly);
        int[] ids = new int[] {
                adapter.expandRowIndex
        };
        for(int id : ids) {
            adapter.notifyItemChanged(id,"");
        }
        // Changing the mode collapses an open picker and rebinds the time and spacer rows so they
        // hide.
        if(expanded) {
            expanded = false;
            adapter.notifyItemChanged(adapter.timeRowIndex, "");
            adapter.notifyItemChanged(adapter.switchRowIndex, "");
        }
        adapter.notifyItemChanged(adapter.iconRowIndex, "");

        // The ok button appears only in edit mode, and the delete button's state follows readOnly.
        showIdsIf(isNewAndVisible, rootView, R.id.ok);
        setRightButton(this, readOnly, R.id.delete);
    }
    private void showKeyboard() {
        try {
            // Raised for the title row's bind code to act on and clear.
            focusPending = true;
            titleRow.setKeyboardShown(false);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    /**
     * In edit mode the title is taken from the title row. An empty title skips the save, but the
     * editor still closes; outside edit mode the click only asks for the keyboard.
     */
    private void onSaveClicked() {
        try {
            if(isEditing) {
                title = BaseScreen.nullToEmpty(titleRow.getText());
                if (!title.isEmpty()) {
                    saveEntry(date, entryId, title, durationSeconds, icon, notes,true);
                }
                closeEditor(true);
            } else {
                showKeyboard();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    /**
     * Saves each field as text under its own key, sharing one date code and entry id. The duration
     * is written as a decimal string, which the constructor reads back with parseIntOr.
     */
    static public void saveEntry(Calendar calendar, int entryId,String title, int durationSeconds, String icon, String notes, boolean isManual) {
        try {
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int date = calendar.get(Calendar.DATE);
            // Calendar.MONTH is zero-based, and it is passed to encodeDate and monthKey as it is.
            final int dateCode = BaseScreen.encodeDate(year, month, date);
            // A new entry gets a fresh id here, so every write below uses the same id.
            if(entryId == -1) {
                entryId = QuarotiaDatabase.currentTimeStamp(7934682);
            }
            QuarotiaDatabase.saveSetting2(7976282, dateCode, entryId, 7934682, BaseScreen.nullToEmpty(title));
            QuarotiaDatabase.saveSetting2(7976338, dateCode, entryId, 7934682, BaseScreen.nullToEmpty(icon));
            QuarotiaDatabase.saveSetting2(7976324, dateCode, entryId, 7934682, "" + durationSeconds);
            QuarotiaDatabase.saveSetting2(8243058, dateCode, entryId, 7934682, BaseScreen.nullToEmpty(notes));
            // Saves the calendar's exact time in milliseconds as a decimal string.
            QuarotiaDatabase.saveSetting2(20858748, dateCode, entryId, 7934682, "" + calendar.getTimeInMillis());
            // Indexes the entry under its year and month, with the day of the month as the value.
            QuarotiaDatabase.setValueInt(10879359, monthKey(year,month), entryId, 7934682, date);
            QuarotiaDatabase.saveCalendarNote(calendar, icon);
        } catch(Exception e) {
            ErrorLogger.log(e);
        }
    }
    @Override
    public final void onLayerHidden() {
        // Same unregister-then-rebuild order as closeEditor, but the parent is not notified.
        keyboardHelper.unregister();
        onClose();
    }
    @Override
    public void onEvent(int eventType, Object... args) {
        try {
            // Program selection event: args[0] is the program id, and -1 means nothing was chosen,
            // which leaves the entry unchanged. Otherwise the title, icon and duration (totals[0])
            // are copied from the program.
            if(eventType == 20477349) {
                int programId = (int) args[0];
                if(programId != -1) {
                    title = QuarotiaDatabase.getSettingText(programId);
                    icon = QuarotiaDatabase.getSettingBy(programId);
                    int[] totals = QuarotiaDatabase.getTotals(programId);
                    durationSeconds = totals[0];
                    titleRow.setText(title);
                    adapter.notifyDataSetChanged();
                }
            } else if(eventType == IconPicker.ICON_PICKED_EVENT) {
                icon = (String) args[0];
                adapter.notifyDataSetChanged();
            } else if(eventType == titleMessage) {
                // the title is read from the title row when saving
            } else if(eventType == 30748983) {
                // A non-negative args[0] switches to edit mode; a negative one switches to view
                // mode.
                setEditing((int)args[0] >= 0);
            } else if(eventType == notesMessage) {
                notes = (String) args[0];
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }
    @Override
    public void onClose() {
        // Rebuilds the whole screen on each call. Rows are added in this order: blank, program and
        // spacer (new entries only), action, title, then the entry adapter.
        rootView = showLayout(R.layout.ios_generic_layout);
        if (rootView != null) {
            keyboardHelper.register(rootView);
            setupNavigationTitle(this, R.layout.ios_navigation_back_delete, getString(isNew ? R.string.add : R.string.edit));
            setupRecyclerList(true);
            addBlankRow();

            if(isNew) {
                addRow(programRow);
                addRow(timeRow);
            }
            addRow(actionRow);
            addRow(titleRow);
            addRow(adapter);
            reloadList(true);
        } else {
            // When no layout could be shown, the parent's return screen is cleared.
            BaseScreen.clearReturnScreen(parent);
        }
    }
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Back and ok share one path, so leaving through back in edit mode saves the entry first.
        if(id == R.id.ok || id == R.id.navigation_bar_title_back) {
            onSaveClicked();
        } else if (id == R.id.action_delete) {
            try {
                // The stored calendar id is parsed with a fallback of -1, and the daily detail
                // delete is skipped when no id is found.
                long calId = BaseScreen.parseLongOr(QuarotiaDatabase.queryStringByKey(entryId, 10762002), -1L);
                if(calId != -1L) {
                    DailyDetailDatabase db = new DailyDetailDatabase(activity);
                    db.deleteEntryAndCheckDayEmpty(calId, date);
                    db.close();
                }
                // The entry's own data is deleted whether or not a calendar id was found.
                QuarotiaDatabase.deleteNotes(entryId);
                closeEditor(true);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        } else if(id == R.id.programs) {
            new ProgramSelectActivity(this, true).onClose();
        } else if(id == R.id.cancel) {
            closeEditor(false);
        } else if(id == R.id.keyboard) {
            showKeyboard();
        } else if(id == R.id.delete) {
            showDeleteSheetForScreen(this);
        }
    }
    @Override
    public void run() {
        try {
            showIdsIf(isEditing, rootView, R.id.ok, R.id.cancel);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
