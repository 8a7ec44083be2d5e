package com.obmenex.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 软件更新: 读取更新地址上的最新版本号, 比当前版本新时下载安装包到外部存储
 */
public class DownloadTask {

    public interface DownloadListener {
        void onFinished(Boolean isSuccess, CharSequence msg);

        void onProgress(int progress);

        void onStart();
    }

    /** 更新地址: "version" 返回最新版本号, "app.apk" 返回安装包 */
    public static String UPDATE_URL = "http://127.0.0.1:9000/update/";

    private Activity activity;
    private DownloadListener listener;
    private final File file = new File(new File(Environment.getExternalStorageDirectory(), AppLog.dirName), "update.apk");

    public DownloadTask(Activity activity, DownloadListener listener) {
        attach(activity, listener);
    }

    public void attach(Activity activity, DownloadListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void checkUpdate(final int versionCode) {
        new Thread() {
            @Override
            public void run() {
                try {
                    int latest = Integer.parseInt(HttpUtils.fetchUrl(UPDATE_URL + "version").trim());
                    AppLog.log("update: current " + versionCode + ", latest " + latest);
                    if (latest > versionCode) {
                        download();
                    }
                } catch (IOException | NumberFormatException e) {
                    AppLog.logError(e);
                }
            }
        }.start();
    }

    public void retryDownload() {
        new Thread() {
            @Override
            public void run() {
                download();
            }
        }.start();
    }

    public void install() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(activity, "com.obmenex.devicemanagement.fileprovider", file),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    private void download() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
            }
        });
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(UPDATE_URL + "app.apk").openConnection();
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            try {
                InputStream in = conn.getInputStream();
                int length = conn.getContentLength();
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int total = 0;
                    int last = -1;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        total += n;
                        final int progress = length > 0 ? (int) (total * 100L / length) : 0;
                        if (progress != last) {
                            last = progress;
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onProgress(progress);
                                }
                            });
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                conn.disconnect();
            }
            finished(true, file.getPath());
        } catch (IOException e) {
            AppLog.logError(e);
            finished(false, e.toString());
        }
    }

    private void finished(final boolean isSuccess, final String msg) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                listener.onFinished(isSuccess, msg);
            }
        });
    }

    private void runOnUi(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }
}
