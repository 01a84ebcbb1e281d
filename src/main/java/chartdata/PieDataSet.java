/*
 * Holds the slices of one pie, with their colour list and the gap drawn between them.
 */
package chartdata;

import java.util.ArrayList;

/**
 * The slices of a pie, with their colours and the gap between them.
 */
public class PieDataSet {
	private final ArrayList<PieEntry> entries;
	private final String label;
	private float sliceSpace;
	private ArrayList<Integer> colors = new ArrayList<>();

	public PieDataSet(ArrayList<PieEntry> entries, String label) {
		this.entries = entries != null ? entries : new ArrayList<PieEntry>();
		this.label = label;
	}

	public ArrayList<PieEntry> getEntries() {
		return entries;
	}

	public String getLabel() {
		return label;
	}

	/** Gap between two slices, in degrees. */
	public void setSliceSpace(float degrees) {
		// Clamped: a gap of 60 becomes 45, and a negative gap becomes 0.
		sliceSpace = Math.max(0f, Math.min(45f, degrees));
	}

	public float getSliceSpace() {
		return sliceSpace;
	}

	public void setColors(ArrayList<Integer> colors) {
		this.colors = colors != null ? colors : new ArrayList<Integer>();
	}

	/** Colours repeat when there are more slices than colours. */
	public int getColor(int index) {
		if (colors.isEmpty()) {
			// With no colours set, every slice gets this default.
			return 0xFF8CEAFF;
		}
		// Example: with 5 slices and 3 colours, slice 3 takes colour 0 and slice 4 takes colour 1.
		return colors.get(index % colors.size());
	}

	/**
	 * A plain sum of the raw values; PieChart draws nothing when it is 0 or below.
	 */
	public float getValueSum() {
		float sum = 0f;
		for (PieEntry e : entries) {
			sum += e.getValue();
		}
		return sum;
	}
}
