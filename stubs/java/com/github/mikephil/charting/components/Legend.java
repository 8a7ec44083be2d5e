/* Stand-in for the chart library (no registry reachable here serves it), written from the app's callers
 * (RealTimeActivity, HistoryActivity, ChartMarkerView) with only the types and members they use. */
package com.github.mikephil.charting.components;

public class Legend {

    public enum LegendForm { LINE }

    private LegendForm form = LegendForm.LINE;
    private boolean enabled = true;

    public void setForm(LegendForm form) { this.form = form; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
