/*
 * Shows a workout's rounds as one scrolling list, with one RoundAdapter block per round followed
 * by a cool-down block, all joined in a ConcatAdapter. onClose inflates the screen, builds the
 * header rows and the RecyclerView, then calls runInBackground. onBackgroundWork loads colors,
 * reads the round count and builds one adapter per round, then posts run() through the handler to
 * attach the adapters and restore scroll. The editMode flag decides whether a row tap opens a full
 * editor screen or an inline quick stepper. pendingRound and pendingAction hold the tapped row
 * until onEvent refreshes it when an editor reports back.
 */
package app.quarotia;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.editor.ProgramManagerScreen;
import app.image.TouchEffects;
import app.playlist.MusicPlaylistScreen;
import app.screens2.ColorsScreen;
import app.screens2.IosTimerScreen;
import app.screens2.WorkoutScreen;
import app.screens2.ModeScreen;
import app.screens2.NumberInputScreen;
import app.screens2.StepperController;
import app.screens2.TimerSettingsScreen;
import app.sound.SoundSettingsScreen;
import app.swipe.CollapsibleViewHolder;
import app.quarotia.sets.SettingsScreen;
import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

import java.util.ArrayList;
import java.util.List;

public class WorkoutEditorFragment extends BaseScreen implements Runnable {

    /**
     * Always the last block of the ConcatAdapter; run() adds it after every round adapter.
     */
    private final CoolDownAdapter coolDownAdapter = new CoolDownAdapter();
    /**
     * One adapter per round, in round order starting at 1; run(), the scroll listener and the set
     * picker all rely on this order when summing item counts to find list positions.
     */
    private final List<RoundAdapter> rounds = new ArrayList<>();
    private boolean editMode = false;
    private TextView labelText;
    private View selectRow;
    /**
     * One-based round number shown in the "current set" row and checked in the set picker.
     */
    private int selectedSet = 1;
    private ViewGroup totalSetLayout;
    /**
     * Round to scroll back to on the next run(); -1 or 1 means no scroll.
     */
    private int scrollToSet = -1;
    /**
     * Adapter position of the row whose editor screen is open, or -1; used with pendingRound to
     * refresh just that row.
     */
    private int pendingAction = -1;
    private RoundAdapter pendingRound;
    /**
     * Heights measured in setupHeader while the rows were still visible, used by toggleEditMode to
     * animate them open and closed.
     */
    private int modeLayoutHeight;
    private int menuLayoutHeight;
    private final Drawable foldOpenIcon = getIconDrawable(15231240);
    private final Drawable foldClosedIcon = getIconDrawable(15231258);
    private boolean firstScroll = true;
    private final LinearLayoutManager layoutManager2 = new LinearLayoutManager(activity);
    private final RoundScrollListener scrollListener = new RoundScrollListener();
    private RecyclerView recyclerView3;
    /**
     * True until the set picker's RecyclerView has been given its layout manager, so the manager
     * is assigned only once.
     */
    private boolean layoutManagerSet = true;
    /**
     * Integer.MIN_VALUE marks that the quick-edit text color has not yet been read from an
     * inflated row.
     */
    private int textColor = Integer.MIN_VALUE;
    private int setCount;
    /**
     * Round and row id (adapter position) of the row holding the open quick editor, or -1 when
     * none is open.
     */
    private int quickEditRound = -1;
    private int quickEditId = -1;
    private final StepperController quickStepper = new StepperController(this, true);
    private boolean coolDownRequested;
    private View quickEditAnchor;
    /**
     * Slots 0 to 4 hold background colors for timer types 0, 1, 2, 5 and 6; the initial values are
     * replaced by loadColors.
     */
    private final int[] setColors = new int[]{0, 1, 2, 3, 4};
    private final int[] setLabelColors = new int[setColors.length];
    private final int[] setActionColors = new int[setColors.length];
    private final View.OnTouchListener touchListener = TouchEffects.getSharedListener();
    private final RecyclerView.SmoothScroller smoothScroller;

    public WorkoutEditorFragment() {
        screenTag = 20171407;
        // Used by the set picker to scroll to the first row of a chosen round.
        smoothScroller = createSmoothScroller(-1.0F);
        slideIn = false;
    }

