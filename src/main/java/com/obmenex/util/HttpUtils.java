/*
 * Performs a blocking HTTP GET and returns the whole response body as text. fetchUrl fixes the
 * charset to UTF-8 and hands off to fetchUrlWithCharset, which owns the connection and the reader
 * and releases both in its finally block. Android does not allow this call on the main thread,
 * because it waits on the network.
 */
package com.obmenex.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    public static String fetchUrl(String url) throws IOException {
        return fetchUrlWithCharset(url, "utf-8");
    }
    /**
     * The body is decoded with the given charset.
     */
    public static String fetchUrlWithCharset(String url, String charset) throws IOException {
        BufferedReader bReader = null;
        HttpURLConnection conn = null;
        try {
            URL serverUrl = new URL(url);
            conn = (HttpURLConnection) serverUrl.openConnection();
            conn.setRequestMethod("GET");
            // Connecting and each read can wait up to 10 seconds; a timeout surfaces as an
            // IOException to the caller.
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            // For error status codes getInputStream throws an IOException, so the caller never
            // gets an error body.
            InputStream is = conn.getInputStream();

            // 从返回的输入流中读取响应信息
            bReader = new BufferedReader(new InputStreamReader(is, charset));

            StringBuffer sBuffer = new StringBuffer("");
            String line = "";
            String ls = System.getProperty("line.separator"); // 换行符
            while ((line = bReader.readLine()) != null) {
                // Every line, the last included, gets the platform line separator appended, so the
                // result ends with one even if the body did not.
                sBuffer.append(line + ls);
            }
            bReader.close();
            String page = sBuffer.toString();
            Log.i("page", page);
            AppLog.log(page + "page");

            return page;

        } finally {
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (IOException ie) {
                    Log.d("BBB", ie.toString());
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
