/* Stand-in for the chart library (no registry reachable here serves it), written from the app's callers
 * (RealTimeActivity, HistoryActivity, ChartMarkerView) with only the types and members they use. */
package com.github.mikephil.charting.data;

/** A point that also carries a high value. */
public class CandleEntry extends Entry {

    private final float high;

    public CandleEntry(float x, float y, float high) {
        super(x, y, null);
        this.high = high;
    }

    public float getHigh() { return high; }
}
