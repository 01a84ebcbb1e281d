/*
 * Builds a color settings screen for one program, where three sample rows (a title bar, a program
 * row and a start button) preview a color picked from a palette list. An "apply to" multi-choice
 * list decides which samples the color reaches. onClose inflates the layout, builds the samples
 * and the list, then starts background work; onBackgroundWork fills the list and posts run, which
 * restyles every sample. A picked color arrives through onEvent, which records selectedColor and
 * recolors the enabled rows. OK or back calls saveColors, which stores each row's flag and three
 * counter values and then notifies the parent.
 */
package app.editor;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import app.rows.ChoiceAdapter;
import app.ui2.ErrorLogger;

import workout.ui.ColorItem;
import workout.ui.ColorPalette;

import java.util.List;

/**
 * Color preference dialog with 3 rows as examples includes apply to current program and reset features
 */
public class ColorPickerFragment extends BaseScreen implements Runnable {
    /**
     * Receives an event after each save, and is handed to clearReturnScreen when this screen's
     * layout cannot be shown.
     */
    private final BaseScreen parentScreen;
    private final Drawable selectedDrawable = getIconDrawable(13834110);
    private final Drawable checkDrawable = getIconDrawable(13834123);
    protected final Drawable hasDataDrawable = getIconDrawable(R.drawable.ios_row_folding_has_data);
    protected final Drawable noDataDrawable = getIconDrawable(R.drawable.ios_row_folding_no_data);
    private final String title;
    private final int programId;
    /**
     * Each row's index equals its type (0, 1, 2). onEvent depends on this when it uses the clicked
     * choice value as an index into this array.
     */
    private final ColorRow[] rows = new ColorRow[3];
    private final Drawable imageBackground = makeRoundedBackground(Color.WHITE, 0, 0x00ffffff, 5);
    /**
     * Zero means no color has been chosen yet. In that case saveColors writes no colors, and
     * enabling a row shows its stored colors instead.
     */
    private int selectedColor = 0;
    /**
     * Multi-choice list with one item per row; each item's value is the row type.
     */
    private final ChoiceAdapter<Integer> applySwitch;
    /**
     * Stays null until onBackgroundWork creates the palette items; notifyColorChanged skips the
     * loop while it is null.
     */
    private List<ColorItem> items;
    /**
     * Image view that currently shows the selection mark; null until the first color is picked.
     */
    private ImageView selectedView;

    /**
     * programId must be assigned before the rows are created, because the ColorRow constructor
     * reads each row's stored enabled flag for this program.
     */
    public ColorPickerFragment(BaseScreen parent, int pid, String s) {

        this.parentScreen = parent;
        this.screenTag = 31729825;
        this.title = s;
        this.programId = pid;
        setPreviousScreen(parent, this);

        this.applySwitch = new ChoiceAdapter<>(this, this.getString2(R.string.apply_to), false, false);
        // Allows several rows to be checked at once, so the color can apply to any subset of the
        // samples.
        this.applySwitch.disableSingleSelect();

        this.rows[0] = new ColorRow(0, R.string.title_bar, 3636049);
        this.rows[1] = new ColorRow(1, R.string.exercise_program, 3636059);
        this.rows[2] = new ColorRow(2, R.string.start, 3636072);
    }


