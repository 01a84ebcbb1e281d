/*
 * Shows two lists of steps for the current theme. The first has one row per step, tinted with that
 * step's stored background, label and icon colors. The second has one row per step with a sample
 * progress bar in its stored bar color. Tapping a first-list row opens ColorExampleScreen for that
 * step, and tapping a second-list row opens ColorEditScreen. Results come back through onEvent,
 * which rebinds the matching adapter and then forwards event 28352390 to the parent. Each bound
 * view carries its position as its id, so the click handler can map it back to a step id.
 */
package app.screens2;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.ios.timer.ProgressView;
import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.rows.ActionRowAdapter;
import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

public class ColorsScreen extends BaseScreen {


    /**
     * The adapters are fields so onEvent can rebind them after a child screen changes colors.
     */
    private final ColorsAdapter colorsAdapter = new ColorsAdapter();
    private final ProgressAdapter progressAdapter = new ProgressAdapter();

    private final BaseScreen parent;
    /**
     * Fixed at construction and used for every color read in both adapters.
     */
    private final int theme = QuarotiaDatabase.getCurrentIndex();

    public ColorsScreen(BaseScreen parent) {
        super.screenTag = 28136200;
        this.parent = parent;
        BaseScreen.setPreviousScreen(parent, this);
    }//..............................................................................

    @Override
    public void onEvent(int i, Object ... values) {
        try{
            // 21750860 rebinds the color rows, and 28460422 (sent by ColorEditScreen) rebinds the
            // progress rows. Any other id rebinds nothing, but the parent is still notified.
            if(i == 21750860){
                colorsAdapter.notifyDataSetChanged();
            }else if(i == 28460422){
                progressAdapter.notifyDataSetChanged();
            }

            parent.onEvent(28352390);

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }//..............................................................................

    @Override
    public void onClose() {

        // A null root means the layout could not be shown; the return link to parent is then
        // cleared instead.
        rootView = showLayout(R.layout.ios_generic_layout);

        if(rootView != null) {

            setNavigationTitleBack(this,  getString2(R.string.colors), QuarotiaDatabase.getNameSetting());
            setCenterBarColor(rootView, QuarotiaDatabase.getCurrentIndex());

        // init recycler list with adapter----------
            setupRecyclerList(true);

        // build list-------------------------------
            addBlankRow();
            // List order: color rows, a gap, a workout header, progress rows, then a final gap;
            // each null adds a gap.
            addRow(colorsAdapter);
            addRow(null);
            addRow(new ActionRowAdapter(getString2(R.string.workout), 3));
            addRow(progressAdapter);
            addRow(null);

            refreshAdapter();

        }else clearReturnScreen(parent);
    }//..............................................................................

    @Override
    public void onClick(View view) {
        try{
            int id = view.getId();

            if(id == R.id.ok || id == R.id.navigation_bar_title_back){
                onClose();
            }
        }catch (Exception ex){
            ErrorLogger.log(ex);
        }
    }//..............................................................................


    private class ColorsAdapter  extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener{

        /**
         * Step ids for positions 0 to 4. Ids 3 and 4 are absent, so position 3 shows step 5 and
         * position 4 shows step 6.
         */
        private final int[] rowIds = {
                0,
                1,
                2,
                5,
                6

        };
        /**
         * Equals 4; only that row gets the rounded background.
         */
        private final int lastRow = rowIds.length -1;

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int pos) {
            try{
                View view = holder.itemView;
                // The position becomes the view id so onClick can read it back as an index into
                // rowIds.
                view.setId(pos);
                int id = rowIds[pos];

                setLabelAndDesc(view, QuarotiaDatabase.getStepName(id));

                // The first row paints only its bottom_layout child, rows 1 to 3 paint the whole
                // view, and row 4 gets a rounded background in corner style 3.
                int themeColor = QuarotiaDatabase.getColor(28141781, id, theme);
                if(pos < lastRow) {
                    if(pos == 0)setBackgroundColorById(view, R.id.bottom_layout, themeColor);
                    else view.setBackgroundColor(themeColor);
                }
                else setRoundedBackground(view, themeColor, 3);

                // Label color and icon tint each come from their own key, for the same step and
                // theme.
                int color = QuarotiaDatabase.getColor(28235807, id, theme);
                setTextColorIds(color, view, R.id.label);

                color = QuarotiaDatabase.getColor(28361111, id, theme);
                setImageTintIds(color, view, R.id.action);

            }catch (Exception ex){
                ErrorLogger.log(ex);
            }
        }//..........................................................................

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int layout) {

            // The view type is a layout id, so it is inflated directly. The top layout gets the
            // main-screen description and the bottom one rounded corners.
            View view = inflateRowWithTouch(layout, parent, this, true);

            if(layout == R.layout.ios_row_desc_label_action){
                setDescText(view, R.string.main_screen, null);
            }else if(layout == R.layout.ios_row_label_action_bottom){
                setRowCorners(view, 3);
            }

            return new CollapsibleViewHolder(view);
        }//........................................................................

