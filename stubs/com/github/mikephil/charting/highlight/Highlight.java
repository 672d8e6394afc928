// Stand-in for MPAndroidChart's Highlight (com.github.mikephil.charting.highlight), written from
// this project's callers: which data set a touch selected.
package com.github.mikephil.charting.highlight;

public class Highlight {

    private final int dataSetIndex;

    public Highlight(int dataSetIndex) {
        this.dataSetIndex = dataSetIndex;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }
}
