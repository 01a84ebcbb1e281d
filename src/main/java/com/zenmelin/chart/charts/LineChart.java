/*
 * A custom View that lays out and draws a line chart by hand in onDraw. It reserves space for the
 * legend, the x labels and the y labels, then maps each entry's xIndex to an evenly spaced x and
 * its value to a y within the range from getYMin/getYMax. The settings and data setters only store
 * values and invalidate the view. animateX drives phaseX, which limits how far right onDraw draws
 * the points. The paints and the path are shared between draws, so each draw sets every paint
 * property it depends on.
 */
package com.zenmelin.chart.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import axis.AxisLabels;
import chartdata.Entry;
import chartdata.LineData;
import chartdata.LineDataSet;

/**
 * Draws the lines of a LineData over its x labels: a horizontal grid with y labels on the left,
 * x labels at the top or bottom, a circle and the value at each point, and an optional legend.
 * animateX reveals the points from left to right.
 */
public class LineChart extends View {

	/**
	 * Four steps give five grid lines, from yMin up to yMax.
	 */
	private static final int Y_STEPS = 4;

	private final AxisLabels xLabels = new AxisLabels();
	private final AxisLabels yLabels = new AxisLabels();
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint backgroundPaint = new Paint();
	private final Path path = new Path();

	private LineData data;
	private boolean drawLegend = true;
	private boolean drawGridBackground = true;
	private boolean drawVerticalGrid = true;
	private boolean drawUnitsInChart;
	private float valueTextSize = 9f;
	private String unit = "";
	/**
	 * The revealed share of the plot width, from 0 to 1; at 1 every point is drawn.
	 */
	private float phaseX = 1f;
	private ValueAnimator animator;

	public LineChart(Context context) {
		super(context);
		init();
	}

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LineChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Only the fixed paint properties are set here; text sizes, alignments and line colours are
	 * set during each draw.
	 */
	private void init() {
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		fillPaint.setStyle(Paint.Style.FILL);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setColor(Color.rgb(200, 200, 200));
		gridPaint.setStrokeWidth(dp(0.7f));
		textPaint.setColor(Color.DKGRAY);
		backgroundPaint.setColor(Color.rgb(240, 240, 240));
		xLabels.setTextSize(10f);
		yLabels.setTextSize(10f);
	}

