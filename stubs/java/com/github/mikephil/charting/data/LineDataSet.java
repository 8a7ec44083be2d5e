/* Stand-in for the chart library (no registry reachable here serves it), written from the app's callers
 * (RealTimeActivity, HistoryActivity, ChartMarkerView) with only the types and members they use. */
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** A labelled list of entries with its style; getValues() is the live list given to it. */
public class LineDataSet implements ILineDataSet {

    private List<Entry> values;
    private String label;
    private float xMin, xMax, yMin, yMax;
    private int color = Color.BLUE, circleColor, fillColor;
    private float lineWidth = 1f, circleRadius, formLineWidth, formSize, valueTextSize;
    private boolean drawIcons, drawCircleHole, drawFilled;
    private DashPathEffect dash, highlightDash, formLineDash;
    private IFillFormatter fillFormatter;
    private Drawable fillDrawable;

    public LineDataSet(List<Entry> values, String label) {
        this.label = label;
        setValues(values);
    }

    public List<Entry> getValues() { return values; }
    public int getColor() { return color; }
    public float getLineWidth() { return lineWidth; }
    public float getXMin() { return xMin; }
    public float getXMax() { return xMax; }
    public float getYMin() { return yMin; }
    public float getYMax() { return yMax; }

    public void setValues(List<Entry> values) {
        this.values = values;
        notifyDataSetChanged();
    }

    /** Recomputes the x/y bounds of the entries. */
    public void notifyDataSetChanged() {
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        for (Entry e : values) {
            xMin = Math.min(xMin, e.getX());
            xMax = Math.max(xMax, e.getX());
            yMin = Math.min(yMin, e.getY());
            yMax = Math.max(yMax, e.getY());
        }
    }

    public void setLabel(String label) { this.label = label; }
    public void setDrawIcons(boolean enabled) { drawIcons = enabled; }
    public void enableDashedLine(float lineLength, float spaceLength, float phase) { dash = new DashPathEffect(new float[]{lineLength, spaceLength}, phase); }
    public void setColor(int color) { this.color = color; }
    public void setCircleColor(int color) { circleColor = color; }
    public void setLineWidth(float width) { lineWidth = width; }
    public void setCircleRadius(float radius) { circleRadius = radius; }
    public void setDrawCircleHole(boolean enabled) { drawCircleHole = enabled; }
    public void setFormLineWidth(float width) { formLineWidth = width; }
    public void setFormLineDashEffect(DashPathEffect effect) { formLineDash = effect; }
    public void setFormSize(float size) { formSize = size; }
    public void setValueTextSize(float size) { valueTextSize = size; }
    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) { highlightDash = new DashPathEffect(new float[]{lineLength, spaceLength}, phase); }
    public void setDrawFilled(boolean enabled) { drawFilled = enabled; }
    public void setFillFormatter(IFillFormatter formatter) { fillFormatter = formatter; }
    public void setFillDrawable(Drawable drawable) { fillDrawable = drawable; }
    public void setFillColor(int color) { fillColor = color; }
}
