/*
 * Swallows exceptions, printing stack traces only while debugLogging is on; null is ignored.
 */
package app.ui2;

public class ErrorLogger {

    public static boolean debugLogging = false;

    public static void log(Exception ex) { logException(ex); }

    public static void logException(Exception ex) {
        if (ex == null) return;
        if (debugLogging) {
            ex.printStackTrace();
        }
    }
}
