/*
 * Two entry points that reapply the countdown text size through WorkoutTimer and differ only in
 * the flag they pass.
 */
package ui;

import com.zenmelin.workout.quarotia.WorkoutTimer;

import app.ui2.ErrorLogger;

/**
 * The look of the running screen that the user sets while a workout runs (the countdown text
 * size of the running text-size panel), put back on the countdown view.
 */
public class RunningStateStore {

	/**
	 * At start-up: applies a stored size; a stored size below the view's base size is dropped, as
	 * WorkoutTimer does on its first apply.
	 */
	public static void restore() {
		try {
			// A failure is logged instead of thrown, so callers carry on with the current size.
			WorkoutTimer.applyTextSize(false);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	/** After a reset has rebuilt the views: the stored size, or the base size when none is stored. */
	public static void refresh() {
		try {
			WorkoutTimer.applyTextSize(true);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
}
