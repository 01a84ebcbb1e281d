/*
 * Shows a screen where the user chooses whether the rest for quarotiaIndex is excluded or
 * included. The choice is stored through QuarotiaDatabase.setWorkFlag and read back through
 * isSoundEnabledFor(-1, quarotiaIndex). The list stacks a heading row, the two-choice
 * ExcludeRowsAdapter, a description heading and LastRestAdapter's side-by-side preview of both
 * outcomes. Taps on the choice rows and on the two preview panels all reach
 * ExcludeRowsAdapter.onClick, which saves the choice, redraws the choices and the preview, and
 * sends event 27744337 to the parent so its rest row updates.
 */
package app.screens2;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import app.rows.ActionRowAdapter;
import app.swipe.CollapsibleViewHolder;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

public class RestExcludeScreen extends BaseScreen implements CompoundButton.OnCheckedChangeListener {
    /**
     * Two icons used as check markers: the chosen row gets selectedBackground and the other row
     * gets unselectedBackground.
     */
    private final Drawable selectedBackground = getIconDrawable(13834110);
    private final Drawable unselectedBackground = getIconDrawable(13834123);
    private final ActionRowAdapter exclusionRows = new ActionRowAdapter(QuarotiaDatabase.getStepName(5), 1);
    private final ExcludeRowsAdapter excludeAdapter = new ExcludeRowsAdapter();
    private final ActionRowAdapter descriptionRows = new ActionRowAdapter(R.string.example, 3);
    /**
     * Created during field initialization, so its set counts are read once per screen instance and
     * do not follow later changes.
     */
    private final LastRestAdapter lastRestAdapter = new LastRestAdapter();

    private final BaseScreen parent;
    private final String title;
    private final int quarotiaIndex;

    public RestExcludeScreen(BaseScreen parent, String title, int quarotiaIndex) {
        screenTag = 25861265;
        this.parent = parent;
        this.title = title;
        this.quarotiaIndex = quarotiaIndex;
        setPreviousScreen(parent, this);
    }

    @Override
    public void onClose() {
        // Rows are added in display order before the list adapter is attached to the recycler
        // view.
        if ((rootView = showLayout(R.layout.ios_generic_layout)) != null) {
            setNavigationTitleBack(this, null, title);
            setCenterBarColor(rootView, QuarotiaDatabase.getCurrentIndex());

            setupRecyclerList(true);
            addRow(exclusionRows);
            addRow(excludeAdapter);
            addRow(descriptionRows);
            addRow(lastRestAdapter);
            addRow(null);
            recyclerView.setAdapter(listAdapter);
        } else {
            clearReturnScreen(parent);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            // Nothing is saved here, because each choice is written the moment it is tapped, so OK
            // and back only call onClose.
            if (id == R.id.ok || id == R.id.navigation_bar_title_back) {
                onClose();
            }
        } catch (Exception ee) {
            ErrorLogger.log(ee);
        }
    }

