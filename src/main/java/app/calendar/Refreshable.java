/*
 * Single refresh callback; DateEditDialog implements it to close and report deletion.
 */
package app.calendar;

public interface Refreshable {
	void refresh();
}
