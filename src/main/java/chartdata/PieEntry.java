/*
 * Adds no state to Entry; the type lets PieDataSet hold only slices.
 */
package chartdata;

/**
 * One slice of a pie: its value and the index of its label in PieData.
 */
public class PieEntry extends Entry {
	public PieEntry(float value, int xIndex) {
		super(value, xIndex);
	}
}
