package chart;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;

import app.chart.ChartHost;
import chartdata.PieEntry;

/**
 * Handles the viewport, i.e. all matrix transformations for the chart.
 */
public class ChartViewport {

	/**
	 * matrix used to initial transformations
	 */
	private final Matrix baseMatrix;

	/**
	 * matrix holding the touch (zoom and pan) transformation
	 */
	private final Matrix touchMatrix;

	/**
	 * matrix used to offset the content e.g. axis
	 */
	private final Matrix offsetMatrix;

	/**
	 * lower bound applied to the scale on the x-axis
	 */
	private float maxScaleX;

	/**
	 * lower bound applied to the scale on the y-axis
	 */
	private float maxScaleY;

	/**
	 * flip the chart on it's y-axis
	 */
	private boolean flipY;

	/**
	 * contains the current scale on the x-axis
	 */
	private float scaleX;

	/**
	 * contains the current scale on the y-axis
	 */
	private float scaleY;

	/**
	 * allowed translation beyond the content on the x-axis
	 */
	private float translateXLimit;

	/**
	 * allowed translation beyond the content on the y-axis
	 */
	private float translateYLimit;

	/**
	 * constructor, creates the viewport
	 */
	public ChartViewport() {
		this.baseMatrix = new Matrix();
		this.offsetMatrix = new Matrix();
		this.touchMatrix = new Matrix();
		this.flipY = false;
		this.maxScaleY = 1f;
		this.maxScaleX = 1f;
		this.scaleX = 1f;
		this.scaleY = 1f;
		this.translateXLimit = 0f;
		this.translateYLimit = 0f;
	}

	/**
	 * Copy of the touch matrix with translation removed and scale reset to 1, so only the skew and
	 * perspective entries remain.
	 */
	public Matrix getScaleOnlyMatrix() {
		Matrix result = new Matrix();
		result.set(this.touchMatrix);
		float[] values = new float[9];
		result.getValues(values);
		values[Matrix.MTRANS_X] = 0f;
		values[Matrix.MTRANS_Y] = 0f;
		values[Matrix.MSCALE_X] = 1f;
		values[Matrix.MSCALE_Y] = 1f;
		result.setValues(values);
		return result;
	}

	/**
	 * Each entry becomes an (x, y) pair of x index and value times max, then goes through all
	 * three matrices; two entries give a 4-element array.
	 */
	public float[] toScreenPoints(ArrayList<? extends PieEntry> points, float max) {
		float[] results = new float[points.size() * 2];

		for (int i = 0; i < results.length; i = i + 2) {
			PieEntry chartEntry = points.get(i / 2);
			results[i] = chartEntry.getXIndex();
			results[i + 1] = chartEntry.getValue() * max;
		}
		this.mapPoints(results);
		return results;
	}

	public Matrix getOffsetMatrix() {
		return offsetMatrix;
	}

	public float getScaleX() {
		return scaleX;
	}

	public float getScaleY() {
		return scaleY;
	}

	public Matrix getTouchMatrix() {
		return touchMatrix;
	}

	public Matrix getBaseMatrix() {
		return baseMatrix;
	}

	/**
	 * True only when neither axis allows translation beyond the content.
	 */
	public boolean isNotTranslated() {
		return translateXLimit <= 0 && translateYLimit <= 0;
	}

	public boolean isInBounds() {
		return isScaleXWithinLimit() && isScaleYWithinLimit();
	}

	public boolean isScaleXWithinLimit() {
		// Fails when the scale is above its bound or the bound itself is above 1.
		return !(this.scaleX > this.maxScaleX || this.maxScaleX > 1f);
	}

	public boolean isScaleYWithinLimit() {
		return !(this.scaleY > this.maxScaleY || this.maxScaleY > 1f);
	}

	/**
	 * returns true if the chart is flipped on its y-axis
	 */
	public boolean isFlipped() {
		return flipY;
	}

	/**
	 * The order matters: base maps data to pixels, touch applies zoom and pan, offset places the
	 * result in the view.
	 */
	public void transformPath(Path path) {
		// add correct transformations
		path.transform(this.baseMatrix);
		path.transform(this.touchMatrix);
		path.transform(this.offsetMatrix);
	}

