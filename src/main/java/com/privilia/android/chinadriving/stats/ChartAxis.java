package com.privilia.android.chinadriving.stats;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.util.DisplayMetrics;

import java.text.NumberFormat;

/**
 * This class builds up all entities needed to draw an axis.
 *
 *
 */
public class ChartAxis 
{
	private final Paint strokePaint;
	private final Paint fillPaint;
	private final Paint labelPaint;
	private final Paint valuePaint;
	private final RangeTracker valueRange;
	private final NumberFormat integerFormat;
	private final int minValue;
	private final int maxValue;

	/**
	 * Accepted step values.
	 */
	private final int[] stepCandidates;
	private final Path path;
	private final int primaryExtent;
	private final int secondaryExtent;
	/**
	 * Before updateScale runs, the axis spans 0 to 5 in steps of 1.
	 */
	private int step = 1;
	private int lowerBound = 0;
	private int upperBound = step * 5;
	private boolean autoFit = true;
	public ChartAxis(Context context, int minValue, int maxValue,int[] stepCandidates, int primaryExtent, int secondaryExtent,int fillColor, int outlineColor) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.stepCandidates = stepCandidates;
		this.primaryExtent = primaryExtent;
		this.secondaryExtent = secondaryExtent;
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(context.getResources().getColor(fillColor));
		fillPaint.setAntiAlias(true);
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(context.getResources().getColor(outlineColor));
		strokePaint.setAntiAlias(true);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float density = metrics.density;
		labelPaint = new Paint(strokePaint);
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setTextSize(14 * density);
		labelPaint.setTextAlign(Align.LEFT);
		valuePaint = new Paint(strokePaint);
		valuePaint.setStyle(Paint.Style.FILL);
		valuePaint.setTextSize(12 * density);
		valuePaint.setTextAlign(Align.RIGHT);
		// The stroke width is set after the label and value paints are copied, so only the outline
		// gets width 2.
		strokePaint.setStrokeWidth(2);
		valueRange = new RangeTracker();
		integerFormat = NumberFormat.getIntegerInstance();
		path = new Path();
	}

	/**
	 * Returns the first candidate, in array order, for which five steps cover the range above the
	 * rounded-down value. If none fits, it returns the last candidate. Example: value 0, range 37
	 * and candidates {1,2,5,10} give 10, since 37 / 5 = 7.4.
	 */
	private int chooseStep(double value, double range) {
		for (int candidate : this.stepCandidates) {
			if (candidate >= (range - roundDown(value, candidate)) / 5.0) {
				return candidate;
			}
		}
		return this.stepCandidates[this.stepCandidates.length - 1];
	}

	/**
	 * The int cast truncates toward zero, which rounds negative values up. The check then
	 * subtracts one step: -7 with step 5 gives -5, corrected to -10.
	 */
	private int roundDown(double value, int step) {
		int down = (int) (value / step) * step;
		if (down > value) {
			down -= step;
		}
		return down;
	}

	/**
	 * Draw the axis path on the canvas using defined paint.
	 * 
	 * @param canvas the canvas
	 */
	public void draw(Canvas canvas) {
		canvas.drawPath(path, fillPaint);
		canvas.drawPath(path, strokePaint);
	}
	
	/**
	 * Format a tick value of this axis.
	 * 
	 * @return the formatted value
	 */
	public String formatTick(int value) {
		return integerFormat.format(value);
	}

	public boolean hasRange() {
		return valueRange.hasData();
	}

	public boolean isAutoFit() 
	{
		return autoFit;
	}
	
	/**
	 * Add a value to the value range;
	 * 
	 * @param value value to add
	 */
	public void addValue(double value) {
		valueRange.update(value);
	}

	/**
	 * Find the best ranges for the values we have and create an appropriate axis.
	 *
	 */
	public void updateScale() {
		// Without data the axis assumes the values run from 0 to 1.
		double lo = hasRange() ? valueRange.getMin() : 0;
		double hi = hasRange() ? valueRange.getMax() : 1;
		lo = Math.max(lo, minValue);
		// The high end is capped at maxValue and the low end raised to minValue. For example, lo
		// 3, hi 42 and candidates {5,10,20} give step 10 and bounds 0 to 50.
		step = chooseStep(lo, Math.min(hi, maxValue));
		lowerBound = roundDown(lo, step);
		// The axis always spans exactly five steps.
		upperBound = lowerBound + step * 5;
	}
	
	/**
	 * Get the lower bound of this axis.
	 */
	public int getLowerBound() {
		return lowerBound;
	}
	
	/**
	 * Get the upper bound of this axis.
	 */
	public int getUpperBound() {
		return upperBound;
	}
	
	/**
	 * Get the step decided by this range.
	 */
	public int getStep() {
		return step;
	}
	
	/**
	 * Get the longest labels for the ranges.
	 */
	public String getLongestLabel() {
		// Only the character lengths of the two bound labels are compared.
		String longestLabel = integerFormat.format(getLowerBound());
		String testString = integerFormat.format(getUpperBound());
		if (longestLabel.length() < testString.length()) {
			longestLabel = testString;
		}
		return longestLabel;
	}
	
	public Path getPath() {
		return path;
	}

	public int getExtent(boolean primary) {
		return primary ? primaryExtent : secondaryExtent;
	}
	
	/**
	 * Get label paint.
	 */
	public Paint getLabelPaint() {
		return labelPaint;
	}
	
	/**
	 * Get value paint.
	 */
	public Paint getValuePaint() {
		return valuePaint;
	}
}
