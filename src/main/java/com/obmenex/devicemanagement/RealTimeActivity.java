/*
 * Plots one device's temperature readings over a moving time window and keeps the plot current.
 * onCreate reads the device and the window from the intent, sets the y-range from limits, builds
 * one empty line data set, loads stored rows and starts a background RefreshTask. Gestures, the
 * date dialog, server replies and the refresh loop all change startDate and endDate and then call
 * reload. reload posts loadChartData to the UI handler after 100 ms. loadChartData reads stored
 * rows for the window, asks the server once for more when fewer than 100 exist, and swaps the rows
 * into the data set.
 */
package com.obmenex.devicemanagement;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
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
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;
import com.obmenex.devicemanagement.bean.Device;
import com.obmenex.devicemanagement.bean.DeviceData;
import com.obmenex.devicemanagement.bean.DeviceParam;
import com.obmenex.util.AppLog;
import com.obmenex.util.DeviceUtils;
import com.obmenex.util.DialogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealTimeActivity extends BaseActivity implements OnChartGestureListener, OnChartValueSelectedListener {

    private static String TAG = "RealTimeActivity";
    protected Typeface tfRegular;
    protected Typeface tfLight;
    private LineChart chart;
    private Device device;
    /**
     * Formats x-axis labels as day of month and hour:minute after the axis formatter turns each x
     * value back into a Date.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd HH:mm");
    /** Epoch seconds the chart's x values count from, so a float holds them exactly. */
    private final long baseTime = System.currentTimeMillis() / 1000;
    private Date startDate;
    private Date endDate;
    private long deviceId;
    /**
     * Static, so it is shared by every instance of this activity. onCreate starts a new refresh
     * thread only while it is null, and onDestroy sets it back to null.
     */
    private static Thread refreshThread = null;
    /**
     * Seconds counted by RefreshTask since the last timed reload, in steps of 2. It is reset to 0
     * after each timed reload.
     */
    private long elapsedSeconds = 0;
    /**
     * Loop condition for RefreshTask. It is written on the UI thread and read on the refresh
     * thread, so it is volatile.
     */
    private volatile boolean running = true;
    /**
     * Stays true until the first loadChartData call that gets past the device check, and only that
     * call may ask the server for history.
     */
    private boolean firstLoad = true;
    /**
     * Created with the activity on the UI thread, so runnables posted by reload run there even
     * when reload is called from the refresh thread.
     */
    private Handler mHandler = new Handler();
    private boolean enabled = true;

    // 判断滑动方向，返回 'l'、'r'、't' 或 'b'
    private int getSwipeDirection(float dX, float dY) {
        int swipeDirectionNo = 255;

        float absDX = Math.abs(dX);
        float absDY = Math.abs(dY);
        // Ties go to the vertical axis. Example: dX = -120 and dY = 40 give absDX 120 > absDY 40,
        // so the swipe is horizontal, and dX < 0 gives 'l'. dX = 30 and dY = -30 tie and give 't'.
        if (absDY >= absDX) { // y-direction
            if (dY > 0) {
                swipeDirectionNo = 'b'; // bottom
            } else {
                swipeDirectionNo = 't'; // top
            }
        } else {
            if (dX > 0) {
                swipeDirectionNo = 'r'; // right
            } else {
                swipeDirectionNo = 'l'; // left
            }
        }
        return swipeDirectionNo;
    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        Log.i(TAG, "onChartGestureStart");
    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        Log.i(TAG, "onChartGestureEnd");
    }

    @Override
    public void onChartLongPressed(MotionEvent me) {
        Log.i(TAG, "onChartLongPressed");
    }

    /**
     * Resets the window to the 2 hours ending now, the same default onCreate sets, and reloads.
     */
    @Override
    public void onChartDoubleTapped(MotionEvent me) {
        endDate = AppLog.now();
        startDate = AppLog.add(endDate, -2, Calendar.HOUR_OF_DAY);
        reload(null);
        Log.i(TAG, "onChartDoubleTapped");
    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {
        Log.i(TAG, "onChartSingleTapped");
    }

    /**
     * Only horizontal flings change the window. A left fling moves endDate 1 hour later and a
     * right fling moves startDate 1 hour earlier, so each widens the window by 1 hour. Vertical
     * flings only log.
     */
    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
        float startX = me1.getX();
        float startY = me1.getY();
        float endX = me2.getX();
        float endY = me2.getY();
        String direction = "";
        // Travel is measured from the down event to the up event. Screen y grows downward, so a
        // positive dY gives 'b'.
        switch (getSwipeDirection(endX - startX, endY - startY)) {
            case 'l':
                direction = "左";
                endDate = AppLog.add(endDate, 1, Calendar.HOUR_OF_DAY);
                reload(null);
                break;
            case 'r':
                direction = "右";
                startDate = AppLog.add(startDate, -1, Calendar.HOUR_OF_DAY);
                reload(null);
                break;
            case 't':
                direction = "上";
                break;
            case 'b':
                direction = "下";
                break;
        }
        Log.i(TAG, "onChartFling m1:" + startX + "," + startY + " m2:" + endX + "," + endY + "   " + direction);
    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {
    }

    /**
     * Builds the single styled data set that loadChartData later fills in place as index 0 of the
     * chart data. It must run before loadChartData, which reads that set at index 0.
     */
    private void setupDataSet() {

        ArrayList<Entry> values = new ArrayList<Entry>();
        LineDataSet set1;
        String label = getString(R.string.display_temp);
        set1 = new LineDataSet(values, label);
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

        set1.enableDashedHighlightLine(10f, 5f, 0f);

        set1.setDrawFilled(true);
        // The filled area under the line reaches down to the left axis minimum, which is the
        // axisMin set in onCreate, rather than to y = 0.
        set1.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet iLineDataSet, LineDataProvider lineDataProvider) {
                return chart.getAxisLeft().getAxisMinimum();
            }
        });

        // Below API 18 a plain black fill takes the place of the drawable.
        if (Utils.getSDKInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // fill drawable only supported on api level 18 and above
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.fade_red);
            set1.setFillDrawable(drawable);
        } else {
            set1.setFillColor(Color.BLACK);
        }

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(set1); // add the datasets

        // create a data object with the datasets
        LineData data = new LineData(dataSets);

        // set data
        chart.setData(data);
    }

    /**
     *   加载设备数据
     */
    private void loadChartData() {
        // Nothing loads until a listed device with a positive id is set. In that case firstLoad
        // stays true and the chart keeps its empty data set.
        if (device == null || device.getId() <= 0) {
            return;
        }

        // Both bounds are formatted to whole seconds for the local query and for the server
        // request. The rows between them become the points.
        String startTime = AppLog.format(startDate, "yyyy-MM-dd HH:mm:ss");
        String endTime = AppLog.format(endDate, "yyyy-MM-dd HH:mm:ss");
        List<DeviceData> devdata = DeviceUtils.searchDeviceData(deviceId, startTime, endTime);
        // The server request is sent at most once per activity, on the first load, and only when
        // fewer than 100 rows are stored for the window. Example: 40 stored rows trigger a zipped
        // history request for the same window while those 40 are plotted now. The reply reaches
        // onRequestResult, which queues another reload.
        if(firstLoad){
            if(devdata==null || devdata.size()<100) {
                // 从服务器下载数据
                String request = "{\"msgtype\":\"HDataT\",\"devcode\":\"" + device.getDevcode() + "\",\"usrid\":\"" + UserSession.getInstance().getUserId()
                        + "\",\"devid\":\"" + device.getDevid() + "\",\"begintime\":\"" + startTime + "\",\"endtime\":\"" + endTime + "\"}";
                sendRequestWithTimeout(request, getString(R.string.get_data, getString(R.string.zip_data)), device.getDevid(), 1000);
            }
            firstLoad = false;
        }
        // An empty result clears the old points.
        if (devdata!=null) {
            List<Entry> entries = new ArrayList<Entry>();
            // Example: a row stored 600 s after the activity started gets x = 600, and a row from
            // 3 hours before it gets x = -10800.
            for (DeviceData dt:devdata) {
                // The x value is the seconds after baseTime, which a float holds exactly. The
                // x-axis formatter and the marker turn it back into a Date.
                entries.add(new Entry(dt.getUT().getTime() / 1000 - baseTime, dt.getTV(),
                        getResources().getDrawable(R.drawable.marker2)));
            }

            Log.i(TAG, "chart.getData():" + String.valueOf(chart.getData()));
            chart.invalidate();
            // get the chart's data用old 数据更换 values
            LineData data = chart.getData();
            LineDataSet set1 = (LineDataSet) data.getDataSetByIndex(0);
            // The values list is replaced in place, so the styling and label set in setupDataSet
            // and showDateDialog stay. The three notify calls then recompute the set's min and
            // max, the data totals, and the chart's axes before the next draw.
            set1.getValues().clear();
            set1.getValues().addAll(entries);
            set1.notifyDataSetChanged();
            data.notifyDataChanged();
            chart.notifyDataSetChanged();
        }
    }

    /**
     *   显示选择日期对话框
     */
    private void showDateDialog() {
        View dview = LayoutInflater.from(this).inflate(R.layout.dialog_date, null);
        final DatePicker startPicker = dview.findViewById(R.id.st);
        final DatePicker endPicker = dview.findViewById(R.id.et);
        // The pickers are seeded with the calendar days of the current window. The time of day is
        // not shown.
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        startPicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        cal.setTime(endDate);
        endPicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setTitle(getString(R.string.select_time));
        dialog.setView(dview);
        dialog.setPositiveButton(getString(R.string.action_sure), new android.content.DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // The chosen days become whole days: startDate is 00:00:00 of the start day and
                // endDate is 23:59:59 of the end day. Example: picking the 3rd to the 5th gives a
                // window of about three days. The label then switches to the history text.
                Calendar cal = Calendar.getInstance();
                cal.set(startPicker.getYear(), startPicker.getMonth(), startPicker.getDayOfMonth(), 0, 0, 0);
                startDate = cal.getTime();
                cal.set(endPicker.getYear(), endPicker.getMonth(), endPicker.getDayOfMonth(), 23, 59, 59);
                endDate = cal.getTime();
                if (chart.getData() != null) {
                    LineDataSet set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
                    set1.setLabel(getString(R.string.button_history));
                }
                reload(null);
            }
        });
        dialog.setNegativeButton(getString(R.string.action_cancel), null);
        AlertDialog aDialog = dialog.create();
        aDialog.show();
        // Keeps the soft keyboard hidden when the dialog opens, since the dialog holds only date
        // pickers.
        aDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * On success, result holds either a JSON array of history rows or a message for the zipped
     * request. On failure, a response text containing the empty-data marker offers to reopen the
     * date dialog.
     */
    @Override
    public void onRequestResult(boolean success, String type, String result, String devid) {
        if (success) {
            Log.d(TAG, type+" "+result+" "+devid);
            // Replies that are null, one character or shorter, or the text "null" carry no rows
            // and are dropped without a reload.
            if (result==null || result.length()<=1 || "null".equals(result)) return;
            // The type is the same formatted string that was passed when the request was sent, so
            // the match picks the reply kind.
            if (getString(R.string.get_data, getString(R.string.display_data)).equals(type)) { // 处理历史数据
                JSONArray array = null;
                try {
                    array = new JSONArray(result);
                } catch (Exception e) {
                    Log.e(TAG, "returnCall 转换 JSONArray 错误: " + e.getMessage());
                }
                // Each element is parsed on its own, so a bad row is logged and skipped while the
                // rest are still saved. Example: 120 rows received with 118 parsed gives a
                // notification with 120 and 118, then a reload plots the stored rows.
                if (array!=null && array.length()>0) {
                    int received = array.length();
                    long saved = 0;  // 成功条数
                    Device dev = DeviceUtils.findDevice(H5MainActivity.devices, devid);
                    if (getString(R.string.get_data, getString(R.string.display_data)).equals(type)
                            || getString(R.string.get_data, getString(R.string.zip_data)).equals(type)) {
                        for (int i = 0; i < received; i++) {
                            try {
                                JSONObject dt = array.getJSONObject(i);
                                if (DeviceUtils.parseHistoryData(dt, dev)) {
                                    saved++;
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "returnCall错误: " + e.getMessage());
                            }
                        }
                        // When no row is saved, there is no notification and no reload.
                        if (saved > 0) {
                            showNotification(getString(R.string.successfully, type),
                                    getString(R.string.get_data_count, received, saved), dev);
                            reload(null);
                        }
                    }
                }
            } else if (getString(R.string.get_data, getString(R.string.zip_data)).equals(type)) {
                Device dev = DeviceUtils.findDevice(H5MainActivity.devices, devid);
                if (dev != null) {
                    showNotification(getString(R.string.successfully, type), result, dev);
                }
                reload(null);
            }

        } else {
            // Only failures whose text holds the empty-data marker get a dialog, and its confirm
            // button reopens the date dialog to pick another range. Other failures are not shown
            // here.
            if (result!=null && result.indexOf("数据为空")>=0) { // 无图表数据
                DialogUtils.showTwoButtonDialog(this, getString(R.string.empty_data), getString(R.string.reselect),
                        getString(R.string.action_sure), new android.content.DialogInterface.OnClickListener() {
                            public void onClick(final android.content.DialogInterface dialog, final int whichButton) {
                                showDateDialog();
                            }
                        }, getString(R.string.action_cancel), null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_linechart);
        tfRegular = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
        tfLight = Typeface.createFromAsset(getAssets(), "OpenSans-Light.ttf");
        FloatingActionButton fab = findViewById(R.id.fab_right);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateDialog();
            }
        });

        // The extras must hold the numeric "id" used for stored data and parameter lookups, and
        // the "devid" string used to find the device in H5MainActivity.devices.
        Bundle bundle = getIntent().getExtras();
        deviceId = bundle.getLong("id");
        final String devid = bundle.getString("devid");
        endDate = AppLog.now();
        // The first window is the 2 hours ending now.
        startDate = AppLog.add(endDate, -2, Calendar.HOUR_OF_DAY);
        // These are the default y-range bounds, used when there is no listed devid. The device's
        // code limits replace them, and the latest saved parameters replace those when they parse
        // as numbers. Fractions are truncated by the int cast.
        int maxWd = 600;
        int minWd = 50;
        if (devid != null && devid.length() > 0) {
            // findDevice returns null for a devid that is not in the list.
            device = DeviceUtils.findDevice(H5MainActivity.devices, devid);
            if (device != null) {
                maxWd = DeviceUtils.getMaxValue(device.getDevcode());
                minWd = DeviceUtils.getMinValue(device.getDevcode());
            }
            DeviceParam p = DeviceUtils.findLatestDeviceParam(String.valueOf(deviceId));
            if (p != null) {
                if (p.getMaxWD() != null && p.getMaxWD().length() > 0) {
                    try {
                        maxWd = (int) Double.parseDouble(p.getMaxWD());
                    } catch(Exception e) {
                        Log.e(TAG, "温度最大值转换错误:" + p.getMaxWD());
                    }
                }
                if (p.getMinWD() != null && p.getMinWD().length() > 0) {
                    try {
                        minWd = (int) Double.parseDouble(p.getMinWD());
                    } catch(Exception e) {
                        Log.e(TAG, "温度最小值转换错误:" + p.getMinWD());
                    }
                }
            }
        }
        // The axis is padded by 50 on each side of the bounds. Example: the defaults 600 and 50
        // give a y-range of 0 to 700. Saved parameters "85.7" and "20" become 85 and 20, giving
        // 135 and -30.
        float axisMax = maxWd + 50;	 // range for the data
        float axisMin = minWd - 50;

        setTitle(getString(R.string.button_realline));

        chart = findViewById(R.id.chart1);
        chart.setNoDataText(this.getString(R.string.no_data));
        chart.setBackgroundColor(Color.WHITE);
        Description desc = chart.getDescription();
        desc.setEnabled(false);
        chart.setTouchEnabled(true);

        chart.setOnChartValueSelectedListener(this);

        chart.setDrawGridBackground(false);

        // create a custom MarkerView (extend MarkerView) and specify the layout
        // to use for it
        ChartMarkerView mv = new ChartMarkerView(this, R.layout.custom_marker_view, baseTime);
        mv.setChartView(chart); // For bounds control
        chart.setMarker(mv); // Set the marker to the chart

        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);

        chart.setOnChartGestureListener(this);//设置chart的手势监听

        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(true);

        XAxis xAxis = chart.getXAxis();
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Reverses the x mapping in loadChartData. Example: x = 600 gives the time 10
                // minutes after the activity started.
                return sdf.format(new Date((baseTime + (long)value) * 1000));
            }
        });

        YAxis leftAxis = chart.getAxisLeft();
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setAxisMaximum(axisMax);
        leftAxis.setAxisMinimum(axisMin);

        LimitLine llXAxis = new LimitLine(9f, "Index 10");
        llXAxis.setLineWidth(4f);
        llXAxis.enableDashedLine(10f, 10f, 0f);
        llXAxis.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
        llXAxis.setTextSize(10f);
        llXAxis.setTypeface(tfRegular);

        leftAxis.setDrawLimitLinesBehindData(true);
        xAxis.setDrawLimitLinesBehindData(true);

        // add data
        setupDataSet();

        loadChartData();

        chart.animateX(1500);

        // get the legend (only possible after setting data)
        Legend l = chart.getLegend();
        l.setForm(Legend.LegendForm.LINE);
        l.setEnabled(true);
        // Because refreshThread is static, an instance created while an earlier one still holds
        // the reference starts no thread of its own.
        if (refreshThread == null) {
            refreshThread = new Thread(new RefreshTask());
            running = true;
            refreshThread.start();
        }
    }

    /**
     * Every 2 s, elapsedSeconds grows by 2. Once it reaches the device interval, the window slides
     * forward so that it ends at now, keeping its length by moving startDate by the same number of
     * seconds. Then a reload is queued. Exceptions are logged and the loop keeps running.
     */
    class RefreshTask implements Runnable {

        public RefreshTask() {
            super();
        }

        @Override
        public void run() {
            while(running) {
                try {
                    // The sleep comes first, so the first check runs 2 s after the thread starts.
                    // An interrupt during the sleep lands in the catch, and the loop goes on while
                    // running is true.
                    Thread.sleep(2000);
                    elapsedSeconds = elapsedSeconds + 2;
                    // device is null when no listed devid was passed; then the window never slides.
                    if (device != null && elapsedSeconds >= device.getInterval()) {
                        Date now = AppLog.now();
                        if (now.after(endDate)) {
                            // Example: when now is 30 s past endDate, startDate also moves forward
                            // 30 s, so a 2-hour window stays 2 hours long. If now is not after
                            // endDate, the window is left as it is and only the reload happens.
                            startDate = AppLog.add(startDate, (int) ((now.getTime() - endDate.getTime()) / 1000), Calendar.SECOND);
                            endDate = now;
                        }

                        // reload only queues loadChartData on the UI handler, so the chart itself
                        // is updated on the UI thread.
                        reload(null);
                        elapsedSeconds = 0;
                    }
                } catch(Exception e) {
                    AppLog.logException(e);
                }
            }

        }
    }

    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // Only logs the selected entry and the visible and full axis ranges. The marker view does
        // the on-screen display.
        Log.i("Entry selected", e.toString());
        Log.i("LOW HIGH", "low: " + chart.getLowestVisibleX() + ", high: " + chart.getHighestVisibleX());
        Log.i("MIN MAX", "xMin: " + chart.getXChartMin() + ", xMax: " + chart.getXChartMax() + ", yMin: " + chart.getYChartMin() + ", yMax: " + chart.getYChartMax());
    }

    @Override
    public void onNothingSelected() {
        Log.i("Nothing selected", "Nothing selected.");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with no menu inflated, so no menu items appear.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item selection is reported as handled with no action.
        return true;
    }

    @Override
    protected void onDestroy() {
        // This instance's flag is cleared even when a later instance already dropped the
        // reference, so its thread exits after its current sleep.
        running = false;
        // Clearing the static reference lets the next instance's onCreate start its own refresh
        // thread.
        if (refreshThread != null) {
            refreshThread = null;
        }
        super.onDestroy();
    }

    /**
     * The View parameter is not read, and every caller here passes null. Each call posts a
     * separate runnable, so several quick calls each run loadChartData once after 100 ms.
     */
    public void reload(View view) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                loadChartData();
            }
        }, 100);
    }

}
