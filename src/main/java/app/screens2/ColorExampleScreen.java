/*
 * Lets the user pick a background color for the step at one position, previews it on an example
 * row, and derives the text color drawn on that row. onClose shows the layout and calls
 * attachScreen, which loads the stored colors, before it builds the rows and the preview.
 * runInBackground then leads to onBackgroundWork, which builds the picker rows and posts this
 * screen so run() refreshes the list on the main thread. Picker events reach onEvent and change
 * the shared fields selectedColor, selectedIndex, useDefault and textColor. Each change is saved
 * to QuarotiaDatabase under a key, the position and prefs, and then the preview is redrawn.
 */
package app.screens2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.util.ArrayList;
import java.util.List;

import workout.ui.ColorItem;
import workout.ui.ColorPalette;
import workout.ui.ColorPresenter;

public class ColorExampleScreen extends BaseScreen implements Runnable {

    /**
     * selectedColor is the background color. selectedIndex holds a text color value, where 0 means
     * the default derived from the background. prefs is the index read from QuarotiaDatabase at
     * construction and goes into every read and write.
     */
    private int selectedIndex, selectedColor, textColor, prefs;
    private List<ColorItem> colorListeners;
    private ImageView checkIcon;
    private View rowView;
    private boolean useDefault;
    private TextView labelView;
    /**
     * Only defaultColor takes the 0xff1976d2 initializer; the other finals are assigned in the
     * initializer block or the constructor. applyColor uses defaultColor as the text color when
     * white is picked, and loadColor uses it when nothing is stored.
     */
    private final int position, keyColorPref,
            keyBrightnessPref, keyTextColorPref,
            keyDefaultPref, defaultColor
            = 0xff1976d2;
    private int styleA, styleB;
    private int[] labelIds;
    private final ColorPresenter colorPicker;
    private final BaseScreen parentScreen;



    {
        // Fixed keys under which QuarotiaDatabase stores the background, the text color choice,
        // the derived text color and the default flag for this screen.
        keyColorPref = 28141781;
        keyBrightnessPref = 28235807;
        keyTextColorPref = 28361111;
        keyDefaultPref = 28236285;
        selectedColor =0;
        textColor=0;
        selectedIndex=0;
        // Starts as an empty list so that setSelected can loop safely before onBackgroundWork
        // replaces it with the created color items.
        colorListeners = new ArrayList<>();
        useDefault=false;
        styleA=0;
        styleB=0;
    }

    /**
     * styleA and styleB feed getStartLabel. They stay 0 unless isSoundOn is true, in which case
     * both become 1, except that position 6 keeps styleB at 0.
     */
    public ColorExampleScreen(BaseScreen parent, int pos) {
        parentScreen = parent;
        prefs = QuarotiaDatabase.getCurrentIndex();
        position = pos;
        screenTag = 21457969;
        // These are the views whose text color refreshPreview sets from currentColor().
        setLabelIds(R.id.label, com.google.android.gms.auth.api.R.id.text);

        colorPicker = new ColorPresenter(this, ColorPalette.getPickerColors());

        if(QuarotiaDatabase.isSoundOn()){
            styleA=1;
            styleB=1;
            if(pos==6){
                styleB=0;
            }
        }
    }


    /**
     * Gives two entries: white first, which applyColor turns into defaultColor, and then the phase
     * color stored for this position.
     */
    private int[] pickerColors(){
        return new int[]{
                0xffffffff, //keep default(the first item)
                QuarotiaDatabase.getPhaseColor(position)
        };
    }

    /**
     * Picks the advanced or basic layout from isSoundOn, labels the row with the step name and
     * fills the text with the start label built from styleA and styleB.
     */
    private View inflateExample(ViewGroup topContainer){
        boolean advanced = QuarotiaDatabase.isSoundOn();
        int layoutId= advanced ? R.layout.ios_color_example_advanced
                : R.layout.ios_color_example_basic;
        View view= inflateLabelRow(layoutId, topContainer,
                QuarotiaDatabase.getStepName(position));
        setTextString(view, com.google.android.gms.auth.api.R.id.text,
                QuarotiaDatabase.getStartLabel(position, styleA, styleB, advanced));
        return view;
    }


    /**
     * Loads the stored state before onClose draws anything, so that buildRows and refreshPreview
     * see the saved colors.
     */
    private void attachScreen(){
        setPreviousScreen(parentScreen, this);
        loadColor();
    }

