/*
 * Lets the user restyle a calendar preview by picking one of six calendar elements and then a
 * color swatch, and saves the choices under the preference key passed in. onClose builds the
 * layout, the CalendarWidget and the six SwatchCell targets. Tapping a SwatchCell selects it and
 * reveals the swatch grid; tapping a swatch applies that color to the widget and records the
 * swatch position on the selected cell. The OK button writes the color name for each recorded
 * position and then calls the DoneListener. Whether iconSource is null decides between a text
 * preview and a tinted icon preview for element 5.
 */
package app.paint;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;

import app.calendar.CalendarWidget;
import app.calendar2.DailyCalendarView;
import app.ui2.ErrorLogger;
import app.ui2.Preferences;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class CalendarPainterDialog extends BaseScreen implements CalendarWidget.DayBindListener, CalendarWidget.PreferenceFallbackListener {

    /**
     * Swatch palette. Grid swatches are bound to its entries in order, and a cell's position
     * indexes this list.
     */
    private final List<ColorEntry> colors = getColorList();
    private final String prefKey;
    /**
     * One SwatchCell per element, stored at the array slot equal to its index, so selectedIndex
     * can address it directly.
     */
    private final SwatchCell[] cells;
    private final GregorianCalendar calendar;
    private final DoneListener callback;
    private final CalendarWidget.PreferenceFallbackListener listener;
    private CalendarWidget calendarView;
    private ViewGroup colorsLayout;
    /**
     * Index of the selected element cell, or -1 when none is selected and a second tap has hidden
     * the swatch grid.
     */
    private int selectedIndex = -1;
    /**
     * Color used by the today preview. onClose replaces it with the stored element 5 color, or
     * with a default chosen by preview type.
     */
    private int selectedColor = -9396;
    private DailyCalendarView iconSource;

    public CalendarPainterDialog(String pref_key, DoneListener callback, DailyCalendarView icon_source, CalendarWidget.PreferenceFallbackListener listener) {
        this.listener = listener;
        this.prefKey = pref_key;
        this.callback = callback;
        // Current date. It is shown as the month in the widget and redrawn after text, stroke and
        // today color changes.
        this.calendar = new GregorianCalendar();
        this.iconSource = icon_source;
        this.cells = new SwatchCell[6];
    }

    @Override
    public void onDayBound(Calendar day, ViewGroup dayView, boolean isToday) {

    }

    @Override
    public void onPreferenceMissing(CalendarWidget widget, String keyName) {

    }

    /**
     * The preview style follows the constructor argument: without an icon source the today cell
     * shows text, otherwise it shows an icon.
     */
    private final void updatePreview() {
        if (iconSource == null)
            showWeightPreview();
        else
            showWorkoutPreview();
    }

    /**
     * Expects child 1 of the today view to be a TextView, which gets the sample text "100" in
     * selectedColor. Any exception is swallowed, and the preview stays as it was.
     */
    private final void showWeightPreview() {
        try {
            ViewGroup switchedTodayView = calendarView.getTodayView();
            if (switchedTodayView != null) {
                TextView dayText = (TextView) switchedTodayView.getChildAt(1);
                dayText.setTextColor(selectedColor);
                dayText.setText("100");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Expects child 2 of the today view to be a ViewGroup whose first child is an ImageView. The
     * loaded icon is tinted with selectedColor, and the text child is hidden so only the icon
     * shows. Failures are logged.
     */
    private final void showWorkoutPreview() {
        try {
            if (iconSource != null) {
                Drawable drawable = iconSource.loadIconDrawable("working7.png");
                if (drawable != null) {
                    ViewGroup switchedTodayView = calendarView.getTodayView();
                    if (switchedTodayView != null) {
                        ImageView iconView = (ImageView) ((ViewGroup) switchedTodayView.getChildAt(2)).getChildAt(0);
                        drawable.setColorFilter(makeTintFilter(selectedColor));
                        iconView.setImageDrawable(drawable);
                        switchedTodayView.getChildAt(1).setVisibility(View.GONE);
                        iconView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public final void onClose() {
        // Builds the whole screen. The widget must exist before updatePreview runs, since both
        // preview methods read its today view.
        View associatedLayout = showLayout(R.layout.dialog_calendar_painter);
        rootView = associatedLayout;
        if (associatedLayout != null) {
            colorsLayout = (ViewGroup) rootView.findViewById(R.id.colors_layout);
            calendarView = new CalendarWidget(rootView.findViewById(R.id.container), inflater, this);
            // Restores the saved colors for prefKey before the month is drawn, so the preview
            // starts from the stored style.
            calendarView.restore(prefKey, false, calendar, listener);
            calendarView.showMonth(calendar);
            // Each cell's index doubles as the suffix of its preference key, so cell 5 reads and
            // writes prefKey + "5".
            cells[0] = new SwatchCell(0, rootView.findViewById(R.id.calendar_background));
            cells[1] = new SwatchCell(1, rootView.findViewById(R.id.calendar_week_name));
            cells[2] = new SwatchCell(2, rootView.findViewById(R.id.calendar_date));
            cells[3] = new SwatchCell(3, rootView.findViewById(R.id.calendar_line));
            cells[4] = new SwatchCell(4, rootView.findViewById(R.id.calendar_today));
            cells[5] = new SwatchCell(5, rootView.findViewById(R.id.calendar_extra));
            setClickListeners(R.id.cancel, R.id.ok);
            bindColorCells();
            int defaultPreviewColor;
            if (iconSource == null) {
                cells[5].imageView.setImageResource(R.drawable.button_weight);
                defaultPreviewColor = -11751600;
            } else {
                cells[5].imageView.setImageResource(R.drawable.button_workout);
                defaultPreviewColor = -9396;
            }
            // Only element 5's stored color is read back here; the widget restore covers the rest.
            // An unset key falls back to the default picked above.
            String storedDefault = Preferences.system().getString(prefKey + "5", null);
            if (storedDefault != null) {
                selectedColor = colorByName(storedDefault);
            } else {
                selectedColor = defaultPreviewColor;
            }
            updatePreview();
            applyVisibilityIds(4, rootView, R.id.cancel);
            setCardTouchId(rootView, R.id.cardview);
        }
    }

    /**
     * Walks rows, then columns, with one running counter, so the swatches take consecutive palette
     * entries: two rows of five use entries 0 to 9. The grid must not hold more swatches than the
     * palette has entries. Each swatch carries its entry index as a tag, which SwatchClickListener
     * reads back.
     */
    private final void bindColorCells() {
        int swatchRows = colorsLayout.getChildCount();
        SwatchClickListener clickListener = new SwatchClickListener();
        int swatchIndex = 0;
        for (int row = 0; row < swatchRows; row++) {
            ViewGroup rowContainer = (ViewGroup) colorsLayout.getChildAt(row);
            int swatchCount = rowContainer.getChildCount();
            for (int col = 0; col < swatchCount; col++) {
                ImageView swatchView = (ImageView) rowContainer.getChildAt(col);
                swatchView.setBackground(makeGradient(colors.get(swatchIndex).color, 0));
                swatchView.setVisibility(View.VISIBLE);
                swatchView.setOnClickListener(clickListener);
                swatchView.setTag(R.id.position, Integer.valueOf(swatchIndex));
                swatchIndex++;
            }
        }
    }

    @Override
    public final void onClick(View v) {
        if (screenId == -1)
            return;

        switch (v.getId()) {
            case R.id.ok -> {
                try {
                    Preferences store = Preferences.system();
                    // Cells never given a swatch keep position -1 and are skipped, so their stored
                    // values stay. For example, with prefKey "p", picking entry 7 for cell 2 saves
                    // entry 7's name under "p2".
                    for (SwatchCell cell : cells) {
                        if (cell.position != -1) {
                            store.saveString(prefKey + cell.index, colors.get(cell.position).name);
                        }
                    }
                    if (callback != null)
                        callback.onDone();
                } catch (Exception e) {
                }
            }
            case R.id.cancel -> {
            }
            // Other ids return here; OK and cancel both continue to onClose below.
            default -> { return; }
        }
        onClose();
    }

    public interface DoneListener {
        void onDone();
    }

    /**
     * Shared by every swatch. It reads the swatch's palette index from its tag and applies that
     * color to whichever element is selected.
     */
    private class SwatchClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                int position = Integer.valueOf(v.getTag(R.id.position).toString());
                ColorEntry color = colors.get(position);
                switch (selectedIndex) {
                    case 1 -> calendarView.setWeekTitleTextColor(color.color);
                    // Day text, stroke and today colors need showMonth to redraw the month; the
                    // week title color is set without it.
                    case 2 -> {
                        calendarView.setDayTextColor(color.color);
                        calendarView.showMonth(calendar);
                    }
                    case 3 -> {
                        calendarView.setStrokeColor(color.color);
                        calendarView.showMonth(calendar);
                    }
                    case 4 -> {
                        calendarView.setTodayColor(color.color);
                        calendarView.showMonth(calendar);
                    }
                    // Element 5 only changes the preview color, which updatePreview below then
                    // shows.
                    case 5 -> selectedColor = color.color;
                    // The background uses a drawable looked up by the color's name rather than the
                    // color value.
                    case 0 -> calendarView.setContainerBackground(getDrawableId(color.name));
                }
                updatePreview();
                // Records the choice that the OK button saves for this element.
                cells[selectedIndex].position = position;
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * A tappable element target. index names the element, and position holds the palette entry
     * chosen for it.
     */
    private class SwatchCell implements View.OnClickListener {
        private final int index;
        private final ImageView imageView;
        /**
         * Stays -1 until a swatch is chosen for this element.
         */
        int position = -1;

        public SwatchCell(int index, View view) {
            this.index = index;
            this.imageView = (ImageView) view;
            imageView.setOnClickListener(this);
            view.setBackground(makeGradient(0xffbbdefb, 0));
        }

        public final void resetBackground() {
            imageView.setBackground(makeGradient(0xffbbdefb, 0));
        }

        @Override
        public void onClick(View v) {

            // Tapping a new cell moves the highlight from the previous one and shows the grid.
            // Tapping the selected cell again clears the selection and hides the grid.
            if (index != selectedIndex) {
                if (selectedIndex != -1){
                    cells[selectedIndex].resetBackground();
                }

                if (colorsLayout.getVisibility() != View.VISIBLE)
                    colorsLayout.setVisibility(View.VISIBLE);

                imageView.setBackground(makeGradient(0xff2196f3, 0));
                selectedIndex = index;
            }
            else {
                selectedIndex = -1;
                resetBackground();
                colorsLayout.setVisibility(View.GONE);
            }
        }
    }
}
