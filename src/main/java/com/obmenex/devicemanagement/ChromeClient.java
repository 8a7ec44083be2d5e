package com.obmenex.devicemanagement;

import android.app.Activity;
import android.webkit.WebChromeClient;

/**
 * 页面的 WebChromeClient, JS 对话框与控制台用默认处理
 */
public class ChromeClient extends WebChromeClient {
    public ChromeClient(Activity activity) {
    }
}
