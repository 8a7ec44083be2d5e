package com.obmenex.devicemanagement;

import com.obmenex.devicemanagement.bean.Device;
import com.obmenex.util.DeviceService;
import com.obmenex.util.DeviceUtils;
import com.obmenex.util.DownloadTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import devserver.DeviceServer;

/**
 * The screens' tests' side of the device server: a fresh stand-in per test, the app's settings pointed at it,
 * the session a login leaves, and waiting for the app's background requests.
 */
public final class Backend {
    public static DeviceServer server;

    private Backend() {
    }

    public static DeviceServer start() throws Exception {
        server = DeviceServer.start(0);
        DeviceService.HOST = "127.0.0.1";
        DeviceService.PORT = server.getPort();
        DownloadTask.UPDATE_URL = "http://127.0.0.1:" + server.getPort() + "/update/";
        return server;
    }

    public static void stop() {
        DeviceService.getInstance().disconnect();
        server.stop();
        UserSession.getInstance().clear();
    }

    /** The session that a successful login leaves (H5LoginActivity.LoginTask). */
    public static void login(String user) {
        UserSession.getInstance().setUserId(user);
        UserSession.getInstance().setLoggedIn(true);
    }

    /**
     * The user logged in, with the device list as H5MainActivity leaves it after its list reply: every
     * listed device saved in the database and in H5MainActivity.devices, in the server's order.
     */
    public static void listDevices(String user) throws Exception {
        login(user);
        H5MainActivity.devices.clear();
        JSONArray list = new JSONObject(DeviceService.getInstance().request(
                "{\"msgtype\":\"3\",\"usrid\":\"" + user + "\",\"au\":\"\"}", "list")).getJSONArray("data");
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            Device device = new Device();
            device.setDevid(json.getString("devid"));
            device.setDevcode(json.getString("devcode"));
            device.setDevname(json.getString("devname"));
            device.setStationnum(json.getString("stationnum"));
            device.setDevstate(json.getString("devstate"));
            DeviceUtils.saveDevice(device);
            H5MainActivity.devices.add(device);
        }
    }

    /** Runs the main looper until the condition holds (background requests post their results there). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
