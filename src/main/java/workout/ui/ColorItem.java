/*
 * An adapter for one collapsible colour section in a settings list: a title row above a grid row
 * of colour circles in groups of three. Tapping the title flips whether the grid is expanded,
 * while a separate checked flag, set per item or for every item by the toggle built in
 * createItems, decides whether either row shows at all. Tapping a circle only reports the colour
 * to the host; the check mark moves only when setSelectedColor is called. createItems puts the
 * whole section together inside a ConcatAdapter.
 */
package workout.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.BaseScreen;

import app.rows.ActionRowAdapter;
import app.rows.SpaceAdapter;
import app.swipe.CollapsibleViewHolder;
import app.image.TouchEffects;
import app.ui2.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * @see ColorPresenter
 */
public class ColorItem extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {

    private final BaseScreen host;
    /**
     * Grid order of the circles; each colour is also stored as the id of its check-mark ImageView.
     */
    private final int[] colors;
    private final String label;
    private final Drawable expandedIcon;
    private final Drawable collapsedIcon;
    private final Drawable selectedIcon;

    /**
     * Gates the visibility of both rows.
     */
    private boolean checked;
    private int selectedColor;
    private boolean expanded = true;
    /**
     * Set on the first bind; the setters skip notifyDataSetChanged until then.
     */
    private boolean bound;

    public ColorItem(BaseScreen host, String title, Drawable expanded, Drawable collapsed, Drawable selected, int ...colors) {
        this.host = host;
        this.label = title;
        this.expandedIcon = expanded;
        this.collapsedIcon = collapsed;
        this.selectedIcon = selected;
        this.colors = colors;
    }

