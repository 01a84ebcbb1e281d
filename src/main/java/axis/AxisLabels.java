/*
 * Holds the position and text size of one axis's labels; LineChart reads them on every draw.
 */
package axis;

/**
 * Where and how large a chart draws the labels of one axis.
 */
public class AxisLabels {

	public enum AxisPosition {
		TOP, BOTTOM
	}

	private AxisPosition position = AxisPosition.TOP;
	private float textSize = 10f;

	public void setPosition(AxisPosition position) {
		this.position = position;
	}

	public AxisPosition getPosition() {
		return position;
	}

	/** Label text size in sp. */
	public void setTextSize(float size) {
		// Out-of-range sizes are clamped: 30 becomes 24 and 2 becomes 6.
		textSize = Math.max(6f, Math.min(24f, size));
	}

	public float getTextSize() {
		return textSize;
	}
}
