package com.obmenex.util;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import devserver.DeviceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * DeviceService and TempSocket against the device-server stand-in, with the requests the app sends.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {
    private DeviceServer server;

    @Before
    public void setUp() throws Exception {
        server = DeviceServer.start(0);
        DeviceService.HOST = "127.0.0.1";
        DeviceService.PORT = server.getPort();
    }

    @After
    public void tearDown() {
        DeviceService.getInstance().disconnect();
        server.stop();
    }

    private static String login(String user, String pass) {
        // as H5LoginActivity.performLogin builds it
        return "{\"msgtype\":\"2\",\"usrid\":" + JSONObject.quote(user) + ",\"pass\":" + JSONObject.quote(pass) + "}";
    }

    @Test
    public void logsInAndListsDevices() throws Exception {
        DeviceService service = DeviceService.getInstance();
        service.connect();
        assertTrue(service.isConnected());

        JSONObject ok = new JSONObject(service.request(login("demo", "1234"), "login"));
        assertEquals("0", ok.getString("status"));
        assertFalse(ok.getString("data").isEmpty());
        JSONObject wrong = new JSONObject(service.request(login("demo", "4321"), "login"));
        assertEquals("1", wrong.getString("status"));
        assertEquals("密码不正确", wrong.getString("msg"));

        // the list comes in several 1 KB reads of the read thread
        String list = service.send("{\"msgtype\":\"3\",\"usrid\":\"demo\",\"au\":\"\"}", "list", 100);
        assertTrue(list.getBytes(StandardCharsets.UTF_8).length > 1024);
        JSONArray devices = new JSONObject(list).getJSONArray("data");
        assertEquals(12, devices.length());
        assertEquals("0256", devices.getJSONObject(0).getString("devcode"));
    }

    @Test
    public void reconnectsOnTheNextRequestAfterTheServerClosed() throws Exception {
        DeviceService service = DeviceService.getInstance();
        try (ServerSocket plain = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            DeviceService.PORT = plain.getLocalPort();
            service.connect();
            plain.accept().close();
            for (int i = 0; i < 50 && service.isConnected(); i++) {
                Thread.sleep(100);
            }
            assertFalse(service.isConnected());
        }
        DeviceService.PORT = server.getPort();
        assertEquals("0", new JSONObject(service.request(login("demo", "1234"), "login")).getString("status"));
    }

    @Test
    public void tempSocketDownloadsHistoryOnItsOwnConnection() throws Exception {
        TempSocket socket = new TempSocket();
        String reply = socket.send("{\"msgtype\":\"HDataT\",\"devcode\":\"0256\",\"usrid\":\"demo\",\"devid\":\"D0256A01\","
                + "\"begintime\":\"2026-08-01 00:00:00\",\"endtime\":\"2026-08-01 23:59:59\"}", "zip", 1000);
        socket.close();
        assertFalse(DeviceService.getInstance().isConnected());

        // unpacked as BaseActivity does: Base64, zlib, GB2312 JSON array, 10-minute steps
        byte[] text = ZipUtils.decompress(Base64.decode(new JSONObject(reply).getString("data"), Base64.DEFAULT));
        JSONArray rows = new JSONArray(new String(text, "gb2312"));
        assertEquals(144, rows.length());
        assertEquals("2026-08-01 23:50:00", rows.getJSONObject(143).getString("C1"));
    }
}