        @Override
        public int getItemCount() {
            return rowIds.length;
        }//..........................................................................

        @Override
        public int getItemViewType(int pos) {

            // With five ids, position 0 is the described top row, position 4 the bottom row, and
            // positions 1 to 3 plain rows.
            if(pos == 0)return R.layout.ios_row_desc_label_action;
            if(pos == rowIds.length -1)return R.layout.ios_row_label_action_bottom;

            return R.layout.ios_row_label_action;
        }//..........................................................................

        @Override
        public void onClick(View view) {
            try{
                int pos = view.getId();

                // Turns the view id back into a step id; for example, view id 3 opens step 5.
                ColorExampleScreen screen = new ColorExampleScreen(ColorsScreen.this, rowIds[pos]);
                screen.onClose();

            } catch (Exception ex){
                ErrorLogger.log(ex);
            }
        }
    }//end class




    private class ProgressAdapter  extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener{

        /**
         * Same position-to-step table as ColorsAdapter, kept separately.
         */
        private final int[] rowIds = {
                0,
                1,
                2,
                5,
                6

        };
        private final int lastRow = rowIds.length -1;

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int pos) {
            try{
                View view = holder.itemView;
                view.setId(pos);
                int id = rowIds[pos];

                setTextString(view, R.id.label, QuarotiaDatabase.getStepName(id));
                setTextString(view, com.google.android.gms.auth.api.R.id.text, "7");

               ProgressView progress = (ProgressView) view.findViewById(R.id.progress);

                // Reads the key ColorEditScreen writes as colorKey, so an edit shows here once
                // event 28460422 rebinds the list.
                int color = QuarotiaDatabase.getColor(28437219, id, theme);
                progress.setBarColorWithInvalidate(color);
                // Fixed sample progress of 20*10 = 200 with text "7"; only the color varies
                // between rows.
                progress.setProgress(20*10);

                // Every row but the last shows a separator.
                setSeparatorVisible(view, pos < lastRow);

            } catch (Exception ex){
                ErrorLogger.log(ex);
            }
        }//..........................................................................

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int layout) {

            View view = inflateRowWithTouch(layout, parent, this, true);

            return new CollapsibleViewHolder(view);
        }//........................................................................

        @Override
        public int getItemCount() {
            return rowIds.length;
        }//..........................................................................

        @Override
        public int getItemViewType(int pos) {

            // All five rows share one layout, so there is a single view type.
            return R.layout.ios_color_circle_progress;
        }//..........................................................................

        @Override
        public void onClick(View view) {
            try{
                int pos = view.getId();

                // For example, view id 4 opens ColorEditScreen for step 6.
                ColorEditScreen screen = new ColorEditScreen(ColorsScreen.this, rowIds[pos]);
                screen.onClose();

            } catch (Exception ex){
                ErrorLogger.log(ex);
            }
        }
    }//end class

}
