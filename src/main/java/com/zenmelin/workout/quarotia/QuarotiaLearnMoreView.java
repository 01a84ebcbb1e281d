/*
 * Explains one phase of an interval program by drawing the program as a stack of rows:
 * preparation, a cycle frame holding workout and rest, an optional cooldown, and a final done row.
 * The row for the explained phase becomes a live example with a progress wheel. buildLayout
 * rebuilds all rows from the current quarotia and cycle positions, and addRow puts the animated
 * circle on the matching row. startTimers drives that circle with a one-second CountDownTimer,
 * plus a ValueAnimator in stopwatch mode. When a countdown round runs out, or the user jumps,
 * advanceStep or jumpToPreviousStep stops the timers and collapses the current row toward the next
 * one; showExample later restores the live example.
 */
package com.zenmelin.workout.quarotia;

import android.animation.ValueAnimator;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import advanced.cycle.AdvancedUtils;
import app.ui2.ErrorLogger;
import app.ui2.EventListener;

public class QuarotiaLearnMoreView extends           BaseScreen
                                 implements        ValueAnimator.AnimatorUpdateListener {



    //--------- Instance variables


    private        final EventListener listener;
    /**
     * Constructor value, kept unchanged so that onClose reports to the listener only when the user
     * picked a different timer type.
     */
    private        final int           initialTimerType;
    /**
     * Length of one example round in seconds. A non-positive constructor argument becomes 10.
     */
    private        final int           roundSeconds;
    private               int          workDuration;
    private               int          restDuration;
    private               int          cooldownDuration;
    /**
     * 0 means countdown and 1 means stopwatch. Every branch below tests for these two values.
     */
    private               int          timerType;
    /**
     * String resource id of the phase being explained. It never changes after construction, and
     * advanceStep, addRow and setJumpLabels all compare it to R.string ids.
     */
    private               int          phase;
    /**
     * Settings id read once at construction and passed to each QuarotiaDatabase lookup.
     */
    private               int          mode                      = QuarotiaDatabase.currentSettingId;
    /**
     * Set by advanceStep and consumed by the next buildLayout, which pulses the cycle or quarotia
     * title once and then clears the flag.
     */
    private               boolean      cycleAnimationPending, previousQuarotiaAnimationPending;
    private               boolean      hasCooldown, isBetweenTabatas;
    /**
     * Gates onTick and onAnimationUpdate. While it is false the timers keep firing but change
     * nothing on screen.
     */
    private               boolean      running                   = true;
    /**
     * Read once. It decides whether cycle counts come from AdvancedUtils or from QuarotiaDatabase.
     */
    private               boolean      useNewRules               = AdvancedUtils.isAdvancedEnabled();
    private               int          quarotiaIndex;
    private               int          cycleIndex;
    /**
     * Counts down from roundSeconds to 0 inclusive. elapsedSeconds counts up for the stopwatch
     * display.
     */
    private               int          remainingSeconds;
    private               int          elapsedSeconds            = 0;
    /**
     * Each title format holds a "^" placeholder, which buildLayout replaces with the padded index.
     */
    private        final  String       quarotiaTitleFormat         = QuarotiaDatabase.getLabel(28432051);
    private        final  String       cycleTitleFormat          = QuarotiaDatabase.getLabel(28262251);
    /**
     * Both are replaced on each startTimers call, and stopTimers cancels whichever ones are
     * current.
     */
    private               CountDownTimer timer;
    private               ValueAnimator animator;
    private               TextView       countdownTimeText, stopwatchTimeText;
    private               TextView       timeText, typeText, messageText;
    private               ImageView      startPauseButton;
    private               View           circleView;
    /**
     * The wheel, circleView, timeText, typeText, messageText and startPauseButton all point into
     * the animated row. addRow reassigns them each time it builds that row.
     */
    private               ProgressWheelExample progressWheel;
    private               ViewGroup      layoutsContainer;




    //--------- Constructors


    public QuarotiaLearnMoreView(EventListener listener, int workDuration, int restDuration, int phase, int type,
                               int cooldownDuration, int roundDuration) {


        this.phase            = phase;
        this.listener         = listener;
        this.workDuration     = workDuration;
        this.restDuration     = restDuration;
        this.timerType        = type;
        this.initialTimerType = type;
        this.cooldownDuration = cooldownDuration;
        // For example, a roundDuration of 0 or -5 gives a 10-second round.
        this.roundSeconds     = roundDuration > 0 ? roundDuration : 10;
        this.remainingSeconds = roundSeconds;
        // The cycle position is seeded from restDuration and the quarotia position from
        // workDuration, with 0 mapped to 1. showExample repeats the same seeding, so change both
        // places together.
        this.cycleIndex       = restDuration == 0 ? 1 : restDuration;
        this.quarotiaIndex      = workDuration == 0 ? 1 : workDuration;
        // The cooldown row is shown when cooldown is enabled for this mode, or when the phase
        // being explained is cooldown itself.
        this.hasCooldown      = QuarotiaDatabase.isCoolDownEnabled(mode) || (phase == R.string.cool_down);
        // A between-tabatas rest is drawn as the preparation row with an extra label, and it
        // advances like preparation.
        this.isBetweenTabatas = phase == R.string.between_tabatas_rest;

        
        this.displayMode      = 16857931;


        // Only the exact value Integer.MIN_VALUE is reset to 1. Other negative positions stay as
        // they are.
        if(quarotiaIndex == Integer.MIN_VALUE) quarotiaIndex = 1;
        if(cycleIndex  == Integer.MIN_VALUE) cycleIndex  = 1;
        
    
    }
    


    
    
    //--------- Methods


    private View addInflatedView(int layout, ViewGroup parent, int labelId, String label) {
        
    
        // Inflating with attachToRoot false and then calling addView makes inflate return the new
        // row itself rather than the parent.
        View view = inflater.inflate(layout, parent, false);

        parent.addView(view);

        // A labelId of -1 means the view gets no label text.
        if(labelId != -1) setTextString(view, labelId, label);

        return view;

    
    }





    /**
     * Shrinks the view linearly from its measured height over 400 ms. On the first frame whose
     * height would be at or below finalHeight, it hides the view, rebuilds the rows without timers
     * and highlights the next step. For example, with an initial height of 300 and a finalHeight
     * of 120, newHeight = 300 - 300*t reaches 120 at t = 0.6, which is about 240 ms in.
     */
    private void animateCollapse(View view, int finalHeight, int nextStepViewId) {

        // The height is read before any layout params change, so every frame scales from the
        // original height.
        try{    int initialHeight = view.getMeasuredHeight();

                view.setBackground(makeRoundedBackground(0xffffffff, 1.5f, 0xffe0e0e0, 4f));

                // The timer-type labels on the circle are hidden while the row shrinks.
                applyVisibilityIds(View.INVISIBLE, circleView, R.id.timer_type);
                applyVisibilityIds(View.INVISIBLE, circleView, R.id.timer_type_2);

                // shrinks the row until it reaches the height of the next step, then rebuilds the layout
                Animation animation = new Animation() {


                     @Override

                     protected void applyTransformation(float interpolatedTime, Transformation t) {

                         // The frame at interpolatedTime 1 is skipped. Only earlier frames either
                         // shrink the row or trigger the rebuild.
                         if(interpolatedTime != 1) {
                             int newHeight = initialHeight - (int)(initialHeight * interpolatedTime);

                             if (newHeight > finalHeight) {
                                 view.getLayoutParams().height = newHeight;
                                 view.requestLayout();
                             }
                             else {
                                 view.setVisibility(View.GONE);

                                 // Rebuilding removes every row, this one included, and passes
                                 // animate false. As a result no circle is built and no timers
                                 // restart.
                                 buildLayout(false);

                                 // The next row is looked up again by id because the rebuild
                                 // replaced all the earlier row views.
                                 View nextView = rootView.findViewById(nextStepViewId);

                                 if(nextView != null) highlightRow(nextView, true);

                             }
                         }

                     }

                    @Override

                    public boolean willChangeBounds() {

                        // Returning true tells the framework that the height changes on each
                        // frame.
                        return true;

                    }

                };


                animation.setDuration(400);

                view.startAnimation(animation);

                // The progress wheel fades out in parallel with the collapse, over the same 400
                // ms.
                Animation fade = new AlphaAnimation(1.0f, 0.0f);

                fade.setDuration(400);

                progressWheel.startAnimation(fade);


        }
        catch(Exception e) {
            // If setting up the animation fails, the row is hidden at once without animating.
            view.setVisibility(View.GONE);
                ErrorLogger.log(e);
        }

    }





    /**
     * The example restarts from the seeded quarotia and cycle positions and rebuilds the animated
     * layout. In countdown mode the full round is restored.
     */
    private void showExample() {

        // Same seeding as the constructor: a duration of 0 maps to position 1.
        cycleIndex  = restDuration == 0 ? 1 : restDuration;
        quarotiaIndex = workDuration == 0 ? 1 : workDuration;

        // Brings back the timer-type selectors and phase label that advanceStep and
        // jumpToPreviousStep hide, and hides the view-example button.
        applyVisibilityIds(View.VISIBLE, rootView, R.id.timer_countdown_layout,
                                                   R.id.timer_stopwatch_layout,
                                                   R.id.you_can_choose,
                                                   R.id.type);

        applyVisibilityIds(View.GONE, rootView, R.id.view_example);

        // With animate true this rebuilds the circle, resets the timer view and starts fresh
        // timers.
        buildLayout(true);

        if(timerType == 0 ) remainingSeconds = roundSeconds;

        running = true;


    }





    /**
     * Picks the row for the current phase and the row that follows it, then stops the timers and
     * collapses the current row toward the next. Because phase never changes, pressing forward
     * from the rest phase always collapses the rest row. Only rest updates the cycle and quarotia
     * positions. For example, with 3 cycles, cycleIndex 3, 2 tabatas and quarotiaIndex 1, the next
     * step becomes preparation with quarotiaIndex 2 and cycleIndex 1.
     */
    private void advanceStep() {

        int nextStepViewId = -1, visibleLayoutId = -1;

        // A between-tabatas rest is shown as the preparation row, so it advances to workout like
        // preparation does.
        if(        phase == R.string.preparation || phase == R.string.between_tabatas_rest) {

            visibleLayoutId = R.id.preparation;
            nextStepViewId  = R.id.workout;


        } else if(phase == R.string.workout    ) {

            visibleLayoutId = R.id.workout;
            nextStepViewId  = R.id.rest;


        } else if(phase == R.string.rest       ) {

           // The number of cycles per quarotia comes from the advanced rules when they are enabled.
           // Otherwise it comes from the legacy set count, or from default key 3. buildLayout uses
           // the same three-way choice, and the two must agree for the cycle labels to match.
           int cycles = useNewRules ? AdvancedUtils.getCycleCount(quarotiaIndex) :
                        (QuarotiaDatabase.legacyMode ? (QuarotiaDatabase.getSetCountFor(mode, 1, false)) :
                                                      QuarotiaDatabase.getPhaseDefault(3, mode));

             visibleLayoutId = R.id.rest;


            // While cycles remain, rest leads back to workout in the next cycle. After the last
            // cycle the next quarotia starts at preparation with cycle 1, and after the last quarotia
            // the next step is done.
            if(cycleIndex < cycles) {

                nextStepViewId  = R.id.workout;

                this.cycleIndex++;

                this.cycleAnimationPending = true;

            } else {

                // The quarotia count is the legacy set value, or default key 4 outside legacy
                // mode.
                int tabatas = QuarotiaDatabase.legacyMode ? QuarotiaDatabase.getSetValue(mode, false) :
                                                              QuarotiaDatabase.getPhaseDefault(4, mode);

                if(quarotiaIndex < tabatas) {

                    this.quarotiaIndex++;
                    this.cycleIndex = 1;
                    this.previousQuarotiaAnimationPending = true;

                    nextStepViewId  = R.id.preparation;

                } else nextStepViewId  = R.id.done;

            }



        } else if(phase == R.string.cool_down  ) {

            visibleLayoutId = R.id.cooldown;
            nextStepViewId  = R.id.done;


        }


        // An id of -1 means the phase matched no branch, and nothing happens.
        if(nextStepViewId != -1) {

           View nextStepView = rootView.findViewById(nextStepViewId);

           if(nextStepView != null) {

               // The next row gets its highlighted border before the current row collapses into
               // place.
               nextStepView.setBackground(makeRoundedBackground(0xffffffff, 1.5f, 0xff2196F3, 4f));

               // When the next step is done, the rest row's height is used as the collapse target,
               // and the done row is not passed to highlightRow.
               View viewToHighlight = nextStepViewId != R.id.done ? nextStepView : rootView.findViewById(R.id.rest);

               if(nextStepViewId != R.id.done) highlightRow(nextStepView, true);

               // measure(0, 0) passes UNSPECIFIED specs in both dimensions, so the view reports
               // its natural height.
               viewToHighlight.measure(0, 0);

               int finalHeight    = viewToHighlight.getMeasuredHeight();
               int currentLayout  = visibleLayoutId;
               View visibleLayout = rootView.findViewById(currentLayout);


               if(visibleLayout != null) {

                     applyVisibilityIds(View.INVISIBLE, visibleLayout, R.id.stopwatch_control_layout,
                                                                       R.id.stopwatch_start_pause,
                                                                       R.id.stopwatch_backward,
                                                                       R.id.stopwatch_forward);

                     // Timers are stopped and running is cleared before the 400 ms collapse, so no
                     // further tick can advance again while it plays.
                     stopTimers();
                     running = false;

                     animateCollapse(visibleLayout, finalHeight, nextStepViewId);

                     // Hides the selectors and shows the view-example button. showExample reverses
                     // both changes.
                     applyVisibilityIds(View.GONE, rootView, R.id.timer_countdown_layout,
                                                             R.id.timer_stopwatch_layout,
                                                             R.id.you_can_choose,
                                                             R.id.type);

                     applyVisibilityIds(View.VISIBLE, rootView, R.id.view_example);

               }

           }

        }

    }





    /**
     * Colors the row's border and its label in either highlight colors or neutral colors. The
     * outer border takes the label background color.
     */
    private void highlightRow(View view, boolean highlight) {

        int backgroundColor = highlight ? 0xff2196F3 : 0xffe0e0e0;
        int labelBgColor    = highlight ? 0xff388e3c : 0xffe0e0e0;
        int labelTextColor  = highlight ? 0xffffffff : 0xff212121;

        // The done row is not given the label styling, so only its outer background is changed.
        if(view.getId() != R.id.done) {

            setBackgroundById(view, R.id.label,    makeDrawable(labelBgColor, 1.2f, backgroundColor, new float[]{4, 4, 0, 0, 4, 4, 0, 0}));
            setTextColorById (view, R.id.label, labelTextColor);

        }

        view.setBackground(makeRoundedBackground(0xffffffff, 1.5f, labelBgColor, 4f));


    }






    /**
     * Mirrors advanceStep, but the row searched for is previousStepViewId, and only the workout
     * branch sets it (to preparation). In the other phases it stays -1, so findViewById returns
     * null and the method does nothing. previousLayoutId only gates the work and chooses where the
     * target height comes from.
     */
    private void jumpToPreviousStep() {

        int previousLayoutId = -1, previousStepViewId = -1, visibleLayoutId = -1;

        if(phase == R.string.preparation){

            previousLayoutId   = R.id.workout;
            visibleLayoutId    = R.id.preparation;

        } else if(phase == R.string.workout    ) {

            previousStepViewId = R.id.preparation;
            visibleLayoutId    = R.id.workout;
            previousLayoutId   = R.id.rest;


        } else if(phase == R.string.rest       ) {

            visibleLayoutId    = R.id.rest;
            previousLayoutId   = R.id.preparation;


        } else if(phase == R.string.cool_down  ) {

            visibleLayoutId    = R.id.cooldown;
            previousLayoutId   = R.id.done;

        }


        if(previousLayoutId != -1) {

           View previousLayout = rootView.findViewById(previousStepViewId);

           if(previousLayout != null) {

               previousLayout.setBackground(makeRoundedBackground(0xffffffff, 1.5f, 0xff2196F3, 4f));

               View viewToHighlight = previousLayoutId != R.id.done ? previousLayout : rootView.findViewById(R.id.rest);

               // In the workout case, preparation is highlighted and becomes the target row of the
               // collapse.
               if(previousLayoutId != R.id.done) highlightRow(previousLayout, true);

               viewToHighlight.measure(0, 0);

               int finalHeight    = viewToHighlight.getMeasuredHeight();
               // This id is passed to animateCollapse, which highlights it again after the
               // rebuild.
               int nextStepViewId = previousStepViewId;

               View visibleLayout = rootView.findViewById(visibleLayoutId);

               if(visibleLayout != null) {

                     applyVisibilityIds(View.INVISIBLE, visibleLayout, R.id.stopwatch_control_layout,
                                                                       R.id.stopwatch_start_pause,
                                                                       R.id.stopwatch_backward,
                                                                       R.id.stopwatch_forward);

                     stopTimers();
                     running = false;

                     animateCollapse(visibleLayout, finalHeight, nextStepViewId);

                     applyVisibilityIds(View.GONE, rootView, R.id.timer_countdown_layout,
                                                             R.id.timer_stopwatch_layout,
                                                             R.id.you_can_choose,
                                                             R.id.type);

                     applyVisibilityIds(View.VISIBLE, rootView, R.id.view_example);

               }

           }

        }

    }






    /**
     * Restarts the stopwatch example in place. It zeroes the elapsed time, shows the pause icon,
     * pulses both time texts and starts new timers. remainingSeconds is left unchanged.
     */
    private void resetStopwatch() {

        try {
            stopTimers();
            // Running stays false while the texts are rewritten and is set back to true just
            // before new timers start.
            running = false;

            messageText.setVisibility(View.INVISIBLE);

            startPauseButton.setImageResource(R.drawable.forward_backward_pause);

            elapsedSeconds = 0;

            stopwatchTimeText.setText("0");
            timeText         .setText("0");

            running = true;

            pulse(stopwatchTimeText, 200);
            pulse(timeText, 200);

            startTimers();

        }
        catch(Exception e) {
                ErrorLogger.log(e);
        }


    }






    /**
     * Builds one step row. The row for the explained phase, or the preparation row during a
     * between-tabatas rest, gets the animated circle layout, but only when animate is true. Every
     * other row uses the plain layout, where type and duration decide what is shown. With
     * countdown the duration is shown as text; with stopwatch the time is hidden and the stopwatch
     * row appears.
     */
    private void addRow(ViewGroup parent, int id, int labelId, int type, int duration, boolean addArrow,
                        boolean animate) {




        try{

            View row;

            // For example, with phase workout, labelId workout and animate true, the workout row
            // becomes the circle.
            if((labelId == phase || (labelId == R.string.preparation && isBetweenTabatas)) && animate) {

                row = inflater.inflate(R.layout.layout_learn_more_about_circle, parent, false);

                circleView             = row;
                progressWheel          = row.findViewById(R.id.progress);
                ViewGroup.LayoutParams params = progressWheel.getLayoutParams();
                // The wheel is made square at half the screen width: a 1080-pixel width gives 540
                // by 540.
                int dimension          = (int)(screenWidth * 0.5);
                params.width           = dimension;
                progressWheel.getLayoutParams().height = dimension;
                progressWheel.requestLayout();
                // The wheel uses one bar color for workout and another for every other phase.
                progressWheel.setBarColor(phase == R.string.workout ? 0xff62ee62 : 0xffe71d1d);

                setBackgroundById(row, R.id.message,          makeRoundedBackground  (0xffE53935, 1.2f, 0xffE53935,  4f));

                row. setBackground(makeRoundedBackground  (0xffffffff, 1.5f, 0xff2196F3,  4f));
                setBackgroundById(row, R.id.timer_type, makeDrawable         (0xff2196F3, 1.2f, 0xff2196F3, new float[]{0,0,0,0,4,4,4,4}));

                setBackgroundById(row, R.id.label, makeDrawable       (0xff388e3c, 1.2f, 0xff2196F3, new float[]{4,4,0,0,4,4,0,0}));

                timeText = (TextView)row.findViewById(R.id.time);

                setTextResource(row, R.id.label, labelId);

                typeText = (TextView)row.findViewById(R.id.timer_type);

                // typeText is bound here, and resetTimerView and onClick rely on it.
                typeText.setText(timerType == 0 ? R.string.timer_countdown : R.string.timer_stopwatch);

                timeText.setVisibility(View.VISIBLE);

                // Countdown starts the display at the remaining seconds. Stopwatch starts at "1".
                timeText.setText(timerType == 0 ? (remainingSeconds + "") : "1" );


                setBackgroundById(row, R.id.stopwatch_control_layout, makeRoundedBackground(0x80000000, 1f, 0x00ffffff, 5f));

               messageText = (TextView)row.findViewById(R.id.message);



                startPauseButton = (ImageView)row.findViewById(R.id.stopwatch_start_pause);

                setJumpLabels(row);

                applyVisibilityIds(View.VISIBLE, row, R.id.time);

                // Clicks on these three controls are routed to onClick on this screen.
                setClickListenerIds(row, this, R.id.stopwatch_start_pause,
                                               R.id.stopwatch_forward,
                                               R.id.stopwatch_backward);


                // The extra label appears only when the preparation and between-tabatas titles
                // differ. In that case the timer type moves to timer_type_2, and typeText is
                // rebound to that view.
                if(labelId == R.string.preparation && isBetweenTabatas) try {

                   if(!getString2(R.string.preparation).equals(getString2(R.string.between_tabatas_rest_title))) {

                       applyVisibilityIds(View.VISIBLE, row, R.id.rest_between_layout);
                       applyVisibilityIds(View.GONE,    row, R.id.timer_type);
                       setBackgroundById(row, R.id.timer_type_2, makeDrawable(0xff2196F3, 1.2f, 0xff2196F3, new float[]{0,0,0,0,4,4,4,4}));

                       typeText = (TextView)row.findViewById(R.id.timer_type_2);

                       typeText.setText(timerType == 0 ? R.string.timer_countdown : R.string.timer_stopwatch);
                       setBackgroundById(row, R.id.rest_between, makeDrawable(0xff388e3c, 1.2f, 0xff2196F3, new float[]{4,4,0,0,4,4,0,0}));


                   }


                }
                catch(Exception e) {

                    ErrorLogger.log(e);

                }


            } else {

                row = inflater.inflate(R.layout.layout_learn_more_about_row, parent, false);

                setTextResource(row, R.id.timer_type,       (type == 0 ? R.string.timer_countdown : R.string.timer_stopwatch));

                if(type == 0) setTextString    (row, R.id.time, "" + duration);
                else                {



                    applyVisibilityIds(View.INVISIBLE, row, R.id.time);
                    applyVisibilityIds(View.VISIBLE,   row, R.id.stopwatch_row);

            }

                setTextResource(row, R.id.label,             labelId);


                highlightRow(row, false);


           }

            // The row takes the step's view id, which is how advanceStep, animateCollapse and
            // jumpToPreviousStep find it from rootView.
            row.setId(id);

            parent.addView(row);

           // The arrow is attached directly to the parent, so it comes right after the row.
           if(addArrow) inflater.inflate(R.layout.layout_learn_more_about_next_arrow, parent, true);

            }
            catch(Exception e) {
                ErrorLogger.log(e);
            }


    }






/**
 * Clears the container and rebuilds the rows in this order: quarotia header, preparation, a label
 * for the earlier cycles, the cycle frame with workout and rest, a label for the remaining cycles,
 * cooldown, and done. For example, with 4 cycles and cycleIndex 2, the earlier label reads "x 1",
 * the frame shows cycle 2 and the remaining label reads "x 2".
 */
private void buildLayout(boolean animate) {


  try{
        layoutsContainer.removeAllViews();


        View layout;

        // The "^" in the title format is replaced by the padded index. For quarotia 3 the result is
        // the format with " 3 " in place of "^".
        if(!isBetweenTabatas) layout = addInflatedView(R.layout.layout_learn_more_about_quarotia, layoutsContainer,
                                                                                     R.id.quarotia, quarotiaTitleFormat.replace("^", " " + quarotiaIndex + " "));
        else {

            // Between tabatas, the current quarotia is always shown as 2, with quarotia 1 shown above
            // it as the previous one.
            layout = addInflatedView(R.layout.layout_learn_more_about_quarotia, layoutsContainer,
                                                                                     R.id.quarotia, quarotiaTitleFormat.replace("^", " 2 "));


            setTextString(layout, R.id.previous_quarotia, quarotiaTitleFormat.replace("^", " 1 "));
            setBackgroundById(layout, R.id.previous_layout, makeRoundedBackground(0xffffffff, 1.5f, 0xffe0e0e0, 4f));
            applyVisibilityIds(View.VISIBLE, layout, R.id.previous_layout, R.id.previous_quarotia_imageview);

            }

            if(previousQuarotiaAnimationPending ) {

                previousQuarotiaAnimationPending = false;

                pulse(layout.findViewById(R.id.quarotia), 200);

            }


            // Preparation gets an arrow only in cycle 1, because otherwise the earlier-cycles
            // label follows it.
            addRow(layoutsContainer, R.id.preparation,   R.string.preparation,     getRowValue(R.string.preparation), getDuration(0), cycleIndex == 1, animate);


            if(cycleIndex != 1) addInflatedView(R.layout.layout_learn_more_about_next_cycle,
                                                         layoutsContainer, R.id.cycles_label,
                                                         getString2(R.string.cycles) + " x " + (cycleIndex - 1));



            ViewGroup cycleLayout = (ViewGroup)addInflatedView(R.layout.layout_learn_more_about_cycle_framelayout, layoutsContainer,
                                                                                     R.id.cycle, cycleTitleFormat.replace("^", " " + cycleIndex + " "));


            cycleLayout.setBackground(makeRoundedBackground(0xffffffff, 1.5f, 0xffe0e0e0, 4f));

            if(cycleAnimationPending      ) {

                cycleAnimationPending = false;

                pulse(cycleLayout.findViewById(R.id.cycle), 200);


            }


            addRow(cycleLayout, R.id.workout,   R.string.workout,     getRowValue(R.string.workout), getDuration(1), true, animate);
            // Rest gets an arrow only when a cooldown row follows.
            addRow(cycleLayout, R.id.rest,      R.string.rest,        getRowValue(R.string.rest), getDuration(2), hasCooldown, animate);



            // Must match the three-way choice in advanceStep, or the labels will disagree with
            // where the example moves.
            int cycleCount = useNewRules ? AdvancedUtils.getCycleCount(quarotiaIndex) :
                             (QuarotiaDatabase.legacyMode ? QuarotiaDatabase.getSetCountFor(mode, 1, false) :
                                                          QuarotiaDatabase.getPhaseDefault(3, mode));


            if(cycleIndex != cycleCount) addInflatedView(R.layout.layout_learn_more_about_next_cycle,
                                                         layoutsContainer, R.id.cycles_label,
                                                         getString2(R.string.cycles) + " x " + (cycleCount - cycleIndex));


        // Cooldown takes its duration from key 6 of getDuration.
        if(hasCooldown) addRow(layoutsContainer, R.id.cooldown, R.string.cool_down, getRowValue(R.string.cool_down), getDuration(6), false, animate);



        // resetTimerView runs after the rows exist because it uses circleView, messageText and
        // typeText from the animated row.
        if(animate) resetTimerView();


        // The done row is always last and is attached directly to the container.
        inflater.inflate(R.layout.layout_learn_more_about_done, layoutsContainer, true);

        // Creates and starts new timers without cancelling earlier ones, so any live timers must
        // be stopped before a rebuild with animate.
        if(animate)  startTimers();


    }
    catch(Exception e) {

        ErrorLogger.log(e);

    }


}




  /**
   * Sets the backward and forward button texts for the phase. In preparation, backward becomes a
   * reset with an icon and forward points to workout. In workout, the buttons point back to
   * preparation and forward to rest. Other phases keep the inflated texts.
   */
  private void setJumpLabels(View row) {

      int previousStepId = -1, nextStepId = -1;

      if(phase  == R.string.preparation) {

          setTextString(row, R.id.stopwatch_backward, getString2(R.string.preparation) + " (" + getString2(R.string.reset) + ")");

          // Writes the same text again, together with the backward icon.
          setTextAndDrawableOf(row, R.id.stopwatch_backward, getString2(R.string.preparation) + " (" + getString2(R.string.reset) + ")", R.drawable.stopwatch_rest, 0);

          nextStepId     = R.string.workout;

          } else if(phase == R.string.workout    ) {

          nextStepId     = R.string.rest;
          previousStepId = R.string.preparation;

        }

        if(previousStepId != -1) {

        setTextString(row, R.id.stopwatch_backward, getString2(R.string.jump_previous) + " (" + getString2(previousStepId) + ")");

        if(phase == R.string.preparation) setTextAndDrawable(row, R.id.stopwatch_backward, -1, R.drawable.stopwatch_rest, 0);

  }

  if(nextStepId     != -1) setTextString(row, R.id.stopwatch_forward,  getString2(R.string.jump_next) +     " (" + getString2(nextStepId) +     ")");

}

/**
 * The animator is cancelled only in stopwatch mode, because startTimers starts it only in that
 * mode.
 */
private void stopTimers() {

try{
        timer.cancel();
    if(timerType == 1) animator.cancel();


    }
    catch(Exception e) {
            ErrorLogger.log(e);
    }

}

/**
 * The keys are 0 for preparation, 1 for workout, 2 for rest and 6 for cooldown. In legacy mode any
 * other key yields 10. Outside legacy mode the key is the phase type of the program's defaults.
 */
private int getDuration(int duration) { return QuarotiaDatabase.legacyMode ? (duration == 0 ? QuarotiaDatabase.getCountValue(mode, 1, false) :
                                                                              duration == 1 ? QuarotiaDatabase.getSetValue2(mode, 0, 0, false) :
                                                                                              duration == 2 ? QuarotiaDatabase.getCountPair(mode,  0, 0, false) :  duration == 6 ? QuarotiaDatabase.getDownTime(mode) : 10) :
                                                                               QuarotiaDatabase.getPhaseDefault(duration, mode); }

  /**
   * Uses a 24-hour CountDownTimer (86400000 ms) as a repeating one-second tick, and onFinish does
   * nothing. A 0-to-360 ValueAnimator that loops each second feeds the wheel in stopwatch mode.
   */
  private void startTimers() {

      try{

      timer = new CountDownTimer(86400000, 1000){


              @Override

              public void onFinish() {}


              @Override

              public void onTick(long l) {


                  try{
                          // Ticks that arrive while the example is paused or collapsing do
                          // nothing.
                          if(running) {



                              String time = formatDuration(remainingSeconds  );

                              if(timeText != null) {

                                  if(timerType == 0) {

                                        timeText.setText(time);
                                        // The wheel fills as the round runs down. For example,
                                        // with roundSeconds 10 and remainingSeconds 4, the
                                        // progress is 360 * (1 - 0.4) = 216.
                                        progressWheel.setProgress((int)(360 * (1 - remainingSeconds / (double)roundSeconds)));


                                  } else timeText.setText(formatDuration(elapsedSeconds));

                              }

                              // The countdown card text updates in both modes, so it keeps running
                              // while the stopwatch is selected.
                              countdownTimeText.setText(time);


                              // A 10-second round shows 10 through 0, which is 11 ticks. The round
                              // then resets, and in countdown mode the example advances a step.
                              if(remainingSeconds  == 0){

                                  remainingSeconds  = roundSeconds;

                                  if(timerType == 0) advanceStep();



                              } else remainingSeconds = remainingSeconds  - 1;

                              // The elapsed value is shown before it is incremented, so the first
                              // tick shows 0.
                              stopwatchTimeText.setText(formatDuration(elapsedSeconds));


                              elapsedSeconds ++;



                          }
                      }
                      catch(Exception e) {
                              ErrorLogger.log(e);
                      }

              }


            };



            // One full 0-to-360 sweep per second, repeated without end at a linear rate.
            animator  = ValueAnimator.ofFloat(0, 360);

            animator.setDuration(1000);

            animator.setRepeatCount(ValueAnimator.INFINITE);

            animator.addUpdateListener(this);

            animator.setInterpolator(new LinearInterpolator());


      timer.start();

      // In countdown mode the wheel is driven by onTick instead of the animator.
      if(timerType == 1) animator.start();


      }
      catch(Exception e) {
            ErrorLogger.log(e);
      }

}

/**
 * The row of the explained phase uses the live timer type. Other rows ask QuarotiaDatabase, and
 * addRow treats 0 from either source as countdown.
 */
private int getRowValue(int label) { return label == phase ? timerType : QuarotiaDatabase.getWorkCount(workDuration, restDuration, QuarotiaDatabase.setSoundByLabel(label), useNewRules); }


/**
 * Restores a full round and zero elapsed time. It shows the stopwatch controls only in stopwatch
 * mode, and swaps left and right so that the selected timer card gets the highlight styling.
 */
private void resetTimerView() {

    try{
            remainingSeconds = roundSeconds;
            elapsedSeconds   = 0;

            int left = R.id.timer_countdown, right = R.id.timer_stopwatch;

            if(timerType == 0) {


                messageText.setVisibility(View.INVISIBLE);

                applyVisibilityIds(View.INVISIBLE, circleView, R.id.stopwatch_control_layout,
                                                               R.id.stopwatch_start_pause,
                                                               R.id.stopwatch_backward,
                                                               R.id.stopwatch_forward);

                 // Shows the full round that was just restored.
                 timeText.setText("" + remainingSeconds);


            } else {


                applyVisibilityIds(View.VISIBLE,     circleView, R.id.stopwatch_control_layout,
                                                                 R.id.stopwatch_start_pause,
                                                                 R.id.stopwatch_backward,
                                                                 R.id.stopwatch_forward);


                timeText.setText(formatDuration(elapsedSeconds));


                left  = R.id.timer_stopwatch;
                right = R.id.timer_countdown;

            }

         // These views are still null during the first buildLayout, because onClose looks them up
         // only after building.
         if(countdownTimeText != null) countdownTimeText.setText("" + remainingSeconds);
         if(stopwatchTimeText != null) stopwatchTimeText.setText(formatDuration(elapsedSeconds));


         setBackgroundById(rootView, left, makeDrawable(0xff2196F3, 1.2f, 0xff2196F3, new float[]{3,3,3,3,0,0,0,0}));
         setBackgroundById(rootView, right, makeDrawable(0xffbdbdbd, 1.2f, 0xffbdbdbd, new float[]{3,3,3,3,0,0,0,0}));

         setTextColorById (rootView, left,  0xffffffff);
         setTextColorById (rootView, right, 0xff000000);

         typeText.setText(timerType == 0 ? R.string.timer_countdown : R.string.timer_stopwatch);

            running = true;

        }
        catch(Exception e) {
                ErrorLogger.log(e);
        }

}







//--------- Implementations


  @Override

  public void onClose() {


      // If showLayout returns a view, the screen is set up. If it returns null, the timers are
      // torn down and the listener is notified.
      rootView  = showLayout(R.layout.layout_timer_learn_more_about);

      if(rootView != null) {

            setBackgroundById(rootView, R.id.timer_countdown_layout, makeRoundedBackground(0xffffffff, 1.2f, 0xffe0e0e0, 4f));
            setBackgroundById(rootView, R.id.timer_stopwatch_layout, makeRoundedBackground(0xffffffff, 1.2f, 0xffe0e0e0, 4f));


            if(!isBetweenTabatas) {

              setTextString     (rootView, R.id.type, getString2(phase));
              setTextString     (rootView, R.id.view_example_textview, getString2(R.string.example) + "(" + getString2(phase) + ")"); }
            else {

                setTextString     (rootView, R.id.type, getString2(R.string.between_tabatas_rest_title));
                setTextString     (rootView, R.id.view_example_textview, getString2(R.string.example) + "(" + getString2(R.string.between_tabatas_rest_title) + ")");

            }

            // The container must be found before buildLayout, which clears and fills it.
            layoutsContainer = rootView.findViewById(R.id.layouts);


            // The first build starts the example before the selector time texts below are
            // assigned.
            buildLayout(true);

            countdownTimeText     = (TextView)rootView.findViewById(R.id.countdown_time);
            stopwatchTimeText     = (TextView)rootView.findViewById(R.id.stopwatch_time);

            setCardStyle(rootView, 16857931, 0xffffffff, R.id.header, 0xff43a047, R.id.footer, 0xfffafafa);


            setClickListeners(R.id.ok, R.id.float_full_layout, R.id.timer_countdown_layout, R.id.timer_stopwatch_layout,
                              R.id.view_example);

      }
      else try {

              running = false;

              animator.cancel();

              if(timer != null) timer.cancel();

         // The listener hears about the timer type only when it differs from the constructor
         // value.
         if(listener != null) if(timerType != initialTimerType) listener.onEvent(19074614, timerType);

      }
      catch(Exception e) {
           ErrorLogger.log(e);
      }

}


@Override
public void onAnimationUpdate(ValueAnimator valueAnimator) {

    try{
        // Passes the animator's 0-to-360 value to the wheel, but only in stopwatch mode and while
        // running.
        if(timerType == 1) if(running        ) progressWheel.setProgress((float)valueAnimator.getAnimatedValue());

        }
        catch(Exception e) {
            ErrorLogger.log(e);
        }




    }

    @Override

    public void onClick(View v) {


           try{

            // Clicks are ignored while screenId is -1.
            if(screenId != -1) {

                   int eventId = v.getId();

                   // ok closes the screen. float_full_layout swaps in a new screen built with the
                   // current timer type and round length.
                   if(eventId == R.id.ok) {

                       onClose();


                   } else if(eventId == R.id.float_full_layout) swapScreenAnimation(rootView, 16857931, this, new QuarotiaLearnMoreView(listener, workDuration, restDuration, phase, timerType, cooldownDuration, roundSeconds));
                      else if( eventId      == R.id.timer_countdown_layout ||
                              eventId       == R.id.timer_stopwatch_layout) {

                           // The countdown card selects type 0 and the stopwatch card selects type
                           // 1.
                           int newTimerType = eventId == R.id.timer_countdown_layout ? 0 : 1;

                           if(newTimerType  != timerType) {

                               running      = false;

                               // Timers are stopped before timerType changes, so stopTimers
                               // cancels the animator according to the old mode.
                               stopTimers();

                               this.timerType = newTimerType;

                               // The view is reset for the new mode before fresh timers start
                               // ticking.
                               resetTimerView();
                               startTimers();

                           }

                       } else if(eventId == R.id.stopwatch_start_pause) {



                               // Pausing shows the message and play icon and hides the type label.
                               // Resuming reverses all three.
                               if(running) {

                                   messageText.setVisibility(View.VISIBLE);
                                   startPauseButton.setImageResource(R.drawable.forward_backward_play);
                                   typeText.setVisibility(View.INVISIBLE);


                               } else {

                                   messageText.setVisibility(View.INVISIBLE);
                                   typeText.setVisibility(View.VISIBLE);

                                   startPauseButton.setImageResource(R.drawable.forward_backward_pause);


                               }

                               running = running ? false : true;



                      } else if(eventId  == R.id.stopwatch_forward || eventId == R.id.stopwatch_backward) {


                          // Backward in preparation restarts the stopwatch. In every other case,
                          // forward advances and backward jumps back.
                          if(eventId == R.id.stopwatch_backward && phase == R.string.preparation) resetStopwatch();
                          else {

                              if(eventId == R.id.stopwatch_forward     ) advanceStep();
                              else jumpToPreviousStep();

                          }



                      } else if(eventId  == R.id.view_example) showExample();

                  }

            }
                catch(Exception e) {
                        ErrorLogger.log(e);
                }



    }



}
