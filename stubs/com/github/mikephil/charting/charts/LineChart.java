// Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting.charts), written from this
// project's callers: a small View that draws each data set as a line in its colour against the
// left or right axis, the x labels below and the legend under them. A touch selects the nearest
// entry and reports it to the OnChartValueSelectedListener. Dragging and scaling are not done;
// their settings are only kept.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.DecimalFormat;
import java.util.List;

public class LineChart extends View {

    /**
     * Always six labels, evenly spaced from the range's minimum to its maximum, while
     * MPAndroidChart rounds its axis labels to tidy intervals.
     */
    private static final int Y_LABEL_COUNT = 6;
    /** A touch farther than this (in dp) from every entry selects nothing. */
    private static final float SELECT_DISTANCE = 40f;

    private LineData data;
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private OnChartValueSelectedListener listener;
    private Highlight highlight;
    private Entry highlighted;

    private String description = "";
    private String noDataTextDescription;
    private boolean touchEnabled = true;
    private float dragDecelerationFrictionCoef = 0.9f;
    private boolean dragEnabled = true;
    private boolean scaleEnabled = true;
    private boolean drawGridBackground = true;
    private boolean highlightPerDragEnabled = true;
    private boolean pinchZoom;
    /** Share of the x range drawn, 0 to 1, advanced by animateX. */
    private float phaseX = 1f;

    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat labelFormat = new DecimalFormat("0.#");
    // Set by layoutContent(): the plot area and the value range of each axis.
    private final RectF content = new RectF();
    private float leftMin, leftMax, rightMin, rightMax;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.GRAY);
    }

    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        highlighted = null;
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNoDataTextDescription(String noDataTextDescription) {
        this.noDataTextDescription = noDataTextDescription;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setDragDecelerationFrictionCoef(float dragDecelerationFrictionCoef) {
        this.dragDecelerationFrictionCoef = dragDecelerationFrictionCoef;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    public void setDrawGridBackground(boolean drawGridBackground) {
        this.drawGridBackground = drawGridBackground;
    }

    public void setHighlightPerDragEnabled(boolean highlightPerDragEnabled) {
        this.highlightPerDragEnabled = highlightPerDragEnabled;
    }

    public void setPinchZoom(boolean pinchZoom) {
        this.pinchZoom = pinchZoom;
    }

    /** Draws the lines from left to right over durationMillis. */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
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
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
            selectNearest(event.getX(), event.getY());
        }
        return true;
    }

    private void selectNearest(float touchX, float touchY) {
        Entry nearest = null;
        int nearestSet = -1;
        float nearestDistance = SELECT_DISTANCE * density;
        if (data != null) {
            layoutContent();
            for (int s = 0; s < data.getDataSets().size(); s++) {
                ILineDataSet set = data.getDataSets().get(s);
                for (Entry e : set.getEntries()) {
                    float distance = (float) Math.hypot(xPixel(e.getXIndex()) - touchX,
                            yPixel(e.getVal(), set.getAxisDependency()) - touchY);
                    if (distance < nearestDistance) {
                        nearest = e;
                        nearestSet = s;
                        nearestDistance = distance;
                    }
                }
            }
        }
        highlighted = nearest;
        highlight = nearest == null ? null : new Highlight(nearestSet);
        invalidate();
        if (listener != null) {
            if (nearest == null) {
                listener.onNothingSelected();
            } else {
                listener.onValueSelected(nearest, nearestSet, highlight);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = 8 * density;
        if (data == null) {
            paint.setTypeface(null);
            paint.setColor(Color.DKGRAY);
            paint.setTextSize(12 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            if (noDataTextDescription != null) {
                canvas.drawText(noDataTextDescription, getWidth() / 2f, getHeight() / 2f + 2 * pad, paint);
            }
            return;
        }
        layoutContent();
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        linePaint.setStrokeWidth(density);
        drawYAxis(canvas, axisLeft, leftMin, leftMax, true);
        drawYAxis(canvas, axisRight, rightMin, rightMax, false);
        drawXAxis(canvas, pad);

        int lastIndex = Math.round(phaseX * (data.getXVals().size() - 1));
        paint.setStyle(Paint.Style.STROKE);
        // Only the connecting line is drawn for each set, while MPAndroidChart by default also
        // draws a circle and the value text at every entry.
        for (ILineDataSet set : data.getDataSets()) {
            Path path = new Path();
            boolean first = true;
            for (Entry e : set.getEntries()) {
                if (e.getXIndex() > lastIndex) {
                    break;
                }
                float x = xPixel(e.getXIndex());
                float y = yPixel(e.getVal(), set.getAxisDependency());
                if (first) {
                    path.moveTo(x, y);
                    first = false;
                } else {
                    path.lineTo(x, y);
                }
            }
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, paint);
        }
        if (highlight != null) {
            ILineDataSet set = data.getDataSets().get(highlight.getDataSetIndex());
            float x = xPixel(highlighted.getXIndex());
            float y = yPixel(highlighted.getVal(), set.getAxisDependency());
            paint.setColor(set.getHighLightColor());
            paint.setStrokeWidth(density);
            canvas.drawLine(x, content.top, x, content.bottom, paint);
            canvas.drawLine(content.left, y, content.right, y, paint);
        }
        paint.setStyle(Paint.Style.FILL);

        // Legend below the chart, on the left; the description on the same line, on the right.
        applyText(legend);
        float size = paint.getTextSize();
        float x = pad;
        float y = getHeight() - pad - size / 2;
        // The legend form is always a filled circle, while MPAndroidChart draws squares by
        // default.
        for (ILineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            canvas.drawCircle(x + size / 2, y, size / 2, paint);
            x += size + pad / 2;
            paint.setColor(legend.getTextColor());
            canvas.drawText(set.getLabel(), x, y + size / 3, paint);
            x += paint.measureText(set.getLabel()) + 2 * pad;
        }
        if (description.length() > 0) {
            paint.setTypeface(null);
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - pad, y + size / 3, paint);
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }

    /**
     * No line is drawn along a y axis itself, while MPAndroidChart draws an axis line by default.
     */
    private void drawYAxis(Canvas canvas, YAxis axis, float min, float max, boolean left) {
        applyText(axis);
        paint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float textX = left ? content.left - 4 * density : content.right + 4 * density;
        for (int i = 0; i < Y_LABEL_COUNT; i++) {
            float y = content.bottom - content.height() * i / (Y_LABEL_COUNT - 1);
            canvas.drawText(labelFormat.format(min + (max - min) * i / (Y_LABEL_COUNT - 1)), textX,
                    y + paint.getTextSize() / 3, paint);
            if (axis.isDrawGridLinesEnabled()) {
                canvas.drawLine(content.left, y, content.right, y, linePaint);
            }
        }
        if (axis.isDrawZeroLineEnabled() && min < 0 && max > 0) {
            float y = content.bottom - content.height() * (0 - min) / (max - min);
            canvas.drawLine(content.left, y, content.right, y, linePaint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * The x labels always go below the plot, while MPAndroidChart puts the x axis at the top by
     * default.
     */
    private void drawXAxis(Canvas canvas, float pad) {
        List<String> xVals = data.getXVals();
        applyText(xAxis);
        paint.setTextAlign(Paint.Align.CENTER);
        float widest = 0;
        for (String label : xVals) {
            widest = Math.max(widest, paint.measureText(label));
        }
        // Draw every step-th label so that labels keep spaceBetweenLabels characters apart.
        float perIndex = content.width() / Math.max(1, xVals.size() - 1);
        float gap = xAxis.getSpaceBetweenLabels() * paint.measureText("0");
        int step = Math.max(1, (int) Math.ceil((widest + gap) / perIndex));
        for (int i = 0; i < xVals.size(); i += step) {
            float x = xPixel(i);
            canvas.drawText(xVals.get(i), x, content.bottom + pad + paint.getTextSize(), paint);
            if (xAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(x, content.top, x, content.bottom, linePaint);
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, linePaint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private void applyText(ComponentBase component) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(component.getTypeface());
        paint.setTextSize(component.getTextSize() * density);
        paint.setColor(component.getTextColor());
    }

    /** Sets the axis ranges and the plot area, leaving room for the labels and the legend. */
    private void layoutContent() {
        float[] left = range(axisLeft, YAxis.AxisDependency.LEFT);
        float[] right = range(axisRight, YAxis.AxisDependency.RIGHT);
        leftMin = left[0];
        leftMax = left[1];
        rightMin = right[0];
        rightMax = right[1];
        float pad = 8 * density;
        applyText(axisLeft);
        float leftWidth = Math.max(paint.measureText(labelFormat.format(leftMin)),
                paint.measureText(labelFormat.format(leftMax)));
        applyText(axisRight);
        float rightWidth = Math.max(paint.measureText(labelFormat.format(rightMin)),
                paint.measureText(labelFormat.format(rightMax)));
        float bottom = (xAxis.getTextSize() + legend.getTextSize()) * density + 3 * pad;
        content.set(leftWidth + pad, pad, getWidth() - rightWidth - pad, getHeight() - bottom);
    }

    /** The axis limits the caller set, else the smallest and largest value of its data sets. */
    private float[] range(YAxis axis, YAxis.AxisDependency dependency) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            if (set.getAxisDependency() == dependency) {
                for (Entry e : set.getEntries()) {
                    min = Math.min(min, e.getVal());
                    max = Math.max(max, e.getVal());
                }
            }
        }
        if (axis.getAxisMinValue() != null) {
            min = axis.getAxisMinValue();
        }
        if (axis.getAxisMaxValue() != null) {
            max = axis.getAxisMaxValue();
        }
        if (min > max) {
            min = 0;
            max = 1;
        } else if (min == max) {
            max = min + 1;
        }
        return new float[] {min, max};
    }

    private float xPixel(int xIndex) {
        return content.left + content.width() * xIndex / Math.max(1, data.getXVals().size() - 1);
    }

    private float yPixel(float val, YAxis.AxisDependency dependency) {
        boolean left = dependency == YAxis.AxisDependency.LEFT;
        float min = left ? leftMin : rightMin;
        float max = left ? leftMax : rightMax;
        return content.bottom - content.height() * (val - min) / (max - min);
    }
}
