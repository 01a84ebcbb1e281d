/*
 * Callback taking an integer event code and any extra arguments.
 */
package app.ui2;

public interface EventListener {
	public void onEvent(int event, Object... args);
}
