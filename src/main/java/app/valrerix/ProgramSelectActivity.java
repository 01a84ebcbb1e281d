/*
 * Shows a single-choice list of exercise programs and reports the choice to the parent screen when
 * confirmed. onClose shows the layout and starts background work. onBackgroundWork loads programs,
 * skips excluded ids, assembles a ConcatAdapter of a blank row, an optional none row, a header and
 * the program rows, then posts this object so run refreshes the list on the handler's thread.
 * Selection lives in selectedId and selectedPosition, shared by the none row and the program rows,
 * which notify each other so only one check shows.
 */
package app.valrerix;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.rows.ActionRowAdapter;
import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Select a program from the list of exercise programs, one can be selected.
 */
public class ProgramSelectActivity extends BaseScreen implements Runnable {
    
    /**
     * selectedId preselects a program by id and shows it checked on bind; showNoneRow adds the
     * none row; fitNavigationBar applies baseColor to the centre bar.
     */
    public ProgramSelectActivity(BaseScreen parent, int selectedId, boolean showNoneRow, boolean fitNavigationBar, int baseColor) {
        screenTag = 20171354;
        parentActivity = parent;
        this.selectedId = selectedId;
        this.showNoneRow = showNoneRow;
        this.fitNavigationBar = fitNavigationBar;
        this.baseColor = baseColor;
        setPreviousScreen(parent, this);
        sectionHeader.chooseOneOf(getString2(R.string.exercise_program));
    }
    
