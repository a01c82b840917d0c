// Stand-in for MPAndroidChart's ValueFormatter (com.github.PhilJay:MPAndroidChart, JitPack only, not served):
// turns an axis value into the label text drawn for it.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public abstract class ValueFormatter {

    public String getAxisLabel(float value, AxisBase axis) {
        return getFormattedValue(value);
    }

    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