    @Override
    public CollapsibleViewHolder onCreateViewHolder(ViewGroup perant, int layoutId) {
        View view = BaseScreen.inflateOnly(layoutId, perant);
        ViewGroup colorGroup = null;
        try {
            if (layoutId == R.layout.ios_row_linearlayout_vertical_colors) {
                ViewGroup top = (ViewGroup) view;

                int count = 0;
                View.OnTouchListener highlight = TouchEffects.getSharedListener();

                // Every third colour starts a new group; e.g. 7 colours make groups of 3, 3 and 1.
                for (int i = 0; i < colors.length; i++) {
                    if (i % 3 == 0) {
                        count = 0;
                        colorGroup = (ViewGroup) BaseScreen.inflateAndAdd(R.layout.ios_row_color_group, top);
                    }

                    int color = colors[i];
                    // Child 1 of each cell is the check-mark ImageView; the circle's tag points at
                    // it so onClick can find it.
                    ViewGroup cell = (ViewGroup) colorGroup.getChildAt(count++);
                    ImageView iv = (ImageView) cell.getChildAt(1);
                    View circle = cell.findViewById(R.id.circle);
                    circle.setTag(iv);
                    circle.setOnClickListener(this);
                    circle.setBackground(BaseScreen.makeGradient(color, GradientDrawable.OVAL));
                    circle.setOnTouchListener(highlight);
                    // The colour is kept as both tag and id; binding and onClick compare by the
                    // id.
                    iv.setTag(color);
                    iv.setId(color);
                }
                // Hides the unused cells of the last group with INVISIBLE so they keep their
                // space; with 7 colours count is 1, so cells 1 and 2 are hidden. colorGroup stays
                // null when there are no colours.
                if (colorGroup != null) {
                    for (int i = count; i < 3; i++) {
                        colorGroup.getChildAt(i).setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // The title row is the one that flips expanded.
                view.setOnClickListener(new ToggleClickListener());
                BaseScreen.setRowCorners(view, 2);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }

        return new CollapsibleViewHolder(view);
    }

    private class ToggleClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                // Rebinding both rows updates the title icon and the grid visibility together.
                expanded = ! expanded;
                notifyDataSetChanged();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    @Override
    public int getItemViewType(int pos) {
        // Position 0 is the title and position 1 the grid; the layout resource doubles as the view
        // type.
        return pos > 0 ? R.layout.ios_row_linearlayout_vertical_colors : R.layout.ios_row_color_title;
    }

    @Override
    public void onBindViewHolder(CollapsibleViewHolder viewHolder, int pos) {
        try {
            bound = true;
            View view = viewHolder.itemView;
            view.setId(pos);

            if (pos == 0) {
                // The title row needs only checked.
                viewHolder.setShown(checked);
                BaseScreen.setLabelIcon(view, label, expanded ? expandedIcon : collapsedIcon);
            } else {
                // The grid row needs both checked and expanded.
                viewHolder.setShown(expanded && checked);
                if (expanded) {
                    ViewGroup group = (ViewGroup) view;
                    // Walks every group and cell so only the mark whose id equals selectedColor
                    // shows.
                    for (int i = 0, colorGroups = group.getChildCount(); i < colorGroups; i ++) {
                        ViewGroup cGroup = (ViewGroup) group.getChildAt(i);
                        for (int j = 0, cellChildren = cGroup.getChildCount(); j < cellChildren; j ++) {
                            ViewGroup twoVg = (ViewGroup) cGroup.getChildAt(j);
                            ImageView iv = (ImageView) twoVg.getChildAt(1);
                            if (iv.getId() == selectedColor) {
                                iv.setImageDrawable(selectedIcon);
                                iv.setVisibility(View.VISIBLE);
                                // The host is told about the selected mark every time the grid
                                // binds.
                                host.onEvent(3544545, this, iv);
                            } else {
                                iv.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // The tag was set in onCreateViewHolder; selectedColor is left unchanged here.
            ImageView iv = (ImageView) view.getTag();
            int color = iv.getId();
            host.onEvent(3543181, color, this, iv);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public int getItemCount() {
        return 2; // title row + colors row
    }

    /**
     * Passing false sets the starting value without a refresh.
     */
    public final void setSelectedColor(int color, boolean update) {
        selectedColor = color;
        if (update && bound) {
            notifyDataSetChanged();
        }
    }

    /**
     * Refreshes whenever the adapter has been bound.
     */
    public final void setChecked(boolean checked) {
        this.checked = checked;
        if (bound) {
            notifyDataSetChanged();
        }
    }

    /**
     * Adds an optional master toggle row and spacer, then the default and basic sections if given,
     * then 19 palette sections; all share the same icons, starting checked state and selected
     * colour. Only the ColorItems are returned.
     */
    public static List<ColorItem> createItems(BaseScreen host, ConcatAdapter adapter, int selectedColor, boolean bgEnabled, boolean bgModeAvailable, int []defaultColors, int []basicColors, String rowLabel) {
        List<ColorItem> rows = new ArrayList<>();
        try {
            Drawable selectedIcon = BaseScreen.getIconDrawable(R.drawable.ios_shape_selected_dark_krypton);
            Drawable expandedIcon = BaseScreen.getIconDrawable(R.drawable.ios_row_folding_has_data);
            Drawable collapsedIcon = BaseScreen.getIconDrawable(R.drawable.ios_row_folding_no_data);

            if (bgModeAvailable) {
                // The listener gets the list while it is still empty; it holds the same list, so
                // it sees every row added below.
                ToggleAllListener clickListener = new ToggleAllListener(rows, bgEnabled);
                ActionRowAdapter parent = new ActionRowAdapter(R.layout.ios_row_label_text_action,
                        rowLabel != null ? rowLabel : BaseScreen.getString2(R.string.background_color));
                parent.withStyle(1).setClickListener(clickListener, 0);
                parent.setDecorated(true);
                adapter.addAdapter(parent);
                adapter.addAdapter(new SpaceAdapter());
            }

            if (defaultColors != null) {
                ColorItem presenter = new ColorItem(host, BaseScreen.getString2(R.string.default_str),
                        expandedIcon, collapsedIcon, selectedIcon, defaultColors);
                presenter.setChecked(bgEnabled);
                // false because nothing has been bound yet.
                presenter.setSelectedColor(selectedColor, false);
                adapter.addAdapter(presenter);
                rows.add(presenter);
            }
            if (basicColors != null) {
                ColorItem presenter = new ColorItem(host, BaseScreen.getString2(R.string.basic),
                        expandedIcon, collapsedIcon, selectedIcon, basicColors);
                presenter.setChecked(bgEnabled);
                presenter.setSelectedColor(selectedColor, false);
                adapter.addAdapter(presenter);
                rows.add(presenter);
            }

            // One section for each ColorPalette index 0 to 18.
            for (int i = 0; i < 19; i++) {
                ColorItem presenter = new ColorItem(host, ColorPalette.getName(i),
                        expandedIcon, collapsedIcon, selectedIcon, ColorPalette.getColors(i));
                presenter.setChecked(bgEnabled);
                presenter.setSelectedColor(selectedColor, false);
                adapter.addAdapter(presenter);
                rows.add(presenter);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        return rows;
    }

    private static class ToggleAllListener implements View.OnClickListener {
        private final List<ColorItem> rows;
        private final Drawable uncheckedIcon = BaseScreen.getIconDrawable(R.drawable.ios_radio_btn_empty_big);
        private final Drawable checkedIcon  = BaseScreen.getIconDrawable(R.drawable.ios_square_checkbox_checked_1_dp_krypton);
        /**
         * Master state shared by all rows, starting at bgEnabled.
         */
        private boolean checked;

        public ToggleAllListener(List<ColorItem> rows, boolean defaultState) {
            this.rows = rows;
            this.checked = defaultState;
        }

        @Override
        public void onClick(View v) {
            try {
                checked = ! checked;
                ImageView iv = (ImageView) v.findViewById(R.id.action);
                iv.setImageDrawable(checked ? checkedIcon : uncheckedIcon);

                for (ColorItem row : rows) {
                    // Writes the field directly and notifies even before a bind, unlike
                    // setChecked.
                    row.checked = checked;
                    row.notifyDataSetChanged();
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }
}
