// Stand-in for MPAndroidChart's Legend (com.github.mikephil.charting.components), written from
// this project's callers: the stand-in LineChart draws it below the chart, on the left, one
// circle in each data set's colour beside its label.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public enum LegendForm { CIRCLE }

    public enum LegendPosition { BELOW_CHART_LEFT }

    private LegendForm form = LegendForm.CIRCLE;
    private LegendPosition position = LegendPosition.BELOW_CHART_LEFT;

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public void setPosition(LegendPosition position) {
        this.position = position;
    }
}
