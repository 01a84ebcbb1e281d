/*
 * Lets the user turn on a custom spoken text for one combination of work seconds, rest seconds,
 * rounds and sound, and edit that text. The constructor reads the on/off flag and the stored text
 * from QuarotiaDatabase and builds the switch and edit rows. onClose shows the layout and stacks
 * those rows with spacers and RowAdapter, whose example and speak rows are shown only while the
 * switch is on and the keyboard is hidden. Keyboard events swap the OK/back buttons for a keyboard
 * button. OK or back stores the flag and text, notifies the parent, and then runs the exit steps.
 */
package app.quarotia.settings;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import app.alert.TextSpeaker;
import app.image.KeyboardHelper;
import app.rows.SpaceAdapter;
import app.rows.SwitchAdapter;
import app.rows.TextEditAdapter;
import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

/**
 * Custom Quarotia settings
 */
public class CustomQuarotiaScreen extends BaseScreen implements CompoundButton.OnCheckedChangeListener {

    /**
     * These four values identify the setting; both saves in saveSettings are keyed by them, so
     * they stay fixed for the life of the screen.
     */
    private final int workSeconds;
    private final int restSeconds;
    private final int rounds;
    private final boolean sound;
    /**
     * True while the custom text is switched on; seeded from the database, changed only in
     * onCheckedChanged, saved by saveStep and read by RowAdapter to show or collapse its rows.
     */
    private       boolean isDefault;
    private final BaseScreen parentScreen;
    /**
     * label seeds the edit row; title goes to the navigation bar each time onClose builds the
     * layout.
     */
    private       String label;
    private       String title;

    private final SpaceAdapter titleSection = new SpaceAdapter();

    private  final SpaceAdapter footerSection = new SpaceAdapter();

    /**
     * Registered on rootView in onClose and unregistered in saveAndExit; keyboard open/close
     * reaches this screen as event 30748983 in onEvent.
     */
    private final KeyboardHelper keyboardHelper = new KeyboardHelper(this);

    private final TextEditAdapter editRow;
    private final SwitchAdapter customRow;

    /**
     * Supplies the two rows placed last in the list, the example label and the speak action.
     */
    private final RowAdapter rowAdapter = new RowAdapter();

    /**
     * Constructor
     *
     * @param screen  Return screen
     * @param work    Work in seconds
     * @param rest    Rest in seconds
     * @param num     Number of sets (rounds)
     * @param sound   Sound setting
     * @param title   Title
     */
    public CustomQuarotiaScreen(
            BaseScreen screen,
            int work,
            int rest,
            int num,
            boolean sound,
            String title
    )
    {
        // Tag that identifies this screen to BaseScreen.
        screenTag = 20172414;

        parentScreen = screen;
        workSeconds = work;
        restSeconds = rest;
        rounds = num;
        this.sound = sound;
        // The switch starts from the stored flag for this exact work/rest/rounds/sound
        // combination, and the edit row starts from the matching stored text.
        isDefault = QuarotiaDatabase.isHalfwayEnabled(work, rest, num, sound);
        this.label = QuarotiaDatabase.getStartText(work, rest, num, sound);
        this.title = title;
        String name = getString2(R.string.text);
        // The switch label joins two strings, e.g. "Text" and "Custom" give "Text (Custom)"; this
        // screen is its change listener.
        customRow = new SwitchAdapter(name + " (" + getString2(R.string.custom) + ")", isDefault, this,1);
        editRow = new TextEditAdapter(label, name);
        // With the option off, the edit row gets requestDeleteRefresh before it is first drawn.
        if(!isDefault) {
            // reset icon
            editRow.requestDeleteRefresh();
        }

        // Registers the parent as the screen to go back to.
        setPreviousScreen(screen,this);
    }

