// Stand-in for MPAndroidChart's YAxis (com.github.PhilJay:MPAndroidChart, JitPack only, not served):
// a left or right value axis; its settings are those of AxisBase.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    private final AxisDependency mAxisDependency;

    public enum AxisDependency {
        LEFT, RIGHT
    }

    public YAxis(AxisDependency position) {
        mAxisDependency = position;
    }

    public AxisDependency getAxisDependency() {
        return mAxisDependency;
    }
}
