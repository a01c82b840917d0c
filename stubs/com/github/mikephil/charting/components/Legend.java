// Stand-in for MPAndroidChart's Legend (com.github.PhilJay:MPAndroidChart, JitPack only, not served):
// keeps the form drawn before each data set's label.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    private LegendForm mShape = LegendForm.SQUARE;

    public enum LegendForm {
        SQUARE, CIRCLE
    }

    public void setForm(LegendForm shape) {
        mShape = shape;
    }

    public LegendForm getForm() {
        return mShape;
    }
}
