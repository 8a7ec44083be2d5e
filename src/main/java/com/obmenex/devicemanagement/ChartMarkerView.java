/*
 * Popup marker for charts that shows the highlighted entry as its time and value in one text view,
 * drawn centred above the touched point.
 */
package com.obmenex.devicemanagement;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 曲线图的标识
 */
@SuppressLint("ViewConstructor")
public class ChartMarkerView extends MarkerView {
	/**
	 * Chart x values are seconds after baseTime (epoch seconds), so a float holds them exactly, and
	 * are shown as month-day time. Values use up to two decimals with grouping separators.
	 */
	private final TextView contentView;
	private final long baseTime;
	SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss");
	DecimalFormat valueFormat = new DecimalFormat("###,###.##");
	public ChartMarkerView(Context context, int layoutResource, long baseTime){
		super(context, layoutResource);
		contentView = findViewById(R.id.tvContent);
		this.baseTime = baseTime;
	}
	@Override
	public MPPointF getOffset(){
		// Shifting left by half the width and up by the full height puts the marker's bottom
		// centre on the point.
		return new MPPointF(-(getWidth() / 2), -getHeight());
	}
	@Override
	public void refreshContent(Entry e, Highlight highlight){
		if (e instanceof CandleEntry){
			CandleEntry ce = (CandleEntry) e;
			// Candle entries show their high value. Seconds are turned into milliseconds, e.g.
			// baseTime 1000000 and x 30 give a date at 1000030000 ms.
			contentView.setText(dateFormat.format(new Date((baseTime + (long)ce.getX()) * 1000)) + " " + valueFormat.format(ce.getHigh()));
		}else{
			contentView.setText(dateFormat.format(new Date((baseTime + (long)e.getX()) * 1000)) + " " + valueFormat.format(e.getY()));
		}
		// The superclass call measures and lays out the view again so the new text fits.
		super.refreshContent(e, highlight);
	}
}
