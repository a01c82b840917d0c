// Stand-in for MPAndroidChart's ColorTemplate (com.github.PhilJay:MPAndroidChart, JitPack only, not served):
// the palettes the app takes a data set colour from, each with the one colour that the app reads.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

    public static final int[] COLORFUL_COLORS = {Color.rgb(0, 121, 191)};

    public static final int[] JOYFUL_COLORS = {Color.rgb(230, 81, 0)};
}