    /**
     * Starts with nothing selected and no none row; allowDeselect lets a second tap on the
     * selected program clear it.
     */
    public ProgramSelectActivity(BaseScreen parent, boolean allowDeselect) {
        this(parent, -1, false, false, -1);
        this.allowDeselect = allowDeselect;
    }
    private final ProgramListAdapter programAdapter = new ProgramListAdapter();
    private final List<ProgramItem> programItems = new ArrayList<ProgramItem>();
    /**
     * Row count captured at load, so the program adapter reports the size from the last load
     * rather than reading the list live.
     */
    private int loadCount;
    private final ActionRowAdapter sectionHeader = new ActionRowAdapter(R.layout.ios_row_desc_small_corner_top);
    private final NoneRowAdapter noneAdapter = new NoneRowAdapter ();
    /**
     * -1 means no program, and the none row shows checked whenever it holds -1.
     */
    private int selectedId = -1;
    /**
     * Index into programItems of the tapped program, or -1 when nothing was tapped since the last
     * clear.
     */
    private int selectedPosition = -1;
    private final Drawable checkedIcon = BaseScreen.getIconDrawable(13834110);
    private final Drawable uncheckedIcon = BaseScreen.getIconDrawable(13834123);
    private boolean showNoneRow;
    private final BaseScreen parentActivity;
    private final boolean fitNavigationBar;
    private final int baseColor;
    /**
     * Ids here are filtered out at load; ids added after the load stay listed, but dimmed and
     * ignored on tap.
     */
    private final Set<Integer> excludedIds = new HashSet<>();
    private boolean allowDeselect = false;
    @Override
    public void onBackgroundWork() {
        try {
            programItems.clear();
            Cursor cursor = QuarotiaDatabase.queryRows();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ProgramItem item = new ProgramItem(cursor);
                    if (!excludedIds.contains(item.programId)) { 
                        programItems.add(item);
                    }
                }
                cursor.close();
            }
            loadCount = programItems.size();
            // The adapter is rebuilt in row order on every load, and the list refreshes only when
            // run executes after the post below.
            listAdapter = new ConcatAdapter();
            addBlankRow();
            if (showNoneRow) {
                addRow(noneAdapter);
                addRow(null);
            }
            addRow(sectionHeader);
            addRow(programAdapter);
            handler.post(this);
        }
        catch(Exception e) {
            ErrorLogger.log(e);
        }
    }
    
    final public void excludeIds(int ... values) {
        for(int value : values)  {
            excludedIds.add(value);
        }
    }
    @Override
    public void onClose() {
        // If showLayout returns null, only clearReturnScreen is called for the parent and nothing
        // is loaded.
        if ((rootView = showLayout(R.layout.ios_generic_layout)) != null) {
            setNavigationTitleOnly(this, getString2(R.string.exercise_programs));
            if (fitNavigationBar) {
                setCenterBarColor(rootView, baseColor);
            }
            setupRecyclerList(false);
            runInBackground();   
        }
        else {
            clearReturnScreen(parentActivity);
        }
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ok || id == R.id.navigation_bar_title_back) {
            if (selectedPosition != -1) {
                // selectedPosition is only set from a row click; otherwise selectedId holds the
                // initial or cleared choice.
                parentActivity.onEvent(20477349, programItems.get(selectedPosition).programId);
            }
            else {
                // Here selectedId is the constructor value, or -1 after the none row or a deselect
                // cleared it.
                parentActivity.onEvent(20477349, selectedId);
            }
            onClose();
        }
    }
    @Override
    public void run() {
        refreshAdapter();
    }
    
    /**
     * Single none row; tapping it clears both selection fields and rebinds both adapters so any
     * program check disappears.
     */
    private class NoneRowAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
        @Override
        public int getItemCount() {
            return 1;
        }
        @Override
        public int getItemViewType(int viewType) {
            return  R.layout.ios_row_select_label;
        }
        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
            try {
                View view = holder.itemView;
                view.setId(position);
                setCheckRow(view, selectedId == -1 ? checkedIcon: uncheckedIcon, getString2(R.string.none));
            }
            catch(Exception e) {
                ErrorLogger.log(e);
            }
            
        }
        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflateClickable(viewType, parent, this);
            showIdsIf(false, view, R.id.separator);
            setTextResource(view, R.id.label, R.string.none);
            return new CollapsibleViewHolder(view);
        }
        @Override
        public void onClick(View v) {
            try {
                selectedId = -1;
                selectedPosition = -1;
                notifyDataSetChanged();
                programAdapter.notifyDataSetChanged();
            }
            catch(Exception e) {
                ErrorLogger.log(e);
            }
            
        }
    }
    private class ProgramListAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
        private int lastPosition;

        @Override
        public int getItemCount() {
            // Caches the last index as a side effect so binding can hide the separator on the last
            // row; this relies on the count being asked before rows are bound.
            lastPosition = loadCount - 1;
            return loadCount;
        }

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
            View view = holder.itemView;
            try {
                // Storing the position as the view id lets onClick map a tapped row back to its
                // entry in programItems.
                view.setId(position);
                ProgramItem item = programItems.get(position);

                ImageView imgcheck = (ImageView)view.findViewById(R.id.check);
                boolean enable = !excludedIds.contains(item.programId);
                if(imgcheck != null) {
                    if (enable) {
                        imgcheck.setVisibility(View.VISIBLE); 
                        // Compared by id rather than position, so a program preselected through
                        // the constructor shows checked before any tap.
                        Drawable icon = item.programId == selectedId ? checkedIcon : uncheckedIcon;
                        imgcheck.setImageDrawable(icon);
                    }
                    else {
                        imgcheck.setVisibility(View.INVISIBLE);
                    }
                } 
                setTextString(view, R.id.title, item.title);
                loadThumbnail(view, R.id.icon, item.iconName, -1);
                // Excluded programs show at half opacity with the check hidden.
                setAlphaForIds(view, enable ? 1.0f : 0.5f, R.id.title, R.id.icon);
                // separator on all rows but the last one
                setSeparatorVisible(view, position < lastPosition);
            }
            catch(Exception e) {
                ErrorLogger.log(e);
            }
        }

        /**
         * The layout id doubles as the view type that onCreateViewHolder inflates.
         */
        @Override
        public int getItemViewType(int viewType) {
            return R.layout.ios_row_program_selector;
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflateClickable(viewType, parent, this);
            return new CollapsibleViewHolder(view);
        }

        @Override
        public void onClick(View v) {
            try {
                int pos = v.getId();
                ProgramItem item = programItems.get(pos);
                
                // With allowDeselect on, tapping the selected row clears to -1; otherwise the
                // tapped row becomes the selection. With row 2 selected, tapping row 2 again
                // clears it and the none row turns checked, while tapping row 4 moves the check
                // there.
                if (!excludedIds.contains(item.programId)) {
                    boolean doSelect = true;
                    if (allowDeselect) {
                        if (selectedPosition == pos) {
                            doSelect = false;
                            selectedPosition = -1;
                            selectedId = -1;
                        }
                    }
                    if (doSelect) {
                        selectedPosition = pos;
                        selectedId = item.programId;
                    }
                    // Both adapters are refreshed because the none row's check depends on
                    // selectedId too.
                    noneAdapter.notifyDataSetChanged();
                    notifyDataSetChanged();
                }
            }
            catch(Exception e) {
                ErrorLogger.log(e);
            }
        }
    }
    /**
     * One program row read from the cursor's current position: column 0 is the id and column 1 the
     * title, and the icon name is looked up by id.
     */
    private class ProgramItem {
        final String title;
        final int programId;
        final String iconName;
        public ProgramItem(Cursor cursor) {
            title = cursor.getString(1);
            programId = cursor.getInt(0);
            iconName = QuarotiaDatabase.getSettingBy(programId);
        }
    }
}
