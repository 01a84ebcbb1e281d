/*
 * Builds and repaints a workout screen whose rows and colors all come from QuarotiaDatabase.
 * onClose inflates the tab layout, buildRows adds a mode row, a four-item menu row, a sets row, a
 * cycles row and five step rows, and bindStartButton wires the start area. refreshRows then paints
 * everything, and it runs again on each edit toggle and on each event id listed in onEvent. Shared
 * state is editMode, the summaryRows and rowViews arrays, and one RowSelection whose type is
 * overwritten per step. In edit mode, clicks open full settings screens. Otherwise, sets, cycles
 * and step rows toggle a quick edit popup driven by a single StepperController.
 */
package app.screens2;

import android.animation.LayoutTransition;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.editor.ProgramManagerScreen;
import app.image.TouchEffects;
import app.playlist.MusicPlaylistScreen;
import app.sound.SoundSettingsScreen;
import app.quarotia.WorkoutEditorFragment;
import app.quarotia.sets.SettingsScreen;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

public class WorkoutScreen extends BaseScreen {

    /**
     * Holds the start_layout view returned by bindStartButton in onClose. refreshStartButton
     * restyles it, so it must be assigned before the first refreshRows.
     */
    private View startButton;
    /**
     * Flipped by the edit button and forced back to false when programs is tapped. While true,
     * rows show their action icons and clicks open settings screens instead of the quick edit
     * popup.
     */
    private boolean editMode = false;
    /**
     * Index 0 is the sets row and index 1 the cycles row, both filled by addSummaryRow. setDimmed
     * and refreshSummaryRows iterate both entries.
     */
    private final View[] summaryRows = new View[2];
    /**
     * One controller reused for every quick edit popup. bind attaches it to the newly inflated
     * popup with a type: the step id, or 4 for sets and 3 for cycles.
     */
    private final StepperController quickEditPopup = new StepperController(this, false);
    /**
     * Shared selection whose type is overwritten with a step id both in refreshRows, before
     * isSlotVisible, and in RowClickListener, before it is handed to TimerSettingsScreen.
     */
    private final RowSelection selection = new RowSelection(-1, 0, 0, false);
    /**
     * Passed as the last argument of StepperController.refreshLayout when a step's quick edit
     * opens.
     */
    private final int unsetValue = Integer.MIN_VALUE;
    /**
     * Five step rows, in the order of the ids array in buildRows. It stays null until buildRows
     * runs, so refreshRows would throw and log if called earlier.
     */
    private View[] rowViews;

    /**
     * Inflates without attaching, adds the layout to rows, and routes its clicks to this screen's
     * onClick with touch feedback. An idToSet of -1 keeps the id the layout already has.
     */
    private void addRow(ViewGroup rows, int layoutId, int idToSet) {
        View layout = inflater.inflate(layoutId, rows, false);
        rows.addView(layout);
        layout.setOnClickListener(this);
        setTouchFeedbackAll(layout);
        if (idToSet != -1) layout.setId(idToSet);
    }

    public WorkoutScreen() {
        screenTag = 20172205;
        this.slideIn = false;
    }

