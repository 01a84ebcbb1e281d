/*
 * Edits the timer reminder for one combination of workout type, rest type, position type and rest
 * flag. The constructor reads the current values from QuarotiaDatabase into fields, and
 * ReminderAdapter shows and changes them: an on/off switch, a seconds or minutes unit, and a
 * frequency of odd numbers, even numbers or every N. The frequency is written at once in the
 * adapter's onClick. The switch, unit and count are written only by saveSettings when ok or back
 * is pressed. The parent is told about changes with event 15445934.
 */
package app.screens2;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

public class ReminderSettingsScreen extends BaseScreen {

    /**
     * useSeconds picks seconds over minutes, frequencyMode is 1 for odd, 2 for even and 3 for
     * every N, and everyNCount is the N, which the stepper keeps at 1 or more.
     */
    private boolean useSeconds;
    private boolean enabled;
    private final BaseScreen parentScreen;
    private final ReminderAdapter adapter;
    private final int firstId;
    private final int secondId;
    private final int thirdId;
    private final boolean flagValue;
    private int frequencyMode;
    private int everyNCount;
    private final String title;

    {
        // These starting values are replaced by the reads in the constructor.
        adapter= new ReminderAdapter();
        useSeconds= true;
        enabled=false;
    }

    public ReminderSettingsScreen(BaseScreen parent,
                                  int workoutType,int restType,int positionType,
                                  boolean isRest,
                                  String name){
        screenTag = 20172350;
        parentScreen= parent;
        firstId = workoutType;
        secondId=restType;
        thirdId=positionType;
        flagValue = isRest;
        title = name;
        useSeconds= QuarotiaDatabase.isRestOn(workoutType,restType,positionType,isRest);
        enabled= QuarotiaDatabase.isTimerOn(workoutType,restType,positionType,isRest);
        everyNCount = QuarotiaDatabase.getFlagLevel(workoutType, restType,positionType,isRest);
        frequencyMode=QuarotiaDatabase.getSlotSetting(workoutType, restType,positionType,isRest);
        setPreviousScreen(parent, this);

    }

