/*
 * Adds each finished session to three counters in a dedicated preferences file: the overall total,
 * its month and its day. Each counter is a pair of int keys, one counting sessions and one summing
 * seconds.
 */
package stats;

import app.ui2.ErrorLogger;
import app.ui2.Preferences;

import java.util.Calendar;

/**
 * Running totals of finished workouts, kept in their own preferences file: per day, per month and
 * overall, each as a session count and a total of seconds.
 */
public class WorkoutStats {

	private static final String PREFS = "workout_stats";

	private static void add(Preferences prefs, String key, int seconds) {
		// Keys are the prefix plus _sessions or _seconds; a negative duration still counts the
		// session but adds 0 seconds.
		prefs.saveInt(key + "_sessions", prefs.readInt(key + "_sessions", 0) + 1);
		prefs.saveInt(key + "_seconds", prefs.readInt(key + "_seconds", 0) + Math.max(0, seconds));
	}

	/** Counts one finished session of totalSeconds on the given day. */
	public static void addSession(Calendar day, int totalSeconds) {
		try {
			Preferences prefs = new Preferences(PREFS);
			int year = day.get(Calendar.YEAR);
			// MONTH is zero-based, so month index 2 on day 5 of year Y gives keys Y-3 and Y-3-5,
			// without zero padding.
			int month = day.get(Calendar.MONTH) + 1;
			int date = day.get(Calendar.DAY_OF_MONTH);
			add(prefs, "all", totalSeconds);
			add(prefs, year + "-" + month, totalSeconds);
			add(prefs, year + "-" + month + "-" + date, totalSeconds);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
}