    @Override
    public final void onBackgroundWork() {
        try {
            // The current-set row is wired here as well as in setupHeader, so it stays clickable
            // after each reload.
            selectRow.setOnClickListener(this);
            loadColors();
            // Rebuilds the round list from scratch, so a changed round count or rep count is
            // picked up on every reload.
            rounds.clear();
            setCount = QuarotiaDatabase.getSetRounds(true);
            for (int i = 1; i <= setCount; ++i) {
                RoundAdapter ra = new RoundAdapter(i);
                rounds.add(ra);
            }
            // The new adapters are only attached in run(), which the handler executes after this
            // method returns.
            handler.post(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onClose() {
        // Nothing is set up if the layout cannot be appended; rootView is then null.
        ViewGroup group = showLayoutAppend(R.layout.ios_tab_advanced);
        rootView = group;
        if (group != null) {
            WorkoutScreen.styleNavigationBar(group, editMode);
            setupHeader();
            layoutManager2.setOrientation(LinearLayoutManager.VERTICAL);
            (recyclerView3 = rootView.findViewById(R.id.recyclerView)).setLayoutManager(layoutManager2);
            recyclerView3.setVerticalScrollBarEnabled(true);
            // The scroll bar starts visible and non-fading so it shows on first display; run()
            // hides it one second later.
            recyclerView3.setScrollbarFadingEnabled(false);
            recyclerView3.addOnScrollListener(scrollListener);
            WorkoutScreen.bindStartButton(rootView, this);
            setupTabs(this, 0);
            alignNavigationTitle(this, R.id.programs, R.id.edit);
            setClickListenerIds(rootView, this, R.id.programs, R.id.edit);
            setTouchFeedback(rootView, R.id.programs, R.id.edit);
            // Triggers onBackgroundWork, which fills the list.
            runInBackground();
        }
    }

    @Override
    public void onEvent(int eventId, Object... data) {
        try {
            // Branches on event ids sent by other screens; the ids are matched exactly and unknown
            // ids are ignored.
            if (eventId == 32130762) {
                updateSetCount();
            } else if (eventId == 32130786) {
                runInBackground();
            } else if (eventId == 28352390) {
                loadColors();
                for (RoundAdapter ra : rounds) {
                    ra.notifyDataSetChanged();
                }
            } else if (eventId == 15361149 || eventId == 16827439) {
                // With no pending round row, the event may come from the cool-down editor, so only
                // the cool-down row (position 1 of its adapter) is refreshed.
                if (pendingAction == -1 || pendingRound == null) {
                    if (coolDownRequested) {
                        coolDownAdapter.notifyItemChanged(1);
                    }
                    return;
                }
                // A non-null payload makes RecyclerView rebind the existing holder of that row
                // instead of replacing it, then the pending state is cleared so a later event does
                // not hit the same row.
                pendingRound.notifyItemChanged(pendingAction, "");
                pendingAction = -1;
                pendingRound = null;
            } else if (eventId == 16873371) {
                if (pendingRound == null) {
                    return;
                }
                // The rep count may have changed, so the adapter reloads it and its row count
                // before a full refresh.
                pendingRound.M();
                pendingRound.notifyDataSetChanged();
                pendingAction = -1;
                pendingRound = null;
            } else if (eventId == 24971155) {
                // Expects data[0] to be an Integer selecting this case and data[1] the round
                // number; only the first adapter with that round is reloaded.
                if ((int) (data[0]) == 24777961) {
                    int round = (int) (data[1]);
                    for (RoundAdapter ra : rounds) {
                        if (ra.round == round) {
                            ra.M();
                            ra.notifyDataSetChanged();
                            break;
                        }
                    }
                }
            } else if (eventId == 30450388) {
                WorkoutScreen.styleMenuIcons(rootView);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            int id = view.getId();
            // Taps on the ok view are ignored.
            if (id != R.id.ok) {
                if (id == R.id.edit) {
                    toggleEditMode();
                } else if (id == R.id.programs) {
                    new ProgramManagerScreen(this).onClose();
                } else if (id == R.id.start_layout) {
                    new IosTimerScreen(this).onClose();
                } else if (id == R.id.total_set_layout) {
                    // In edit mode the total-sets row opens a number input; otherwise it toggles
                    // an inline stepper, opening one if the row has none and closing it if it
                    // already has one.
                    if (editMode) {
                        new NumberInputScreen(this, 4, 1, true).onClose();
                    } else if (view.findViewById(R.id.quick_edit_layout) == null) {
                        clearQuickEdit(false);
                        quickEditAnchor = view;
                        addQuickStepper(totalSetLayout);
                    } else {
                        quickEditAnchor = view;
                        clearQuickEdit(true);
                    }
                } else if (id == R.id.current_set_layout) {
                    showSetPicker();
                } else if (id == R.id.mode_layout) {
                    new ModeScreen(this).onClose();
                } else if (id == R.id.music) {
                    new MusicPlaylistScreen(this).onClose();
                } else if (id == R.id.sound) {
                    new SoundSettingsScreen(this).onClose();
                } else if (id == R.id.exercise) {
                    new SettingsScreen(this).onClose();
                } else if (id == R.id.color) {
                    new ColorsScreen(this).onClose();
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void run() {
        try {
            setNavigationTitleText(this, QuarotiaDatabase.getNameSetting());
            final ConcatAdapter concatAdapter = new ConcatAdapter(rounds);
            concatAdapter.addAdapter(coolDownAdapter);
            recyclerView3.setAdapter(concatAdapter);
            // Finds the adapter position of the target round's header row by summing the item
            // counts of earlier rounds and adding one for that round's spacer row, e.g. two
            // earlier rounds of 9 rows and scrollToSet 3 give 9 + 9 + 1 = 19.
            if (scrollToSet > 1) {
                int pos = 0;
                for (RoundAdapter ra : rounds) {
                    if (ra.round < scrollToSet) {
                        pos += ra.getItemCount();
                    } else if (ra.round == scrollToSet) {
                        ++pos;
                        break;
                    } else {
                        break;
                    }
                }
                recyclerView3.smoothScrollToPosition(pos);
                scrollToSet = -1;
            }
            // Only the first run() schedules hiding the scroll bar, so it is shown once for a
            // second after the screen opens.
            if (firstScroll) {
                firstScroll = false;
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                recyclerView3.setVerticalScrollBarEnabled(false);
                            }
                        }, 1000L);
            }
            updateTotalTime();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Lays out one round as a spacer row (0), a header row (1), a preparation or between-round
     * rest row (2), then a cycle, workout and rest row for each rep. Each bound row's view id is
     * set to its position, so onClick can tell which row was tapped and the spacer, with id 0, is
     * ignored.
     */
    private class RoundAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
        private int lastRestRow;
        private boolean expanded = true;
        private final ExpandToggleListener toggleListener = new ExpandToggleListener();
        private final int round;
        private int reps;
        private int rowCount;

        public RoundAdapter(int round) {
            this.round = round;
            this.reps = QuarotiaDatabase.getSetsOf(round, true);
            // With reps 2 this gives 9 rows: spacer, header, rest-before, then cycle, workout and
            // rest at 3 to 5 and again at 6 to 8.
            this.rowCount = 2 + 1 + 3 * reps;
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflateClickable(viewType, parent, this);
            if (viewType == R.layout.ios_row_advanced_set) {
                // Only the header row gets the rounded background here; the last rest row gets its
                // own in onBindViewHolder.
                setRoundedBackground(view, -1710614, 2);
            }
            // The same shared touch-feedback listener is attached to every row.
            view.setOnTouchListener(touchListener);
            return new CollapsibleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
            try {
                View v = holder.itemView;
                if (position != 0) {
                    // The position doubles as the view id that onClick and the quick editor use to
                    // identify this row.
                    v.setId(position);
                    if (position == 1) {
                        setTextAndClick(v, R.id.label_set, QuarotiaDatabase.formatSet(round), toggleListener);
                        setTextString(v, com.google.android.gms.auth.api.R.id.text, QuarotiaDatabase.formatReps(reps));
                        // The header's action icon shows only in edit mode.
                        v.findViewById(R.id.action).setVisibility(editMode ? View.VISIBLE : View.GONE);
                        setImageClickable(v, R.id.folding, expanded ? foldOpenIcon : foldClosedIcon, toggleListener);
                    } else {
                        if (expanded) {
                            holder.setShown(true);
                            int type;
                            int titleId;
                            int page;
                            int setIndex;
                            if (position == 2) {
                                // Round 1 begins with a preparation timer (type 0, color slot 0);
                                // later rounds begin with a between-rounds rest (type 5, color
                                // slot 3).
                                type = round == 1 ? 0 : 5;
                                titleId = round == 1 ? R.string.preparation : R.string.between_tabatas_rest_title;
                                page = 1;
                                setIndex = round == 1 ? 0 : 3;
                            } else {
                                // rows after the preparation row repeat as cycle, workout, rest
                                int index = position - 3;
                                // For position 8 with reps 2: index 5, field 2 (rest), page 2.
                                int field = index % 3;
                                page = index / 3 + 1;
                                titleId = R.string.workout;
                                if (field == 0) {
                                    String title = getString2(R.string.reps) + ' ' + page;
                                    setRowLabelTextAction(v, title, QuarotiaDatabase.getNoteOr(round, page, ""), editMode);
                                    setTextString(v, R.id.label_end, title);
                                    // A page of -1 skips the setLabelTextVisible call below, because the
                                    // cycle row has already filled its label from the note text.
                                    page = -1;
                                    type = 1;
                                    setIndex = -1;
                                } else if (field == 1) {
                                    type = 1;
                                    setIndex = 1;
                                } else if (field == 2) {
                                    titleId = R.string.rest;
                                    // The rest row of the last rep gets the rounded bottom
                                    // background instead of a flat color, so setIndex stays -1 and
                                    // the flat background below is skipped.
                                    if (page < reps) {
                                        type = 2;
                                        setIndex = 2;
                                    } else {
                                        setRoundedBackground(v, setColors[2], 3);
                                        setTextColorIds(setLabelColors[2], v, R.id.label,
                                                com.google.android.gms.auth.api.R.id.text);
                                        type = 2;
                                        setIndex = -1;
                                    }
                                } else {
                                    type = 1;
                                    setIndex = -1;
                                }
                            }
                            // Cycle rows set page to -1 above, so only preparation, workout and
                            // rest rows get their timer label here.
                            if (page != -1) {
                                setLabelTextVisible(
                                        v,
                                        titleId,
                                        QuarotiaDatabase.getStartLabel(type, round, page, true),
                                        editMode);
                            }
                            // setIndex picks the color slot from loadColors; -1 keeps the row's
                            // current background.
                            if (setIndex != -1) {
                                v.setBackgroundColor(setColors[setIndex]);
                                setTextColorIds(setLabelColors[setIndex], v, R.id.label,
                                        com.google.android.gms.auth.api.R.id.text);
                                if (editMode) {
                                    setImageTintIds(setActionColors[setIndex], v, R.id.action);
                                }
                            }
                        } else {
                            // When collapsed, every row after the header is hidden, while rows 0
                            // and 1 stay visible.
                            holder.setShown(false);
                        }
                        // Recycled rows must show or hide the quick editor views to match the row
                        // currently being edited, or a reused holder would keep another row's
                        // editor.
                        if (quickEditAnchor != null && quickEditRound == round) {
                            if (position == quickEditId) {
                                applyVisibilityOf(View.VISIBLE, v, R.id.quick_edit_layout, R.id.quick_edit_box_layout);
                                applyVisibilityOf(View.INVISIBLE, v, R.id.separator);
                            } else {
                                applyVisibilityOf(View.GONE, v, R.id.quick_edit_layout, R.id.quick_edit_box_layout);
                                applyVisibilityOf(View.VISIBLE, v, R.id.separator);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public int getItemViewType(int position) {
            switch (position) {
                case 0:
                    return R.layout.ios_row_space;
                case 1:
                    return R.layout.ios_row_advanced_set;
                case 2:
                    return R.layout.ios_advanced_row_prepare;
                default:
                    // Uses the same cycle, workout, rest pattern as onBindViewHolder.
                    switch ((position - 3) % 3) {
                        case 1:
                            return R.layout.ios_row_advanced_workout;
                        case 2:
                            // Only the rest row of the last rep, at rowCount - 1, is at or beyond
                            // lastRestRow and gets the bottom-row layout.
                            return position < lastRestRow ? R.layout.ios_row_advanced_rest
                                    : R.layout.ios_row_advanced_rest_bottom;
                        case 0:
                            return R.layout.ios_advanced_row_cycle;
                    }
                    return R.layout.ios_row_space;
            }
        }

        @Override
        public int getItemCount() {
            int count = rowCount;
            // lastRestRow is refreshed on every count query, so it tracks rowCount after M()
            // changes it.
            lastRestRow = count - 2;
            return count;
        }

        @Override
        public void onClick(View v) {
            try {
                int id = v.getId();
                // Id 0 belongs to the spacer row, or to a view whose id was never set, and is
                // ignored.
                if (id != 0) {
                    if (editMode) {
                        handleAction(id);
                    } else {
                        handleQuickEdit(v, id);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * Reloads the rep count and recomputes rowCount with the same formula as the constructor;
         * callers must then call notifyDataSetChanged.
         */
        public final void M() {
            reps = QuarotiaDatabase.getSetsOf(round, true);
            rowCount = 2 + 1 + 3 * reps;
        }

        private void handleAction(int position) {
            if (position == 1) {
                // Remembered so that the next run() scrolls back to this round after the rep count
                // changes.
                scrollToSet = round;
                new NumberInputScreen(WorkoutEditorFragment.this, 3, round, true).onClose();
            } else {
                // Stored before opening the editor so onEvent can later refresh just this row.
                pendingRound = this;
                pendingAction = position;
                TimerSettingsScreen target;
                if (position == 2) {
                    target = new TimerSettingsScreen(WorkoutEditorFragment.this,
                            round == 1 ? 0 : 5,
                            round, 1, true);
                } else {
                    int index = position - 3;
                    int field = index % 3;
                    int cycle = 1 + index / 3;
                    if (field == 1) {
                        target = new TimerSettingsScreen(WorkoutEditorFragment.this, 1, round, cycle, true);
                    } else if (field == 2) {
                        target = new TimerSettingsScreen(WorkoutEditorFragment.this, 2, round, cycle, true);
                    } else {
                        // A cycle row opens the cycle editor and returns early, because no timer
                        // settings screen is built for it.
                        if (field == 0) {
                            new QuarotiaCycleEditor(WorkoutEditorFragment.this, round, cycle).onClose();
                        }
                        return;
                    }
                }
                target.onClose();
            }
        }

        private void handleQuickEdit(View v, int position) {
            ViewGroup row = (ViewGroup) v;
            if (position == 1) {
                // The header row opens a quick stepper for the rep count (kind 3) with set 1.
                showQuickEdit(row, 3, round, 1);
            } else if (position == 2) {
                showQuickEdit(row, round == 1 ? 0 : 5, round, 1);
            } else {
                int index = position - 3;
                int field = index % 3;
                int cycle = 1 + index / 3;
                // Cycle rows (field 0) have no quick editor; workout and rest rows map to timer
                // kinds 1 and 2.
                if (field == 1 || field == 2) {
                    showQuickEdit(row, actionKind(field), round, cycle);
                }
            }
        }

        private class ExpandToggleListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                try {
                    expanded = !expanded;
                    // Passing a payload rebinds the existing rows in place, so the header's fold
                    // icon and the shown state of each row update without new holders.
                    notifyItemRangeChanged(0, rowCount, "");
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        }
    }

    private class RoundScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView rv, int newState) {
            try {
                int pos = layoutManager2.findFirstVisibleItemPosition();
                if (pos >= 0) {
                    int cur = 0, sz;
                    for (RoundAdapter ra : rounds) {
                        sz = ra.getItemCount();
                        if (pos >= cur && pos < cur + sz) {
                            selectedSet = ra.round;
                            labelText.setText(QuarotiaDatabase.formatSet(selectedSet));
                            break;
                        }
                        cur += sz;
                    }
                } else {
                    selectedSet = 1;
                    labelText.setText(QuarotiaDatabase.formatSet(1));
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public void onScrolled(RecyclerView rv, int dX, int dY) {
        }
    }

    /**
     * Lists rounds 1 to setCount for the set picker, with each row's view id set to its round
     * number.
     */
    private class SetPickerAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
        private final Drawable checkedIcon = getIconDrawable(31975581);
        private final Drawable uncheckedIcon = getIconDrawable(31975598);

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflateClickable(viewType, parent, this);
            return new CollapsibleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
            try {
                View v = holder.itemView;
                int set = position + 1;
                v.setId(set);
                setTextString(v, R.id.label, QuarotiaDatabase.formatSet(set));
                ImageView checkbox = v.findViewById(R.id.check);
                // Only the currently selected round gets the checked icon.
                if (set == selectedSet) {
                    checkbox.setImageDrawable(checkedIcon);
                    checkbox.setColorFilter(-13318311);
                } else {
                    checkbox.setImageDrawable(uncheckedIcon);
                    checkbox.setColorFilter(-2039584);
                }
                // The first row gets top corners, or all corners when there is a single round; the
                // last row gets bottom corners.
                if (position == 0) {
                    setRowCorners(v, setCount > 1 ? 2 : 1);
                } else if (position == setCount - 1) {
                    setRowCorners(v, 3);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public int getItemViewType(int viewType) {
            return R.layout.ios_row_select_label;
        }

        @Override
        public void onClick(View v) {
            try {
                int set = v.getId();
                if (set != selectedSet) {
                    selectedSet = set;
                    // showSetPicker is called while the picker is visible, so it hides the picker.
                    showSetPicker();
                    labelText.setText(QuarotiaDatabase.formatSet(selectedSet));
                    if (selectedSet == 1) {
                        // Round 1 starts at position 0; any other round starts after the summed
                        // rows of earlier rounds, at its spacer row, e.g. round 3 with 9-row
                        // rounds scrolls to 18.
                        recyclerView3.smoothScrollToPosition(0);
                    } else {
                        int pos = 0;
                        for (RoundAdapter ra : rounds) {
                            if (ra.round < selectedSet) {
                                pos += ra.getItemCount();
                            } else {
                                break;
                            }
                        }
                        smoothScroller.setTargetPosition(pos);
                        layoutManager2.startSmoothScroll(smoothScroller);
                    }
                } else {
                    showSetPicker();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public int getItemCount() {
            return setCount;
        }
    }

    /**
     * Three rows, with spacers at 0 and 2 and the cool-down row at position 1, the value held by
     * viewType.
     */
    private class CoolDownAdapter extends RecyclerView.Adapter<CollapsibleViewHolder> implements View.OnClickListener {
        private final int viewType = 1;

        private CoolDownAdapter() {
        }

        @Override
        public CollapsibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflateClickable(viewType, parent, this);
            return new CollapsibleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CollapsibleViewHolder holder, int position) {
            try {
                View v = holder.itemView;
                if (position == viewType) {
                    // Only the cool-down row gets an id, so onClick can tell it apart from the
                    // spacers.
                    v.setId(position);
                    setLabelTextVisible(v, R.string.cool_down,
                            QuarotiaDatabase.getStartLabel(6, 0, 0, true),
                            editMode);
                    setRoundedBackground(v, setColors[4], 1);
                    setTextColorIds(setLabelColors[4], v, R.id.label, com.google.android.gms.auth.api.R.id.text);
                    if (editMode) {
                        setImageTintIds(setActionColors[4], v, R.id.action);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return position == viewType
                    ? R.layout.ios_row_label_text_action
                    : R.layout.ios_row_space;
        }

        @Override
        public int getItemCount() {
            return 3;
        }

        @Override
        public void onClick(View v) {
            try {
                // The cool-down row opens its timer editor only in edit mode; coolDownRequested
                // tells onEvent to refresh this row when an editor reports back.
                if (editMode && v.getId() == viewType) {
                    coolDownRequested = true;
                    (new TimerSettingsScreen(WorkoutEditorFragment.this, 6, 0, 0, true)).onClose();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }


    /**
     * Toggles the picker's visibility, so calling it while the picker is open closes it. Each time
     * the picker opens, a fresh adapter is attached so the check marks reflect the current
     * selectedSet.
     */
    private void showSetPicker() {
        try {
            View setPicker = rootView.findViewById(R.id.current_set_selection_layout);
            if (setPicker.getVisibility() == View.VISIBLE) {
                setPicker.setVisibility(View.GONE);
            } else {
                RecyclerView setView = rootView.findViewById(R.id.recyclerView_sets);
                if (layoutManagerSet) {
                    layoutManagerSet = false;
                    setView.setLayoutManager(new LinearLayoutManager(activity));
                }
                setView.setAdapter(new SetPickerAdapter());
                setPicker.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private void toggleEditMode() {
        try {
            editMode = !editMode;
            // Uses the heights measured in setupHeader to animate the mode and menu rows open in
            // edit mode and closed otherwise.
            animateHeight(rootView.findViewById(R.id.mode_layout), modeLayoutHeight, editMode);
            animateHeight(rootView.findViewById(R.id.menu_top_layout), menuLayoutHeight, editMode);
            // Any open quick editor is closed because taps on rows change meaning between modes.
            clearQuickEdit(true);
            if (editMode) {
                applyVisibilityOf(View.GONE, rootView, R.id.total_time_start_layout, R.id.tabs);
                setRowCorners(totalSetLayout, setCount == 1 ? 3 : -1);
                WorkoutScreen.styleMenuIcons(rootView);
            } else {
                applyVisibilityOf(View.VISIBLE, rootView, R.id.total_time_start_layout, R.id.tabs);
                setRowCorners(totalSetLayout, setCount == 1 ? 1 : 2);
            }
            showIdsIf(editMode, totalSetLayout, R.id.action);
            setEditButton(this, editMode);
            // Every round is rebound so its rows show or hide their action icons and labels for
            // the new mode.
            for (RoundAdapter ra : rounds)
                ra.notifyDataSetChanged();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Removes the quick-edit views from the current anchor and restores the constraints and
     * separator that showQuickEdit changed. With clearAnchor false the anchor fields are kept, for
     * callers that are about to replace them.
     */
    private void clearQuickEdit(boolean clearAnchor) {
        try {
            if (quickEditAnchor != null) {
                if (removeViews(quickEditAnchor, R.id.quick_edit_layout, R.id.quick_edit_box_layout)) {
                    constrainIds(0, 4, quickEditAnchor, R.id.label, com.google.android.gms.auth.api.R.id.text,
                            R.id.action);
                    // The total-sets row is skipped because its separator visibility is managed by
                    // setupHeader and updateSetCount.
                    if (quickEditAnchor.getId() != R.id.total_set_layout) {
                        applyVisibilityOf(View.VISIBLE, quickEditAnchor, R.id.separator);
                    }
                }
                if (clearAnchor) {
                    quickEditAnchor = null;
                    quickEditRound = -1;
                    quickEditId = -1;
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Maps a row field (1 workout, 2 rest, 0 cycle) to a quick-edit kind; any other value gives
     * -1.
     */
    private static int actionKind(int viewId) {
        if (viewId == 1)
            return 1;
        if (viewId == 2)
            return 2;
        if (viewId == 0)
            return 3;
        return -1;
    }

    private void loadColors() {
        try {
            // Fills color slots 0 to 4 in this timer-type order, so slot 3 is type 5 and slot 4 is
            // type 6.
            int[] timers = new int[]{0, 1, 2, 5, 6};
            int result = 0;
            int index = QuarotiaDatabase.getCurrentIndex();
            for (int type : timers) {
                setColors[result] = QuarotiaDatabase.getColor(28141781, type, index);
                setLabelColors[result] = QuarotiaDatabase.getColor(28235807, type, index);
                setActionColors[result] = QuarotiaDatabase.getColor(28361111, type, index);
                ++result;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * The stepper is inflated straight into the given row and bound with kind 4, which differs
     * from the kinds used for round rows.
     */
    private void addQuickStepper(ViewGroup parent) {
        inflater.inflate(R.layout.ios_row_quick_stepper, parent, true);
        quickStepper.bind(4, 0, 0, parent);
    }

    private void setupHeader() {
        try {
            ViewGroup topLayout = rootView.findViewById(R.id.top_layout);
            View modeLayout = inflateRow(R.layout.ios_row_label_text_action_bottom, topLayout,
                    getString2(R.string.mode), getString2(R.string.advanced_new),
                    this, R.id.mode_layout);
            addSeparator(modeLayout, false);
            setRowCorners(modeLayout, 2);
            View menuLayout = WorkoutScreen.addMenus(topLayout, false, this);
            addSeparator(menuLayout, false);
            int sets = QuarotiaDatabase.getSetCount();
            totalSetLayout = (ViewGroup) inflateRow(R.layout.ios_row_label_text_center_action, topLayout,
                    getString2(R.string.sets), null, this, R.id.total_set_layout);
            setTextString(totalSetLayout, com.google.android.gms.auth.api.R.id.text, " x " + sets);
            applyVisibilityOf(View.GONE, totalSetLayout, R.id.action);
            selectRow = inflateRow(R.layout.ios_row_select_label, topLayout,
                    QuarotiaDatabase.formatSet(1), null, this, R.id.current_set_layout);
            applyVisibilityOf(View.GONE, selectRow, R.id.separator);
            labelText = selectRow.findViewById(R.id.label);
            setRowCorners(selectRow, 3);
            ImageView check = selectRow.findViewById(R.id.check);
            check.setImageDrawable(getIconDrawable(32055833));
            check.setColorFilter(-9079435);
            WorkoutScreen.styleMenuIcons(rootView);
            // measure(0, 0) asks for the size with no limits; the heights are taken while the
            // views are still visible, before they are set to GONE below.
            modeLayout.measure(0, 0);
            modeLayoutHeight = modeLayout.getMeasuredHeight();
            ViewGroup menuView = menuLayout.findViewById(R.id.menu_layout);
            menuView.measure(0, 0);
            menuLayoutHeight = menuView.getMeasuredHeight();
            modeLayout.setVisibility(View.GONE);
            menuLayout.setVisibility(View.GONE);
            // With a single round the current-set row is collapsed to zero height and the
            // total-sets row gets all corners rounded.
            if (sets > 1) {
                setRowCorners(totalSetLayout, 2);
                applyVisibilityOf(View.VISIBLE, totalSetLayout, R.id.separator);
            } else {
                setRowCorners(totalSetLayout, 1);
                applyVisibilityOf(View.GONE, totalSetLayout, R.id.separator);
                selectRow.getLayoutParams().height = 0;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Opens an inline editor in the tapped row, or closes it if that row already has one. Opening
     * first closes any editor in another row, then records this row as the anchor with its round
     * and its id (the row's position).
     */
    private void showQuickEdit(ViewGroup layout, int viewId, int round, int set) {
        try {
            if (layout.findViewById(R.id.quick_edit_layout) == null) {
                clearQuickEdit(false);
                quickEditAnchor = layout;
                quickEditRound = round;
                quickEditId = layout.getId();
                // Kind 3 (the rep count) uses the compact stepper layout; other kinds get the
                // quick-edit row, with its constraints chained below the separator.
                if (viewId == 3) {
                    inflater.inflate(R.layout.ios_row_quick_stepper, layout, true);
                    quickStepper.bind(3, round, 1, layout);
                } else {
                    View row = inflater.inflate(R.layout.ios_basic_row_quick_edit, layout, false);
                    layout.addView(row);
                    constrainIds(R.id.separator, 3,
                            layout, R.id.quick_edit_layout);
                    constrainIds(R.id.quick_edit_layout, 3,
                            layout, R.id.label, com.google.android.gms.auth.api.R.id.text, R.id.action);
                    quickStepper.bind(viewId, round, set, layout);
                    // The text color is read once from the first inflated quick-edit row and
                    // reused for later ones.
                    if (textColor == Integer.MIN_VALUE) {
                        textColor = ((TextView) row.findViewById(R.id.timer_stopwatch)).getCurrentTextColor();
                        quickStepper.setIndex(textColor);
                    }
                    StepperController.refreshLayout(
                            viewId, round, set, true, layout, false, textColor);
                    inflater.inflate(R.layout.ios_advanced_quick_edit_box, layout, true)
                            .findViewById(R.id.quick_edit_box)
                            .setBackground(makeRoundedBackground(0, 1f, -9079435, 5f));
                    // The separator is made invisible rather than gone, so the chained constraints
                    // keep their anchor.
                    layout.findViewById(R.id.separator).setVisibility(View.INVISIBLE);
                }
            } else {
                quickEditAnchor = layout;
                clearQuickEdit(true);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Mirrors the single-round versus many-rounds layout rules of setupHeader after the round
     * count changes, restoring the current-set row's height with WRAP_CONTENT when there is more
     * than one round.
     */
    private void updateSetCount() {
        try {
            setCount = QuarotiaDatabase.getSetRounds(true);
            setTextString(totalSetLayout, com.google.android.gms.auth.api.R.id.text, " x " + setCount);
            if (setCount == 1) {
                setRowCorners(totalSetLayout, 1);
                applyVisibilityOf(View.GONE, totalSetLayout, R.id.separator);
                selectRow.getLayoutParams().height = 0;
            } else {
                setRowCorners(totalSetLayout, 2);
                applyVisibilityOf(View.VISIBLE, totalSetLayout, R.id.separator);
                selectRow.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private void updateTotalTime() {
        try {
            // totals[0] is shown as a formatted time and totals[1] as a stopwatch count. For
            // totals {90, 2}, the label is formatTime(90) followed by " + " and the stopwatch text
            // " x 2". When both are zero the label is null.
            int totals[] = QuarotiaDatabase.getTotals(QuarotiaDatabase.getCurrentIndex());
            String totalLabel = null;
            if (totals[0] != 0)
                totalLabel = formatTime(totals[0]);
            if (totals[1] != 0) {
                if (totalLabel != null)
                    totalLabel += " + " + getString2(R.string.timer_stopwatch) + " x " + totals[1];
                else
                    totalLabel = getString2(R.string.timer_stopwatch) + " x " + totals[1];
            }
            setTextString(rootView, R.id.total_time, totalLabel);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
