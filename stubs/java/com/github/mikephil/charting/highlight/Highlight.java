/* Stand-in for the chart library (no registry reachable here serves it), written from the app's callers
 * (RealTimeActivity, HistoryActivity, ChartMarkerView) with only the types and members they use. */
package com.github.mikephil.charting.highlight;

/** A selected value (passed along to the listeners and the marker). */
public class Highlight {
}
