// Stand-in for MPAndroidChart's ILineDataSet (com.github.PhilJay:MPAndroidChart, JitPack only, not served):
// a data set drawn as a line of the given width.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet extends IDataSet<Entry> {

    float getLineWidth();
}
