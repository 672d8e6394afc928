// Stand-in for MPAndroidChart's ColorTemplate (com.github.mikephil.charting.utils), written from
// this project's callers: the one colour they ask for.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

    /** Android's holo blue (#33b5e5). */
    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
