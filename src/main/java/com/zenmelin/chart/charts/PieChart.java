/*
 * A custom View that draws a pie or ring chart in onDraw. The slices are laid out from
 * rotationAngle, each sweeping its share of the value sum, then the hole, the centre text, the
 * legend and the description are drawn over them. The setters store clamped settings and
 * invalidate the view. animateXY drives phaseX, which scales every sweep, and phaseY, which scales
 * the radius.
 */
package com.zenmelin.chart.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

import chartdata.PieData;
import chartdata.PieDataSet;
import chartdata.PieEntry;

/**
 * Draws the slices of a PieData as a pie or a ring, with the slice labels and values on the
 * slices, an optional text in the hole, a description and a legend. animateXY grows the pie from
 * the rotation angle round, and its radius from the centre.
 */
public class PieChart extends View {

	private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint legendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	private PieData data;
	/**
	 * Positions in the slice list, not xIndex values; a matching slice is pushed 6 dp out along
	 * its middle angle.
	 */
	private int[] highlighted;
	private String centerText = "";
	private String description = "";
	private float centerTextSize = 12f;
	private float valueTextSize = 13f;
	private float holeRadiusPercent = 50f;
	/**
	 * Canvas angles run clockwise from three o'clock, so 270 starts the first slice at twelve
	 * o'clock.
	 */
	private float rotationAngle = 270f;
	private boolean drawHole = true;
	private boolean drawCenterText = true;
	private boolean drawXValues = true;
	private boolean drawYValues = true;
	private boolean drawLegend = true;
	private boolean usePercentValues;
	/**
	 * Scales each slice's sweep; at 1 the slices cover the full circle.
	 */
	private float phaseX = 1f;
	/**
	 * Scales the radius; at 1 the pie has full size.
	 */
	private float phaseY = 1f;
	private ValueAnimator animatorX;
	private ValueAnimator animatorY;

	public PieChart(Context context) {
		super(context);
		init();
	}

