package com.obmenex.devicemanagement;

import static com.obmenex.devicemanagement.H5DetailsScreenTest.device;
import static com.obmenex.devicemanagement.H5DetailsScreenTest.dialog;
import static com.obmenex.devicemanagement.H5DetailsScreenTest.hex;
import static com.obmenex.devicemanagement.H5DetailsScreenTest.ok;
import static com.obmenex.devicemanagement.H5DetailsScreenTest.rows;
import static com.obmenex.devicemanagement.H5DetailsScreenTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obmenex.devicemanagement.bean.Device;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

/**
 * The native details screen: one page per listed device, the toolbar menu whose items it shows per
 * device code and finds by their titles, its two buttons, and the same actions as the web screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsScreenTest {
    private ActivityController<DetailsActivity> controller;
    private DetailsActivity activity;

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
        Backend.stop();
    }

    private void open(final Device d) throws Exception {
        controller = Robolectric.buildActivity(DetailsActivity.class, new Intent().putExtra("device_id", d.getDevid())).setup();
        activity = controller.get();
        Backend.waitFor(() -> d.getCurrentDeviceStatus() != null);
        ShadowLooper.idleMainLooper();
    }

    /** Turns to the device's page and waits for its status. */
    private void page(final Device d) throws Exception {
        pager().setCurrentItem(H5MainActivity.devices.indexOf(d));
        Backend.waitFor(() -> d.getCurrentDeviceStatus() != null);
        ShadowLooper.idleMainLooper();
    }

    private ViewPager pager() {
        return activity.findViewById(R.id.container);
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** The titles shown among the items the page turns on and off. */
    private String toggled() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < menu().size(); i++) {
            MenuItem item = menu().getItem(i);
            String title = item.getTitle().toString();
            if (item.isVisible() && !"下载数据 历史数据 报警数据 实时曲线 刷新间隔 删除设备 设定数据".contains(title)) {
                b.append(b.length() > 0 ? " " : "").append(title);
            }
        }
        return b.toString();
    }

    private void select(String title) {
        for (int i = 0; i < menu().size(); i++) {
            if (menu().getItem(i).getTitle().equals(title)) {
                assertTrue(title, menu().getItem(i).isVisible());
                menu().performIdentifierAction(menu().getItem(i).getItemId(), 0);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(title);
    }

    private View pageView() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (((DetailsActivity.DeviceFragment) f).position == pager().getCurrentItem() && f.getView() != null) {
                return f.getView();
            }
        }
        throw new AssertionError("no page");
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void pagesShowEachDeviceWithTheMenuOfItsCodeAndTheButtonsWork() throws Exception {
        // code, the menu items shown besides the common ones
        String[][] cases = {
                {"0256", ""}, {"0257", "启动照明 启动灭菌"}, {"0258", ""}, {"0272", "设定周期段数"},
                {"0273", "停止照明 启动灭菌 设定周期段数"}, {"0274", "设定预约时间 设定模式"},
                {"4352", "设定预约时间 设定周期段数 设定模式"}, {"4353", "设定预约时间 设定模式"},
                {"4354", "设定周期段数 设定模式"}, {"4608", "停止照明 启动灭菌"}, {"no5125", ""},
                {"no5377", "停止设备 停止循环 启动搅拌 设定周期段数 设定模式"}};
        open(device("4353"));
        assertEquals(12, pager().getAdapter().getCount());
        assertEquals(H5MainActivity.devices.indexOf(device("4353")), pager().getCurrentItem());
        for (String[] c : cases) {
            Device d = device(c[0]);
            page(d);
            assertEquals("( " + d.getDevname() + " )", text(activity.getWindow().getDecorView(), R.id.title));
            assertEquals("[ " + c[0] + " ]", text(pageView(), R.id.device_name1));
            assertEquals(c[0] + "[" + d.getDeviceTypeName() + "]", text(pageView(), R.id.row3));
            assertEquals(c[0], c[1], toggled());
        }
        page(device("0256"));
        assertTrue(text(pageView(), R.id.rowW).contains("高温报警"));

        // the right button fetches realtime and status again, the left one leaves
        final Device d = device("0256");
        final int before = rows(d);
        Thread.sleep(1100);
        activity.findViewById(R.id.fab_right).performClick();
        Backend.waitFor(() -> rows(d) == before + 1);
        activity.findViewById(R.id.fab).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void commandsAndTheAppointmentAreWrittenAndARefusalShowsTheReason() throws Exception {
        // code, menu title, the Modbus frame without CRC
        String[][] cases = {
                {"0257", "启动灭菌", "02050007FF00"}, {"4608", "停止照明", "0A05100D0000"},
                {"no5377", "停止设备", "0C05000E0000"}, {"no5377", "停止循环", "0C05000A0000"},
                {"no5377", "启动搅拌", "0C05000BFF00"}};
        open(device("0257"));
        for (final String[] c : cases) {
            final Device d = device(c[0]);
            page(d);
            final int sent = Backend.server.writes(d.getDevid()).size();
            select(c[1]);
            assertTrue(shown(dialog()), shown(dialog()).startsWith("终端操作提醒|确认要" + c[1].substring(0, 2) + "该终端"));
            ok(dialog());
            Backend.waitFor(() -> shown(dialog()).equals(c[1] + "成功|" + c[1]));
            assertEquals(c[1], c[2], hex(Backend.server.writes(d.getDevid()).get(sent)));
        }

        final Device d = device("4352");
        page(d);
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 10);
        select("设定预约时间");
        DatePickerDialog date = (DatePickerDialog) dialog();
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        ok(date);
        TimePickerDialog time = (TimePickerDialog) dialog();
        time.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        ok(time);
        Backend.waitFor(() -> shown(dialog()).equals("设定预约时间成功|设定预约时间"));
        assertEquals(String.format("0710001500050A%04X%04X%04X%04X%04X", at.get(Calendar.YEAR), at.get(Calendar.MONTH) + 1,
                at.get(Calendar.DAY_OF_MONTH), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)),
                hex(Backend.server.writes(d.getDevid()).get(0)));

        Device refused = device("0257");
        page(refused);
        refused.setStationnum("99");
        select("启动灭菌");
        ok(dialog());
        Backend.waitFor(() -> shown(dialog()).equals("启动灭菌失败|失败原因:修改失败"));
    }

    @Test
    public void intervalDownloadScreensAndRemovalGoThroughTheMenu() throws Exception {
        final Device d = device("4352");
        open(d);
        select("刷新间隔");
        ((EditText) dialog().findViewById(R.id.time)).setText("4");
        ok(dialog());
        assertNull(shadowOf(activity).getNextStartedService());
        select("刷新间隔");
        ((EditText) dialog().findViewById(R.id.time)).setText("5");
        ok(dialog());
        assertEquals(5, LitePal.where("devid=?", d.getDevid()).find(Device.class).get(0).getInterval());
        assertEquals("demo", shadowOf(activity).getNextStartedService().getStringExtra("reload"));

        Calendar today = Calendar.getInstance();
        select("下载数据");
        H5DetailsScreenTest.range(today, -1);
        assertEquals("历史数据失败|开始日期不能晚于结束日期", shown(dialog()));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        select("下载数据");
        H5DetailsScreenTest.range(yesterday, 0);
        final int n = H5DetailsScreenTest.historyRows(yesterday, 1);
        Backend.waitFor(() -> shownMessages().contains("收到数量:" + n + ",成功保存数量:" + n));
        // The only count shown is the real one.
        assertEquals(1, shownMessages().split("收到数量:").length - 1);

        Object[][] screens = {{"实时曲线", RealTimeActivity.class}, {"历史数据", HistoryDataActivity.class},
                {"报警数据", WarnDataActivity.class}, {"设定数据", SetdataActivity.class},
                {"设定周期段数", SetZqDsActivity.class}, {"设定模式", SetModeActivity.class}};
        for (Object[] c : screens) {
            select((String) c[0]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) c[1]).getName(), started.getComponent().getClassName());
            assertEquals(d.getDevid(), started.getStringExtra("devid"));
        }

        select("删除设备");
        assertEquals("终端操作提醒|确认要删除该终端[" + d.getDevname() + "]吗?", shown(dialog()));
        ok(dialog());
        assertTrue(activity.isFinishing());
        assertEquals(null, DeviceUtils.findDevice(H5MainActivity.devices, d.getDevid()));
        assertTrue(LitePal.where("devid=?", d.getDevid()).find(Device.class).isEmpty());
    }

    private static String shownMessages() {
        StringBuilder b = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog) {
                b.append(shadowOf((AlertDialog) d).getMessage()).append("|");
            }
        }
        return b.toString();
    }

    @Test
    public void theAlarmBroadcastUpdatesThePage() throws Exception {
        Device d = device("0257");
        open(d);
        assertEquals("", text(pageView(), R.id.rowW).replaceAll("[^报警]", ""));
        Device own = DeviceUtils.findDevice(DeviceUtils.loadDevices(), d.getDevid());
        DeviceUtils.parseStatusData(new JSONObject("{\"TE\":\"0\",\"HT\":\"1\",\"RS\":\"1\",\"UT\":\"2030-01-01 00:00:00\"}"), own);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.obmenex.devicemanagement.service.MsgService")
                .putExtra("device_id", d.getDevid()).putExtra("msg", "高温报警"));
        ShadowLooper.idleMainLooper();
        assertTrue(d.getCurrentDeviceStatus().isWarning());
        assertTrue(text(pageView(), R.id.rowW).contains("高温报警"));
    }
}
