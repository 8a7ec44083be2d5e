/*
 * Sets up the application process: it initializes the LitePal database, then loads the saved
 * "lang" value from the private "APP" preferences into the shared static language field.
 */
package com.obmenex.devicemanagement;

import android.app.Application;
import android.content.SharedPreferences;

import org.litepal.LitePal;

/**
 * @Description: 应用程序
 */
public class App extends Application {

    public static String language = "zh"; // 当前语言

    @Override
    public void onCreate() {
        super.onCreate();

        // 初始化数据库
        LitePal.initialize(this);

        SharedPreferences settings = getSharedPreferences("APP", MODE_PRIVATE);
        language = settings.getString("lang", language);
    }
}
