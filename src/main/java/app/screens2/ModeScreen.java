/*
 * Lets the user choose between standard and advanced mode. onClose shows the layout, sets the
 * navigation title and bar color, fills the list through buildModeList and closes the parent after
 * a delay. The mode list is a ChoiceAdapter followed by ModeAdapter, which holds fixed explanation
 * rows. A choice arrives as event 31830894 and is written with setCoolEnabled.
 */
package app.screens2;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.rows.ChoiceAdapter;
import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

public class ModeScreen extends BaseScreen{

    private final ModeAdapter adapter;
    private final BaseScreen parentScreen;
    private final ChoiceAdapter<Boolean> modeChooser;

    {
        // Instance initializers run before the constructor body, so both adapters exist before
        // screenTag and parentScreen are set.
        adapter= new ModeAdapter();
        modeChooser = new ChoiceAdapter<>
                (this,getString(R.string.mode), true, false);
    }

    public ModeScreen(BaseScreen parent){
        screenTag= 29078217;
        parentScreen= parent;
        keepOnBack=true;
    }

    /**
     * The checked item follows isSoundOn. Items are cleared first so that a repeated onClose, for
     * example from onLayerHidden, does not add duplicates.
     */
    private void buildModeList(){
        boolean isAdvanced  = QuarotiaDatabase.isSoundOn();
        modeChooser.clearItems();
        modeChooser.addItemRes(R.string.standard, !isAdvanced, false);
        modeChooser.addItemRes(R.string.advanced_new, isAdvanced, true);
        modeChooser.updateRange();
        addBlankRow();
        addRow(modeChooser);
        addRow(null);
        addRow(adapter);
        refreshAdapter();
    }

    @Override
    public final void onLayerHidden(){
        onClose();
    }

    @Override
    public void onEvent(int event,Object... params){
        if(event== 31830894){
            try{
                // The clicked item's value is cast to Boolean; a failed cast or a missing click is
                // caught and logged.
                QuarotiaDatabase.setCoolEnabled(
                        (Boolean) modeChooser.getLastClicked().getValue());
            }catch(Exception e){
                ErrorLogger.log(e);
            }
        }
    }

    @Override
    public void onClose(){
        // If no layout is returned, the workout screen is shown instead.
        if((rootView= showLayout(R.layout.ios_generic_layout))!=null){
            setNavigationTitleBack(this, null, QuarotiaDatabase.getNameSetting());
            setCenterBarColor(rootView,QuarotiaDatabase.getCurrentIndex());
            setupRecyclerList(true);
            buildModeList();
            closeScreenDelayed(parentScreen, true, true);
        }
        else{
            WorkoutScreen.showScreen();
        }
    }

    @Override
    public void onClick(View v){
        try{
            int id = v.getId();
            if(id==R.id.ok || id==R.id.navigation_bar_title_back){
                onClose();
            }
        }catch(Exception e){
            ErrorLogger.log(e);
        }
    }

    /**
     * Field initializers run in declaration order, so the ids come out as standard 0, areIdentical
     * 1, advanced 3 and canDiffer 4, with rowCount 5. Position 2 gets no id and falls through to a
     * spacer. Reordering these declarations changes the ids.
     */
    private static class ModeAdapter extends RecyclerView.Adapter<CollapsibleViewHolder>
            implements View.OnClickListener{

        private int rowCount;
        private final int standardRowId=allocateRowId(0),
                areIdenticalRowId=allocateRowId(0),
                advancedRowId=allocateRowId(1),
                canDifferRowId=allocateRowId(0);

        // leaves dif blank rows before the returned position
        private int allocateRowId(int dif){
            int returning=rowCount+dif;
            rowCount=returning+1;
            return returning;
        }

        /**
         * Builds one line per step position 3, 1, 2 and 5, in the form "[step name] desc", so the
         * result has four lines, each ending in a newline.
         */
        private String buildDescription(String desc){
            int[]chunkList={3,
                    1,
                    2,
                    5
            };

            StringBuilder builder = new StringBuilder();
            for(int chunk:chunkList){
                builder.append("[");
                builder.append(QuarotiaDatabase.getStepName(chunk));
                builder.append("]");
                builder.append(" ");
                builder.append(desc);
                builder.append("\n");
            }
            return builder.toString();
        }

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position){
            try{
                View row = holder.itemView;
                row.setId(position);

                if(position == standardRowId){
                    setLabelText(row,R.string.standard);
                }
                else if(position==advancedRowId){
                    setLabelText(row,R.string.advanced_new);
                }
                else if(position==areIdenticalRowId){
                    setLabelString(row,
                            buildDescription(getString(R.string.are_identical)));
                }
                else if(position==canDifferRowId){
                    setLabelString(row,
                            buildDescription(getString(R.string.can_be_different)));
                }
            }
            catch(Exception e){
                ErrorLogger.log(e);
            }
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view type is the layout resource from getItemViewType. Spacers get no corners,
            // and bottom description rows hide their separator.
            View view = inflateOnly(viewType,parent);
            if(viewType!=R.layout.ios_row_space){
                setRowCornersAuto(view,viewType);
                if(viewType==R.layout.ios_row_desc_small_corner_bottom){
                    applyVisibilityOf(View.INVISIBLE, view, R.id.separator);
                }
            }
            return new CollapsibleViewHolder(view);
        }

        @Override
        public int getItemCount(){
            return rowCount;
        }

        @Override
        public int getItemViewType(int position){
            if(position==standardRowId || position==advancedRowId){
                return R.layout.ios_row_desc_small_corner_top;
            }
            else if(position==areIdenticalRowId || position==canDifferRowId){
                return R.layout.ios_row_desc_small_corner_bottom;
            }

            return R.layout.ios_row_space;
        }

        @Override
        public void onClick(View v){

        }
    }
}
