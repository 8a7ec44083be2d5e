package com.obmenex.devicemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;

import com.obmenex.devicemanagement.bean.Device;
import com.obmenex.devicemanagement.bean.DeviceData;
import com.obmenex.devicemanagement.service.MsgService;
import com.obmenex.util.DeviceUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The web details screen driven as its page does: the mydetail bridge methods, the dialogs they open, the
 * javascript: calls back to the page, against the device-server stand-in and the database.
 */
@RunWith(RobolectricTestRunner.class)
public class H5DetailsScreenTest {
    private static final String MENU = "remove_device button_realline download_data button_set_time display_data display_warndata set_data";
    private ActivityController<H5DetailsActivity> controller;
    private H5DetailsActivity activity;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.listDevices("demo");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        App.language = "zh";
        Backend.stop();
    }

    /** Opens the screen for the device and waits for its realtime, status and parameter rows. */
    private H5DetailsActivity open(final Device d) throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(H5DetailsActivity.class, new Intent().putExtra("device_id", d.getDevid())).setup();
        activity = controller.get();
        final String id = String.valueOf(d.getId());
        if (!"未知".equals(d.getDeviceTypeName())) {
            Backend.waitFor(() -> DeviceUtils.findLatestDeviceData(id) != null && DeviceUtils.findLatestDeviceStatus(id) != null
                    && DeviceUtils.findLatestDeviceParam(id) != null);
        }
        return activity;
    }

    static Device device(String code) {
        for (Device d : H5MainActivity.devices) {
            if (d.getDevcode().equals(code)) {
                return d;
            }
        }
        throw new AssertionError(code);
    }

    static int rows(Device d) {
        return LitePal.where("device_id=?", String.valueOf(d.getId())).find(DeviceData.class).size();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String shown(AlertDialog d) {
        return shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage();
    }

    static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The frame without its CRC, in hex. */
    static String hex(byte[] frame) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < frame.length - 2; i++) {
            b.append(String.format("%02X", frame[i]));
        }
        return b.toString();
    }

    private static String acts(String html) {
        StringBuilder b = new StringBuilder();
        Matcher m = Pattern.compile("clickMenu\\('(\\w+)'").matcher(html);
        while (m.find()) {
            b.append(b.length() > 0 ? " " : "").append(m.group(1));
        }
        return b.toString();
    }

    private String lastJs() {
        WebView web = activity.findViewById(R.id.webView);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void showsEachDeviceCodeFromItsRows() throws Exception {
        // code, set value from the realtime row with the range from the parameters (the type where the code
        // renders none), menu actions after the common ones, button action
        String[][] cases = {
                {"0256", "37.0 ℃ [ 5.0 - 65.0 ]", "", ""},
                {"0257", "30.0 ℃ [ 0.0 - 50.0 ]", " start_light start_kill", ""},
                {"0258", "56.0 ℃ [ 5.0 - 99.0 ]", "", ""},
                {"0272", "25.0 ℃ [ 0.0 - 60.0 ]", " set_zqds", ""},
                {"0273", "28.0 ℃ [ 0.0 - 50.0 ]", " set_zqds stop_light start_kill", ""},
                {"0274", "22.0 ℃ [ 0 - 50 ]", " set_mode start_device appointment_device", "start_device"},
                {"4352", "25.0 ℃ [ 0.0 - 60.0 ]", " set_zqds set_mode appointment_device", ""},
                {"4353", "25.0 ℃ [ 0.0 - 65.0 ]", " set_mode appointment_device", ""},
                {"4354", "20.0 ℃ [ 0.0 - 50.0 ]", " set_zqds set_mode", ""},
                {"4608", "37.0 ℃ [ 5.0 - 50.0 ]", " stop_light start_kill", ""},
                {"no5125", "反应釜控制器", "", ""},
                {"no5377", "可编程低温恒温控制器", " set_zqds set_mode stop_device stop_loop start_stir", "stop_device"}};
        for (String[] c : cases) {
            Device d = device(c[0]);
            open(d);
            assertEquals(d.getDevname(), activity.getDevname());
            assertTrue(activity.getDeviceInfo().contains("<span>" + c[0] + "</span>") && activity.getDeviceInfo().contains("<span>" + d.getStationnum() + "</span>"));
            // 0256 is the device in error with a high-temperature alarm
            assertEquals(c[0], "0256".equals(c[0]), activity.getStatus().startsWith("<li class=\"abnormal\">"));
            assertEquals(c[0], "0256".equals(c[0]), activity.getStatus().contains("<li class=\"abnormal\">高温报警</li>"));
            assertTrue(c[0], activity.getParamers().contains(c[1]));
            assertEquals(c[0], MENU + c[2], acts(activity.getMenu()));
            assertEquals(c[0], c[3], acts(activity.getButtons()));
            assertTrue(activity.getButtons().contains("refreshM()"));
            assertEquals("javascript:callJS('')", lastJs());
        }
        // the page's scripts reach no other origin
        assertFalse(((WebView) activity.findViewById(R.id.webView)).getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void refreshRepeatsAndTheIntervalDrivesThePeriodicRefresh() throws Exception {
        final Device d = device("4353");
        open(d);
        final int before = rows(d);
        Thread.sleep(1100);
        assertEquals("", activity.refreshData());
        Backend.waitFor(() -> rows(d) == before + 1);

        // under 5 seconds or empty is refused
        for (String refused : new String[]{"4", ""}) {
            activity.clickMenu("button_set_time");
            EditText time = dialog().findViewById(R.id.time);
            assertEquals("60", time.getText().toString());
            time.setText(refused);
            ok(dialog());
            assertEquals(60, d.getInterval());
            assertNull(shadowOf(activity).getNextStartedService());
        }
        // as from the page, on the bridge's own thread
        Thread bridge = new Thread(() -> activity.clickMenu("button_set_time"));
        bridge.start();
        bridge.join();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog().isShowing());
        ((EditText) dialog().findViewById(R.id.time)).setText("5");
        ok(dialog());
        assertEquals(5, LitePal.where("devid=?", d.getDevid()).find(Device.class).get(0).getInterval());
        Intent reload = shadowOf(activity).getNextStartedService();
        assertEquals(MsgService.class.getName(), reload.getComponent().getClassName());
        assertEquals("demo", reload.getStringExtra("reload"));

        final int now = rows(d);
        Backend.waitFor(() -> rows(d) > now);
    }

    @Test
    public void anUnknownCodeOffersOnlyRemovalWhichDeletesTheDevice() throws Exception {
        Device d = device("4352");
        // the app knows the code only as "no5125"
        d.setDevcode("5125");
        open(d);
        assertEquals("remove_device", acts(activity.getMenu()));
        assertTrue(activity.getParamers().contains("<span>未知</span>"));
        activity.clickMenu("download_data");
        assertNull(dialog());

        activity.clickMenu("remove_device");
        assertEquals("终端操作提醒|确认要删除设备[" + d.getDevname() + "]吗?", shown(dialog()));
        ok(dialog());
        assertTrue(activity.isFinishing());
        assertEquals(null, DeviceUtils.findDevice(H5MainActivity.devices, d.getDevid()));
        assertTrue(LitePal.where("devid=?", d.getDevid()).find(Device.class).isEmpty());
    }

    @Test
    public void commandsAreWrittenAfterTheirConfirmAndARefusalShowsTheReason() throws Exception {
        // code, action, its label, the Modbus frame without CRC
        String[][] cases = {
                {"0274", "start_device", "启动设备", "0606000F0001"},
                {"no5377", "stop_device", "停止设备", "0C05000E0000"},
                {"0273", "stop_light", "停止照明", "050500060000"},
                {"0257", "start_kill", "启动灭菌", "02050007FF00"},
                {"no5377", "stop_loop", "停止循环", "0C05000A0000"},
                {"no5377", "start_stir", "启动搅拌", "0C05000BFF00"}};
        for (String[] c : cases) {
            final Device d = device(c[0]);
            open(d);
            final int sent = Backend.server.writes(d.getDevid()).size();
            activity.clickMenu(c[1]);
            assertEquals("终端操作提醒|确认要" + c[2] + "[" + d.getDevname() + "]吗?", shown(dialog()));
            ok(dialog());
            Backend.waitFor(() -> Backend.server.writes(d.getDevid()).size() == sent + 1);
            Backend.waitFor(() -> shown(dialog()).equals(c[2] + "|" + c[2] + "发送成功"));
            assertEquals(c[1], c[3], hex(Backend.server.writes(d.getDevid()).get(sent)));
        }

        App.language = "en";
        final Device d = device("4608");
        open(d);
        d.setStationnum("99");
        activity.clickMenu("start_kill");
        ok(dialog());
        Backend.waitFor(() -> shown(dialog()).equals("Start sterilizing: send failed|Reason: Updated failed"));
        assertTrue(Backend.server.writes(d.getDevid()).isEmpty());
    }

    @Test
    public void theAppointmentPickersChoiceBecomesTheClockFrame() throws Exception {
        // code, clock register
        int[][] cases = {{4352, 21}, {4353, 37}, {274, 16}};
        for (int[] c : cases) {
            final Device d = device(String.format("%04d", c[0]));
            open(d);
            Calendar at = Calendar.getInstance();
            at.add(Calendar.MINUTE, 10);
            activity.clickMenu("appointment_device");
            DatePickerDialog date = (DatePickerDialog) dialog();
            date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
            ok(date);
            TimePickerDialog time = (TimePickerDialog) dialog();
            time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
            ok(time);
            Backend.waitFor(() -> Backend.server.writes(d.getDevid()).size() == 1);
            assertEquals(String.format("%02X10%04X00050A%04X%04X%04X%04X%04X", Integer.parseInt(d.getStationnum()), c[1],
                    at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1, at.get(Calendar.DAY_OF_MONTH),
                    at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)), hex(Backend.server.writes(d.getDevid()).get(0)));
            Backend.waitFor(() -> shown(dialog()).equals("设定预约时间|设定预约时间发送成功"));
        }
    }

    @Test
    public void downloadRefusesAReversedRangeAndSavesTheUnpackedHistory() throws Exception {
        final Device d = device("4354");
        open(d);
        Calendar today = Calendar.getInstance();
        activity.clickMenu("download_data");
        range(today, -1);
        assertEquals("历史数据失败|开始日期不能晚于结束日期", shown(dialog()));

        final int before = rows(d);
        Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.add(Calendar.DAY_OF_MONTH, -2);
        activity.clickMenu("download_data");
        range(twoDaysAgo, 1);
        final int n = historyRows(twoDaysAgo, 2);
        Backend.waitFor(() -> shown(dialog()).equals("获取压缩数据成功|收到数量:" + n + ",成功保存数量:" + n));
        assertEquals(before + n, rows(d));
    }

    /** The stand-in's history rows, one every 10 minutes, over the whole days from the first. */
    static int historyRows(Calendar first, int days) {
        Calendar begin = new GregorianCalendar(first.get(Calendar.YEAR), first.get(Calendar.MONTH), first.get(Calendar.DAY_OF_MONTH));
        Calendar end = (Calendar) begin.clone();
        end.add(Calendar.DAY_OF_MONTH, days);
        return (int) ((end.getTimeInMillis() - 1000 - begin.getTimeInMillis()) / 600000) + 1;
    }

    /** Picks start and start+days in the open dialog_date and confirms. */
    static void range(Calendar start, int days) {
        AlertDialog dialog = dialog();
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, days);
        ((DatePicker) dialog.findViewById(R.id.st)).updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        ((DatePicker) dialog.findViewById(R.id.et)).updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        ok(dialog);
    }

    @Test
    public void theMenuOpensTheDataAndSettingsScreensWithTheDevice() throws Exception {
        Device d = device("4352");
        open(d);
        Object[][] cases = {{"button_realline", RealTimeActivity.class}, {"display_data", HistoryDataActivity.class},
                {"display_warndata", WarnDataActivity.class}, {"set_data", SetdataActivity.class},
                {"set_zqds", SetZqDsActivity.class}, {"set_mode", SetModeActivity.class}};
        for (Object[] c : cases) {
            activity.clickMenu((String) c[0]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) c[1]).getName(), started.getComponent().getClassName());
            assertEquals(d.getDevid(), started.getStringExtra("devid"));
            if (!((String) c[0]).startsWith("set_")) {
                assertEquals((long) d.getId(), started.getLongExtra("id", 0));
            }
        }
    }

    @Test
    public void theAlarmBroadcastUpdatesTheScreenAndShowsTheAlarm() throws Exception {
        Device shown = device("0257");
        Device other = device("0272");
        open(shown);
        assertTrue(activity.getStatus().startsWith("<li class=\"normal\">"));
        // the alarm service keeps its own device objects; it saves the new status, then broadcasts
        for (Device d : new Device[]{shown, other}) {
            Device own = DeviceUtils.findDevice(DeviceUtils.loadDevices(), d.getDevid());
            DeviceUtils.parseStatusData(new JSONObject("{\"TE\":\"0\",\"HT\":\"1\",\"RS\":\"1\",\"UT\":\"2030-01-01 00:00:00\"}"), own);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.obmenex.devicemanagement.service.MsgService")
                .putExtra("device_id", shown.getDevid()).putExtra("msg", "高温报警"));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getStatus(), activity.getStatus().startsWith("<li class=\"abnormal\">"));
        assertEquals("发现报警:" + shown.getDevname() + "[0257]|发现报警:高温报警", shown(dialog()));

        // an alarm of another device offers to show that one
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.obmenex.devicemanagement.service.MsgService")
                .putExtra("device_id", other.getDevid()).putExtra("msg", "高温报警"));
        ShadowLooper.idleMainLooper();
        ok(dialog());
        assertEquals(other.getDevname(), activity.getDevname());
        assertNotNull(other.getCurrentDeviceStatus());
    }
}
