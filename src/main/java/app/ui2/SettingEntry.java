/*
 * Mutable holder for a setting's label, value range and selected flag.
 */
package app.ui2;

public class SettingEntry {

	public SettingEntry(){}
	public int maxValue, minValue;
	public String label;
	public boolean selected;
}