	/**
	 * Undoes mapPoints by applying the inverses in reverse order: offset, touch, then base.
	 */
	public void inverseMapPoints(float[] point) {
		Matrix mapped = new Matrix();
		// transformation an point (x, y)
		this.offsetMatrix.invert(mapped);
		mapped.mapPoints(point);

		this.touchMatrix.invert(mapped);
		mapped.mapPoints(point);

		this.baseMatrix.invert(mapped);
		mapped.mapPoints(point);
	}

	public void mapPoints(float[] points) {
		this.baseMatrix.mapPoints(points);
		this.touchMatrix.mapPoints(points);
		this.offsetMatrix.mapPoints(points);
	}

	public void updateOffsetMatrix(ChartHost chart) {
		// update offset
		this.offsetMatrix.reset();
		if (!this.flipY) {
			// Moves the origin to the bottom-left of the content area; the base matrix has already
			// negated y.
			this.offsetMatrix.postTranslate(chart.getOffsetLeft(), chart.getHeight() - chart.getOffsetBottom());
		} else {
			// setTranslate replaces the matrix, then the vertical mirror makes larger values go
			// downward.
			this.offsetMatrix.setTranslate(chart.getOffsetLeft(), -chart.getOffsetTop());
			this.offsetMatrix.postScale(1f, -1f);
		}
	}

	public void updateBaseMatrix(ChartHost chart) {
		// calculate base matrix
		float scaleX = (chart.getWidth() - chart.getOffsetRight() - chart.getOffsetLeft()) / chart.getDeltaX();
		float scaleY = (chart.getHeight() - chart.getOffsetTop() - chart.getOffsetBottom()) / chart.getDeltaY();

		this.baseMatrix.reset();
		// Shifts so yChartMin lands on 0 before scaling; y is negated because screen y grows
		// downward.
		this.baseMatrix.postTranslate(0, -chart.getYChartMin());
		this.baseMatrix.postScale(scaleX, -scaleY);
	}

	/**
	 * Applies the touch matrix to the viewport
	 *
	 * @return final touch matrix
	 */
	public Matrix applyTouchMatrix(Matrix touch, ChartHost chart) {
		// The passed matrix is overwritten with the clamped result so the caller keeps within the
		// limits.
		this.touchMatrix.set(touch);
		this.clampMatrix(this.touchMatrix, chart.getContentRect());
		chart.getChartView().invalidate();
		touch.set(this.touchMatrix);
		return touch;
	}

	public Matrix scaleTouchMatrix(float scaleX, float scaleY, float centerX, float centerY) {
		Matrix matrix = new Matrix();
		matrix.set(this.touchMatrix);
		matrix.postScale(scaleX, scaleY, centerX, centerY);
		return matrix;
	}

	/**
	 * clamps all values of the touch matrix
	 */
	private void clampMatrix(Matrix m, RectF bounds) {
		// clamp the values to a maximum range
		float[] matrix = new float[9];
		m.getValues(matrix);
		float transX = matrix[Matrix.MTRANS_X];
		float scaleX = matrix[Matrix.MSCALE_X];
		float transY = matrix[Matrix.MTRANS_Y];
		float scaleY = matrix[Matrix.MSCALE_Y];
		// The bounds act as floors here: the scale never drops below maxScaleX or maxScaleY.
		this.scaleX = Math.max(this.maxScaleX, scaleX);
		this.scaleY = Math.max(this.maxScaleY, scaleY);
		float w = 0f, h = 0f;
		// Without bounds both sizes stay 0, so panning is limited by the translate limits alone.
		if (bounds != null) {
			w = bounds.width();
			h = bounds.height();
		}
		// With width 200 and scale 2, transX stays within [-200 - limit, limit], so zoomed content
		// leaves the view by at most the limit.
		transX = Math.min(Math.max(transX, -w * (this.scaleX - 1) - translateXLimit), translateXLimit);
		// Mirrors the x rule with the sign reversed: the range is [-limit, h * (scaleY - 1) +
		// limit].
		transY = Math.max(Math.min(transY, h * (this.scaleY - 1) + translateYLimit), -translateYLimit);
		matrix[Matrix.MTRANS_X] = transX;
		matrix[Matrix.MSCALE_X] = this.scaleX;
		matrix[Matrix.MTRANS_Y] = transY;
		matrix[Matrix.MSCALE_Y] = this.scaleY;
		m.setValues(matrix);
	}
}