    /**
     * Save settings and return to parent screen
     */
    private void saveAndExit() {
        // Any step that throws is logged and the steps after it are skipped, so onClose does not
        // run if unregistering fails.
        try {
            keyboardHelper.unregister();
            editRow.setKeyboardShown(false);
            onClose();
        }
        catch(Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * True while the keyboard is hidden; set only by setEditing and read by RowAdapter when
     * binding.
     */
    private boolean editing = true;

    /**
     * Enable/disable row edits
     * @param enable true to enable row edits
     */
    private void setEditing(boolean enable) {
        try {
            // enable is true when the keyboard is hidden, so the edit row is told the keyboard is
            // not shown, and the rebind re-evaluates editing && isDefault for each RowAdapter row.
            editing = enable;

            editRow.setKeyboardShown(!enable);
            customRow.setIcons(enable, true);
            titleSection.setDividers(enable, true);
            footerSection.setDividers(enable, true);
            rowAdapter.notifyDataSetChanged();

            // OK and back are visible only with the keyboard hidden; the keyboard button only
            // while it is shown.
            showIdsIf(enable, rootView, R.id.ok, R.id.navigation_bar_title_back);
            showIdsIf(!enable, rootView, R.id.keyboard);
        }
        catch(Exception e){ ErrorLogger.log(e);}
    }

    /**
     * Save settings to database
     */
    private void saveSettings() {
        // The flag and the text are saved separately, both keyed by the same four values; the
        // parent is notified only after both writes so it reads the new values.
        QuarotiaDatabase.saveStep(workSeconds, restSeconds, rounds, sound, isDefault);
        QuarotiaDatabase.saveSetting(workSeconds, restSeconds, rounds, sound, nullToEmpty(editRow.getText()));

        parentScreen.onEvent(15754051);
    }

    @Override
    public final void onLayerHidden() {
        // Hiding the layer runs the exit steps without saveSettings; only OK and back store the
        // values.
        saveAndExit();
    }

    @Override
    public void onEvent(int id, Object...args) {
        // keyboard shown or hidden
        if(id == 30748983 ) {
            try {
                // show/hide buttons
                setEditing(keyboardHelper.isKeyboardHidden());
            }
            catch(Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    @Override
    public void onClose() {
        // A null rootView means the layout could not be shown, so the return screen is cleared and
        // no rows are built.
        rootView = showLayout(R.layout.ios_generic_layout);
        if(rootView == null) {
            clearReturnScreen(parentScreen);
        }
        else {
            // listen for keyboard open/close
            keyboardHelper.register(rootView);
            // set title
            setNavigationBarRight(this, null, title, R.id.keyboard);
            setCenterBarColor(rootView, QuarotiaDatabase.getCurrentIndex());
            // rows
            setupRecyclerList(true);
            // Row order is blank, switch, spacer, edit field, spacer, then RowAdapter's two rows.
            addBlankRow();
            addRow(customRow);
            addRow(titleSection);
            addRow(editRow);
            addRow(footerSection);

            addRow(rowAdapter);

            // draw rows
            refreshAdapter();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean newValue) {
        // ignore if nothing has changed
        if(newValue != isDefault) {
            isDefault = newValue;

            // The switch is set to match the new flag before the edit row and RowAdapter are
            // updated.
            customRow.setChecked(newValue, false);

            // enable/disable fields if needed
            editRow.setShowPrefix(newValue, true);
            // Rebinding makes the example and speak rows expand when the option turns on and
            // collapse when it turns off.
            rowAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // OK and back both save and then exit; the keyboard button only hides the keyboard,
            // and the keyboard event that follows restores the buttons.
            switch(view.getId()) {
                case R.id.ok:
                case R.id.navigation_bar_title_back:
                    saveSettings();
                    saveAndExit();
                    break;
                case R.id.keyboard:
                    editRow.setKeyboardShown(false);
                    break;
            }
        }
        catch(Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Row 1: Example
     * Row 2: Speak text
     */
    private class RowAdapter extends RecyclerView.Adapter<CollapsibleViewHolder>
            implements View.OnClickListener
    {
        /**
         * Icon drawn beside the text on the speak row.
         */
        private final Drawable accentIcon = getIconDrawable(17762008);


        /**
         * rowCount is incremented in the field initializers in declaration order, so exampleRow is
         * 0, actionRow is 1 and rowCount ends at 2.
         */
        private int rowCount;

        private final int
            exampleRow  = rowCount++,
            actionRow = rowCount++;

        @Override
        public int getItemCount() {
            return rowCount;
        }

        @Override
        public int getItemViewType(int position) {
            // The layout id doubles as the view type; any other position would get the space
            // layout.
            if(position == exampleRow) {
                return R.layout.ios_row_desc_small_corner_top;
            }
            else if(position == actionRow) {
                return R.layout.ios_row_label_text_action_bottom;
            }
            return R.layout.ios_row_space;
        }

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
            try {
                View row = holder.itemView;

                // The position is stored as the view id so onClick can tell the speak row apart.
                row.setId(position);

                // expand if enabled
                holder.setShown(editing && isDefault);

                // With the option off, no content is set and the rows stay collapsed.
                if(isDefault) {
                    if (position == exampleRow) {
                        setLabelText(row, R.string.example);
                    } else if (position == actionRow) {
                        // Shows the edit row's current text, so each rebind picks up the latest
                        // edit.
                        setLabelIcon(row, editRow.getText(), accentIcon);
                    }
                }
            }
            catch(Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Every row is inflated clickable with this adapter as its listener.
            View row = inflateClickable(viewType, viewGroup, this);

            // Only the speak row gets touch feedback; the example row is a plain label.
            if(viewType == R.layout.ios_row_label_text_action_bottom) {
                setTouchFeedbackAll(row);
            }

            setRowCornersAuto(row, viewType);

            return new CollapsibleViewHolder(row);
        }

        @Override
        public void onClick(View view) {
            try {
                // Only a tap on the speak row (id 1) speaks the edited text aloud.
                if(view.getId() == actionRow) {
                    // hear it
                    TextSpeaker.speakNow(editRow.getText());
                }
            }
            catch(Exception e) { ErrorLogger.log(e); }
        }
    }
}
