// Stand-in for MPAndroidChart's IDataSet (com.github.PhilJay:MPAndroidChart, JitPack only, not served):
// what ChartData and the chart need of a data set: its entries, their bounds, label and colour.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IDataSet<T extends Entry> {

    int getEntryCount();

    T getEntryForIndex(int index);

    boolean addEntry(T e);

    void calcMinMax();

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();

    String getLabel();

    int getColor();

    void setValueTextColor(int color);
}