    /**
     * Creates the screen through createScreen and shows it by calling onClose. Any exception is
     * logged instead of propagating.
     */
    public static void showScreen() {
        try {
            createScreen().onClose();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The choice depends only on QuarotiaDatabase.isSoundOn(): true yields a
     * WorkoutEditorFragment, false a WorkoutScreen.
     */
    public static BaseScreen createScreen() {
        BaseScreen screen;
        if (QuarotiaDatabase.isSoundOn()) {
            screen = new WorkoutEditorFragment();
        } else {
            screen = new WorkoutScreen();
        }
        return screen;
    }

    /**
     * Restores full alpha on all rows and removes the quick edit views from rootView. It runs when
     * a popup is closed and whenever edit mode is entered.
     */
    private void hideQuickEdit() {
        try {
            setDimmed(false);
            removeViews(rootView, R.id.quick_edit_layout, R.id.quick_edit_box_layout);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Rows are added in this order: mode row, menu row, sets row, cycles row, then the five step
     * rows. Any failure stops the build part way and is only logged.
     */
    private void buildRows() {
        try {
            TextView tv = null;
            RowClickListener rowListener = new RowClickListener();

            ViewGroup rows = (ViewGroup) rootView.findViewById(R.id.rows_layout);

            // With -1 passed, the mode row keeps whatever id its layout declares.
            addRow(rows, R.layout.ios_basic_row_mode, -1);
            addMenus(rows, true, this);
            addSummaryRow(rows, true);
            addSummaryRow(rows, false);

            int setRounds = QuarotiaDatabase.getSetRounds(false);
            // Ids 3 and 4 are absent here; those values serve as the types of the cycles row (3)
            // and sets row (4). refreshRows treats ids 5 and 6 specially.
            int[] ids = new int[] {0, 1, 2, 5, 6};

            rowViews = new View[5];
            // For example, 3 rounds displays "x 3".
            setTextString(rootView, R.id.sets, "x " + setRounds);
            setTextString(rootView, R.id.cycles, "x " + QuarotiaDatabase.getCycleCount());

            // Set up 5 simple built-in timer steps.
            int idToSet = 0;
            View.OnTouchListener effect = TouchEffects.getSharedListener();
            for (int id : ids) {
                View layout = inflater.inflate(R.layout.ios_row_basic, rows, false);
                rows.addView(layout);
                // Step rows send clicks to RowClickListener rather than onClick, so their small
                // numeric ids are handled apart from the resource-id checks in onClick.
                layout.setOnClickListener(rowListener);
                layout.setOnTouchListener(effect);
                layout.setId(id);
                String labelText = QuarotiaDatabase.getStepName(id);
                tv = (TextView) layout.findViewById(R.id.label);
                tv.setText(labelText);
                rowViews[idToSet++] = layout;
            }
            // After the loop, tv is the label of the last step row (id 6), so that label's text
            // color is what gets stored.
            QuarotiaDatabase.counter = getTextColorOf(tv);

            // Set up and enable layout transitions to make some simple animation to adding rows.
            LayoutTransition transition = new LayoutTransition();
            // Every change lasts 200 ms with no start delay, so rows that refreshRows shows or
            // hides animate at once.
            transition.setDuration(200);
            transition.setStartDelay(LayoutTransition.APPEARING, 0);
            transition.setStartDelay(LayoutTransition.DISAPPEARING, 0);
            transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
            transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
            rows.setLayoutTransition(transition);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Builds sound, music, exercise and color items inside a new menu layout, adds the layout to
     * rows and returns it. On failure the exception is logged and the layout is still returned,
     * possibly not yet added to rows.
     */
    public static View addMenus(ViewGroup rows, boolean isSimple, View.OnClickListener listener) {
        View menuLayout = inflater.inflate(isSimple ? R.layout.ios_basic_row_menus : R.layout.ios_advanced_menus, rows, false);
        try {
            ViewGroup menuRow = (ViewGroup) menuLayout.findViewById(R.id.menu_layout);
            boolean hasPreviousItem = false;
            View.OnTouchListener touchEffects = TouchEffects.getSharedListener();
            int[] ids = new int[] {R.id.sound, R.id.music, R.id.exercise, R.id.color};

            int itemLayout = isSimple ? R.layout.ios_basic_row_menus_item : R.layout.ios_advanced_menus_item;
            int idToSet = 0;
            for (int id : ids) {
                // A separator precedes every item except the first, so four items get three
                // separators.
                if (hasPreviousItem) {
                    inflateAndAdd(R.layout.ios_basic_row_menu_item_separator, menuRow);
                } else {
                    hasPreviousItem = true;
                }
                View item = inflater.inflate(itemLayout, menuRow, false);
                // Maps each item's view id to its label string. Any id not matched falls through
                // to the sound label.
                if (id == R.id.music) idToSet = R.string.music_new;
                else if (id == R.id.exercise) idToSet = R.string.action;
                else if (id == R.id.color) idToSet = R.string.colors;
                else idToSet = R.string.sound; // 'Sound' is the first menu item.
                setTextResource(item, R.id.item, idToSet);
                item.setId(id);
                item.setOnClickListener(listener);
                item.setOnTouchListener(touchEffects);
                menuRow.addView(item);
            }
            rows.addView(menuLayout);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        return menuLayout;
    }

    /**
     * Uses entry 0 of the program's getSoundSettings array as the bar background, and entry 1 for
     * the programs icon tint and the title and edit text color. Nothing changes when the view has
     * no navigation_bar.
     */
    public static void styleNavigationBar(View view, boolean isEditMode) {
        try {
            View bar = view.findViewById(R.id.navigation_bar);
            if (bar != null) {
                int programIndex = QuarotiaDatabase.getCurrentIndex();
                int[] colors = QuarotiaDatabase.getSoundSettings(programIndex, 3636049);
                int backgroundColor = colors[0];
                int foregroundColor = colors[1];
                bar.setBackgroundColor(backgroundColor);
                int foreColor = foregroundColor;
                setImageTint(view, R.id.programs, foreColor);
                if (isEditMode) setTextColorIds(foreColor, bar, R.id.navigation_bar_title, R.id.edit);
                else setTextColorIds(foreColor, bar, R.id.navigation_bar_title, R.id.edit);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Stores the row in summaryRows (sets at 0, cycles at 1) and tags it 4 or 3, the same type
     * values that showQuickEdit and onClick use.
     */
    private void addSummaryRow(ViewGroup rows, boolean isSetRow) {
        try {
            View row = inflater.inflate(R.layout.ios_row_basic, rows, false);
            rows.addView(row);
            int rowIndex = isSetRow ? 0 : 1;
            summaryRows[rowIndex] = row;
            row.setOnClickListener(this);
            setTouchFeedbackAll(row);
            Integer tag;
            if (isSetRow) {
                row.setId(R.id.sets_layout);
                setTextResource(row, R.id.label, R.string.sets);
                tag = 4;
            } else {
                row.setId(R.id.cycles_layout);
                setTextResource(row, R.id.label, R.string.cycles);
                tag = 3;
            }
            row.setTag(tag);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Colors the total-time and start areas from the program's settings and attaches
     * onClickListener to start_layout, which it returns. On any failure it logs and returns the
     * given view instead.
     */
    public static View bindStartButton(View view, View.OnClickListener onClickListener) {
        try {
            int backgroundColor = QuarotiaDatabase.getSoundSettings(
                    QuarotiaDatabase.getCurrentIndex(), 3636072)[0];

            View totalLayout = view.findViewById(R.id.total_time_layout);
            totalLayout.setBackground(makeRoundedBackground(Color.WHITE, 1.5F, Color.WHITE, 5));

            View label = view.findViewById(R.id.start);
            float[] cornerRadii = new float[] {0, 0,  5,5, 5,5, 0,0};
            label.setBackground(makeDrawable(backgroundColor, 1.5F, backgroundColor, cornerRadii));

            View startLayout = view.findViewById(R.id.start_layout);
            startLayout.setOnClickListener(onClickListener);
            startLayout.setBackground(makeRoundedBackground(Color.WHITE, 1.5F, backgroundColor, 5));
            return startLayout;
        } catch (Exception e) {
            ErrorLogger.log(e);
            return view;
        }
    }

    /**
     * Repaints the whole screen from QuarotiaDatabase and needs buildRows and bindStartButton to
     * have run. The first exception skips all remaining steps and is only logged.
     */
    private void refreshRows() {
        try {
            int visibility = editMode ? View.VISIBLE : View.GONE;

            setNavigationTitleText(this, QuarotiaDatabase.getNameSetting());
            styleNavigationBar(this.rootView, editMode);
            rootView.findViewById(R.id.mode_layout).setVisibility(visibility);

            View menuTopLayout = rootView.findViewById(R.id.menu_top_layout);
            if (editMode) {
                styleMenuIcons(rootView);
                menuTopLayout.setVisibility(View.VISIBLE);
                // Entering edit mode closes any open quick edit popup and restores row alpha.
                hideQuickEdit();
            } else {
                menuTopLayout.setVisibility(View.GONE);
            }

            refreshSummaryRows();

            int programIndex = QuarotiaDatabase.getCurrentIndex();
            for (View row : rowViews) {
                TextView time;
                int rowID = row.getId();
                // isSlotVisible receives the whole selection, so its type must be set first. After
                // the loop it is left at the last row's id, 6.
                selection.type = rowID;
                // Background, label and icon colors are each looked up per step id and per program
                // index with their own fixed key.
                int backgroundColor = QuarotiaDatabase.getColor(28141781, rowID, programIndex);
                row.setBackgroundColor(backgroundColor);

                int labelColor = QuarotiaDatabase.getColor(28235807, rowID, programIndex);
                setTextColorIds(labelColor, row, R.id.label, R.id.text);

                int iconTint = QuarotiaDatabase.getColor(28361111, rowID, programIndex);
                setImageTintIds(iconTint, row, R.id.action);

                time = (TextView) row.findViewById(R.id.text);

                if (editMode) {
                    row.findViewById(R.id.action).setVisibility(View.VISIBLE);
                } else {
                    row.findViewById(R.id.action).setVisibility(View.GONE);
                }

                int rowVisibility = View.VISIBLE;
                // A visible slot shows its start label; otherwise the text reads none.
                if (QuarotiaDatabase.isSlotVisible(selection)) {
                    String startLabel = QuarotiaDatabase.getStartLabel(rowID, 0, 0, false);
                    time.setText(startLabel);
                } else {
                    time.setText(R.string.none);
                    // Outside edit mode, an unset step 6 is hidden.
                    if (rowID == 6 && !editMode) rowVisibility = View.GONE;
                }

                // Step 5 is hidden when there is only one set.
                if (rowID == 5 && QuarotiaDatabase.getSetRounds(false) == 1) {
                    // This check comes after the slot test, so with one set, step 5 stays hidden
                    // even if its slot is visible. With 2 or more sets it follows the slot rule
                    // above.
                    rowVisibility = View.GONE;
                }

                row.setVisibility(rowVisibility);
            }
            refreshWorkoutIcon();
            refreshStartButton();
            refreshTotalTime();

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Replaces the left compound drawable of the item's text and tints it according to enabled. A
     * menu row without that item is left unchanged.
     */
    private static void setMenuItemIcon(View menuRow, int viewId, boolean enabled,
                                        int enabledIcon, int disabledIcon,
                                        ColorFilter enabledFilter, ColorFilter disabledFilter) {
        try {
            View item = menuRow.findViewById(viewId);
            if (item != null) {
                TextView text = (TextView) item.findViewById(R.id.item);
                if (enabled) {
                    text.setCompoundDrawablesWithIntrinsicBounds(enabledIcon, 0, 0, 0);
                    text.getCompoundDrawables()[0].setColorFilter(enabledFilter);
                } else {
                    text.setCompoundDrawablesWithIntrinsicBounds(disabledIcon, 0, 0, 0);
                    text.getCompoundDrawables()[0].setColorFilter(disabledFilter);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Marks each menu item on or off from QuarotiaDatabase state. The color item always gets the
     * off tint, and the exercise item uses one icon for both states, so only its tint changes.
     */
    public static void styleMenuIcons(View view) {
        try {
            ViewGroup menuRow = (ViewGroup) view.findViewById(R.id.menu_layout);
            ColorFilter onFilter = makeTintFilter(0xff34c759);
            ColorFilter offFilter = makeTintFilter(0xff757575);

            setMenuItemIcon(menuRow, R.id.sound, QuarotiaDatabase.getDefaultId() != 0,
                    R.drawable.ios_row_ringtone, R.drawable.ios_menu_no_sound, onFilter, offFilter);
            setMenuItemIcon(menuRow, R.id.exercise, QuarotiaDatabase.ensureSetDefined(),
                    R.drawable.ios_row_exercise_action, R.drawable.ios_row_exercise_action, onFilter, offFilter);
            // Music shows the music_on icon only when rest is enabled and playback is on.
            // Otherwise it shows music_off, with the tint following isRestEnabled.
            setMenuItemIcon(menuRow, R.id.music, QuarotiaDatabase.isRestEnabled(),
                    QuarotiaDatabase.isPlaying() ? R.drawable.ios_menu_music_on : R.drawable.ios_menu_music_off,
                    R.drawable.ios_menu_music_off, onFilter, offFilter);
            setMenuItemIcon(menuRow, R.id.color, false, R.drawable.ios_menu_colors,
                    R.drawable.ios_menu_colors, onFilter, offFilter);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Changes alpha only on each row's label and text views, not on the row background.
     */
    private static void setRowsAlpha(View[] rows, float alpha) {
        for (View row : rows) {
            setAlphaForIds(row, alpha, R.id.label, R.id.text);
        }
    }

    private void setDimmed(final boolean reset) {
        // true gives 0.5 alpha on both summary and step rows; false restores 1.
        float alpha = reset ? 0.5F : 1;
        setRowsAlpha(summaryRows, alpha);
        setRowsAlpha(rowViews, alpha);
    }

    /**
     * Toggles the quick edit popup for the sets or cycles row. With no popup present, one is
     * added, the rows are dimmed and the controller is bound with type 4 for sets or 3 for cycles.
     * An existing popup is closed instead.
     */
    private void showQuickEdit(View row) {
        try {
            View popup = rootView.findViewById(R.id.quick_edit_layout);
            if (popup == null) {
                popup = addRowAndRemove(rootView, R.id.quick_edit_layout, R.layout.ios_basic_quick_edit);
                setDimmed(true);
                int id = row.getId();
                int type = id == R.id.sets_layout ? 4 : 3;
                quickEditPopup.bind(type, 0, 0, popup);
            } else {
                setDimmed(false);
                hideQuickEdit();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Writes the current set rounds or cycle count as plain text, for example "3" or "5". The
     * action icon is shown only in edit mode.
     */
    private void refreshSummaryRows() {
        for (View row : summaryRows) {
            setTextString(row, R.id.text, (row.getId() == R.id.sets_layout ?
                    QuarotiaDatabase.getSetRounds(false) : QuarotiaDatabase.getCycleCount()) + "");
            if (editMode) {
                row.findViewById(R.id.action).setVisibility(View.VISIBLE);
                // In edit mode, any quick edit popup found inside the row is removed.
                View popup = row.findViewById(R.id.quick_edit_layout);
                if (popup != null) {
                    ((ViewGroup) row).removeView(popup);
                }
            } else {
                row.findViewById(R.id.action).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds both backgrounds on each refresh so a change of program color applies. Relies on
     * startButton having been set in onClose.
     */
    private void refreshStartButton() {
        try {
            int programIndex = QuarotiaDatabase.getCurrentIndex();
            int backgroundColor = QuarotiaDatabase.getSoundSettings(QuarotiaDatabase.getCurrentIndex(), 3636072)[0];

            startButton.setBackground(makeRoundedBackground(Color.WHITE, 1.5F, backgroundColor, 5));

            TextView startLabel = (TextView) startButton.findViewById(R.id.start);
            float[] cornerRadii = new float[] {0, 0,  5,5, 5,5, 0,0};
            startLabel.setBackground(makeDrawable(backgroundColor, 1.5F, backgroundColor, cornerRadii));

            startLabel.setTextColor(QuarotiaDatabase.getColor(28562141, 0, programIndex));

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Entry 0 of getTotals is a time passed to formatTime, and entry 1 is a count shown as the
     * stopwatch label " x " count. For example, {90, 2} gives formatTime(90) + " + " + label + " x
     * 2", and {0, 2} gives only label + " x 2". With {0, 0}, timeString stays null when passed to
     * setTextString.
     */
    private void refreshTotalTime() {
        try {
            int programIndex = QuarotiaDatabase.getCurrentIndex();
            int[] totals = QuarotiaDatabase.getTotals(programIndex);
            String timeString = null;
            int totalTime = totals[0];

            if (totalTime != 0) {
                timeString = formatTime(totalTime);
            }
            if (totals[1] != 0) {
                if (timeString != null) {
                    timeString += " + " + getString2(R.string.timer_stopwatch) + " x " + totals[1];
                } else {
                    timeString = getString2(R.string.timer_stopwatch) + " x " + totals[1];
                }
            }
            setTextString(rootView, R.id.total_time, timeString);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void refreshWorkoutIcon() {
        try {
            loadThumbnail(rootView, R.id.workout_icon, QuarotiaDatabase.getIcon(), -1);

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Refreshes the rows for the events that change what this screen shows.
     */
    @Override
    public void onEvent(int eventId, Object... params) {
        // Each listed event id causes one full refreshRows. Any other id is ignored.
        boolean repaint = false;

        switch (eventId) {
            case 30450388:
                repaint = true;
                break;
            case 15361149:
                repaint = true;
                break;
            case 16270189: repaint = true; break;
            case 25080186: repaint = true; break;
            case 28352390: repaint = true; break;
            case 32130762: repaint = true; break;
            case 32130786: repaint = true; break;
            case 24971155: repaint = true; break;
        }

        if (repaint) {
            try {
                refreshRows();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    @Override
    public void onClose() {
        // A null root means nothing is built or wired.
        rootView = showLayoutAppend(R.layout.ios_tab_basic);
        if (rootView != null) {
            // Rows must exist and startButton must be bound before refreshRows, since it iterates
            // rowViews and restyles startButton.
            buildRows();
            startButton = bindStartButton(rootView, this);
            refreshRows();
            setupTabs(this, 0);
            alignNavigationTitle(this, R.id.programs, R.id.edit);
            setClickListenerIds(rootView, this, R.id.programs, R.id.edit);
            setTouchFeedback(rootView, R.id.programs, R.id.edit);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            final int id = view.getId();
            if (id == R.id.edit) {
                editMode = !editMode;
                setEditButton(this, editMode);
                // Entering edit mode hides the total/start area and the tabs, and leaving it shows
                // them again.
                applyVisibilityOf(editMode ? View.GONE : View.VISIBLE, rootView, R.id.total_time_start_layout, R.id.tabs);
                refreshRows();
            } else if (id == R.id.programs) {
                // Edit mode is left, the footer and tabs are restored, and rows are repainted
                // before the program manager opens.
                if (editMode) {
                    editMode = false;
                    setEditButton(this, editMode);
                    applyVisibilityOf(View.VISIBLE, rootView, R.id.total_time_start_layout, R.id.tabs);
                    refreshRows();
                }
                ProgramManagerScreen screen = new ProgramManagerScreen(this);
                screen.onClose();
            } else if (id == R.id.mode_layout) {
                ModeScreen screen = new ModeScreen(this);
                screen.onClose();
            } else if (id == R.id.start_layout) {
                IosTimerScreen screen = new IosTimerScreen(this);
                screen.onClose();
            } else if (id == R.id.sound) {
                SoundSettingsScreen screen = new SoundSettingsScreen(this);
                screen.onClose();
            } else if (id == R.id.music) {
                new MusicPlaylistScreen(this).onClose();
            } else if (id == R.id.color) {
                new ColorsScreen(this).onClose();
            } else if (id == R.id.sets_layout || id == R.id.cycles_layout) {
                // In edit mode the sets or cycles row opens a NumberInputScreen with type 4 or 3;
                // otherwise it toggles the quick edit popup.
                if (editMode) {
                    int mode = id == R.id.sets_layout ? 4 : 3;
                    new NumberInputScreen(this, mode, 0, false).onClose();
                } else {
                    showQuickEdit(view);
                }
            } else if (id == R.id.exercise) {
                new SettingsScreen(this).onClose();
            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Click listener for the step rows: opens the step settings in edit mode,
     * otherwise toggles the quick edit box.
     */
    private class RowClickListener implements View.OnClickListener {
        @Override
        public void onClick(View row) {
            try {
                int id = row.getId();
                // The tapped step id is written into the shared selection that is passed to
                // TimerSettingsScreen.
                if (editMode) {
                    selection.type = id;
                    TimerSettingsScreen screen = new TimerSettingsScreen(WorkoutScreen.this, selection);
                    screen.onClose();

                } else {
                    View popup = rootView.findViewById(R.id.quick_edit_layout);
                    if (popup == null) {
                        // Creates the popup only when none is open, binds the controller to this
                        // step's id, dims the rows and lays the stepper out for that step. A
                        // second tap on any step row closes the popup.
                        popup = addRowAndRemove(rootView, R.id.quick_edit_layout, R.layout.ios_basic_quick_edit);
                        quickEditPopup.bind(id, 0, 0, popup);

                        setDimmed(true);
                        StepperController.refreshLayout(id, 0, 0, false, popup, false, unsetValue);
                        // INVISIBLE hides the separator but keeps its space in the layout.
                        rootView.findViewById(R.id.separator).setVisibility(View.INVISIBLE);
                    } else {
                        hideQuickEdit();
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }
}
