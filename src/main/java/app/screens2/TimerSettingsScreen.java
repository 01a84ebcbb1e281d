/*
 * Shows settings for one timer slot, identified by mode, workSeconds, restSeconds and sound. A
 * switch turns the slot's options on or off, and below it the countdown, speech and reminder rows
 * are shown only while the switch is on. Toggling the switch saves the new state and rebinds every
 * row after the switch. Tapping a row opens the matching detail screen, and that screen's event
 * rebinds just that row through onEvent. The four slot values are fixed at construction and passed
 * unchanged to each database query and child screen.
 */
package app.screens2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.swipe.CollapsibleViewHolder;
import app.quarotia.settings.SpeechSettingsScreen;
import app.ui2.ErrorLogger;

public class TimerSettingsScreen extends BaseScreen{

    private final OptionsAdapter optionsAdapter = new OptionsAdapter();

    private final BaseScreen parent;

    private final int theme = QuarotiaDatabase.getCurrentIndex();
    private final int mode, workSeconds, restSeconds;
    private final boolean sound;
    /**
     * Starts from isPhaseEnabled for the slot. onCheckedChanged then updates and saves it, and
     * onBindViewHolder reads it to show or collapse rows.
     */
    private boolean switchOn;
    /**
     * Slot description handed to saveOptionFromSlot when the switch changes.
     */
    private final RowSelection settings;

    /**
     * Title passed to RestExcludeScreen and ReminderSettingsScreen.
     */
    private final String  settingsTitle = getString2(R.string.settings);

    /**
     * Only stores the slot and registers this screen after parent. Nothing is shown until onClose
     * is called.
     */
    public TimerSettingsScreen(final BaseScreen parent,
                               final int mode, final int workSeconds, final int restSeconds,  final boolean sound){
        super.screenTag = 20172280;

        this.parent = parent;
        this.mode = mode;
        this.workSeconds = workSeconds;
        this.restSeconds = restSeconds;
        this.sound = sound;

        this.switchOn =  QuarotiaDatabase.isPhaseEnabled(mode, workSeconds, restSeconds, sound);
        settings = new RowSelection(mode, workSeconds, restSeconds, sound);

        BaseScreen.setPreviousScreen(parent, this);
    }//..............................................................................

    /**
     * type becomes mode, set becomes workSeconds, cycle becomes restSeconds, and advanced becomes
     * sound.
     */
    public TimerSettingsScreen(final BaseScreen parent, RowSelection selection){
        this(parent, selection.type, selection.set, selection.cycle, selection.advanced);

    }//..............................................................................



    private void refresh(){


    }//........................................................................

