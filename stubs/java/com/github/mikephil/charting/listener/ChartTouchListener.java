/* Stand-in for the chart library (no registry reachable here serves it), written from the app's callers
 * (RealTimeActivity, HistoryActivity, ChartMarkerView) with only the types and members they use. */
package com.github.mikephil.charting.listener;

/** Only holds the gesture type named by OnChartGestureListener. */
public abstract class ChartTouchListener {

    public enum ChartGesture { }
}
