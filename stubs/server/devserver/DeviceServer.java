// Stand-in for the device-management server and the app's update server, which cannot be had here (see the class comment).
package devserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the device-management server, which commands the field devices and cannot be had
 * here. It speaks the app's line protocol: one JSON request a line, answered by exactly one line
 * {"status":"0"|"1","msg":...,"data":...}, both ends CRLF-terminated; no pushes, no session (every
 * request names its usrid). A connection whose first line starts with "GET " is served as HTTP
 * instead: the app's update check (/update/version, /update/app.apk).
 * Users, their devices, each device's stored rows (realtime, status, config, history, in the key
 * layout of its device code) and the update info come from one data file, devices.json beside this
 * class. A row value in the form yyyy-MM-dd HH:mm:ss is its time field: it is answered as now, and
 * in history rows as the time of each step.
 */
public class DeviceServer {
    public static final String DATA_FILE = "stubs/server/devserver/devices.json";
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";
    private static final Pattern TIME_VALUE = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
    /** History rows are made every 10 minutes across the asked range, at most this many. */
    private static final long HISTORY_STEP = 10 * 60 * 1000L;
    private static final int HISTORY_MAX = 300;
    /** The msgtype suffix after the device code, and the stored row it answers with. */
    private static final String[][] ROWS = {{"R", "realtime"}, {"S", "status"}, {"C", "config"}};
    private static final String[] LIST_KEYS = {"devid", "devcode", "devname", "stationnum", "devstate"};

    private final JSONObject store;
    private final ServerSocket server;
    private final Thread acceptor;
    private final Set<Socket> open = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    private final Map<String, List<byte[]>> written = new ConcurrentHashMap<>();

    private DeviceServer(int port, String dataFile) throws IOException, JSONException {
        store = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "devserver-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts on the port (0 = a free one) with the default data file; returns once listening. */
    public static DeviceServer start(int port) throws IOException, JSONException {
        return start(port, DATA_FILE);
    }

    public static DeviceServer start(int port, String dataFile) throws IOException, JSONException {
        return new DeviceServer(port, dataFile);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket s : open) {
            close(s);
        }
    }

    /** The Modbus frames accepted by WriteData for the device, oldest first. */
    public List<byte[]> writes(String devid) {
        List<byte[]> frames = written.get(devid);
        return frames == null ? new ArrayList<byte[]>() : new ArrayList<>(frames);
    }

