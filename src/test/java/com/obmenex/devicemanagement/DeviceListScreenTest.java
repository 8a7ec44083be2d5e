package com.obmenex.devicemanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;

import com.obmenex.devicemanagement.bean.Device;
import com.obmenex.util.DeviceUtils;
import com.obmenex.util.DownloadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The device list screen and its page's mylist bridge: list, groups and buttons. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListScreenTest {

    @Before
    public void setUp() throws Exception {
        App.language = "zh";
        Backend.start();
        Backend.login("demo");
        H5MainActivity.devices.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // an update task from an earlier start: the login screen only re-attaches it
        ReflectionHelpers.setStaticField(H5LoginActivity.class, "downloader", new DownloadTask(null, null));
    }

    @After
    public void tearDown() {
        Backend.stop();
        App.language = "zh";
    }

    private static H5MainActivity open() throws Exception {
        H5MainActivity a = Robolectric.setupActivity(H5MainActivity.class);
        Backend.waitFor(() -> H5MainActivity.devices.size() == 12);
        return a;
    }

    private static WebView web(H5MainActivity a) {
        return (WebView) a.findViewById(R.id.webView);
    }

    private static AlertDialog click(String button, H5MainActivity a) {
        a.clickButton(button);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String started(H5MainActivity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void listIsFetchedSavedRenderedAndRefreshed() throws Exception {
        Device gone = new Device();
        gone.setDevid("D9999Z99");
        DeviceUtils.saveDevice(gone);
        H5MainActivity a = open();
        assertEquals(12, DeviceUtils.loadDevices().size());
        assertNull(DeviceUtils.findDevice(DeviceUtils.loadDevices(), "D9999Z99"));

        String html = a.getListContent();
        assertTrue(html.contains(">" + a.getString(R.string.default_group) + "</a>"));
        assertTrue(html.contains("<h2>生化培养箱 2号（微生物实验室 203）</h2><h3><span>设备代码：<i>0257</i></span>"
                + "<span>站号：<i>2</i></span></h3><strong class=\"normal\">正常</strong>"));
        assertTrue(html.contains("<i>0256</i></span><span>站号：<i>1</i></span></h3><strong class=\"abnormal\">错误</strong>"));

        H5MainActivity.devices.clear();
        assertEquals("", a.refreshData());
        Backend.waitFor(() -> H5MainActivity.devices.size() == 12);
        assertEquals("javascript:callJS('')", shadowOf(web(a)).getLastLoadedUrl()); // the page re-reads the list
        assertFalse(web(a).getSettings().getAllowUniversalAccessFromFileURLs());

        assertEquals("", a.clickDevice("D0257A02"));
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(H5DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("D0257A02", details.getStringExtra("device_id"));
    }

    @Test
    public void emptyListShowsItsDialog() throws Exception {
        Backend.login("guest");
        H5MainActivity a = Robolectric.setupActivity(H5MainActivity.class);
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.failed, a.getString(R.string.read_list)), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("设备列表为空"));
        assertTrue(H5MainActivity.devices.isEmpty());
    }

    @Test
    public void groupsAreAddedFilledAndCleared() throws Exception {
        H5MainActivity a = open();
        assertEquals(a.getString(R.string.move_device_info2), shadowOf(click("b6", a)).getMessage().toString());

        AlertDialog add = click("b5", a);
        press(add, DialogInterface.BUTTON_POSITIVE);
        assertTrue(DeviceUtils.loadDeviceGroups().isEmpty());
        add = click("b5", a);
        ((EditText) add.findViewById(R.id.time)).setText("实验室");
        press(add, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, DeviceUtils.loadDeviceGroups().size());
        long groupId = DeviceUtils.loadDeviceGroups().get(0).getId();

        assertEquals(a.getString(R.string.move_device_info1), shadowOf(click("b6", a)).getMessage().toString());
        Device device = DeviceUtils.findDevice(H5MainActivity.devices, "D0257A02");
        shadowOf(web(a)).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                "file:///android_asset/obmenex/images/icon_0257.png?id=" + device.getId()));
        shadowOf(web(a)).getOnLongClickListener().onLongClick(web(a)); // long press on the device's image
        assertEquals("javascript:selectJS('" + device.getId() + "')", shadowOf(web(a)).getLastLoadedUrl());
        press(click("b6", a), DialogInterface.BUTTON_POSITIVE);
        assertEquals(groupId, DeviceUtils.findDevice(DeviceUtils.loadDevices(), "D0257A02").getGroupId());
        assertTrue(a.getListContent().contains(">实验室</a><div class=\"mui-collapse-content\">"
                + "<ul flag2=1 class=\"equipment_detail\" id='child" + groupId + "'><li flag1=1 id='li_" + device.getId() + "'"));

        press(click("b4", a), DialogInterface.BUTTON_POSITIVE);
        assertTrue(DeviceUtils.loadDeviceGroups().isEmpty());
        assertEquals(-1, DeviceUtils.findDevice(DeviceUtils.loadDevices(), "D0257A02").getGroupId());
    }

    @Test
    public void buttonsAboutSettingsPagesLanguageAndLogout() throws Exception {
        H5MainActivity a = open();
        // as from the page, on the bridge's own thread
        Thread bridge = new Thread(() -> a.clickButton("b2"));
        bridge.start();
        bridge.join();
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.app_name) + "1.00", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        a.clickButton("b1");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.obmenex.devicemanagement", started(a));
        a.clickButton("b9");
        assertEquals(Intent.ACTION_VIEW + " http://old.devicevendor.example/my/xy.htm", started(a));
        a.clickButton("b10");
        assertEquals(Intent.ACTION_VIEW + " http://old.devicevendor.example/my/ys.htm", started(a));

        a.clickButton("b8");
        assertEquals("en", a.getSharedPreferences("APP", 0).getString("lang", null));
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(H5LoginActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(a.isFinishing());
        H5LoginActivity login = Robolectric.buildActivity(H5LoginActivity.class, restart).setup().get();
        assertEquals("Device Management V", login.getString(R.string.app_name));
        Intent forward = shadowOf(login).getNextStartedActivity(); // still logged in: on to the list
        assertEquals(H5MainActivity.class.getName(), forward.getComponent().getClassName());
        H5MainActivity list = Robolectric.buildActivity(H5MainActivity.class, forward).setup().get();

        list.clickButton("b3");
        assertFalse(UserSession.getInstance().isLoggedIn());
        assertTrue(list.isFinishing());
        assertEquals(H5LoginActivity.class.getName(), started(list));
    }
}
