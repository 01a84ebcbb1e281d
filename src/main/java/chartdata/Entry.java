/*
 * An immutable point; xIndex is an index into the chart's label list, not a coordinate.
 */
package chartdata;

/**
 * One value of a chart, placed at position xIndex of the chart's x labels.
 */
public class Entry {
	private final float value;
	private final int xIndex;

	public Entry(float value, int xIndex) {
		this.value = value;
		this.xIndex = xIndex;
	}

	public float getValue() {
		return value;
	}

	public int getXIndex() {
		return xIndex;
	}
}