    /**
     * onEvent has already called setSelected, so selectedColor equals newColor here. When
     * useDefault is set, the derived default is stored again so that it follows the new
     * background. For example, picking 0xffffffff stores textColor 0xff1976d2; any other color
     * stores getColorOrDefault of that color.
     */
    private void applyColor(int newColor){
        try{
            QuarotiaDatabase.saveRest(keyColorPref,position,prefs,newColor);
            if(useDefault){
                QuarotiaDatabase.saveRest(keyBrightnessPref,position,prefs,
                        QuarotiaDatabase.getColorOrDefault(selectedColor));
            }
            textColor= newColor==0xffffffff ? defaultColor :
                    QuarotiaDatabase.getColorOrDefault(newColor);
            QuarotiaDatabase.saveRest(keyTextColorPref,position,prefs,textColor);
            refreshPreview();
        }catch(Exception e){
            ErrorLogger.log(e);
        }
    }

    /**
     * A value of 0 turns on the default: selectedIndex gets the color derived from the background
     * and useDefault becomes true. Any other value is kept as an explicit text color. Because a
     * nonzero value is stored even in the default case, loadColor relies on the saved flag to
     * restore useDefault.
     */
    private void applyDefaultToggle(int newColor){
        try{
            selectedIndex=newColor;
            if(newColor==0){
                selectedIndex= QuarotiaDatabase.getColorOrDefault(selectedColor);
                useDefault=true;
            }else{
                useDefault=false;
            }

            QuarotiaDatabase.saveRestSetting(keyDefaultPref,keyColorPref,
                    position,prefs,useDefault);
            QuarotiaDatabase.saveRest(keyBrightnessPref,position,prefs,selectedIndex);
            refreshPreview();
        }catch(Exception e){
            ErrorLogger.log(e);
        }
    }

    private void setLabelIds(int... ids){
        labelIds=ids;
    }

    /**
     * The background goes through setSelected so the color items get marked. A missing text color
     * entry counts as 0, which means the default.
     */
    private void loadColor(){
        setSelected(QuarotiaDatabase.getColor(keyColorPref, position, prefs));
        selectedIndex = QuarotiaDatabase.hasEntry(keyBrightnessPref,position) ?
                QuarotiaDatabase.getColor(keyBrightnessPref, position, prefs) : 0;

        // a selected value of zero always means the default
        if(selectedIndex==0){
            useDefault = true;
        }
        else{
            useDefault= QuarotiaDatabase.isSlotActive(keyDefaultPref,
                    keyColorPref,position,true);
        }

        // keep default selected when useDefault is true
        if(useDefault){
            selectedIndex = 0;
        }
        // The picker is marked with 0 whenever the default is in use.
        colorPicker.setSelectedColor(selectedIndex);

        textColor= QuarotiaDatabase.getIntSetting(keyTextColorPref,
                position,prefs,defaultColor);

    }