    /** Arguments: port (default 9000), data file (default stubs/server/devserver/devices.json). */
    public static void main(String[] args) throws Exception {
        DeviceServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 9000,
                args.length > 1 ? args[1] : DATA_FILE);
        System.out.println("Device server stand-in listening on 127.0.0.1:" + s.getPort());
        s.acceptor.join();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                open.add(s);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(s);
                    }
                }, "devserver-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            boolean first = true;
            String line;
            while ((line = readLine(in)) != null) {
                if (first && line.startsWith("GET ")) {
                    http(line, in, out);
                    break;
                }
                first = false;
                if (line.trim().isEmpty()) {
                    continue;
                }
                out.write((answer(line) + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            close(s);
        }
    }

    private void close(Socket s) {
        open.remove(s);
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    /** One line ending in CRLF, without it (a lone \n stays in the line); null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int prev = -1;
        int c;
        while ((c = in.read()) != -1) {
            if (prev == '\r' && c == '\n') {
                byte[] b = line.toByteArray();
                return new String(b, 0, b.length - 1, StandardCharsets.UTF_8);
            }
            line.write(c);
            prev = c;
        }
        return null;
    }

    private String answer(String line) {
        try {
            JSONObject req;
            try {
                req = new JSONObject(line);
            } catch (JSONException e) {
                return reply("1", "请求格式有误", null);
            }
            String type = req.optString("msgtype");
            String usrid = req.optString("usrid");
            if ("2".equals(type)) {
                return login(usrid, req.optString("pass"));
            } else if ("3".equals(type)) {
                return list(usrid);
            } else if ("HDataT".equals(type)) {
                return history(req, device(usrid, req.optString("devid")));
            } else if ("WriteData".equals(type)) {
                return write(req, device(usrid, req.optString("productid")));
            }
            JSONObject device = device(usrid, req.optString("devid"));
            for (String[] row : ROWS) {
                if (device != null && type.equals(device.getString("devcode") + row[0]) && device.has(row[1])) {
                    return reply("0", "成功", new JSONArray().put(stamped(device.getJSONObject(row[1]), new Date())));
                }
            }
            return reply("1", "数据为空", null);
        } catch (JSONException e) {
            return reply("1", "数据文件有误: " + e.getMessage(), null);
        }
    }

    private String login(String usrid, String pass) throws JSONException {
        JSONObject user = user(usrid);
        if (user == null) {
            return reply("1", "帐号有误", null);
        }
        if (!user.getString("pass").equals(pass)) {
            return reply("1", "密码不正确", null);
        }
        return reply("0", "登录成功", UUID.randomUUID().toString());
    }

    private String list(String usrid) throws JSONException {
        JSONArray list = new JSONArray();
        JSONObject user = user(usrid);
        JSONArray devices = user == null ? new JSONArray() : user.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject item = new JSONObject();
            for (String key : LIST_KEYS) {
                item.put(key, devices.getJSONObject(i).getString(key));
            }
            list.put(item);
        }
        if (list.length() == 0) {
            return reply("1", "用户信息名称有误，或设备列表为空", null);
        }
        return reply("0", "成功", list);
    }

    /** Rows every HISTORY_STEP from begintime to endtime, as Base64 of zlib-packed GB2312 JSON text. */
    private String history(JSONObject req, JSONObject device) throws JSONException {
        if (device == null || !device.getString("devcode").equals(req.optString("devcode")) || !device.has("history")) {
            return reply("1", "历史数据为空", null);
        }
        SimpleDateFormat format = new SimpleDateFormat(TIME);
        long begin;
        long end;
        try {
            begin = format.parse(req.optString("begintime")).getTime();
            end = format.parse(req.optString("endtime")).getTime();
        } catch (ParseException e) {
            return reply("1", "历史数据为空", null);
        }
        JSONArray rows = new JSONArray();
        for (long t = begin; t <= end && rows.length() < HISTORY_MAX; t += HISTORY_STEP) {
            rows.put(stamped(device.getJSONObject("history"), new Date(t)));
        }
        if (rows.length() == 0) {
            return reply("1", "历史数据为空", null);
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (DeflaterOutputStream zlib = new DeflaterOutputStream(packed)) {
            zlib.write(rows.toString().getBytes("GB2312"));
        } catch (IOException e) {
            return reply("1", "历史数据为空", null);
        }
        return reply("0", "成功", Base64.getEncoder().encodeToString(packed.toByteArray()));
    }

    /** Accepts a Modbus RTU frame whose CRC is right and whose first byte is the device's station. */
    private String write(JSONObject req, JSONObject device) throws JSONException {
        byte[] frame;
        try {
            frame = Base64.getMimeDecoder().decode(req.optString("data"));
        } catch (IllegalArgumentException e) {
            frame = new byte[0];
        }
        int n = frame.length;
        if (device == null || n < 4 || frame[0] != Byte.parseByte(device.getString("stationnum"))
                || crc(frame, n - 2) != ((frame[n - 2] & 0xFF) | (frame[n - 1] & 0xFF) << 8)) {
            return reply("1", "修改失败", null);
        }
        String devid = device.getString("devid");
        written.putIfAbsent(devid, new CopyOnWriteArrayList<byte[]>());
        written.get(devid).add(frame);
        return reply("0", "修改成功", "修改成功");
    }

    /** Modbus CRC-16: init 0xFFFF, reflected polynomial 0xA001. */
    private static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /** A copy of the row with every time field set to the given time. */
    private static JSONObject stamped(JSONObject row, Date time) throws JSONException {
        JSONObject copy = new JSONObject(row.toString());
        String now = new SimpleDateFormat(TIME).format(time);
        Iterator<String> keys = row.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (TIME_VALUE.matcher(row.optString(key)).matches()) {
                copy.put(key, now);
            }
        }
        return copy;
    }

    private JSONObject user(String usrid) throws JSONException {
        JSONArray users = store.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("usrid").equals(usrid)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject device(String usrid, String devid) throws JSONException {
        JSONObject user = user(usrid);
        JSONArray devices = user == null ? new JSONArray() : user.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("devid").equals(devid)) {
                return devices.getJSONObject(i);
            }
        }
        return null;
    }

    private static String reply(String status, String msg, Object data) {
        try {
            return new JSONObject().put("status", status).put("msg", msg)
                    .put("data", data == null ? JSONObject.NULL : data).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The update check: the latest versionCode, or the package file made from the update info. */
    private void http(String request, InputStream in, OutputStream out) throws IOException {
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            // headers are not needed
        }
        String[] parts = request.split(" ");
        String path = parts.length > 1 ? parts[1] : "";
        String status = "200 OK";
        String type = "text/plain; charset=utf-8";
        byte[] body;
        try {
            JSONObject update = store.getJSONObject("update");
            if ("/update/version".equals(path)) {
                body = String.valueOf(update.getInt("versionCode")).getBytes(StandardCharsets.UTF_8);
            } else if ("/update/app.apk".equals(path)) {
                type = "application/vnd.android.package-archive";
                ByteArrayOutputStream apk = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(apk)) {
                    zip.putNextEntry(new ZipEntry("update.txt"));
                    zip.write(("versionCode=" + update.getInt("versionCode") + "\nversionName="
                            + update.getString("versionName") + "\n" + update.optString("notes") + "\n")
                            .getBytes(StandardCharsets.UTF_8));
                }
                body = apk.toByteArray();
            } else {
                status = "404 Not Found";
                body = ("no such path: " + path).getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            status = "500 Internal Server Error";
            body = ("data file: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
