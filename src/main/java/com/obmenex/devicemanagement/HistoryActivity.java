/*
 * Shows the stored readings of one device as a zoomable line chart over a time window passed in
 * the launching intent. onCreate reads the intent extras, resolves the device and the y-axis
 * limits, and styles the chart and axes. It then calls loadData, which queries DeviceUtils and
 * either fills or replaces the chart's single data set. Sample times become x values counted in
 * seconds from baseTime, and both the x-axis formatter and the marker view add baseTime back to
 * build labels, so they must share that one field. The selection callbacks only log, and the
 * seek-bar callbacks either redraw or do nothing.
 */
package com.obmenex.devicemanagement;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;
import com.obmenex.devicemanagement.bean.Device;
import com.obmenex.devicemanagement.bean.DeviceData;
import com.obmenex.devicemanagement.bean.DeviceParam;
import com.obmenex.util.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener,
        OnChartValueSelectedListener {

    /**
     * Both typefaces are loaded from assets in onCreate; the regular one is applied to the limit
     * line's label.
     */
    protected Typeface regularTypeface;
    protected Typeface lightTypeface;
    private LineChart chart;
    private Device device;
    /**
     * Turns a restored time into a day-of-month plus hour:minute label for the x axis, for example
     * 05 14:30.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("dd HH:mm");
    /** Epoch seconds the chart's x values count from, so a float holds them exactly. */
    private final long baseTime = System.currentTimeMillis() / 1000;
    /**
     * Does nothing unless onCreate resolved a device with a positive id, so a missing or unlisted
     * devid leaves the chart showing its no-data text. The query uses the id argument rather than
     * the device's own id, together with the raw start and end strings from the intent. A null or
     * empty result also leaves the chart untouched.
     */
    private void loadData(long id,String startTime,String endTime) {
        if(null == device || device.getId() <= 0 ){
            return;
        }
        List<DeviceData> datas = DeviceUtils.searchDeviceData(id,startTime,endTime);
        if(datas != null && datas.size() > 0){
            ArrayList<Entry> values = new ArrayList<>();
            for(DeviceData d:datas){
                // The x value is the sample's UT time in seconds after baseTime and y is its TV
                // value. The x-axis formatter and the marker turn x back into a time label.
                values.add(new Entry(d.getUT().getTime() / 1000 - baseTime,d.getTV(), getResources().getDrawable(R.drawable.marker2)));
            }

            // When the chart already holds a data set, only its values are swapped, and the set,
            // the data object and the chart are each notified so the chart recomputes its bounds.
            // The styling from the first load is kept.
            if (chart.getData() != null &&
                    chart.getData().getDataSetCount() > 0) {

                LineDataSet set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
                set1.setValues(values);
                set1.notifyDataSetChanged();
                chart.getData().notifyDataChanged();
                chart.notifyDataSetChanged();

            } else {

                // On the first load this builds one dashed black data set labelled with the
                // display_temp string. The icons attached to each entry are not drawn because
                // setDrawIcons is false.
                LineDataSet set1; // create a dataset
                set1 = new LineDataSet(values, getString(R.string.display_temp));
                set1.setDrawIcons(false);
                set1.enableDashedLine(10f, 5f, 0f);
                set1.setColor(Color.BLACK);
                set1.setCircleColor(Color.BLACK);
                set1.setLineWidth(1f);
                set1.setCircleRadius(2f);
                set1.setDrawCircleHole(false);
                set1.setFormLineWidth(1f);
                set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
                set1.setFormSize(15.f);
                set1.setValueTextSize(9f);

                // draw selection line as dashed
                set1.enableDashedHighlightLine(10f, 5f, 0f);

                // set the filled area
                set1.setDrawFilled(true);
                // Fills from the line down to the left axis minimum, which onCreate fixes at
                // minValue minus 50, so the fill reaches the bottom of the visible range rather
                // than zero.
                set1.setFillFormatter(new IFillFormatter() {
                    @Override
                    public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                        return chart.getAxisLeft().getAxisMinimum();
                    }
                });

                // set color of filled area
                if (Utils.getSDKInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // API 18 and above gets the fade_red drawable as its fill; older versions fall
                    // back to a plain black fill colour.
                    Drawable drawable = ContextCompat.getDrawable(this, R.drawable.fade_red);
                    set1.setFillDrawable(drawable);
                } else {
                    set1.setFillColor(Color.BLACK);
                }

                ArrayList<ILineDataSet> dataSets = new ArrayList<>();
                dataSets.add(set1); // add the data sets

                // create a data object with the data sets
                LineData data = new LineData(dataSets);

                // set data
                chart.setData(data);

            }
        }
    }

    /**
     * The steps must stay in this order: the device and limits are resolved before loadData, which
     * returns early while device is null, and the axis limits are set before data is added.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_linechart);

        regularTypeface = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
        lightTypeface = Typeface.createFromAsset(getAssets(), "OpenSans-Light.ttf");
        Bundle bundle = this.getIntent().getExtras();
        // A missing id extra reads as 0. The start and end strings are handed to the query
        // unchanged.
        long deviceId = bundle.getLong("id");
        String devId = bundle.getString("devid");
        String startTime = bundle.getString("startTime");
        String endTime = bundle.getString("endTime");

        // 600 and 50 apply only when no listed devid is passed. Otherwise the device-code limits
        // replace them, and parseable MaxWD/MinWD values replace those in turn.
        int maxValue = 600, minValue = 50;
        if (devId != null && devId.length() > 0) {
            device = DeviceUtils.findDevice(H5MainActivity.devices, devId);
            if (device != null) {
                maxValue = DeviceUtils.getMaxValue(device.getDevcode());
                minValue = DeviceUtils.getMinValue(device.getDevcode());
            }

            // The latest parameters are looked up by the device id as a string, not by devid.
            DeviceParam dp = DeviceUtils.findLatestDeviceParam(String.valueOf(deviceId));
            // The latest parameters are looked up even when no device matched devid. MaxWD and
            // MinWD are parsed as doubles and then truncated by the int cast, so 35.7 gives 35. A
            // value that fails to parse is logged and the previous limit is kept.
            if (dp != null) {
                if (dp.getMaxWD() != null && dp.getMaxWD().length() > 0) {
                    try {
                        maxValue = (int) Double.parseDouble(dp.getMaxWD());
                    } catch (Exception e) {
                        Log.e("HistoryActivity", "温度最大值转换错误:" + dp.getMaxWD());
                    }
                }
                if (dp.getMinWD() != null && dp.getMinWD().length() > 0) {
                    try {
                        minValue = (int) Double.parseDouble(dp.getMinWD());
                    } catch (Exception e) {
                        Log.e("HistoryActivity", "温度最小值转换错误:" + dp.getMinWD());
                    }
                }
            }


        }
        // Adds a 50-unit margin on each side. With the defaults the axis spans 0 to 650, and with
        // MaxWD 120 and MinWD -10 it spans -60 to 170.
        maxValue = maxValue + 50;
        minValue = minValue - 50;
        setTitle(getString(R.string.button_history));
        chart = findViewById(R.id.chart1);
        chart.setNoDataText(getString(R.string.no_data));
        // no description text
        chart.setBackgroundColor(Color.WHITE);
        chart.getDescription().setEnabled(false);

        // enable touch gestures
        chart.setTouchEnabled(true);

        chart.setOnChartValueSelectedListener(this);


        // enable scaling and dragging
        chart.setDrawGridBackground(false);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);

        // force pinch zoom along both axis
        chart.setPinchZoom(true);

        // The marker receives the same baseTime so it can turn a selected x value back into a
        // time.
        ChartMarkerView mv = new ChartMarkerView(this, R.layout.custom_marker_view, baseTime);

        // Set the marker to the chart
        mv.setChartView(chart);
        chart.setMarker(mv);

        XAxis xAxis = chart.getXAxis();
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Example: x 3600 becomes baseTime plus 3600 seconds, multiplied by 1000 for the
                // millisecond Date, which is one hour after the activity was created.
                return timeFormat.format(new Date((baseTime + (long) value) * 1000));
            }
        });
        YAxis leftAxis = chart.getAxisLeft();
        YAxis rightAxis = chart.getAxisRight();
        // Only the left axis is shown. Its fixed maximum and minimum keep the range from following
        // the data.
        rightAxis.setEnabled(false);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setAxisMaximum(maxValue);
        leftAxis.setAxisMinimum(minValue);

        LimitLine ll = new LimitLine(9f, "Index 10");
        ll.setLineWidth(4f);
        ll.enableDashedLine(10f, 10f, 0f);
        ll.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        ll.setTextSize(10f);
        ll.setTypeface(regularTypeface);

        leftAxis.setDrawLimitLinesBehindData(true);
        xAxis.setDrawLimitLinesBehindData(true);

        // add data
        loadData(deviceId,startTime,endTime);

        // The x animation runs for 1500 ms after loadData has set any data.
        chart.animateX(1500);

        // get the legend
        Legend l = chart.getLegend();

        // draw legend entries as lines
        l.setForm(Legend.LegendForm.LINE);
        l.setEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }


    /**
     * Logs the chosen entry together with the visible x range and the chart's full x and y bounds;
     * a selection changes nothing else.
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {
        Log.i("Entry selected", e.toString());

        Log.i("LOW HIGH", "low: " + chart.getLowestVisibleX() + ", high: " + chart.getHighestVisibleX());
        Log.i("MIN MAX", "xMin: " + chart.getXChartMin() + ", xMax: " + chart.getXChartMax() + ", yMin: " + chart.getYChartMin() + ", yMax: " + chart.getYChartMax());
    }

    @Override
    public void onNothingSelected() {
        Log.i("Nothing selected", "Nothing selected.");
    }

    /**
     * Redraws the chart on any seek-bar move; the two tracking callbacks below do nothing.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        chart.invalidate();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