    /**
     * Adds a title spacer, a description row labelled example and main screen, the example preview
     * row and a closing spacer. A tap on the example row pulses the description label. An
     * exception is logged and stops the remaining rows.
     */
    private void buildRows(){
        try{
            ViewGroup topContainer = rootView.findViewById(R.id.top_container);
            inflateAndAdd(R.layout.ios_row_title_space,topContainer);
            View view = inflateRowWithLabel(R.layout.ios_row_small_desc, topContainer, R.string.example);
            setRowCorners(view, 2);
            labelView = view.findViewById(R.id.label);
            setTextString(view, R.id.label,
                    getString(R.string.example)+" - "+getString(R.string.main_screen));
            rowView=inflateExample(topContainer);
            if(rowView!=null){
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pulseText(labelView);
                    }
                });
            }
            inflateAndAdd(R.layout.ios_row_space,topContainer);
        }catch(Exception e){
            ErrorLogger.log(e);
        }
    }

    /**
     * Uses the color derived from the background when the default is in use or nothing is chosen;
     * otherwise selectedIndex is itself the color.
     */
    private int currentColor(){
        return useDefault==true || selectedIndex==0 ?
                QuarotiaDatabase.getColorOrDefault(selectedColor)
                : selectedIndex;
    }

    /**
     * Hides the previous check unless its view id equals selectedColor, gives an empty icon a
     * drawable, and shows the new check. The caller runs setSelected first, so selectedColor is
     * already the new color.
     */
    private void setCheckIcon(ImageView newCheckIcon){
        try{
            if(checkIcon!=null && checkIcon.getId()!=selectedColor){
                checkIcon.setVisibility(View.INVISIBLE);
            }

            checkIcon= newCheckIcon;
            if(checkIcon.getDrawable()==null){
                checkIcon.setImageDrawable(BaseScreen
                        .getIconDrawable(13834110));
            }
            checkIcon.setVisibility(View.VISIBLE);
        }catch(Exception e){
            ErrorLogger.log(e);
        }
    }

    /**
     * addNewColor is true only while no check icon has been set yet, as on the first load.
     */
    private void setSelected(int newColor){
        try{
            selectedColor=newColor;
            boolean addNewColor= checkIcon==null;
            if(colorListeners!=null){
                for(ColorItem ci : colorListeners){
                    ci.setSelectedColor(newColor, addNewColor);
                }
            }
        }catch(Exception e){
            ErrorLogger.log(e);
        }
    }



    /**
     * Does nothing until buildRows has created rowView.
     */
    private void refreshPreview(){
        try{
            if(rowView!=null){
                rowView.setBackgroundColor(selectedColor);
                if(labelIds!=null){
                    BaseScreen.setTextColorIds(currentColor(),
                            rowView, labelIds);
                }
            }
        }catch(Exception e){
            ErrorLogger.log(e);
        }
    }


    @Override
    public void onBackgroundWork(){
        try{
            // The rows go into a new adapter, which run() puts on the list on the main thread.
            listAdapter = new androidx.recyclerview.widget.ConcatAdapter();
            if(colorPicker!=null){
                colorPicker.addRows(listAdapter, true);
                addRow(null);
            }
            // The items start from selectedColor, which attachScreen loaded earlier in onClose, so
            // the stored color shows as chosen.
            colorListeners = ColorItem.createItems(this, listAdapter, selectedColor, true, true,
                    pickerColors(), ColorPalette.getBaseColors(), getString(R.string.background_color));

            reloadList(false);
            handler.post(this);
        }catch(Exception e){
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onEvent(int event,Object... params){
        try{
            // A color pick carries the color in params[0] and the check view in params[2]. Picking
            // the color that is already selected is ignored, so nothing is saved again.
            // setSelected has to run before applyColor because applyColor reads selectedColor.
            if(event==3543181){
                int newColor = (int)params[0];
                ImageView newCheckIcon = (ImageView)params[2];
                if(newColor!=selectedColor){
                    setSelected(newColor);
                    setCheckIcon(newCheckIcon);
                    applyColor(newColor);
                }
            }
            else if(event==3544545){
                // this event needs no action here
            }
            else if(event==4948218){
                // The default toggle passes the chosen text color in params[0], with 0 meaning the
                // default.
                int newColor = (int)params[0];
                applyDefaultToggle(newColor);
            }
        }catch(Exception e){
            ErrorLogger.log(e);
        }
    }


    @Override
    public void onClose(){
        // If no layout is returned, the screen clears its return path to the parent instead.
        // Otherwise state loads first, the preview is drawn once rowView exists, and the list is
        // filled in the background.
        if((rootView= showLayout(R.layout.ios_generic_layout_container_top))!=null){
            attachScreen();
            setupNavigationBar(this,
                    R.layout.ios_navigation_back_reset,
                    QuarotiaDatabase.getStepName(position),null);
            setCenterBarColor(rootView, prefs);
            buildRows();
            refreshPreview();
            setupRecyclerList(true);
            runInBackground();

        }else{
            clearReturnScreen(parentScreen);
        }
    }

    @Override
    public void onClick(View v){
        try{
            int id = v.getId();
            // Ok or back notifies the parent and then calls onClose.
            if(id==R.id.ok || id==R.id.navigation_bar_title_back){
                parentScreen.onEvent(21750860);
                onClose();
            }
            else if(id==R.id.action_delete){
                // Delete removes all three stored color values, reloads the fallbacks, redraws and
                // notifies the parent. The default flag under keyDefaultPref is not deleted.
                QuarotiaDatabase.deleteValue(keyColorPref, position, prefs);
                QuarotiaDatabase.deleteValue(keyBrightnessPref, position, prefs);
                QuarotiaDatabase.deleteValue(keyTextColorPref, position, prefs);
                loadColor();
                refreshPreview();
                parentScreen.onEvent(21750860);
            }
            else if(id==R.id.reset){
                showOkCancelForScreen(this);
            }
        }catch(Exception e){
            ErrorLogger.log(e);
        }
    }

    @Override
    public void run(){
        try{
            refreshAdapter();
        }catch(Exception e){
            ErrorLogger.log(e);
        }
    }

}
