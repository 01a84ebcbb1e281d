/*
 * Lets the user pick a color from a list and previews it on an example title bar and on the real
 * navigation bar. onClose builds the screen: readSettings loads the stored colors into fields,
 * loadColors fills the list, setupTitleBar adds the preview bar, and refreshViews paints both
 * bars. A tapped color arrives through onEvent and runs applyColor, then selectImage, then
 * onColorChanged, which stores the color, repaints and notifies the parent screen. The fields
 * selectedColor, useDefault and selectedImage carry the selection between these calls.
 */
package app.screens;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import workout.ui.ColorItem;
import workout.ui.ColorPalette;
import workout.ui.ColorPresenter;
import app.ui2.ErrorLogger;

import java.util.List;

public class ColorExampleScreen extends BaseScreen {

    /**
     * Screen that back navigation returns to; it also gets event 20157329 after every stored
     * change so it can repaint.
     */
    private final BaseScreen parentScreen;

    /**
     * Its rows are added in loadColors and its selection is set in readSettings.
     */
    private final ColorPresenter presenter = new ColorPresenter(this, ColorPalette.textColors());

    /**
     * Null until loadColors runs, so readSettings and applyColor skip the row update before then.
     */
    protected List<ColorItem> colorItems;

    /**
     * Row image that currently shows the check mark; it stays null until the first tap, and that
     * makes applyColor pass reset as true.
     */
    private ImageView selectedImage;
    private int selectedColor;
    /**
     * When true, color slot 1 is not chosen on its own but derived from the slot-0 color through
     * getColorOrDefault.
     */
    private boolean useDefault;
    private View titleBar;
    /**
     * Looked up lazily in refreshViews and may stay null if the layout has no navigation_bar view.
     */
    private View navigationBar;

    /**
     * One drawable instance that selectImage moves from row to row.
     */
    private final Drawable checkDrawable = getIconDrawable(13834110);

    public ColorExampleScreen(final BaseScreen parentScreen) {
        screenTag = 20171533;
        this.parentScreen = parentScreen;
        setPreviousScreen(parentScreen, this);
    }