    /**
     * Writes every row's flag and then three counters: 0 is the background, 1 is the text color, 2
     * is the accent. Counters 0 and 1 come from the first enabled row; counter 2 comes from the
     * type 1 row if it is enabled. Example: with only rows 1 and 2 enabled, all three values come
     * from row 1. If no row is enabled, all three are stored as 0.
     */
    private void saveColors() {
        try {
            if (this.selectedColor != 0) {
                int background = 0;
                int textColor = 0;
                int icons = 0;
                for (ColorRow row : this.rows) {
                    QuarotiaDatabase.setLabel2(this.programId, row.prefKey, row.enabled);
                    if (row.enabled) {
                        // The zero test keeps the first enabled row's value, so later rows do not
                        // overwrite it.
                        if (background == 0) background = row.bgColor;
                        if (textColor == 0) textColor = row.textColor;
                        if (row.type == 1) icons = row.accentColor;
                    }
                }

                QuarotiaDatabase.setCounterValue(this.programId, 0, background);
                QuarotiaDatabase.setCounterValue(this.programId, 1, textColor);
                QuarotiaDatabase.setCounterValue(this.programId, 2, icons);
            }

            // The parent is notified even when selectedColor is 0 and nothing was written.
            this.parentScreen.onEvent(4234777);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Stores the color and pushes it into every row. A disabled row's setColor falls back to its
     * default look and ignores the color.
     */
    private void applyColor(int color) {
        try {
            this.selectedColor = color;

            int countOff = 0;
            for (ColorRow row : this.rows) if (!row.enabled) ++countOff;

            // all rows are turned off, so turn them on automatically
            if (countOff == this.rows.length) {
                for (ColorRow row : this.rows) {
                    row.enabled = true;
                }
                this.applySwitch.setAllChecked(true);
            }

            for (ColorRow row : this.rows) {
                row.setColor(color);
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Stores zero for the three counters and a false flag for each row, reloads each row's saved
     * colors, and restyles it while disabled so it shows the defaults. The row is then re-enabled
     * only in memory; the stored flag stays false until saveColors runs.
     */
    private void resetColors() {
        try {
            this.selectedColor = 0;
            for (int codeName : new int[]{0, 1, 2}) {
                QuarotiaDatabase.setCounterValue(this.programId, codeName, 0);
            }
            for (ColorRow row : this.rows) {
                row.enabled = false;
                QuarotiaDatabase.setLabel2(this.programId, row.prefKey, row.enabled);
                row.loadColors();
                row.setColor(0);
                // switch on
                row.enabled = true;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Apply to option list
     */
    private void buildApplyRows() {
        try {
            this.applySwitch.resetItems();
            for (ColorRow row : this.rows)
                this.applySwitch.addItem(this.getString2(row.titleRes), row.enabled, row.type);
            this.applySwitch.updateRange();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Hides the previous marker view unless its id equals the current selectedColor, then shows
     * the selection drawable on the new view.
     */
    private void showSelection(ImageView imageView) {
        try {

            if (null != this.selectedView) {
                if (this.selectedView.getId() != this.selectedColor) this.selectedView.setVisibility(View.INVISIBLE);
            }
            this.selectedView = imageView;

            imageView.setImageDrawable(this.selectedDrawable);
            this.selectedView.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The second argument is true only while no image view has been marked as selected.
     */
    private void notifyColorChanged(int currValue) {
        try {
            this.selectedColor = currValue;
            boolean selectedViewManaged = this.selectedView == null;

            if (null != this.items) {
                for (ColorItem item : this.items) {
                    item.setSelectedColor(currValue, selectedViewManaged);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * List order is the apply list, then an empty row, then the palette items. run is posted
     * through the handler after reloadList, so the samples are restyled once the list is loaded.
     */
    @Override
    public final void onBackgroundWork() {
        try {

            this.buildApplyRows();


            this.addRow(this.applySwitch);
            this.addRow(null);

            boolean enabled = true;
            boolean sortable = false;
            int[] colors = ColorPalette.getColors();

            this.items = ColorItem.createItems(this, listAdapter, this.selectedColor, enabled, sortable, null, colors, "");

            this.reloadList(false);
            handler.post(this);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onEvent(int code, Object... values) {
        try {
            // This event carries the color, its palette item and its image view, in that order.
            if (code == 3543181) {
                int currValue = (int) values[0];
                ColorItem item = (ColorItem) values[1];
                ImageView imageView = (ImageView) values[2];

                // Tapping the color that is already selected does nothing.
                if (currValue == this.selectedColor) return;

                this.selectedColor = currValue;
                this.notifyColorChanged(currValue);
                this.showSelection(imageView);
                this.applyColor(currValue);

            } else if (code == 3544545) {
                // no action for this event
            } else if (code == 31830894) {

                ColorRow row = this.rows[((Integer) this.applySwitch.getLastClicked().getValue())];
                row.enabled = !row.enabled;

                if (row.enabled) {
                    int currentValue = this.selectedColor;
                    // With no color picked, enabling a row stores its flag, reloads its saved
                    // colors and re-applies its stored background. The sample then shows its saved
                    // look instead of a default.
                    if (currentValue == 0) {
                        QuarotiaDatabase.setLabel2(this.programId, row.prefKey, true);
                        row.enabled = true;

                        row.loadColors();
                        currentValue = row.bgColor;
                    }
                    row.setColor(currentValue);
                } else {
                    // setColor on a row that is now disabled resets it to its default colors.
                    row.setColor(0);
                }

            } else super.onEvent(code, values);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * For each row, this adds a caption such as "Example - Start", the sample layout and two small
     * spacers. layouts and titles are read with titleIndex in rows order, so all three arrays must
     * stay aligned.
     */
    protected void buildRows() {
        try {
            ViewGroup container = rootView.findViewById(R.id.top_container);
            inflateAndAdd(R.layout.ios_row_space, container);
            String prefix = getString2(R.string.example) + " - ";
            int[] layouts = new int[]{
                    R.layout.ios_tab_basic_navigation_bar,
                    R.layout.ios_row_program_manager_item,
                    R.layout.ios_color_start_row
            };
            int[] titles = new int[]{
                    R.string.title_bar,
                    R.string.exercise_program,
                    R.string.start
            };
            int titleIndex = 0;

            for (ColorRow row : this.rows) {
                // Colors are loaded here so that run can style the samples later.
                row.loadColors();

                // title
                View view = inflateAndAdd(R.layout.ios_row_small_desc, container);
                row.titleView = view.findViewById(R.id.label);
                setTextString(view, R.id.label, prefix + " " + getString2(titles[titleIndex]));
                setRowCorners(view, 2);

                // row view
                row.rowView = inflateAndAdd(layouts[titleIndex], container);
                // Clicking a sample pulses its caption.
                row.rowView.setOnClickListener(row);

                // sep
                inflateAndAdd(R.layout.ios_row_small_space, container);
                inflateAndAdd(R.layout.ios_row_small_space, container);

                ++titleIndex;
            }

            // example title
            setTextString(this.rows[0].rowView, R.id.navigation_bar_title, this.title);

            // example program row
            View view = this.rows[1].rowView;
            setImageById(view, R.id.check, this.checkDrawable);
            setTextString(view, R.id.label, this.title);
            setBackgroundById(view, R.id.images_layout, this.imageBackground);

            // example button
            applyVisibilityOf(View.GONE, this.rows[2].rowView, R.id.action, R.id.label);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }


    /**
     * Shows this screen's layout and wires the navigation bar with its reset button, the samples,
     * the list and the background work. If no layout can be shown, the parent becomes the return
     * screen.
     */
    @Override
    public void onClose() {
        this.rootView = this.showLayout(R.layout.ios_generic_layout_container_top);

        if (null != this.rootView) {
            this.setupNavigationTitle(this, R.layout.ios_navigation_back_reset, this.getString2(R.string.colors));
            this.setClickListenerIds(this.rootView, this, R.id.reset);
            this.setCenterBarColor(this.rootView, this.programId);
            this.buildRows();
            this.setupRecyclerList(true);
            this.runInBackground();
        } else {
            clearReturnScreen(this.parentScreen);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();

            // OK and back both save before onClose runs.
            if (id == R.id.ok || id == R.id.navigation_bar_title_back) {

                saveColors();
                onClose();

            } else if (id == R.id.reset) {

                // Reset only opens an OK/Cancel prompt; resetColors runs when a click arrives from
                // the action_delete id.
                showOkCancelForScreen(this);

            } else if (id == R.id.action_delete) {

                resetColors();

            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Posted by onBackgroundWork. It refreshes the list adapter, then restyles every sample, which
     * needs rowView to be set by buildRows.
     */
    @Override
    public void run() {
        try {
            this.refreshAdapter();

            for (ColorRow row : this.rows) row.applyStyle();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Holds one sample's view, caption, enabled flag and colors; the type selects which views
     * applyStyle touches.
     */
    private class ColorRow implements View.OnClickListener {

        private final int type;
        private final int titleRes;
        private final int prefKey;
        private boolean enabled;
        private int bgColor;
        private int accentColor;
        private int textColor;
        private TextView titleView;
        private View rowView;

        public ColorRow(int type, int titleRes, int prefKey) {
            this.type = type;
            this.titleRes = titleRes;
            this.prefKey = prefKey;
            // A row counts as enabled when the program has no stored flag for it.
            this.enabled = QuarotiaDatabase.isOptionEnabled(programId, prefKey, true);
        }

        /**
         * Reads stored colors: index 0 is the background, index 1 is the text color, and index 2
         * is the accent, read only for type 1.
         */
        public void loadColors() {
            int[] colors = QuarotiaDatabase.getSoundSettings(programId, this.prefKey);
            this.bgColor = colors[0];
            this.textColor = colors[1];
            if (this.type == 1) {
                this.accentColor = colors[2];
            }
        }


        public void applyStyle() {
            try {
                // The title bar sample also recolors the screen's real navigation bar, so the
                // preview shows there as well.
                if (this.type == 0) {

                    this.rowView.setBackgroundColor(this.bgColor);

                    setTextColorIds(this.textColor, this.rowView, R.id.navigation_bar_title, R.id.edit);
                    setImageTint(this.rowView, R.id.programs, this.textColor);
                    setNavigationBarColors(rootView, this.bgColor, this.textColor);


                } else if (this.type == 1) {

                    this.rowView.setBackgroundColor(this.bgColor);

                    setTextColorIds(this.textColor, this.rowView, R.id.label);
                    setImageTint(this.rowView, R.id.action, this.accentColor);


                } else if (this.type == 2) {
                    // The start sample gets a rounded white outline in the background color and a
                    // filled button with a matching border.
                    View startLayout = this.rowView.findViewById(R.id.start_layout);

                    startLayout.setBackground(makeRoundedBackground(Color.WHITE, 1.5f, this.bgColor, 5));
                    TextView startView = startLayout.findViewById(R.id.start);
                    startView.setBackground(makeDrawable(this.bgColor, 1.5f, this.bgColor,
                            new float[]{0, 0, 5, 5,
                                    5, 5, 0, 0}));
                    startView.setTextColor(this.textColor);


                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        /**
         * When enabled, the text color comes from the background color, and type 1 uses a white
         * accent unless the background is white, where it uses 0xff1976d2. When disabled, the
         * argument is ignored: types 0 and 2 get 0xff2196f3 with white text, and type 1 gets white
         * with the stored counter text color and a 0xff1976d2 accent.
         */
        public void setColor(int bgColor) {
            if (this.enabled) {
                this.bgColor = bgColor;
                this.textColor = QuarotiaDatabase.getColorOrDefault(bgColor);

                if (this.type == 1) {
                    if (bgColor != Color.WHITE)
                        this.accentColor = Color.WHITE;
                    else this.accentColor = 0xff1976d2;
                }
            } else {
                if (this.type == 0 || this.type == 2) {
                    this.bgColor = 0xff2196f3;
                    this.textColor = Color.WHITE;
                } else if (this.type == 1) {
                    this.bgColor = Color.WHITE;
                    this.textColor = QuarotiaDatabase.counter;
                    this.accentColor = 0xff1976d2;
                }
            }

            this.applyStyle();
        }

        @Override
        public void onClick(View v) {
            try {
                pulseText(this.titleView);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }
}
