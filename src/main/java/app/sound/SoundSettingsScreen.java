/*
 * Shows and edits the start and end sound settings of the current default profile as a
 * RecyclerView list. onClose lays the screen out and reads the profile through refreshSounds.
 * buildRows then chains a title row, a profile switch and a help row with one ItemAdapter per step
 * and a HeaderAdapter for step 9. Both inner adapters read the shared profileIndex when binding
 * and open IntervalSettingsScreen on tap, while events from other screens trigger restyling or
 * rebinding. Profile 0 has its settings forced off and its values hidden, and its ItemAdapter rows
 * ignore taps.
 */
package app.sound;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.rows.ActionRowAdapter;
import app.rows.DescRowAdapter;
import app.rows.TitleActionsAdapter;
import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

public class SoundSettingsScreen extends BaseScreen{
  private final BaseScreen parent;
  private final String title = formatString(R.string.x_profile, getString2(R.string.sound));
  private final HeaderAdapter headerAdapter = new HeaderAdapter();
  private final List<ItemAdapter> itemAdapters = new ArrayList<>();
  private final TitleActionsAdapter titleRow;
  private final ActionRowAdapter soundSwitch;
  private final DescRowAdapter helpRow;
  /**
   * Read from getDefaultId in refreshSounds; 0 marks the profile whose settings are reset and
   * whose values are hidden.
   */
  private int profileIndex;
  /**
   * Original label color, read once from the first styled label; 0 means it has not been read yet.
   */
  private int labelColor;

  public SoundSettingsScreen(BaseScreen parent){
    screenTag = 17557151;
    this.parent = parent;
    titleRow =  new TitleActionsAdapter(title,null);
    String msg = formatStringPair(R.string.change_apply_to_same_x_y, title, getString2(R.string.sound));
    helpRow =  new DescRowAdapter(1,2, msg,0);
    soundSwitch = new ActionRowAdapter(null,this,R.id.sound);
    soundSwitch.withStyle(3);
    soundSwitch.setBindListener(this);
    soundSwitch.setDecorated(true);

    setPreviousScreen(parent, this);
  }

  private void buildRows(){
    listAdapter = new androidx.recyclerview.widget.ConcatAdapter();
    addBlankRow();
    addRow(titleRow);
    addRow(soundSwitch);
    addRow(helpRow);
    // Steps are shown in this order, not numerically, so the third group lists step 1. Each
    // ItemAdapter adds four rows, so the six groups give 24 rows before the header.
    int[] order = new int[]{
            0,4,1,2,5,6
    };
    for (int i=0;i<order.length;i++){
      int type=order[i];
      ItemAdapter adapter = new ItemAdapter(type);
      itemAdapters.add(adapter);
      addRow(adapter);
    }
    addRow(headerAdapter);
    recyclerView.setAdapter(listAdapter);
  }

  private void resetSoundDefaults(){
    try{
      // These are the same steps as the list plus step 9 from HeaderAdapter. Both calls write
      // false, once with each boolean, matching the start/end flag that isSetUsed reads.
      int[] defs = new int[]{
        0,4,1,2,5,6,9
      };
      for (int i=0;i<defs.length;i++) {
        int index = defs[i];
        QuarotiaDatabase.setNotes(profileIndex, index, true, false);
        QuarotiaDatabase.setNotes(profileIndex, index, false, false);
      }
    }catch(Exception e){
      ErrorLogger.log(e);
    }
  }

  private void refreshSounds(boolean updateAdapter){
    profileIndex = QuarotiaDatabase.getDefaultId();
    String option = QuarotiaDatabase.getTimerName(profileIndex);

    String msg =formatStringPair(R.string.change_apply_to_same_x_y, title+" [" + option + "] ",getString2(R.string.sound));
    helpRow.updateText(msg,false);
    soundSwitch.setLabel(option);

    // Profile 0 is forced back to all-off every time it is refreshed, so any values stored for it
    // are overwritten.
    if (profileIndex==0){
      resetSoundDefaults();
    }
    // onClose passes false because the rows are built right after; events pass true to rebind
    // every step group.
    if (updateAdapter) {
      for (ItemAdapter itemAdapter : itemAdapters) {
        itemAdapter.notifyDataSetChanged();
      }
    }
  }

  private class ItemAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
    private final String labelText;
    /**
     * Positions within one group: 0 is the step label, 1 the start value, 2 the end value, and 3
     * or any other position a spacer row.
     */
    private final int labelType = 0, soundType = 1, statusType = 2;

    private final int index;
    public ItemAdapter(int index){
      this.labelText = QuarotiaDatabase.getStepName(index);
      this.index=index;
    }