	public PieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PieChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		slicePaint.setStyle(Paint.Style.FILL);
		holePaint.setColor(Color.WHITE);
		valuePaint.setColor(Color.WHITE);
		valuePaint.setTextAlign(Paint.Align.CENTER);
		centerPaint.setColor(Color.DKGRAY);
		centerPaint.setTextAlign(Paint.Align.CENTER);
		legendPaint.setColor(Color.DKGRAY);
	}

	private float dp(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	private float sp(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
	}

	public void setData(PieData data) {
		this.data = data;
		invalidate();
	}

	/** Pulls the slices with the given indices out of the pie; null highlights none. */
	public void highlightValues(int[] indices) {
		highlighted = indices;
		invalidate();
	}

	public void setHoleColor(int color) {
		holePaint.setColor(color);
		invalidate();
	}

	/** Text size of the centre text, in sp. */
	public void setCenterTextSize(float size) {
		centerTextSize = Math.max(6f, Math.min(30f, size));
		invalidate();
	}

	/** Radius of the hole in percent of the pie's radius. */
	public void setHoleRadius(float percent) {
		holeRadiusPercent = Math.max(0f, Math.min(95f, percent));
		invalidate();
	}

	public void setDescription(String description) {
		this.description = description != null ? description : "";
		invalidate();
	}

	public void setDrawYValues(boolean enabled) {
		drawYValues = enabled;
		invalidate();
	}

	public void setDrawXValues(boolean enabled) {
		drawXValues = enabled;
		invalidate();
	}

	public void setDrawCenterText(boolean enabled) {
		drawCenterText = enabled;
		invalidate();
	}

	public void setCenterText(String text) {
		centerText = text != null ? text : "";
		invalidate();
	}

	public void setValueTextColor(int color) {
		valuePaint.setColor(color);
		invalidate();
	}

	/** Text size of the slice labels and values, in sp. */
	public void setValueTextSize(float size) {
		valueTextSize = Math.max(6f, Math.min(24f, size));
		invalidate();
	}

	public void setDrawHoleEnabled(boolean enabled) {
		drawHole = enabled;
		invalidate();
	}

	/** Angle at which the first slice starts, clockwise from three o'clock. */
	public void setRotationAngle(float degrees) {
		// The remainder keeps its sign: 450 becomes 90 and -90 stays -90.
		rotationAngle = degrees % 360f;
		invalidate();
	}

	/** Shows each slice's share of the whole instead of its value. */
	public void setUsePercentValues(boolean enabled) {
		usePercentValues = enabled;
		invalidate();
	}

	public void setDrawLegend(boolean enabled) {
		drawLegend = enabled;
		invalidate();
	}

	/** Sweeps the slices round over durationX and grows the radius over durationY, in ms. */
	public void animateXY(int durationX, int durationY) {
		if (animatorX != null) {
			animatorX.cancel();
		}
		if (animatorY != null) {
			animatorY.cancel();
		}
		animatorX = ValueAnimator.ofFloat(0f, 1f);
		animatorX.setDuration(durationX);
		animatorX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				phaseX = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animatorY = ValueAnimator.ofFloat(0f, 1f);
		animatorY.setDuration(durationY);
		animatorY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				phaseY = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		// Both animators run at once, each with its own duration.
		animatorX.start();
		animatorY.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (animatorX != null) {
			animatorX.cancel();
		}
		if (animatorY != null) {
			animatorY.cancel();
		}
		// Reset so a chart detached mid-animation is drawn whole when shown again.
		phaseX = phaseY = 1f;
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// By default the view is square, but no taller than 300 dp.
		int height = (int) Math.min(width, dp(300));
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		if (mode == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else if (mode == MeasureSpec.AT_MOST) {
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(width, height);
	}

	private boolean isHighlighted(int index) {
		if (highlighted != null) {
			for (int i : highlighted) {
				if (i == index) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Example: value 25 of a sum of 200 in percent mode gives "12.5 %"; with label "Mon" the text
	 * becomes "Mon\n12.5 %".
	 */
	private String sliceText(PieEntry e, float sum, ArrayList<String> labels) {
		String value = "";
		if (drawYValues) {
			value = usePercentValues
					? String.format(Locale.getDefault(), "%.1f %%", sum > 0 ? e.getValue() * 100f / sum : 0f)
					: (e.getValue() == Math.round(e.getValue()) ? String.valueOf(Math.round(e.getValue()))
							: String.format(Locale.getDefault(), "%.1f", e.getValue()));
		}
		String label = "";
		// An xIndex outside the label list gives no label rather than an exception.
		if (drawXValues && e.getXIndex() >= 0 && e.getXIndex() < labels.size()) {
			label = labels.get(e.getXIndex());
		}
		if (label.length() > 0 && value.length() > 0) {
			return label + "\n" + value;
		}
		return label + value;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float pad = dp(8);
		float legendHeight = drawLegend ? sp(11) + pad : 0f;
		float descHeight = description.length() > 0 ? sp(10) + pad / 2f : 0f;
		float left = getPaddingLeft() + pad;
		float right = getWidth() - getPaddingRight() - pad;
		float top = getPaddingTop() + pad;
		// The legend and the description share one baseline, so only the taller of the two is
		// reserved.
		float bottom = getHeight() - getPaddingBottom() - pad - Math.max(legendHeight, descHeight);
		float cx = (left + right) / 2f;
		float cy = (top + bottom) / 2f;
		// The 6 dp margin leaves room for highlighted slices, which are pushed out by the same 6
		// dp.
		float radius = Math.min(right - left, bottom - top) / 2f - dp(6);
		if (radius <= 0) {
			return;
		}

		PieDataSet set = data != null ? data.getDataSet() : null;
		ArrayList<String> labels = data != null ? data.getXValues() : new ArrayList<String>();
		float sum = set != null ? set.getValueSum() : 0f;
		float r = radius * phaseY;

		// With no set or a sum of 0 or below, no slices are drawn, but the hole and centre text
		// still are.
		if (set != null && sum > 0f) {
			ArrayList<PieEntry> entries = set.getEntries();
			float space = set.getSliceSpace();
			float angle = rotationAngle;
			valuePaint.setTextSize(sp(valueTextSize));
			// With a hole, text sits midway through the ring: a 50% hole puts it at 0.75 r;
			// without a hole it sits at 0.6 r.
			float textRadius = drawHole ? r * (1f + holeRadiusPercent / 100f) / 2f : r * 0.6f;
			for (int i = 0; i < entries.size(); i++) {
				PieEntry e = entries.get(i);
				// Example: values 1 and 3 sum to 4 and sweep 90 and 270 degrees at full phase.
				float sweep = e.getValue() / sum * 360f * phaseX;
				// Zero or negative slices are skipped and do not advance the angle.
				if (sweep <= 0f) {
					continue;
				}
				float mid = (float) Math.toRadians(angle + sweep / 2f);
				float shift = isHighlighted(i) ? dp(6) : 0f;
				float ox = (float) Math.cos(mid) * shift;
				float oy = (float) Math.sin(mid) * shift;
				oval.set(cx - r + ox, cy - r + oy, cx + r + ox, cy + r + oy);
				slicePaint.setColor(set.getColor(i));
				// The gap is capped at half the sweep so narrow slices stay visible; half of it is
				// taken from each side. Example: gap 4 and sweep 6 give a gap of 3, drawn from
				// angle+1.5 over 3 degrees.
				float gap = Math.min(space, sweep / 2f);
				canvas.drawArc(oval, angle + gap / 2f, sweep - gap, true, slicePaint);

				String text = sliceText(e, sum, labels);
				// Text appears only once the sweep animation has finished, so it never sits over
				// unfinished slices.
				if (text.length() > 0 && phaseX >= 1f) {
					float tx = cx + ox + (float) Math.cos(mid) * textRadius;
					float ty = cy + oy + (float) Math.sin(mid) * textRadius;
					String[] lines = text.split("\n");
					float lineHeight = valuePaint.getTextSize() * 1.1f;
					// Centres the lines around ty; a third of the text size approximates the
					// offset from the middle of a line to its baseline.
					float y = ty - lineHeight * (lines.length - 1) / 2f + valuePaint.getTextSize() / 3f;
					for (String line : lines) {
						canvas.drawText(line, tx, y, valuePaint);
						y += lineHeight;
					}
				}
				angle += sweep;
			}
		}

		if (drawHole) {
			// The hole is painted over the slice centres and shrinks and grows with r.
			canvas.drawCircle(cx, cy, r * holeRadiusPercent / 100f, holePaint);
		}

		if (drawCenterText && centerText.length() > 0) {
			centerPaint.setTextSize(sp(centerTextSize));
			// The -1 limit keeps trailing empty lines, so "A\n" takes two lines; slice text uses
			// the default split, which drops them.
			String[] lines = centerText.split("\n", -1);
			float lineHeight = centerPaint.getTextSize() * 1.15f;
			float y = cy - lineHeight * (lines.length - 1) / 2f + centerPaint.getTextSize() / 3f;
			for (String line : lines) {
				canvas.drawText(line, cx, y, centerPaint);
				y += lineHeight;
			}
		}

		float baseline = getHeight() - getPaddingBottom() - pad;
		// Legend colours follow slice positions, while labels come through each slice's xIndex,
		// matching the colours drawn on the pie.
		if (drawLegend && set != null) {
			legendPaint.setTextSize(sp(11));
			legendPaint.setTextAlign(Paint.Align.LEFT);
			float x = left;
			float box = sp(9);
			ArrayList<PieEntry> entries = set.getEntries();
			for (int i = 0; i < entries.size(); i++) {
				int index = entries.get(i).getXIndex();
				String label = index >= 0 && index < labels.size() ? labels.get(index) : "";
				slicePaint.setColor(set.getColor(i));
				canvas.drawRect(x, baseline - box, x + box, baseline, slicePaint);
				x += box + pad / 2f;
				canvas.drawText(label, x, baseline, legendPaint);
				x += legendPaint.measureText(label) + pad * 2f;
			}
		}
		if (description.length() > 0) {
			legendPaint.setTextSize(sp(10));
			legendPaint.setTextAlign(Paint.Align.RIGHT);
			// Drawn right-aligned on the legend's baseline; a long legend can run under it.
			canvas.drawText(description, right, baseline, legendPaint);
		}
	}
}