    /**
     * Three rows: position 0 is the exclude choice with a description, 1 is the include choice and
     * 2 is a spacer.
     */
    private class ExcludeRowsAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
        private final int descRowType = 0;
        private final int labelRowType = 1;

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflateClickable(viewType, parent, this);
            setRowCornersAuto(view, viewType);
            return new CollapsibleViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) return R.layout.ios_row_desc_select_label;
            else if (position == 1) return R.layout.ios_row_select_label_bottom;
            return R.layout.ios_row_space;
        }

        @Override
        public void onClick(View v) {
            try {
                int id = v.getId();
                // Ids 0 and 1 come from onBindViewHolder setting each row's id to its position,
                // while left and right are the preview panels that LastRestAdapter also wires to
                // this listener. Row 0 or the left panel means exclude (restOnly true), and row 1
                // or the right panel means include.
                if (id == 0 || id == 1 || id == com.google.android.gms.auth.api.R.id.left
                        || id == com.google.android.gms.auth.api.R.id.right) {
                    boolean restOnly = id == 0 || id == com.google.android.gms.auth.api.R.id.left;
                    QuarotiaDatabase.setWorkFlag(restOnly, quarotiaIndex);
                    // Both choice rows are redrawn so the marker moves, the preview is rebuilt
                    // from the new flag, and the parent receives 27744337, which NumberInputScreen
                    // answers by redrawing its rest row.
                    notifyItemChanged(0, "");
                    notifyItemChanged(1, "");
                    lastRestAdapter.notifyDataSetChanged();
                    parent.onEvent(27744337);
                }
            } catch (Exception ee) {
                ErrorLogger.log(ee);
            }
        }

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
            try {
                View view = holder.itemView;
                view.setId(position);
                // When this flag is true, row 0 (exclude) gets the selected marker and row 1 the
                // unselected one; when it is false the markers swap.
                final boolean sound = QuarotiaDatabase.isSoundEnabledFor(-1, quarotiaIndex);
                if (position == 0) {
                    setCheckRow(view, sound ? selectedBackground : unselectedBackground, getString2(R.string.rest_exclude));
                    setTextString(view, R.id.desc, formatString(R.string.last_x, getString2(R.string.reps)));
                } else if (position == 1) {
                    setCheckRow(view, sound ? unselectedBackground : selectedBackground, getString2(R.string.rest_include));
                }
            } catch (Exception ee) {
                ErrorLogger.log(ee);
            }
        }
    }

    /**
     * One-row preview with two panels side by side, the left for excluding and the right for
     * including the last rest. Each panel has a top block for the leading reps and a bottom block
     * for the final rep.
     */
    private class LastRestAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
        private final int topCount;
        private final int bottomCount;

        public LastRestAdapter() {
            // Counts come from getSetsOf(1, isSoundOn()). With 5, the top block shows reps 1 ~ 4
            // and the bottom block shows rep 5; with 1 or fewer the preview falls back to 7 and 8.
            int setCount = QuarotiaDatabase.getSetsOf(1, QuarotiaDatabase.isSoundOn());
            if (setCount > 1) {
                topCount = setCount - 1;
                bottomCount = setCount;
            } else {
                topCount = 7;
                bottomCount = 8;
            }
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflateOnly(viewType, parent);
            return new CollapsibleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
            try {
                View view = holder.itemView;
                updateRow(view.findViewById(com.google.android.gms.auth.api.R.id.left), true);
                updateRow(view.findViewById(com.google.android.gms.auth.api.R.id.right), false);
            } catch (Exception ee) {
                ErrorLogger.log(ee);
            }
        }

        /**
         * The left panel (reps true) is highlighted when the flag is true and the right panel when
         * it is false, so exactly one panel is highlighted. A highlighted panel gets border width
         * 2 and the first color; the other gets width 1 and the second color.
         */
        private void updateRow(View rows, boolean reps) {
            final boolean excluded = QuarotiaDatabase.isSoundEnabledFor(-1, quarotiaIndex);
            boolean selectRow = false;
            if((reps && excluded) || (!reps && !excluded)) {
                selectRow = true;
            }

            int background = selectRow?-12345273:-9079435;
            float border = selectRow?2:1;
            rows.setBackground(makeRoundedBackground(-1, border, background, 5));
            setTextString(rows, R.id.example, getString2(reps?R.string.rest_exclude:R.string.rest_include));

            updateCountRow(rows, true, topCount, reps);
            updateCountRow(rows, false, bottomCount, reps);
            // Panel taps go to excludeAdapter, whose onClick tells the panels apart by their left
            // and right ids.
            rows.setOnClickListener(excludeAdapter);
        }

        /**
         * Fills one block of a panel. The top block shows the repeated reps with a count and no
         * strike or indicator. The bottom block shows the final rep in bold with an indicator
         * naming the panel's choice, and strikes it through only on the exclude panel.
         */
        private void updateCountRow(View parent, boolean top, int count, boolean lastRep) {
            View rows = parent.findViewById(top?R.id.top_layout:R.id.bottom_layout);
            setTextString(rows, R.id.sets_label, QuarotiaDatabase.formatSet(1));
            if (top) {
                setTextString(rows, R.id.cycles, " x "+count);
                setTextString(rows, R.id.cycle_label, getString2(R.string.reps)+" 1 ~ "+count);
                setTextBold(rows, R.id.rest, false);
                applyVisibilityOf(View.INVISIBLE, rows, R.id.strike_thru);
                applyVisibilityOf(View.GONE, rows, R.id.indicator);
                rows.setBackground(makeRoundedBackground(-1, 1, -9079435, 5));
            } else {   // excluded and included text
                setTextString(rows, R.id.cycles, "");
                setTextString(rows, R.id.cycle_label, getString2(R.string.reps)+" "+bottomCount);
                setTextBold(rows, R.id.rest, true);
                applyVisibilityOf(lastRep?View.VISIBLE:View.INVISIBLE, rows, R.id.strike_thru);
                applyVisibilityOf(View.VISIBLE, rows, R.id.indicator);
                rows.setBackground(makeRoundedBackground(-1, 2, -27392, 5));
                setTextString(rows, R.id.indicator, "("+getString2(lastRep?R.string.rest_exclude:R.string.rest_include)+")");
            }
            setTextString(parent, R.id.set2, QuarotiaDatabase.formatSet(2));
        }

        @Override
        public void onClick(View v) {

        }

        @Override
        public int getItemCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.ios_row_last_rest_exclude_include;
        }
    }
}
