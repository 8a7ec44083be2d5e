/* Stand-in for the chart library (no registry reachable here serves it), written from the app's callers
 * (RealTimeActivity, HistoryActivity, ChartMarkerView) with only the types and members they use. */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

/** A line data set as the chart reads it. */
public interface ILineDataSet {

    List<Entry> getValues();
    int getColor();
    float getLineWidth();
    float getXMin();
    float getXMax();
    float getYMin();
    float getYMax();
}
