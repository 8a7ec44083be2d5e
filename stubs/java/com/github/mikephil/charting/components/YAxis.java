/* Stand-in for the chart library (no registry reachable here serves it), written from the app's callers
 * (RealTimeActivity, HistoryActivity, ChartMarkerView) with only the types and members they use. */
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

/** A y axis; its minimum and maximum are NaN until set. */
public class YAxis {

    private boolean enabled = true;
    private DashPathEffect gridDash;
    private float axisMinimum = Float.NaN, axisMaximum = Float.NaN;
    private boolean limitLinesBehindData;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) { gridDash = new DashPathEffect(new float[]{lineLength, spaceLength}, phase); }
    public void setAxisMaximum(float max) { axisMaximum = max; }
    public float getAxisMaximum() { return axisMaximum; }
    public void setAxisMinimum(float min) { axisMinimum = min; }
    public float getAxisMinimum() { return axisMinimum; }
    public void setDrawLimitLinesBehindData(boolean enabled) { limitLinesBehindData = enabled; }
}