    /**
     * frequencyMode is not written here because the adapter saves it with setWorkSet as soon as it
     * changes.
     */
    private void saveSettings(){
        try{
            QuarotiaDatabase.saveTimerPair(firstId, secondId, thirdId, flagValue, enabled);
            QuarotiaDatabase.setSlotFlag(firstId, secondId, thirdId, flagValue, useSeconds);
            QuarotiaDatabase.setTimerWith(firstId, secondId, thirdId, flagValue, everyNCount);
            parentScreen.onEvent(15445934);
        }catch(Exception e){
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onClose(){
        // If no layout is returned, the screen clears its return path to the parent.
        if((rootView=showLayout(R.layout.ios_generic_layout))!=null){
            setNavigationTitleBack(this, QuarotiaDatabase.getStepName(firstId),null);
            setCenterBarColor(rootView,QuarotiaDatabase.getCurrentIndex());
            addBlankRow();
            addRow(adapter);
            reloadList(true);
        }
        else{
            clearReturnScreen(parentScreen);
        }
    }

    @Override
    public void onClick(View v){
        try{
            int id = v.getId();
            // Settings are saved before the screen is closed, so the parent sees the final values.
            if(id==R.id.ok || id==R.id.navigation_bar_title_back){
                saveSettings();
                onClose();
            }
        }
        catch(Exception e){
            ErrorLogger.log(e);
        }
    }


    /**
     * In declaration order the ids come out as switch 0, seconds 2, minutes 3, odd 5, even 6 and
     * stepper 7, with rowCount 8. Positions 1 and 4 are spacers.
     */
    private class ReminderAdapter extends RecyclerView.Adapter<CollapsibleViewHolder>
            implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {

        private int rowCount;
        private final Drawable checkedIcon, uncheckedIcon;
        private final int switchRowId =allocateRowId(0),
                secondsRowId=allocateRowId(1),
                minutesRowId=allocateRowId(0),
                oddRowId=allocateRowId(1),
                evenRowId=allocateRowId(0),
                stepperRowId = allocateRowId(0);

        {
            checkedIcon = getIconDrawable(13834110);
            uncheckedIcon = getIconDrawable(13834123);
        }

        // leaves dif blank rows before the returned position
        private int allocateRowId(int dif){
            int returning=rowCount+dif;
            rowCount=returning+1;
            return returning;
        }

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position){
            try{
                View row= holder.itemView;
                if(position==switchRowId){
                    return;
                }
                holder.setShown(enabled);
                if(position ==secondsRowId){
                    setTextResource(row, R.id.desc, R.string.time_unit);
                    setCheckRow(row,
                            useSeconds ? checkedIcon : uncheckedIcon,
                            getString(R.string.second));
                }
                else if(position==minutesRowId){
                    setCheckRow(row,
                            !useSeconds ? checkedIcon : uncheckedIcon,
                            getString(R.string.minute));
                }
                else if(position==oddRowId){
                    setTextResource(row,R.id.desc,R.string.reminder_frequency);
                    row.setId(position);
                    setCheckRow(row,
                            frequencyMode==1 ? checkedIcon : uncheckedIcon,
                            getString(R.string.odd_numbers));
                    return;
                }
                else if(position==evenRowId){
                    row.setId(position);
                    setCheckRow(row,
                            frequencyMode==2 ? checkedIcon : uncheckedIcon,
                            getString(R.string.even_numbers));
                    return;
                }
                else if(position==stepperRowId){
                    row.setId(position);
                    // With N greater than 1 the label is formatted with N, for example 5 gives the
                    // every-N-seconds string filled with "5" when useSeconds is set. At 1 the
                    // singular second or minute text is used.
                    setLabelOnly(row,
                            everyNCount>1 ?
                                    formatString(
                                            useSeconds ?
                                                    R.string.every_n_seconds :
                                                    R.string.every_n_minutes,
                                            everyNCount+""):
                                    getString(useSeconds ?
                                            R.string.every_1_second :
                                            R.string.every_1_minute));
                    setImageById(row,R.id.check,
                            frequencyMode==3 ? checkedIcon : uncheckedIcon );
                    return;
                }
                else{
                    return;
                }

                row.setId(position);
            }
            catch(Exception e){
                ErrorLogger.log(e);
            }
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is inflated with this adapter as its click listener. The switch starts from
            // enabled, and the stepper gets an empty label.
            View view = inflateClickable(viewType, parent, this);
            if(viewType==R.layout.ios_row_switch){
                setSwitchRowListener(view,
                        getString(R.string.time_reminder),
                        enabled,
                        this);
                setRowCorners(view, 1);
            }
            else if(viewType==R.layout.ios_row_select_label_bottom || viewType==R.layout.ios_row_desc_small_corner_top
                    || viewType==R.layout.ios_row_desc_select_label){
                setRowCornersAuto(view, viewType);
            }
            else if(viewType==R.layout.ios_row_select_label_stepper){
                setupStepperRow(view,"",this);
                setRowCorners(view, 3);
            }
            return new CollapsibleViewHolder(view);
        }

        @Override
        public int getItemCount(){
            return rowCount;
        }

        @Override
        public int getItemViewType(int position){
            if(position ==switchRowId){
                return R.layout.ios_row_switch;
            }
            else if(position==secondsRowId){
                return R.layout.ios_row_desc_select_label;
            }
            else if(position==minutesRowId){
                return R.layout.ios_row_select_label_bottom;
            }
            else if(position==oddRowId){
                return R.layout.ios_row_desc_select_label;
            }
            else if(position==evenRowId){
                return R.layout.ios_row_select_label;
            }
            else if(position==stepperRowId){
                return R.layout.ios_row_select_label_stepper;
            }
            return R.layout.ios_row_space;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
            try{
                // Only a real change is handled. notifyItemRangeChanged(1, 7) rebinds every row
                // after the switch so they show or hide. The value is saved later by saveSettings.
                if(isChecked!=enabled){
                    enabled=isChecked;
                    notifyItemRangeChanged(switchRowId+1,rowCount-1);
                    parentScreen.onEvent(15445934);
                }
            }catch(Exception e){
                ErrorLogger.log(e);
            }
        }

        @Override
        public void onClick(View v){
            try{
                boolean shouldSave=false;
                int id =  v.getId();
                // A unit change also rebinds the stepper because its label names the unit. It
                // returns before setWorkSet, so the unit is saved only by saveSettings.
                if(id==secondsRowId || id==minutesRowId){
                    useSeconds = id==secondsRowId;
                    notifyItemChanged(secondsRowId,"");
                    notifyItemChanged(minutesRowId,"");
                    notifyItemChanged(stepperRowId,"");
                    return;
                }
                else if(id==R.id.stepper_increase || id==R.id.stepper_decrease){
                    frequencyMode=3;
                    // The count drops to 0 from 1 and is clamped back to 1. Any stepper press also
                    // selects the every-N mode.
                    everyNCount+= id==R.id.stepper_increase ? 1 : -1;
                    if(everyNCount<=0){
                        everyNCount=1;
                    }
                    shouldSave=true;
                }
                else if(id==stepperRowId){
                    frequencyMode=3;
                    shouldSave=true;
                }
                else if(id==oddRowId || id==evenRowId){
                    frequencyMode = id==oddRowId ? 1 : 2;
                    shouldSave=true;
                }
                if(!shouldSave){
                    return;
                }
                // The mode is saved at once and the three frequency rows are rebound. With no
                // payload-aware bind in this adapter, RecyclerView does a full bind for each of
                // them.
                QuarotiaDatabase.setWorkSet(firstId,secondId,thirdId,flagValue,
                        frequencyMode);
                notifyItemChanged(oddRowId,"");
                notifyItemChanged(evenRowId,"");
                notifyItemChanged(stepperRowId,"");

            }
            catch(Exception e){
                ErrorLogger.log(e);
            }
        }
    }
}