    @Override
    public void onEvent(int i, Object ... values)  {

        try{
            OptionsAdapter m = optionsAdapter;

             // Each detail screen's event rebinds only its own row. Passing a payload asks
             // RecyclerView to rebind that row in place.
             if(i == 15355708){
                m.notifyItemChanged(m.countdownRow,  "");

            }else if(i == 15445934){
                m.notifyItemChanged(m.reminderRow,  "");

            }else if(i == 18934555){
                m.notifyItemChanged(m.speechRow,  "");

            }else if(i == 27744337){
                refresh();
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }//..............................................................................

    @Override
    public void onClose() {

        // If no layout can be shown, nothing is built and the return link to parent is cleared.
        rootView = showLayout(R.layout.ios_generic_layout);

        if(rootView != null) {

            setNavigationTitleBack(this,  null,  QuarotiaDatabase.getNameSetting());
            setCenterBarColor(rootView, QuarotiaDatabase.getCurrentIndex());

        // init recycler list with adapter----------
            setupRecyclerList(true);

        // build list-------------------------------

            addBlankRow();
            addRow(optionsAdapter);

            refreshAdapter();

        }else clearReturnScreen(parent);
    }//..............................................................................


    @Override
    public void onClick(View view) {
        try{
            final int id = view.getId();

            // The parent hears 15361149 before onClose runs.
            if(id == R.id.ok || id == R.id.navigation_bar_title_back){
                parent.onEvent(15361149);
                onClose();
            }else if(id == R.id.quarotia_timer_settings){

                // Only workSeconds from the slot is passed on, together with the settings title.
                RestExcludeScreen screen = new RestExcludeScreen(this, settingsTitle, workSeconds);
                screen.onClose();
            }

        }catch (Exception ex){
            ErrorLogger.log(ex);
        }
    }//..............................................................................


    private class OptionsAdapter  extends RecyclerView.Adapter<CollapsibleViewHolder>
            implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        /**
         * Position 1 has no named row, so it gets ios_row_space. onBindViewHolder still shows or
         * collapses it with the switch.
         */
        private final int switchRow=0, countdownRow=2, speechRow=3, reminderRow = 4;
        private final int rowCount = 5;

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int pos) {
            try{
                View row = holder.itemView ;

                // Every row except the switch follows switchOn. When it is off, the row is
                // collapsed and nothing else is bound.
                if(pos != switchRow){

                    if(switchOn){
                        holder.setShown(true);

                        // The id is the position, which onClick reads back. The switch row never
                        // gets one.
                        row.setId(pos);

                        if(pos == countdownRow){

                           // In countdown mode the row shows the stored time formatted. In
                           // stopwatch mode it shows an empty value.
                           final boolean countdown =  QuarotiaDatabase.isNotTimed(mode, workSeconds, restSeconds, sound);
                           final int label = countdown? R.string.timer_countdown : R.string.timer_stopwatch;
                           final String value = countdown? formatTime( QuarotiaDatabase.getSettingValue2(theme, mode, workSeconds, restSeconds, sound)) : "";
                           setRowLabelTextAction(row, getString2(label), value, true);

                        }else if(pos == speechRow){

                            boolean speech = QuarotiaDatabase.isNextOn(mode, workSeconds, restSeconds, sound);
                            setLabelTextVisible(row, R.string.text_to_speach, getOnOffText(speech), true);

                        }else if(pos == reminderRow){

                            boolean timer = QuarotiaDatabase.isTimerOn(mode, workSeconds, restSeconds, sound);

                            setLabelTextVisible(row, R.string.time_reminder, getOnOffText(timer), true);

                        }

                    }else holder.setShown(false);
                }

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }//..........................................................................



        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int layout) {

           View row = inflateClickable(layout, parent, this);


            if(layout == R.layout.ios_row_switch){// ios_row_switch
                // In modes 1 and 2 with sound set, the label adds restSeconds formatted as reps:
                // the step name, two spaces, then the value in brackets.
                final String label = sound && (mode == 1 || mode == 2)?
                                QuarotiaDatabase.getStepName( mode) + "  (" + QuarotiaDatabase.formatRepsNumber(restSeconds) + ")":
                               QuarotiaDatabase.getStepName( mode);

                setSwitchRowListener(row, label, switchOn,
                        this);

                    setRowCorners(row, 1);

            }else {

                 setTouchFeedbackAll(row);

             // The top row takes its corners from its layout id and shows a separator. The bottom
             // row uses corner style 3, and the middle row only shows a separator.
             if(layout == R.layout.ios_row_label_text_action_corner_top){ // ios_row_label_text_action_corner_top
                    setRowCornersAuto(row, layout);
                    showSeparator(row);
                }else if(layout == R.layout.ios_row_label_text_action_bottom){// ios_row_label_text_action_bottom

                    setRowCornersAuto(row, 3);

                }else if(layout == R.layout.ios_row_label_text_action){// ios_row_label_text_action

                    showSeparator(row);

                }
            }

            return new CollapsibleViewHolder(row);
        }//........................................................................

        @Override
        public int getItemCount() {

            return rowCount;
        }//..........................................................................

        @Override
        public int getItemViewType(int pos) {

            // Position 0 is the switch, 2 countdown, 3 speech, 4 reminder, and any other position,
            // which here is only 1, a space.
            if(pos == switchRow) return R.layout.ios_row_switch;
            if(pos == countdownRow) return R.layout.ios_row_label_text_action_corner_top;
            if(pos == speechRow) return R.layout.ios_row_label_text_action;
            if(pos == reminderRow) return R.layout.ios_row_label_text_action_bottom;

            return R.layout.ios_row_space;
        }//..........................................................................

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Only a real change of state saves and rebinds; a repeat of the current state does
            // nothing.
            if(isChecked != switchOn){

                switchOn = isChecked;

                QuarotiaDatabase.saveOptionFromSlot(settings, switchOn);

                // Starts at 1 with count rowCount-1 = 4, so positions 1 to 4 rebind and show or
                // collapse with the new state.
                notifyItemRangeChanged(1, rowCount-1);
            }

        }//..........................................................................

        @Override
        public void onClick(View view) {
            try{

               // The view id is the position set in onBindViewHolder. Ids that match no branch do
               // nothing.
               int pos = view.getId();

                if(pos == countdownRow) {

                    TimerSettingsScreen2 nextScreen = new TimerSettingsScreen2(TimerSettingsScreen.this,
                            mode, workSeconds, restSeconds, sound);
                    nextScreen.onClose();

                }else if(pos == reminderRow) {

                    ReminderSettingsScreen nextScreen = new ReminderSettingsScreen(TimerSettingsScreen.this,
                            mode, workSeconds, restSeconds, sound, settingsTitle);
                    nextScreen.onClose();

                }else if(pos == speechRow) {
                    SpeechSettingsScreen nextScreen = new SpeechSettingsScreen(TimerSettingsScreen.this,
                            mode, workSeconds, restSeconds, sound);
                    nextScreen.onClose();
                }

             } catch (Exception ex){
                ErrorLogger.log(ex);
            }
        }//.............................................................................

    }//end class



}//end class
