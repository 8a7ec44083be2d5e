/* Stand-in for the chart library (no registry reachable here serves it), written from the app's callers
 * (RealTimeActivity, HistoryActivity, ChartMarkerView) with only the types and members they use. */
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;
import android.graphics.Typeface;

public class LimitLine {

    public enum LimitLabelPosition { RIGHT_BOTTOM }

    private final float limit;
    private final String label;
    private float lineWidth, textSize;
    private DashPathEffect dash;
    private LimitLabelPosition labelPosition;
    private Typeface typeface;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public void setLineWidth(float width) { lineWidth = width; }
    public void enableDashedLine(float lineLength, float spaceLength, float phase) { dash = new DashPathEffect(new float[]{lineLength, spaceLength}, phase); }
    public void setLabelPosition(LimitLabelPosition position) { labelPosition = position; }
    public void setTextSize(float size) { textSize = size; }
    public void setTypeface(Typeface typeface) { this.typeface = typeface; }
}