    @Override
    public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view;
      // viewType is the layout id returned by getItemViewType, so it is inflated directly; only
      // the value rows get touch handling with this adapter as listener.
      if (viewType==R.layout.ios_row_space){
        view = inflateOnly(viewType, parent);
      }else {

        if (viewType == R.layout.ios_row_label_action) {
          view = inflateOnly(viewType, parent);
          setRowCorners(view, 2);
        } else {
          view = inflateRowWithTouch(viewType, parent, this, true);
          // The end row uses a corner container and fills it with the same sound-item layout that
          // the start row inflates directly.
          if (viewType == R.layout.ios_row_corner_container) {
            fillRow(view, R.layout.ios_row_sound_item,3);
          }
        }
      }
      return new CollapsibleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
      try {
        View view = holder.itemView;
        // The position becomes the view id so onClick can tell which row was tapped. Ids repeat
        // across groups, which works because each group has its own listener.
        view.setId(position);
        if (position == labelType) {
          setRowLabelAction(view, labelText, false);
        } else if (position == soundType) {
          boolean on = QuarotiaDatabase.isSetUsed(profileIndex,index,true);
          boolean visible = profileIndex > 0;
          setLabelTextVisible(view, R.string.status_start, getOnOffText(on), visible);
          // Step 0 has no start row: it is hidden, and the return skips the setShown(true) below.
          if (index==0){
            holder.setShown(false);
          }
          return;
        } else if (position==statusType){
          boolean on = QuarotiaDatabase.isSetUsed(profileIndex,index,false);
          boolean visible = profileIndex > 0;
          setLabelTextVisible(view, R.string.status_end, getOnOffText(on), visible);
        } else {
          // The spacer row needs no binding.
          return;
        }
        holder.setShown(true);
      }catch(Exception e){
        ErrorLogger.log(e);
      }
    }

    @Override public int getItemCount() { return 4; }

    @Override
    public int getItemViewType(int position) {
      if (position==labelType){
        return R.layout.ios_row_label_action;
      }else if (position==soundType){
        return R.layout.ios_row_sound_item;
      }else if (position==statusType){
        return R.layout.ios_row_corner_container;
      }
      return R.layout.ios_row_space;
    }

    @Override
    public void onClick(View v) {
      try {
        if (profileIndex > 0){
          int id = v.getId();
          // Only the start and end rows open the editor; the boolean tells IntervalSettingsScreen
          // which of the two to edit.
          if (id == soundType || id == statusType) {
            new IntervalSettingsScreen(SoundSettingsScreen.this, profileIndex, index, id == soundType).onClose();
          }
        }
      }catch(Exception e){
        ErrorLogger.log(e);
      }
    }
  }

  private class HeaderAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener{
    /**
     * Row 0 shows step 9's start setting; row 1 is a spacer.
     */
    private final int kind = 0;

    @Override
    public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = inflateClickable(viewType,  parent, this);
      if (viewType==R.layout.ios_row_label_text_action){
        setRowCorners(view, 1);
      }
      return new CollapsibleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
      try {
        View row = holder.itemView;
        if (position == kind) {
          row.setId(position);
          String stepName = QuarotiaDatabase.getStepName(9);
          String value =  BaseScreen.getOnOffText(QuarotiaDatabase.isSetUsed(profileIndex,9,true));
          setRowLabelTextAction(row, stepName, value, true);
        }
      }catch(Exception e){
        ErrorLogger.log(e);
      }
    }

    @Override public int getItemCount() { return 2; }

    @Override
    public int getItemViewType(int position) {
      if (position == kind) {
        return R.layout.ios_row_label_text_action;
      }
      return R.layout.ios_row_space;
    }

    @Override
    public void onClick(View v) {
      try {
        if (v.getId() == kind) {
          // Unlike ItemAdapter, this opens the editor without checking profileIndex.
          new IntervalSettingsScreen(SoundSettingsScreen.this, profileIndex, 9,true).onClose();
        }
      }catch(Exception e){
        ErrorLogger.log(e);
      }
    }
  }
  private void styleLabel(View row){
    try {
      TextView label = (TextView) row.findViewById(R.id.label);
      // The first label's color is saved before any profile-0 styling replaces it, so later
      // profiles can restore it.
      if (labelColor==0){
        labelColor = BaseScreen.getTextColorOf(label);
      }
      if (profileIndex > 0){
        label.setBackground(null);
        label.setTextColor(labelColor);
      }else {
        // Profile 0 is marked with a red rounded badge and white text.
        label.setBackground(makeRoundedBackground( 0xffff3b30, 0.0f, 0, 5.0f));
        label.setTextColor(0xffffffff);
      }

    }catch(Exception e){
      ErrorLogger.log(e);
    }
  }

  @Override
  public void onEvent(int eventId, Object... param) {
    try {
      if (eventId == 33138092) {
        styleLabel((View) param[0]);		//bind
      } else if (eventId == 17725668) {
        // refresh only the rows of the edited step
        int edited = (Integer) param[0];
        for (ItemAdapter i : itemAdapters) {
          // The loop stops at the first group whose step matches the edited one; a step with no
          // group, such as 9, rebinds nothing here.
          if (i.index == edited) {
            i.notifyDataSetChanged();
            break;
          }
        }
      } else if (eventId == 17559459) {
        refreshSounds(true);
      }
    }catch(Exception e){
      ErrorLogger.log(e);
    }
  }

  @Override
  public void onClose() {
    rootView =  showLayout(R.layout.ios_generic_layout);
    if (rootView!=null) {
      setNavigationTitleBack(this, getString2(R.string.sound), QuarotiaDatabase.getNameSetting());
      setCenterBarColor(rootView, QuarotiaDatabase.getCurrentIndex());
      refreshSounds(false);
      // Recycler setup comes before buildRows, which attaches the adapter chain to recyclerView.
      setupRecycler();
      buildRows();
    }else{
      clearReturnScreen(parent);
    }
  }

  @Override
  public void onClick(View v) {
    try {
      int id = v.getId();
      if (id == R.id.ok || id == R.id.navigation_bar_title_back) {
        parent.onEvent(30450388);
        onClose();
      } else if (id == R.id.sound) {
        // The switch row, registered with id R.id.sound in the constructor, opens
        // ValuePickerScreen for the current profile.
        new ValuePickerScreen(this, profileIndex).onClose();
      }
    }catch(Exception e){
      ErrorLogger.log(e);
    }
  }
}
