/*
 * A custom Android view that plots elevation and speed against a shared x value, scaling each
 * series with its own ChartAxis. addDataPoints appends points, feeds their values to the axes and
 * rescales them; onDraw then draws the grids and maps the points that fall inside the current x
 * window into each axis' Path. The window's width is the full x span divided by the zoom level,
 * and its right edge is the latest x minus scrollOffset. The view's own touch handling only
 * changes scrollOffset.
 */
package com.privilia.android.chinadriving.stats;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws elevation (a filled area, left axis) and speed (a line, right axis) against the x value of
 * each point, which is time or distance. Each point is {x, elevation, speed}; NaN values are left
 * out. Zooming in shows a shorter stretch of x ending at the latest point, and dragging scrolls
 * back from there.
 */
public class TripChartView extends View
{
	/**
	 * The zoom level divides the full span: level 1 shows every point and level 10 shows the
	 * latest tenth.
	 */
	private static final int MIN_ZOOM_LEVEL = 1;
	private static final int MAX_ZOOM_LEVEL = 10;

	private final boolean metric;
	private final float density;
	private final ArrayList<double[]> points = new ArrayList<double[]>();
	private final Paint gridPaint;
	private final Paint pointerPaint;
	private ChartAxis elevationAxis;
	private ChartAxis speedAxis;
	/**
	 * This value persists across clearData, so only reset() returns the view to the full span.
	 */
	private int zoomLevel = MIN_ZOOM_LEVEL;
	/**
	 * How far, in x units, the window's right edge lies before the latest point.
	 */
	private double scrollOffset = 0;
	private float lastTouchX;
	private boolean showPointer = false;

	public TripChartView(Context context, boolean metric) {
		super(context);
		this.metric = metric;
		density = context.getResources().getDisplayMetrics().density;
		gridPaint = new Paint();
		gridPaint.setColor(Color.LTGRAY);
		gridPaint.setStrokeWidth(1);
		pointerPaint = new Paint();
		pointerPaint.setColor(Color.RED);
		pointerPaint.setAntiAlias(true);
		createAxes();
	}

	private void createAxes() {
		// 48 dp is reserved on each side for an axis' labels; the plot area lies between
		// getExtent(true) of the elevation axis and getExtent(false) of the speed axis.
		int extent = (int) (48 * density);
		elevationAxis = new ChartAxis(getContext(), -500, 9000,
				new int[] {5, 10, 20, 50, 100, 200, 500, 1000, 2000}, extent, extent,
				android.R.color.holo_green_light, android.R.color.holo_green_dark);
		speedAxis = new ChartAxis(getContext(), 0, 400, new int[] {1, 2, 5, 10, 20, 50, 100},
				extent, extent, android.R.color.transparent, android.R.color.holo_blue_dark);
	}

	/**
	 * Adds points of {x, elevation, speed}; the list may be cleared afterwards.
	 */
	public void addDataPoints(ArrayList<double[]> newPoints) {
		// The arrays are kept by reference. Only the list passed in may be cleared afterwards; the
		// arrays must stay unchanged.
		for (double[] point : newPoints) {
			// A point without x, made while there is no route, cannot be placed.
			if (Double.isNaN(point[0])) {
				continue;
			}
			points.add(point);
			// A NaN value is stored with its point but not fed to its axis, so it does not stretch
			// that axis' scale.
			if (!Double.isNaN(point[1])) {
				elevationAxis.addValue(point[1]);
			}
			if (!Double.isNaN(point[2])) {
				speedAxis.addValue(point[2]);
			}
		}
		// The scale is recomputed once per batch rather than once per point.
		elevationAxis.updateScale();
		speedAxis.updateScale();
	}

	/**
	 * Drops all points.
	 */
	public void clearData() {
		points.clear();
		// New axes drop the scale built from the old values; keeping the old axes would leave it
		// fitted to data that is gone.
		createAxes();
		invalidate();
	}

	/**
	 * Drops all points and zooms back out.
	 */
	public void reset() {
		zoomLevel = MIN_ZOOM_LEVEL;
		showPointer = false;
		clearData();
	}

	/**
	 * Scrolls back to the latest point.
	 */
	public void resetScroll() {
		scrollOffset = 0;
		invalidate();
	}

	public boolean canZoomIn() {
		return zoomLevel < MAX_ZOOM_LEVEL;
	}

	public boolean canZoomOut() {
		return zoomLevel > MIN_ZOOM_LEVEL;
	}

	public void zoomIn() {
		if (canZoomIn()) {
			zoomLevel++;
			invalidate();
		}
	}

	public void zoomOut() {
		if (canZoomOut()) {
			zoomLevel--;
			// Zooming out widens the visible span, which shrinks maxScroll, so the offset is
			// clamped to stay inside the data.
			scrollOffset = Math.min(scrollOffset, maxScroll());
			invalidate();
		}
	}

	public void setShowPointer(boolean showPointer) {
		this.showPointer = showPointer;
	}

	private double fullSpan() {
		// The span is last x minus first x, so it assumes points were added in ascending x order.
		return points.isEmpty() ? 0 : points.get(points.size() - 1)[0] - points.get(0)[0];
	}

	private double visibleSpan() {
		// For example, a full span of 1200 at zoom 3 gives 400, so maxScroll is 800. With a single
		// point the span is 0 and becomes 1, which keeps the window's width above zero for the x
		// mapping in buildPath.
		double span = fullSpan() / zoomLevel;
		return span > 0 ? span : 1;
	}

