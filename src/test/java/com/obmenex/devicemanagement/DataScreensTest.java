package com.obmenex.devicemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;
import com.obmenex.devicemanagement.bean.Device;
import com.obmenex.devicemanagement.bean.DeviceData;
import com.obmenex.util.DeviceService;
import com.obmenex.util.DeviceUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

/** The data screens, opened with the extras the details screens put, against the device-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataScreensTest {
    private static final long HOUR = 3600 * 1000L;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.listDevices("demo");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        Backend.stop();
    }

    static Device device(String devid) {
        return DeviceUtils.findDevice(H5MainActivity.devices, devid);
    }

    /** The stand-in's row for the device's request (kind R realtime, S status, C config), as the details screen gets it. */
    static JSONObject row(Device d, String kind) throws Exception {
        String reply = DeviceService.getInstance().request("{\"msgtype\":\"" + d.getDevcode() + kind + "\",\"usrid\":\""
                + UserSession.getInstance().getUserId() + "\",\"devid\":\"" + d.getDevid() + "\"}", kind);
        return new JSONObject(reply).getJSONArray("data").getJSONObject(0);
    }

    static String time(long millis) {
        return DeviceUtils.dateFormat.format(new Date(millis));
    }

    /** Starts the screen with the extras the details screens put. */
    private <T extends Activity> T open(Class<T> screen, Device d, long start, long end) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("id", d.getId())
                .putExtra("devid", d.getDevid()).putExtra("startTime", time(start)).putExtra("endTime", time(end));
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        return c.get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static int notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    /** Picks the range in the open date dialog (start day and end day) and confirms it. */
    private static void pickDates(long start, long end) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(start);
        ((DatePicker) dialog.findViewById(R.id.st)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        c.setTimeInMillis(end);
        ((DatePicker) dialog.findViewById(R.id.et)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
    }

    @Test
    public void historyDataFetchesTheRangeThenListsItAfterTheDateDialog() throws Exception {
        final Device d = device("D0256A01");
        long now = System.currentTimeMillis();
        HistoryDataActivity a = open(HistoryDataActivity.class, d, now - 2 * 24 * HOUR, now);
        ListView list = a.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(a.getString(R.string.no_data), text(list, 0, R.id.disdata2));

        // Nothing stored: the range is fetched from the server and stored (every 10 minutes of the last 2 hours).
        Backend.waitFor(() -> notifications() > 0);
        int stored = DeviceUtils.searchDeviceData(d.getId(), time(now - 3 * HOUR), time(now + HOUR)).size();
        assertTrue(stored >= 12);
        // The screen lists what it has just saved, without the range being picked again.
        idle(200);
        assertEquals(stored, list.getAdapter().getCount());

        a.findViewById(R.id.fab_right).performClick();
        pickDates(now - HOUR, now);
        assertEquals(stored, list.getAdapter().getCount());
        assertEquals("37.1", text(list, 0, R.id.disdata1));
        assertEquals("37.0", text(list, 0, R.id.disdata2));
        assertEquals("120", text(list, 0, R.id.disdata3));
        assertEquals("600", text(list, 0, R.id.disdata4));
        assertEquals(time(DeviceUtils.searchDeviceData(d.getId(), time(0), time(now + HOUR)).get(0).getUT().getTime()),
                text(list, 0, R.id.disdata5));
        // A range with nothing stored shows only the no-data row.
        a.findViewById(R.id.fab_right).performClick();
        pickDates(now - 30 * 24 * HOUR, now - 29 * 24 * HOUR);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(a.getString(R.string.no_data), text(list, 0, R.id.disdata2));

        // A user the server has no history for: the empty reply offers to pick the dates again.
        Backend.login("guest");
        open(HistoryDataActivity.class, device("D0257A02"), now - 2 * 24 * HOUR, now);
        Backend.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && a.getString(R.string.reselect).equals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString()));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(ShadowAlertDialog.getLatestDialog().findViewById(R.id.st) instanceof DatePicker);
    }

    @Test
    public void warnDataListsStoredAlarmsAndPullingDownLoadsAnEarlierHour() throws Exception {
        Device d = device("D0256A01");
        long now = System.currentTimeMillis();
        JSONObject recent = row(d, "S");
        DeviceUtils.parseStatusData(recent, d);
        DeviceUtils.parseStatusData(row(d, "S").put("UT", time(now - 150 * 60 * 1000L)), d);
        WarnDataActivity a = open(WarnDataActivity.class, d, now - 2 * 24 * HOUR, now);
        idle(600);
        ListView list = a.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(text(list, 0, R.id.disdata2).contains("高温报警"));
        assertEquals(recent.getString("UT"), text(list, 0, R.id.disdata5));

        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 60, 0));
        idle(600);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(time(now - 150 * 60 * 1000L), text(list, 0, R.id.disdata5));
    }

    @Test
    public void realTimeDrawsTheWindowFetchesItAndActsOnGesturesAndTheDateDialog() throws Exception {
        final Device d = device("D0256A01");
        long now = System.currentTimeMillis();
        DeviceUtils.parseDeviceData(row(d, "R"), d);
        final long early = (now - 150 * 60 * 1000L) / 1000 * 1000;
        DeviceUtils.parseDeviceData(row(d, "R").put("UT", time(early)), d);
        RealTimeActivity a = open(RealTimeActivity.class, d, now - 2 * 24 * HOUR, now);
        final LineChart chart = a.findViewById(R.id.chart1);
        LineDataSet set = (LineDataSet) chart.getData().getDataSetByIndex(0);
        assertEquals(1, set.getValues().size());
        assertEquals(41.6f, set.getValues().get(0).getY(), 0.01f);

        // Fewer than 100 stored points: the window's history is fetched and stored.
        Backend.waitFor(() -> notifications() > 0);
        assertTrue(DeviceUtils.searchDeviceData(d.getId(), time(now - 2 * HOUR), time(now + HOUR)).size() >= 12);
        // The curve is redrawn with what was just saved.
        idle(200);
        assertTrue(((LineDataSet) chart.getData().getDataSetByIndex(0)).getValues().size() >= 12);

        // A fling to the right widens the window an hour back, which takes in the earlier point.
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 400, 100, 0));
        idle(200);
        List<DeviceData> stored = DeviceUtils.searchDeviceData(d.getId(), time(early), time(now + HOUR));
        float span = (stored.get(stored.size() - 1).getUT().getTime() - early) / 1000f;
        assertEquals(span, chart.getXChartMax() - chart.getXChartMin(), 0f);

        // A double tap resets the window to the last two hours.
        t = SystemClock.uptimeMillis() + 1000;
        for (int i = 0; i < 2; i++) {
            chart.dispatchTouchEvent(MotionEvent.obtain(t + i * 100, t + i * 100, MotionEvent.ACTION_DOWN, 50, 50, 0));
            chart.dispatchTouchEvent(MotionEvent.obtain(t + i * 100, t + i * 100 + 20, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        idle(200);
        assertTrue(chart.getXChartMax() - chart.getXChartMin() < span);

        a.findViewById(R.id.fab_right).performClick();
        pickDates(now - 24 * HOUR, now);
        assertEquals(span, chart.getXChartMax() - chart.getXChartMin(), 0f);
    }

    @Test
    public void screensOpenForADeviceNotInTheListAndTheirThreadsEndWithThem() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Device d = device("D0256A01");
        H5MainActivity.devices.remove(d);
        long now = System.currentTimeMillis();
        for (Class<? extends Activity> screen : Arrays.asList(RealTimeActivity.class, RealTimeActivity.class,
                WarnDataActivity.class, WarnDataActivity.class, HistoryDataActivity.class, HistoryActivity.class)) {
            open(screen, d, now - HOUR, now);
        }
        // The second of each pair closes first.
        while (!opened.isEmpty()) {
            opened.remove(opened.size() - 1).pause().stop().destroy();
        }
        Backend.waitFor(() -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(t) && Arrays.toString(t.getStackTrace()).contains("$RefreshTask")) return false;
            }
            return true;
        });
    }

    @Test
    public void aListRowWithNoIconForItsCodeShowsNone() {
        DeviceListAdapter adapter = new DeviceListAdapter(Arrays.asList(H5DetailsScreenTest.device("0256"),
                H5DetailsScreenTest.device("0272")));
        DeviceListAdapter.DeviceViewHolder row = adapter.createDeviceViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(row, 0);
        assertNotNull(row.icon.getDrawable());
        adapter.onBindViewHolder(row, 1);
        assertNull(row.icon.getDrawable());
    }

    @Test
    public void historyCurveShowsTheStoredRangeOrTheNoDataText() throws Exception {
        Device d = device("D0256A01");
        long now = System.currentTimeMillis();
        DeviceUtils.parseDeviceData(row(d, "R"), d);
        long early = (now - HOUR) / 1000 * 1000;
        DeviceUtils.parseDeviceData(row(d, "R").put("UT", time(early)), d);
        DeviceUtils.parseDeviceData(row(d, "R").put("UT", time(early + 5000)), d);
        HistoryActivity a = open(HistoryActivity.class, d, now - 2 * HOUR, now + 60000);
        LineChart chart = a.findViewById(R.id.chart1);
        LineDataSet set = (LineDataSet) chart.getData().getDataSetByIndex(0);
        assertEquals(3, set.getValues().size());
        // Readings seconds apart keep their own x, as far apart as their times.
        assertEquals(5f, set.getValues().get(1).getX() - set.getValues().get(0).getX(), 0f);

        a = open(HistoryActivity.class, d, now - 48 * HOUR, now - 24 * HOUR);
        chart = a.findViewById(R.id.chart1);
        assertNull(chart.getData());
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        assertEquals(a.getString(R.string.no_data), shadowOf(canvas).getDrawnTextEvent(0).text);
    }
}
