package com.obmenex.devicemanagement.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.obmenex.devicemanagement.Backend;
import com.obmenex.devicemanagement.H5DetailsActivity;
import com.obmenex.devicemanagement.H5MainActivity;
import com.obmenex.devicemanagement.R;
import com.obmenex.devicemanagement.bean.Device;
import com.obmenex.util.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * MsgService polling the device-server stand-in for the devices the list screen saved: alarm notification,
 * saved status and broadcast to the list screen; error notification; reload; the notification's tap target.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
    /** The name the list screen stores for device D0256A01 of user demo (from the server's list). */
    private static final String NAME = "恒温培养箱 1号（微生物实验室 203）";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);
    private ServiceController<MsgService> controller;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.login("demo");
        // the notification sound: this host has no media, so every source plays as an empty one
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Destroys the service and waits until its poll thread has ended. */
    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.destroy();
        }
        for (long end = System.currentTimeMillis() + 5000; polling() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertFalse(polling());
        Backend.stop();
    }

    private static boolean polling() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().startsWith(MsgService.class.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A device as the list screen stores it, polled every interval seconds. */
    private static Device device(String devid, String name, int interval) {
        Device device = new Device();
        device.setDevid(devid);
        device.setDevcode("0256");
        device.setDevname(name);
        device.setInterval(interval);
        assertTrue(DeviceUtils.saveDevice(device));
        return device;
    }

    private MsgService startService() {
        Intent intent = new Intent(app, MsgService.class).putExtra("username", "demo");
        controller = Robolectric.buildService(MsgService.class, intent).create().startCommand(0, 0);
        return controller.get();
    }

    private Notification waitForNotification(final String tag) throws Exception {
        Backend.waitFor(() -> notifications.getNotification(tag, 1) != null);
        return notifications.getNotification(tag, 1);
    }

    @Test
    public void alarmFlagNotifiesSavesAndShowsDialogOnListScreen() throws Exception {
        Device device = device("D0256A01", NAME, 1);
        H5MainActivity.devices.clear();
        H5MainActivity.devices.add(device);
        Robolectric.buildActivity(H5MainActivity.class).setup();
        MsgService service = startService();

        Notification n = waitForNotification(NAME);
        String title = service.getString(R.string.found_warn, NAME + "[0256]");
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("高温报警", n.extras.getString(Notification.EXTRA_TEXT).trim());
        assertEquals("chat", n.getChannelId());
        assertEquals(1, notifications.size());
        assertEquals("1", DeviceUtils.findLatestDeviceStatus(String.valueOf(device.getId())).getHT());

        // the screen is woken, and the broadcast makes the list screen show the alarm
        Backend.waitFor(() -> ShadowPowerManager.getLatestWakeLock() != null && ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("高温报警"));
    }

    @Test
    public void failedStatusReplyGivesErrorNotification() throws Exception {
        device("D9999X99", "Unknown", 1);
        MsgService service = startService();

        Notification n = waitForNotification("Unknown");
        assertEquals(service.getString(R.string.error) + "[0256]", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("数据为空", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void reloadPicksUpListAndIntervalAndNotificationOpensDetails() throws Exception {
        Device known = device("D0256A01", NAME, 1);
        startService();
        // before the first poll (1 s): the list screen changes the list and the interval, then reloads
        known.setInterval(30);
        DeviceUtils.saveDevice(known);
        device("D9999X99", "Unknown", 1);
        controller.withIntent(new Intent(app, MsgService.class).putExtra("reload", "demo")).startCommand(0, 1);

        Notification first = waitForNotification(NAME);
        waitForNotification("Unknown");
        manager.cancelAll();
        // the next second polls the added device again but not the one whose interval became 30
        waitForNotification("Unknown");
        assertNull(notifications.getNotification(NAME, 1));

        first.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(H5DetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("D0256A01", opened.getStringExtra("device_id"));
    }
}
