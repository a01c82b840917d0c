// Stand-in for MPAndroidChart's Description (com.github.PhilJay:MPAndroidChart, JitPack only, not served):
// the chart's description part; the callers only switch it off (ComponentBase.setEnabled), and it has no text.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
