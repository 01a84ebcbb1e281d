/*
 * Holds the points of one line and its drawing settings; LineChart reads all of them each time it
 * draws.
 */
package chartdata;

import java.util.ArrayList;

/**
 * The points of one line, with how it is drawn.
 */
public class LineDataSet {
	private final ArrayList<Entry> entries;
	private final String label;
	private float lineWidth = 1f;
	private float circleSize = 3f;
	private int color = 0xFF8CEAFF;
	private int highLightColor = 0xFFFF0000;

	public LineDataSet(ArrayList<Entry> entries, String label) {
		// A null list becomes an empty one, so getEntries never returns null.
		this.entries = entries != null ? entries : new ArrayList<Entry>();
		this.label = label;
	}

	public ArrayList<Entry> getEntries() {
		return entries;
	}

	public String getLabel() {
		return label;
	}

	/** Width of the line in dp. */
	public void setLineWidth(float width) {
		lineWidth = width;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	/** Radius of the circle drawn at each point, in dp. */
	public void setCircleSize(float size) {
		circleSize = size;
	}

	public float getCircleSize() {
		return circleSize;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	/** Colour of the newest point, which the chart marks. */
	public void setHighLightColor(int color) {
		highLightColor = color;
	}

	public int getHighLightColor() {
		return highLightColor;
	}

	public float getYMin() {
		float min = Float.MAX_VALUE;
		// Seeded with Float.MAX_VALUE so the first value always replaces it.
		for (Entry e : entries) {
			min = Math.min(min, e.getValue());
		}
		// An empty set reports 0 rather than the seed value.
		return entries.isEmpty() ? 0f : min;
	}

	public float getYMax() {
		// The seed is -Float.MAX_VALUE, because Float.MIN_VALUE is the smallest positive float and
		// would lose to negative values.
		float max = -Float.MAX_VALUE;
		for (Entry e : entries) {
			max = Math.max(max, e.getValue());
		}
		// An empty set reports 0 rather than the seed value.
		return entries.isEmpty() ? 0f : max;
	}
}
