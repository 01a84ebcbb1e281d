/*
 * Bundles the shared x labels with the line sets and finds the y range over all of them.
 */
package chartdata;

import java.util.ArrayList;

/**
 * The x labels of a line chart and the lines drawn over them.
 */
public class LineData {
	private final ArrayList<String> xValues;
	private final ArrayList<LineDataSet> dataSets;

	public LineData(ArrayList<String> xValues, ArrayList<LineDataSet> dataSets) {
		// Null lists become empty ones, so the getters never return null.
		this.xValues = xValues != null ? xValues : new ArrayList<String>();
		this.dataSets = dataSets != null ? dataSets : new ArrayList<LineDataSet>();
	}

	public ArrayList<String> getXValues() {
		return xValues;
	}

	public ArrayList<LineDataSet> getDataSets() {
		return dataSets;
	}

	public float getYMin() {
		float min = Float.MAX_VALUE;
		boolean any = false;
		for (LineDataSet set : dataSets) {
			// Empty sets are skipped because their own getYMin returns 0, which would pull the
			// minimum down to zero.
			if (!set.getEntries().isEmpty()) {
				min = Math.min(min, set.getYMin());
				any = true;
			}
		}
		// With no points in any set, the range is 0 to 0.
		return any ? min : 0f;
	}

	public float getYMax() {
		float max = -Float.MAX_VALUE;
		boolean any = false;
		for (LineDataSet set : dataSets) {
			if (!set.getEntries().isEmpty()) {
				max = Math.max(max, set.getYMax());
				any = true;
			}
		}
		return any ? max : 0f;
	}
}
