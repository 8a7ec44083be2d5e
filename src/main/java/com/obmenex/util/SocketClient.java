/*
 * Keeps one TCP connection. connect opens the socket and starts a background reader that passes
 * each chunk it receives to the listener, send writes text ending in carriage return and line
 * feed, and close shuts the streams and the socket. The reader and callers share the volatile
 * connected and closed flags, and an I/O error on either side ends in close. Set the listener
 * before connecting, because chunks read while it is null are dropped.
 */
package com.obmenex.util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketClient {
    private final String TAG = "SocketConnectUtils";
    //是否连接上
    public volatile boolean connected = false;

    /**
     * Set true by close, a read error or the end of the stream; the read thread stops looping once
     * it is true.
     */
    public volatile boolean closed;

    public Socket socket = null;
    public InputStream inputStream = null;
    public OutputStream outputStream = null;

    /**
     * 连接socket服务端的IP地址
     *
     * @param ip   服务器的ip地址
     * @param port 服务器的端口号
     * @return 返回连接的实例，出现异常时返回 null
     */
    public Socket connect(String ip, int port) {
        try {
            socket = new Socket();
            socket.setKeepAlive(true);  //保持连接服务器
            // A read that waits 360000 ms (six minutes) without data throws a timeout, which the
            // reader treats as an error, so it closes the connection.
            socket.setSoTimeout(360000); //设置读取超时
            socket.setTcpNoDelay(true); //不延迟，直接发送数据
            //尝试连接服务器
            socket.connect(new InetSocketAddress(ip, port));
            if (socket != null && socket.isConnected()) {
                connected = true;
                closed = false;
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                // The flags and streams are set before the reader starts, so its loop sees closed
                // as false and gets a non-null stream.
                new ReadThread().start();

            } else {
                socket = null;
            }
        } catch (Exception | ExceptionInInitializerError | UnsatisfiedLinkError e) {
            AppLog.log("Socket:"+e);
            return null;
        }
        return socket;

    }


    public interface DataListener {
        /**
         * @param data 接收到的数据
         * @param sum  读取到的字节数
         */
        public void onData(byte[] data, int sum);
    }


    public DataListener listener = null;

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when not connected. The text gets a carriage return and line feed added and is
     * encoded with the platform default charset; a write failure closes the connection.
     */
    public void send(String data, String extra) {
        if (connected) {
            try {
                byte[] buf = (data + "\r\n").getBytes();
                if (buf.length > 0) {
                    outputStream.write(buf);
                    outputStream.flush();
                }
            } catch (IOException e) {
                AppLog.log("sendData: Socket数据发送失败：" + e.toString());
                close();
            }
        }
    }

    /**
     * 返回socket连接结果
     *
     * @return
     */
    public boolean isConnected() {
        return connected;
    }

    public synchronized void close() {
        // closed is set first so that a reader blocked in read, which closing the stream below
        // wakes with an exception, sees the flag and exits without logging an error.
        closed = true;
        if (connected) {
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
                connected = false;
                socket.close();
                socket = null;
            } catch (IOException e) {
                AppLog.logException(e);
            }
        }
    }

    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            boolean error = false;
            // close() nulls the field, so the thread keeps its own reference to the stream
            InputStream in = inputStream;
            while (!closed) {
                // A fresh buffer for each read lets the listener keep the array; only the first
                // sum bytes are valid.
                byte[] buf = new byte[1024];
                try {
                    int sum = in.read(buf);
                    // A negative count means end of stream: the server closed its side.
                    if (sum < 0) {
                        // the server closed the connection
                        error = true;
                        closed = true;
                        break;
                    }
                    if (sum > 0) {
                        if (listener != null) {
                            // onData runs on this reader thread, not the UI thread, and one chunk
                            // may hold part of a message or several messages.
                            listener.onData(buf, sum);
                        }
                    }
                    // The 300 ms pause lets more data collect in the socket buffer, so later reads
                    // return larger chunks of up to 1024 bytes.
                    sleep(300);
                } catch (IOException e) {
                    // An exception after close() was called is the expected result of closing the
                    // stream, so it is not counted as an error.
                    if (!closed) {
                        AppLog.log("run: 数据读取异常：" + e.toString());
                        error = true;
                        closed = true;
                    }
                } catch (InterruptedException e) {
                    AppLog.log("run: 数据读取异常：" + e.toString());
                    error = true;
                    closed = true;
                }
            }
            if (error) {
                Log.e(TAG, "发现错误，关闭socket");
                // Only error exits call close here; an exit caused by close() itself needs no
                // second cleanup.
                close();
            }
        }
    }
}
