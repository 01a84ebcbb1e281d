/*
 * Pairs the label list with one slice set; a slice finds its label through its xIndex.
 */
package chartdata;

import java.util.ArrayList;

/**
 * A pie: the slice labels, indexed by each entry's xIndex, and the slices.
 */
public class PieData {
	private final ArrayList<String> xValues;
	private final PieDataSet dataSet;

	public PieData(ArrayList<String> xValues, PieDataSet dataSet) {
		this.xValues = xValues != null ? xValues : new ArrayList<String>();
		// dataSet may be null; PieChart then draws no slices and no legend.
		this.dataSet = dataSet;
	}

	public ArrayList<String> getXValues() {
		return xValues;
	}

	public PieDataSet getDataSet() {
		return dataSet;
	}
}
