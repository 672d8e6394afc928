package com.privilia.android.chinadriving.charts;

import java.util.List;

/**
 * One line of an MAChart: its name, colour and values (one per point).
 */
public class LineSeries {
    private String name;
    private int color;
    private List<Float> values;

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public List<Float> getValues() {
        return values;
    }

    public void setValues(List<Float> values) {
        this.values = values;
    }
}
