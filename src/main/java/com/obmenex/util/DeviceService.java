package com.obmenex.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 设备服务器的连接：一个 SocketClient，每行一个 JSON 请求，每行一个应答
 */
public class DeviceService {
    /**
     * 设备服务器的地址和端口
     */
    public static String HOST = "127.0.0.1";
    public static int PORT = 9000;

    private static DeviceService instance;

    private volatile SocketClient client;
    /**
     * 读线程收到、还没有取走的字节
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    protected DeviceService() {
    }

    public static synchronized DeviceService getInstance() {
        if (instance == null) {
            instance = new DeviceService();
        }
        return instance;
    }

    /**
     * 关闭旧连接后重新连接 HOST:PORT
     */
    public synchronized void connect() {
        disconnect();
        client = new SocketClient();
        client.setListener(new SocketClient.DataListener() {
            @Override
            public void onData(byte[] data, int sum) {
                synchronized (pending) {
                    pending.write(data, 0, sum);
                    pending.notifyAll();
                }
            }
        });
        client.connect(HOST, PORT);
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    public String request(String json, String type) {
        return request(json, type, 100);
    }

    public String send(String json, String type, long timeout) {
        return request(json, type, timeout);
    }

    /**
     * 发送一行请求，等待一行应答
     * @param timeout 以 0.1 秒计（100 = 10 秒）
     * @return 去掉 CRLF 的应答，连接失败或超时返回 null
     */
    public synchronized String request(String json, String type, long timeout) {
        if (!isConnected()) {
            connect();
            if (!isConnected()) {
                return null;
            }
        }
        synchronized (pending) {
            pending.reset();
        }
        SocketClient c = client;
        if (c == null) {
            return null;
        }
        c.send(json, type);
        long end = System.currentTimeMillis() + timeout * 100;
        synchronized (pending) {
            while (true) {
                byte[] buf = pending.toByteArray();
                for (int i = 0; i + 1 < buf.length; i++) {
                    if (buf[i] == '\r' && buf[i + 1] == '\n') {
                        pending.reset();
                        pending.write(buf, i + 2, buf.length - i - 2);
                        return new String(buf, 0, i, StandardCharsets.UTF_8);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0 || !isConnected()) {
                    break;
                }
                try {
                    pending.wait(Math.min(left, 300));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        // A late reply would be taken for the next request's, so the connection is dropped.
        AppLog.log("DeviceService: no reply to " + type);
        disconnect();
        return null;
    }

    public void onLoggedIn() {
        AppLog.log("DeviceService: logged in");
    }

    /**
     * 不等待进行中的请求：它发现连接已关闭后返回 null
     */
    public void disconnect() {
        SocketClient c = client;
        client = null;
        if (c != null) {
            c.close();
        }
    }

    public void close() {
        disconnect();
    }
}
