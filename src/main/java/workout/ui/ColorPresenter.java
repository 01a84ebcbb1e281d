/*
 * A single-row adapter showing a grid of colour circles for text colour, hidden until a header
 * toggle expands it. Unlike ColorItem it keeps the selection itself: a tap stores the colour,
 * reports it to the host, and rebinds so only the new colour's mark shows. addRows adds the
 * optional header row and this adapter to a ConcatAdapter. setSelectedColor sets the starting
 * selection without a refresh.
 */
package workout.ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.BaseScreen;

import app.swipe.CollapsibleViewHolder;
import app.rows.ActionRowAdapter;
import app.ui2.ErrorLogger;

/**
 *  @see ColorItem
 */
public class ColorPresenter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
    /**
     * Starts collapsed; only ColorToggleListener flips it.
     */
    private boolean expanded = false;
    private final BaseScreen host;
    private final int[] colors;
    private final Drawable checkIcon;
    /**
     * Compared with each mark's id during binding.
     */
    private int selectedColor;

    public ColorPresenter(BaseScreen host, int ...colors) {
        checkIcon = BaseScreen.getIconDrawable(R.drawable.ios_shape_selected_dark_krypton);
        this.colors = colors;
        this.host = host;
    }

    @Override
    public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
        // pos is really the view type, which is a layout resource id.
        View view = BaseScreen.inflateOnly(pos, parent);
        if (pos == R.layout.ios_row_linearlayout_vertical) {
            try {
                ViewGroup parentLayout = (ViewGroup) view;
                int count = 0;
                // The first group uses its own layout; later groups switch to the plain group
                // layout.
                int layoutId = R.layout.ios_row_color_group_text_first;
                ViewGroup threeVg = null;

                for (int i = 0; i < colors.length; i++) {
                    if (i % 3 == 0) {
                        count = 0;
                        threeVg = (ViewGroup) BaseScreen.inflateAndAdd(layoutId, parentLayout);
                        layoutId = R.layout.ios_row_color_group;
                    }
                    int color = colors[i];
                    ViewGroup twoVg = (ViewGroup) threeVg.getChildAt(count++);
                    // In the first group's layout the first cell nests its mark one level deeper,
                    // as child 0 of child 1; every other mark is child 1.
                    ImageView iv = (ImageView) (i == 0 ? ((ViewGroup) twoVg.getChildAt(1)).getChildAt(0) : twoVg.getChildAt(1));
                    View circle = twoVg.findViewById(R.id.circle);
                    circle.setTag(iv);
                    circle.setOnClickListener(this);
                    circle.setBackground(BaseScreen.makeGradient(color, GradientDrawable.OVAL));
                    iv.setTag(color);
                    iv.setId(color);
                }
                view.setBackground(BaseScreen.makeDrawable(Color.TRANSPARENT, 2.0F, Color.WHITE,
                        new float[]{0.0F, 0.0F, 0.0F, 0.0F, 5.0F, 5.0F, 5.0F, 5.0F}));
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        return new CollapsibleViewHolder(view);
    }

    @Override
    public int getItemViewType(int pos) {
        return R.layout.ios_row_linearlayout_vertical;
    }

    @Override
    public void onBindViewHolder(CollapsibleViewHolder vh, int pos) {
        try {
            View view = vh.itemView;
            // The whole row is hidden while collapsed.
            vh.setShown(expanded);
            if (expanded) {
                ViewGroup top = (ViewGroup) view;
                for (int i = 0, colorGroups = top.getChildCount(); i < colorGroups; i++) {
                    ViewGroup cGroup = (ViewGroup) top.getChildAt(i);
                    for (int j = 0, cellChildren = cGroup.getChildCount(); j < cellChildren; j++) {
                        ViewGroup twoVg = (ViewGroup) cGroup.getChildAt(j);
                        ImageView iv;
                        // This id marks the cell whose mark sits one level deeper.
                        if (twoVg.getId() == R.id.auto_color_layout) {
                            ViewGroup threeVg = (ViewGroup) twoVg.getChildAt(1);
                            iv = (ImageView) threeVg.getChildAt(0);
                        } else {
                            iv = (ImageView) twoVg.getChildAt(1);
                        }

                        if (iv.getId() == selectedColor) {
                            iv.setImageDrawable(checkIcon);
                            iv.setVisibility(View.VISIBLE);
                        } else {
                            iv.setVisibility(View.INVISIBLE);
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
            ImageView iv = (ImageView) view.getTag();
            // Reads the tag rather than the id; both hold the same colour.
            int color = (Integer) iv.getTag();
            // Tapping the colour already selected does nothing.
            if (color != selectedColor) {
                selectedColor = color;
                host.onEvent(4948218, color);
                // Shows the new mark at once; the rebind then hides the old one.
                iv.setImageDrawable(checkIcon);
                iv.setVisibility(View.VISIBLE);
                notifyDataSetChanged();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    /**
     * Without the header row nothing here flips expanded, so the grid stays hidden.
     */
    public final void addRows(ConcatAdapter adapter, boolean showTextColorSelector) {
        try {
            if (showTextColorSelector) {
                ActionRowAdapter parent = new ActionRowAdapter(R.layout.ios_row_label_text_action,
                        BaseScreen.getString2(R.string.text_color));
                parent.setClickListener(new ColorToggleListener(), 0).withStyle(1);
                parent.setDecorated(true);
                adapter.addAdapter(parent);
            }

            adapter.addAdapter(this);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    public final void setSelectedColor(int color) {
        selectedColor = color;
    }

    private class ColorToggleListener implements View.OnClickListener {
        private final Drawable uncheckedIcon = BaseScreen.getIconDrawable(R.drawable.ios_radio_btn_empty_big);
        private final Drawable checkedIcon  = BaseScreen.getIconDrawable(R.drawable.ios_square_checkbox_checked_1_dp_krypton);
        @Override
        public void onClick(View v) {
            try {
                expanded = ! expanded;
                ImageView iv = (ImageView) v.findViewById(R.id.action);
                iv.setImageDrawable(expanded ? checkedIcon : uncheckedIcon);
                notifyDataSetChanged();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }
}