	private double maxScroll() {
		return Math.max(0, fullSpan() - visibleSpan());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int plotWidth = getWidth() - elevationAxis.getExtent(true) - speedAxis.getExtent(false);
		if (event.getAction() == MotionEvent.ACTION_MOVE && plotWidth > 0) {
			// Dragging right moves the window back to earlier x values. For example, a 50 px drag
			// with a span of 400 over a 200 px plot adds 100 x units.
			scrollOffset += (event.getX() - lastTouchX) * visibleSpan() / plotWidth;
			scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll()));
			invalidate();
		}
		// The position is recorded on every event, including the press, so the first move is
		// measured from where the finger went down.
		lastTouchX = event.getX();
		// Returning true claims the gesture, so the move events keep coming to this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int left = elevationAxis.getExtent(true);
		int right = getWidth() - speedAxis.getExtent(false);
		int top = (int) (24 * density);
		int bottom = getHeight() - (int) (8 * density);
		// If the view is too small to hold both margins and the top and bottom gaps, nothing is
		// drawn.
		if (right <= left || bottom <= top) {
			return;
		}
		// Grids and units are drawn even when there are no points, so an empty chart still shows
		// its scales.
		drawGrid(canvas, elevationAxis, left, right, top, bottom, left - 4, metric ? "m" : "ft");
		drawGrid(canvas, speedAxis, left, right, top, bottom, getWidth() - 4,
				metric ? "km/h" : "mph");
		if (points.isEmpty()) {
			return;
		}
		// The window ends scrollOffset before the latest x and spans visibleSpan() to the left of
		// that.
		double windowRight = points.get(points.size() - 1)[0] - scrollOffset;
		double windowLeft = windowRight - visibleSpan();
		buildPath(elevationAxis, 1, true, windowLeft, windowRight, left, right, top, bottom);
		buildPath(speedAxis, 2, false, windowLeft, windowRight, left, right, top, bottom);
		elevationAxis.draw(canvas);
		speedAxis.draw(canvas);

		double[] latest = points.get(points.size() - 1);
		// The latest point maps to the right edge only when the chart is not scrolled, so the
		// marker is drawn at x = right.
		if (showPointer && scrollOffset == 0 && !Double.isNaN(latest[1])) {
			canvas.drawCircle(right, toY(elevationAxis, latest[1], top, bottom), 4 * density,
					pointerPaint);
		}
	}

	/**
	 * Draws a grid line and a value label at each step of the axis, and the unit above them.
	 */
	private void drawGrid(Canvas canvas, ChartAxis axis, int left, int right, int top, int bottom,
			float labelX, String unit) {
		Paint valuePaint = axis.getValuePaint();
		// The loop runs from the lower to the upper bound in steps, so the axis' bounds and step
		// must be whole numbers.
		for (int value = axis.getLowerBound(); value <= axis.getUpperBound();
				value += axis.getStep()) {
			float y = toY(axis, value, top, bottom);
			canvas.drawLine(left, y, right, y, gridPaint);
			// Moving the text down by a third of its size roughly centres the label on its grid
			// line.
			canvas.drawText(axis.formatTick(value), labelX, y + valuePaint.getTextSize() / 3,
					valuePaint);
		}
		Paint labelPaint = axis.getLabelPaint();
		canvas.drawText(unit, labelX - labelPaint.measureText(unit), top - labelPaint.getTextSize() / 2,
				labelPaint);
	}

	/**
	 * Puts the points of one value inside the window into the axis' path: closed down to the
	 * bottom when filled, an open line otherwise.
	 */
	private void buildPath(ChartAxis axis, int index, boolean filled, double windowLeft,
			double windowRight, int left, int right, int top, int bottom) {
		Path path = axis.getPath();
		// The axis owns the Path, so it is cleared and rebuilt on every draw.
		path.reset();
		float firstX = 0, lastX = 0;
		boolean started = false;
		for (double[] point : points) {
			if (point[0] < windowLeft || point[0] > windowRight || Double.isNaN(point[index])) {
				continue;
			}
			// This maps window x linearly onto the plot. For example, with a window from 100 to
			// 500 and a plot from 96 to 496 px, x = 300 lands at 296 px.
			float x = (float) (left + (point[0] - windowLeft) / (windowRight - windowLeft)
					* (right - left));
			float y = toY(axis, point[index], top, bottom);
			if (!started) {
				firstX = x;
				if (filled) {
					// A filled series starts at the bottom edge, so the closed shape fills the
					// area under the line.
					path.moveTo(x, bottom);
					path.lineTo(x, y);
				} else {
					path.moveTo(x, y);
				}
				started = true;
			} else {
				path.lineTo(x, y);
			}
			lastX = x;
		}
		// With no point in the window the path stays empty, and nothing is closed.
		if (started && filled) {
			path.lineTo(lastX, bottom);
			path.lineTo(firstX, bottom);
			path.close();
		}
	}

	private float toY(ChartAxis axis, double value, int top, int bottom) {
		double range = axis.getUpperBound() - axis.getLowerBound();
		// For example, with bounds 0 to 400, top 24 and bottom 224, the value 100 gives 224 − 0.25
		// × 200 = 174.
		return (float) (bottom - (value - axis.getLowerBound()) / range * (bottom - top));
	}
}