    /**
     * Clears the stored defaults, runs the same read-and-repaint path as startup, then tells the
     * parent; readSettings replaces useDefault with the stored flag.
     */
    private void deleteCustomColor() {
        try {
            QuarotiaDatabase.deleteDefaults();
            useDefault = true;
            readSettings();
            refreshViews();
            parentScreen.onEvent(20157329);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void loadColors() {
        try {
            addRow(null); // separator
            presenter.addRows(listAdapter, true);
            addRow(null); // separator
            final int[] replaceColors = {-14575885};
            // createItems receives selectedColor, so readSettings must run before this method or
            // the wrong row starts out selected.
            colorItems =
                    ColorItem.createItems(this, listAdapter, selectedColor,
                            false, true,
                            replaceColors,
                            ColorPalette.backgroundColors(), null);
            refreshAdapter();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void readSettings() {

        // Slot 0 is the background color that refreshViews paints on both bars.
        selectedColor = QuarotiaDatabase.getColorSetting(0);

        useDefault = QuarotiaDatabase.isHintShown();

        // In default mode the presenter gets 0 as its selection instead of the stored slot-1
        // color.
        presenter.setSelectedColor(useDefault ? 0 : QuarotiaDatabase.getColorSetting(1));

        // On first build colorItems is still null here because loadColors runs later; on a
        // re-read, such as after deleteCustomColor, the existing rows are updated.
        if (colorItems != null) {
            for (final ColorItem item : colorItems) {
                item.setSelectedColor(selectedColor, true);
            }
        }
    }

    private void setupTitleBar() {
        try {
            final ViewGroup container = (ViewGroup) rootView.findViewById(R.id.top_container);
            inflateAndAdd(R.layout.ios_row_title_space, container);
            final View start = inflateRowWithLabel(R.layout.ios_row_desc_small_corner_top, container, R.string.example);
            setRowCorners(start, 2);
            titleBar = inflateAndAdd(R.layout.ios_color_example_title_bar, container);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void selectImage(final ImageView imageView) {
        try {
            // The old check is hidden only when that view's id differs from selectedColor;
            // applyColor has already set selectedColor to the new color by the time this runs.
            if (selectedImage != null && selectedImage.getId() != selectedColor) {
                selectedImage.setVisibility(View.INVISIBLE);
            }
            selectedImage = imageView;
            selectedImage.setImageDrawable(checkDrawable);
            selectedImage.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void applyColor(final int color) {
        try {
            this.selectedColor = color;
            // reset is true only while no check image has been placed by a tap on this screen.
            final boolean reset = selectedImage == null;
            if (colorItems != null) {
                for (final ColorItem item : colorItems) {
                    item.setSelectedColor(color, reset);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onEvent(final int eventId, final Object... params) {
        try {
            switch (eventId) {

                // params[0] holds the color and params[2] the row's ImageView; tapping the color
                // that is already selected does nothing. applyColor runs before selectImage so
                // that reset still reflects the earlier selection.
                case 3543181:
                    final int color = (Integer) params[0];
                    final ImageView imageView = (ImageView) params[2];
                    if (color != selectedColor) {
                        applyColor(color);
                        selectImage(imageView);
                        onColorChanged(color);
                    }
                    break;

                case 3544545:
                    // No action for this event
                    break;

                // A setting of 0 switches to default mode; any other value is stored directly as
                // the slot-1 color.
                case 4948218:
                    final int setting = (Integer) params[0];
                    onDefaultToggled(setting);
                    break;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    protected void onColorChanged(final int newColor) {
        try {
            // Example: in default mode a tap on color C stores C in slot 0 and
            // getColorOrDefault(C) in slot 1, so the text color follows the background.
            QuarotiaDatabase.setLevelValue(0, newColor);
            if (useDefault) {
                QuarotiaDatabase.setLevelValue(1, QuarotiaDatabase.getColorOrDefault(selectedColor));
            }
            refreshViews();
            parentScreen.onEvent(20157329);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    protected void onDefaultToggled(final int setting) {
        try {
            int color2;
            if (setting == 0) {
                useDefault = true;
                color2 = QuarotiaDatabase.getColorOrDefault(selectedColor);
            } else {
                useDefault = false;
                color2 = setting;
            }
            // The mode flag is written before slot 1 so that both values are stored before the
            // views repaint.
            QuarotiaDatabase.setSoundFlag(useDefault);
            QuarotiaDatabase.setLevelValue(1, color2);
            refreshViews();
            parentScreen.onEvent(20157329);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    protected void refreshViews() {
        try {
            // Reads the stored values rather than the fields, so the preview always shows what was
            // written.
            final int color1 = QuarotiaDatabase.getColorSetting(0),
                    color2 = QuarotiaDatabase.getColorSetting(1);

            titleBar.setBackgroundColor(color1);
            setTextColorIds(color2, titleBar, R.id.example_navigation_bar_title_back, R.id.example_navigation_bar_title);
            setImageTintIds(color2, titleBar, R.id.example_ok);

            if (navigationBar == null) {
                navigationBar = rootView.findViewById(R.id.navigation_bar);
            }

            if (navigationBar != null) {
                navigationBar.setBackgroundColor(color1);
                setTextColorIds(color2, navigationBar, R.id.navigation_bar_title);
                setImageTint(navigationBar, R.id.ok, color2);
                setImageTint(navigationBar, R.id.reset, color2);
            }

            QuarotiaDatabase.loadColors();

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onClose() {

        // Order matters: readSettings must precede loadColors, and setupTitleBar must precede
        // refreshViews because refreshViews uses titleBar.
        rootView = showLayout(R.layout.ios_generic_layout_container_top);

        if (rootView != null) {
            setupNavigationTitle(this, R.layout.ios_navigation_back_reset, getString2(R.string.title_bar));

            setupRecyclerList(true);

            readSettings();

            loadColors();

            setupTitleBar();

            refreshViews();

        } else {
            // When the layout cannot be shown, the return link to parentScreen is cleared.
            clearReturnScreen(parentScreen);
        }
    }

    @Override
    public void onClick(final View view) {
        try {
            switch (view.getId()) {

                // Both ok and back rebuild this screen through onClose.
                case R.id.ok:
                case R.id.navigation_bar_title_back:
                    onClose();
                    break;

                case R.id.reset:
                    // Shows an ok/cancel prompt; nothing is reset directly here.
                    showOkCancelForScreen(this);
                    break;

                // Delete clears the saved defaults at once, with no prompt.
                case R.id.action_delete:
                    deleteCustomColor();

                default:
                    break;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
