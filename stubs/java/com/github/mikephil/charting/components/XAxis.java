/* Stand-in for the chart library (no registry reachable here serves it), written from the app's callers
 * (RealTimeActivity, HistoryActivity, ChartMarkerView) with only the types and members they use. */
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class XAxis {

    private DashPathEffect gridDash;
    private ValueFormatter valueFormatter;
    private boolean limitLinesBehindData;

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) { gridDash = new DashPathEffect(new float[]{lineLength, spaceLength}, phase); }
    public void setValueFormatter(ValueFormatter f) { valueFormatter = f; }
    public void setDrawLimitLinesBehindData(boolean enabled) { limitLinesBehindData = enabled; }
}
