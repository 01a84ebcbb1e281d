/*
 * Drives one stepper row: bind stores the mode, sets and cycles it edits and wires the buttons.
 * onClick then changes the matching value in QuarotiaDatabase, redraws the row text and notifies
 * the owning screen through event codes. Modes 4 and 3, and any mode that isNotTimed reports as
 * untimed, are edited by counting up or down. For other modes the steppers and the countdown and
 * stopwatch layouts switch the timer style instead, after which refreshLayout redraws the
 * highlight. bind must run before any click, since onClick reads the stored view and values.
 */
package app.screens2;

import android.view.View;

import app.ui2.ErrorLogger;

import com.zenmelin.workout.quarotia.BaseScreen;
import com.zenmelin.workout.quarotia.R;
import com.zenmelin.workout.quarotia.QuarotiaDatabase;

public class StepperController implements View.OnClickListener {
    /**
     * Row view and edit target, all set by bind; index is set separately by setIndex and is only
     * passed on to refreshLayout.
     */
    View view;
    int mode;
    final boolean excluded;
    int index, sets, cycles;
    final private BaseScreen owner;

    /**
     * Highlights the countdown layout when the entry is untimed and the stopwatch layout
     * otherwise, clearing the other layout's background. Excluded rows use a drawable that rounds
     * a single corner pair (the fourth for countdown, the third for stopwatch) instead of all
     * corners. The text flag also rewrites the start label.
     */
    public static void refreshLayout(int mode, int sets, int cycles, boolean excluded, View view, boolean text, int index) {
        try {
            final View clock = view.findViewById(R.id.stopwatch_layout);
            final View timer = view.findViewById(R.id.countdown_layout);
            if (QuarotiaDatabase.isNotTimed(mode, sets, cycles, excluded)) {
                timer.setBackground(excluded ? BaseScreen.makeDrawable(-1, 1, -13730510,
                        new float[]{0,0, 0,0, 0,0, 5,5}) : BaseScreen.makeRoundedBackground(-1, 1, -13730510, 5));
                clock.setBackground(null);
            } else {
                timer.setBackground(null);
                clock.setBackground(excluded ? BaseScreen.makeDrawable(-1, 1, -13730510,
                        new float[]{0,0, 0,0, 5,5, 0,0}) : BaseScreen.makeRoundedBackground(-1, 1, -13730510, 5));
            }
            if(text){
                BaseScreen.setTextString(view, com.google.android.gms.auth.api.R.id.text, QuarotiaDatabase.getStartLabel(mode, sets, cycles, excluded));
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public StepperController(BaseScreen owner, boolean excluded) {
        this.excluded = excluded;
        this.owner = owner;
    }

    /**
     * Mode 4 shows the set-round count, mode 3 the value from getSetsOf(sets), and every other
     * mode the start label.
     */
    private void updateText() {
        try {
            if (mode == 4) {
                BaseScreen.setTextString(view, com.google.android.gms.auth.api.R.id.text, "" + QuarotiaDatabase.getSetRounds(excluded));
            } else if (mode == 3) {
                BaseScreen.setTextString(view, com.google.android.gms.auth.api.R.id.text, "" + QuarotiaDatabase.getSetsOf(sets, excluded));
            } else {
                BaseScreen.setTextString(view, com.google.android.gms.auth.api.R.id.text, QuarotiaDatabase.getStartLabel(mode, sets, cycles, excluded));
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    public final void setIndex(int index) {
        this.index = index;
    }

    public final void bind(int mode, int sets, int cycles, View view) {
        try {
            this.mode = mode;
            this.sets = sets;
            this.cycles = cycles;
            this.view = view;

            // Listeners are registered in every case, even when excluded, although the fade,
            // visibility and text setup below is then skipped.
            BaseScreen.setClickListenerIds(view, this, R.id.stepper_decrease,
                    R.id.stepper_increase, R.id.countdown_layout, R.id.stopwatch_layout,
                    R.id.countdown_stepper_decrease, R.id.countdown_stepper_increase);

            if(!excluded) {
                BaseScreen.fadeView(view, -1, true, 200L);
                // Count modes 4 and 3 hide the timer-style layouts; all other modes hide the plus
                // and minus buttons.
                if (mode != 4 && mode != 3) {
                    BaseScreen.showIdsIf(false, view, R.id.stepper_increase, R.id.stepper_decrease);
                } else {
                    BaseScreen.showIdsIf(false, view, R.id.countdown_layout, R.id.stopwatch_layout);
                }
                BaseScreen.setTextString(view, R.id.label, QuarotiaDatabase.getStepName(mode));
                updateText();
            }
        } catch (Exception ee) {
            ErrorLogger.log(ee);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            final int id = v.getId();
            boolean update = false;
            // The main and countdown stepper pairs take the same steps and differ only in which id
            // counts as the increase.
            if (id == R.id.stepper_increase || id == R.id.stepper_decrease) {
                if (mode == 4 || mode == 3 || QuarotiaDatabase.isNotTimed(mode, sets, cycles, excluded)) {
                    int value = QuarotiaDatabase.getSettingValue3(mode, sets, cycles, excluded);
                    // A result of -1 from getSettingValue3 means there is nothing to change, so
                    // nothing is written or sent. Otherwise the value moves by one and is kept at
                    // 1 or more: decreasing 1 gives 0, which is stored as 1.
                    if (value != -1) {
                        boolean increase = id == R.id.stepper_increase;
                        value += (increase? 1:-1);
                        value = value < 1 ? 1 : value;
                        QuarotiaDatabase.setRoundFlag(mode, sets, cycles, excluded, value);
                        if (mode == 4) {
                            // Excluded rows show the set-round count as " x 5" and others as plain
                            // "5"; the owner gets the same two events NumberInputScreen sends
                            // after saving set rounds.
                            BaseScreen.setTextString(view, com.google.android.gms.auth.api.R.id.text, excluded? (" x "+value) : ("" + value));
                            owner.onEvent(32130762);
                            owner.onEvent(32130786);
                        } else if (mode == 3) {
                            BaseScreen.setTextString(view, com.google.android.gms.auth.api.R.id.text, excluded? QuarotiaDatabase.formatReps(value) : ("" + value));
                            owner.onEvent(24971155, 24777961, sets);
                        } else {
                            BaseScreen.setTextString(view, com.google.android.gms.auth.api.R.id.text,  BaseScreen.formatTime(value));
                            owner.onEvent(24971155, 24971040);
                        }
                    }
                } else {
                    // For a timed entry a stepper press changes no number; it selects the
                    // countdown style and asks for a layout refresh.
                    QuarotiaDatabase.setTimerRest(mode, sets, cycles, excluded, true);
                    owner.onEvent(24971155, 24971040);
                    update = true;
                }
            } else if (id == R.id.countdown_stepper_increase || id == R.id.countdown_stepper_decrease) {
                if (mode == 4 || mode == 3 || QuarotiaDatabase.isNotTimed(mode, sets, cycles, excluded)) {
                    int value = QuarotiaDatabase.getSettingValue3(mode, sets, cycles, excluded);
                    if (value != -1) {
                        boolean increase = id == R.id.countdown_stepper_increase;
                        value += (increase ? 1 : -1);
                        value = value < 1 ? 1 : value;
                        QuarotiaDatabase.setRoundFlag(mode, sets, cycles, excluded, value);
                        if (mode == 4) {
                            BaseScreen.setTextString(view, com.google.android.gms.auth.api.R.id.text, excluded ? (" x " + value) : ("" + value));
                            owner.onEvent(32130762);
                            owner.onEvent(32130786);
                        } else if (mode == 3) {
                            BaseScreen.setTextString(view, com.google.android.gms.auth.api.R.id.text, excluded ? QuarotiaDatabase.formatReps(value) : ("" + value));
                            owner.onEvent(24971155, 24777961, sets);
                        } else {
                            BaseScreen.setTextString(view, com.google.android.gms.auth.api.R.id.text, BaseScreen.formatTime(value));
                            owner.onEvent(24971155, 24971040);
                        }
                    }
                } else {
                    QuarotiaDatabase.setTimerRest(mode, sets, cycles, excluded, true);
                    owner.onEvent(24971155, 24971040);
                    update = true;
                }
            } else {     // update style
                // A tap on countdown_layout passes true to select countdown; stopwatch_layout
                // passes false.
                QuarotiaDatabase.setTimerRest(mode, sets, cycles, excluded, id == R.id.countdown_layout);
                owner.onEvent(24971155, 24971040);
                update = true;
            }
            // Only style changes redraw the layout, because value changes have already updated the
            // text directly.
            if (update) {
                refreshLayout(mode, sets, cycles, excluded, view, true, index);
            }
        } catch (Exception ee) {
            ErrorLogger.log(ee);
        }
    }
}