	private float dp(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	private float sp(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
	}

	public void setData(LineData data) {
		this.data = data;
		// Setting data does not restart or reset the animation; phaseX keeps its current value.
		invalidate();
	}

	/** Removes the data; the chart is empty until setData. */
	public void clear() {
		if (animator != null) {
			animator.cancel();
		}
		data = null;
		// Reset so the next data set shows in full without calling animateX.
		phaseX = 1f;
		invalidate();
	}

	public void setDrawLegend(boolean enabled) {
		drawLegend = enabled;
		invalidate();
	}

	public AxisLabels getXLabels() {
		return xLabels;
	}

	public AxisLabels getYLabels() {
		return yLabels;
	}

	public void setDrawGridBackground(boolean enabled) {
		drawGridBackground = enabled;
		invalidate();
	}

	public void setDrawVerticalGrid(boolean enabled) {
		drawVerticalGrid = enabled;
		invalidate();
	}

	/** Size of the value drawn above each point, in sp. */
	public void setValueTextSize(float size) {
		valueTextSize = Math.max(6f, Math.min(24f, size));
		invalidate();
	}

	/** Appended to the y labels, and to the values when setDrawUnitsInChart is on. */
	public void setUnit(String unit) {
		this.unit = unit != null ? unit : "";
		invalidate();
	}

	public void setDrawUnitsInChart(boolean enabled) {
		drawUnitsInChart = enabled;
		invalidate();
	}

	/** Reveals the points from left to right over the given milliseconds. */
	public void animateX(int durationMillis) {
		if (animator != null) {
			// A running animation is cancelled first so two animators never write phaseX at once.
			animator.cancel();
		}
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(durationMillis);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				phaseX = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (animator != null) {
			animator.cancel();
			// Without this reset, a chart detached mid-animation would stay partly revealed.
			phaseX = 1f;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Default height is 220 dp; EXACTLY replaces it, and AT_MOST can only lower it.
		int height = (int) dp(220);
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		if (mode == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else if (mode == MeasureSpec.AT_MOST) {
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(width, height);
	}

	private static String format(float value) {
		// Whole numbers print without a decimal, so 3.0 gives "3"; other values keep one decimal,
		// so 2.34 gives "2.3", in the device locale.
		if (value == Math.round(value)) {
			return String.valueOf(Math.round(value));
		}
		return String.format(java.util.Locale.getDefault(), "%.1f", value);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float pad = dp(8);
		float left = getPaddingLeft() + pad;
		float right = getWidth() - getPaddingRight() - pad;
		float top = getPaddingTop() + pad;
		float bottom = getHeight() - getPaddingBottom() - pad;

		if (data == null || data.getXValues().isEmpty()) {
			textPaint.setTextSize(sp(12));
			textPaint.setTextAlign(Paint.Align.CENTER);
			// A dash marks a chart with no data or no x labels.
			canvas.drawText("-", (left + right) / 2f, (top + bottom) / 2f, textPaint);
			return;
		}

		List<LineDataSet> sets = data.getDataSets();
		// The y axis always includes zero: values from 5 to 20 give a range of 0 to 20.
		float yMin = Math.min(0f, data.getYMin());
		float yMax = data.getYMax();
		if (yMax <= yMin) {
			// Equal minimum and maximum would make the y mapping divide by zero, so the range is
			// widened by one.
			yMax = yMin + 1f;
		}
		// Headroom for the value labels above the highest point.
		yMax += (yMax - yMin) * 0.1f;

		// Room for the legend, the x labels and the y labels.
		float legendHeight = 0f;
		if (drawLegend) {
			legendHeight = sp(11) + pad;
			bottom -= legendHeight;
		}
		float xTextSize = sp(xLabels.getTextSize());
		float yTextSize = sp(yLabels.getTextSize());
		if (xLabels.getPosition() == AxisLabels.AxisPosition.BOTTOM) {
			bottom -= xTextSize + pad / 2f;
		} else {
			top += xTextSize + pad / 2f;
		}
		textPaint.setTextSize(yTextSize);
		// The top label is taken as the widest, and the left margin is reserved for it.
		String widest = format(yMax) + unit;
		left += textPaint.measureText(widest) + pad / 2f;
		if (right <= left || bottom <= top) {
			// A view too small for the margins draws nothing at all.
			return;
		}

		if (drawGridBackground) {
			canvas.drawRect(left, top, right, bottom, backgroundPaint);
		}

		// Horizontal grid and y labels.
		textPaint.setTextAlign(Paint.Align.RIGHT);
		for (int i = 0; i <= Y_STEPS; i++) {
			// Example: with yMin 0 and yMax 22, the labels read 0, 5.5, 11, 16.5 and 22.
			float value = yMin + (yMax - yMin) * i / Y_STEPS;
			float y = bottom - (bottom - top) * i / Y_STEPS;
			canvas.drawLine(left, y, right, y, gridPaint);
			canvas.drawText(format(value) + unit, left - pad / 2f, y + yTextSize / 3f, textPaint);
		}

		ArrayList<String> xValues = data.getXValues();
		int count = xValues.size();
		// With a single label the step is 0 and the point sits centred.
		float step = count > 1 ? (right - left) / (count - 1) : 0f;
		float originX = count > 1 ? left : (left + right) / 2f;

		// Vertical grid and x labels; labels are thinned out so they do not overlap.
		textPaint.setTextSize(xTextSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		float widestLabel = 0f;
		for (String label : xValues) {
			widestLabel = Math.max(widestLabel, textPaint.measureText(label));
		}
		// Example: labels 40 px wide, pad 16 and a step of 20 give ceil(56 / 20) = 3, so every
		// third label is drawn.
		int every = step > 0 ? Math.max(1, (int) Math.ceil((widestLabel + pad) / step)) : 1;
		float labelY = xLabels.getPosition() == AxisLabels.AxisPosition.BOTTOM
				? bottom + xTextSize + pad / 4f : top - pad / 2f;
		for (int i = 0; i < count; i++) {
			float x = originX + step * i;
			if (drawVerticalGrid) {
				canvas.drawLine(x, top, x, bottom, gridPaint);
			}
			if (i % every == 0) {
				canvas.drawText(xValues.get(i), x, labelY, textPaint);
			}
		}

		// The lines, their points and values, up to the animated x.
		float limitX = left + (right - left) * phaseX;
		textPaint.setTextSize(sp(valueTextSize));
		for (LineDataSet set : sets) {
			List<Entry> entries = set.getEntries();
			linePaint.setColor(set.getColor());
			linePaint.setStrokeWidth(dp(set.getLineWidth()));
			path.reset();
			boolean started = false;
			for (Entry e : entries) {
				float x = originX + step * e.getXIndex();
				// The break assumes entries are sorted by xIndex; the 0.5 px margin keeps the last
				// point when rounding puts it just past the edge.
				if (x > limitX + 0.5f) {
					break;
				}
				// yMin maps to bottom and yMax to top; with a range of 0 to 22 and a value of 11,
				// the point lands midway.
				float y = bottom - (e.getValue() - yMin) / (yMax - yMin) * (bottom - top);
				if (!started) {
					path.moveTo(x, y);
					started = true;
				} else {
					path.lineTo(x, y);
				}
			}
			// A set with no points left leaves the path empty, and nothing is drawn.
			canvas.drawPath(path, linePaint);

			for (int i = 0; i < entries.size(); i++) {
				Entry e = entries.get(i);
				float x = originX + step * e.getXIndex();
				if (x > limitX + 0.5f) {
					break;
				}
				float y = bottom - (e.getValue() - yMin) / (yMax - yMin) * (bottom - top);
				// Only the last entry in the list gets the highlight colour.
				fillPaint.setColor(i == entries.size() - 1 ? set.getHighLightColor() : set.getColor());
				canvas.drawCircle(x, y, dp(set.getCircleSize()), fillPaint);
				textPaint.setColor(set.getColor());
				canvas.drawText(format(e.getValue()) + (drawUnitsInChart ? unit : ""), x,
						y - dp(set.getCircleSize()) - pad / 2f, textPaint);
			}
		}
		// The point values changed the text colour, so it is restored before the legend and the
		// next draw's grid labels use it.
		textPaint.setColor(Color.DKGRAY);

		if (drawLegend) {
			float x = left;
			// The legend sits on the bottom padding line, in the strip reserved for it before the
			// plot area was sized.
			float y = getHeight() - getPaddingBottom() - pad;
			float box = sp(9);
			textPaint.setTextSize(sp(11));
			textPaint.setTextAlign(Paint.Align.LEFT);
			for (LineDataSet set : sets) {
				String label = set.getLabel() != null ? set.getLabel() : "";
				fillPaint.setColor(set.getColor());
				canvas.drawRect(x, y - box, x + box, y, fillPaint);
				x += box + pad / 2f;
				canvas.drawText(label, x, y, textPaint);
				// Entries follow one another on a single row; a long legend runs off the right
				// edge.
				x += textPaint.measureText(label) + pad * 2f;
			}
		}
	}
}
