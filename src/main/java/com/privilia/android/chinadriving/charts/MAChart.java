package com.privilia.android.chinadriving.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A line chart: the lines of its LineSeries between minValue and maxValue, with a border, the
 * axes, horizontal grid lines (latitudes) labelled with the Y titles, vertical grid lines
 * (longitudes) labelled with the X titles, and the average as a dashed line.
 */
public class MAChart extends View {
    private float maxValue, minValue, averageSpeed;
    private int backgroundColor = 0xFFFFFFFF;
    private int axisXColor = 0xFF000000, axisYColor = 0xFF000000, borderColor = 0xFF000000;
    private int longitudeFontColor = 0xFF000000, latitudeFontColor = 0xFF000000;
    private int latitudeColor = 0xFF808080, longitudeColor = 0xFF808080;
    private float axisMarginTop, axisMarginRight, axisMarginLeft, axisMarginBottom;
    private List<String> axisXTitles = new ArrayList<>();
    private List<String> axisYTitles = new ArrayList<>();
    private float longitudeFontSize = 24, latitudeFontSize = 24;
    private int maxPointNum;
    private boolean displayAxisXTitle, displayAxisYTitle, displayLatitude, displayLongitude;
    private List<LineSeries> lineData = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MAChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    public void setAverageSpeed(float averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public void setBackgroudColor(int color) {
        this.backgroundColor = color;
    }

    public void setAxisXColor(int color) {
        this.axisXColor = color;
    }

    public void setAxisYColor(int color) {
        this.axisYColor = color;
    }

    public void setBorderColor(int color) {
        this.borderColor = color;
    }

    public void setLongtitudeFontColor(int color) {
        this.longitudeFontColor = color;
    }

    public void setLatitudeFontColor(int color) {
        this.latitudeFontColor = color;
    }

    public void setLatitudeColor(int color) {
        this.latitudeColor = color;
    }

    public void setLongitudeColor(int color) {
        this.longitudeColor = color;
    }

    public void setAxisMarginTop(float margin) {
        this.axisMarginTop = margin;
    }

    public void setAxisMarginRight(float margin) {
        this.axisMarginRight = margin;
    }

    public void setAxisMarginLeft(float margin) {
        this.axisMarginLeft = margin;
    }

    public void setAxisMarginBottom(float margin) {
        this.axisMarginBottom = margin;
    }

    public void setAxisXTitles(List<String> titles) {
        this.axisXTitles = titles;
    }

    public void setAxisYTitles(List<String> titles) {
        this.axisYTitles = titles;
    }

    public void setLongtitudeFontSize(float size) {
        this.longitudeFontSize = size;
    }

    public void setLatitudeFontSize(float size) {
        this.latitudeFontSize = size;
    }

    public void setMaxPointNum(int maxPointNum) {
        this.maxPointNum = maxPointNum;
    }

    public void setDisplayAxisXTitle(boolean display) {
        this.displayAxisXTitle = display;
    }

    public void setDisplayAxisYTitle(boolean display) {
        this.displayAxisYTitle = display;
    }

    public void setDisplayLatitude(boolean display) {
        this.displayLatitude = display;
    }

    public void setDisplayLongitude(boolean display) {
        this.displayLongitude = display;
    }

    public void setLineData(List<LineSeries> lineData) {
        this.lineData = lineData;
        invalidate();
    }

    /** The y of a value inside the plot area, maxValue at the top and minValue at the bottom. */
    private float valueToY(float value, float top, float bottom) {
        float range = maxValue - minValue;
        if (range <= 0) {
            return (top + bottom) / 2;
        }
        return bottom - (value - minValue) / range * (bottom - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(backgroundColor);
        float left = axisMarginLeft;
        float top = axisMarginTop;
        float right = getWidth() - axisMarginRight - 1;
        float bottom = getHeight() - axisMarginBottom;
        if (right <= left || bottom <= top) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);

        // horizontal grid lines with the Y titles, bottom to top
        int yCount = axisYTitles.size();
        for (int i = 0; i < yCount; i++) {
            float y = yCount == 1 ? (top + bottom) / 2 : bottom - i * (bottom - top) / (yCount - 1);
            if (displayLatitude) {
                paint.setColor(latitudeColor);
                canvas.drawLine(left, y, right, y, paint);
            }
            if (displayAxisYTitle) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(latitudeFontColor);
                paint.setTextSize(latitudeFontSize);
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(axisYTitles.get(i), left - 4, y + latitudeFontSize / 3, paint);
                paint.setStyle(Paint.Style.STROKE);
            }
        }

        // vertical grid lines with the X titles, left to right
        int xCount = axisXTitles.size();
        for (int i = 0; i < xCount; i++) {
            float x = xCount == 1 ? left : left + i * (right - left) / (xCount - 1);
            if (displayLongitude) {
                paint.setColor(longitudeColor);
                canvas.drawLine(x, top, x, bottom, paint);
            }
            if (displayAxisXTitle) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(longitudeFontColor);
                paint.setTextSize(longitudeFontSize);
                paint.setTextAlign(i == 0 ? Paint.Align.LEFT : (i == xCount - 1 ? Paint.Align.RIGHT : Paint.Align.CENTER));
                canvas.drawText(axisXTitles.get(i), x, bottom + longitudeFontSize + 2, paint);
                paint.setStyle(Paint.Style.STROKE);
            }
        }

        // border and axes
        paint.setColor(borderColor);
        canvas.drawRect(left, top, right, bottom, paint);
        paint.setStrokeWidth(2);
        paint.setColor(axisXColor);
        canvas.drawLine(left, bottom, right, bottom, paint);
        paint.setColor(axisYColor);
        canvas.drawLine(left, top, left, bottom, paint);

        // the average as a dashed line
        if (averageSpeed > minValue && averageSpeed < maxValue) {
            float y = valueToY(averageSpeed, top, bottom);
            paint.setColor(axisYColor);
            paint.setPathEffect(new DashPathEffect(new float[] {8, 8}, 0));
            canvas.drawLine(left, y, right, y, paint);
            paint.setPathEffect(null);
        }

        // the lines, maxPointNum points across the width
        if (lineData == null) {
            return;
        }
        float step = maxPointNum > 1 ? (right - left) / (maxPointNum - 1) : 0;
        for (LineSeries series : lineData) {
            List<Float> values = series.getValues();
            if (values == null) {
                continue;
            }
            paint.setColor(series.getColor());
            for (int i = 1; i < values.size() && i < Math.max(maxPointNum, 1); i++) {
                canvas.drawLine(left + (i - 1) * step, valueToY(values.get(i - 1), top, bottom),
                        left + i * step, valueToY(values.get(i), top, bottom), paint);
            }
        }
    }
}
