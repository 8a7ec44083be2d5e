/*
 * Reads display sizes in pixels through the window manager of the given context, and uses
 * reflection for the status bar and navigation bar heights. Both reflective methods return a
 * fallback value instead of throwing when reflection fails.
 */
package com.obmenex.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 屏幕辅助类
 * 
 */
public class ScreenUtils {

    /**
     * 获取屏幕宽度
     * 
     * @param context
     * @return
     */
    @SuppressWarnings("deprecation")
    public static int getScreenWidth(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(displayMetrics);
        // getMetrics reports the size available to the app, which can leave out system decorations
        // such as a navigation bar, so it may be smaller than the physical screen.
        return displayMetrics.widthPixels;
    }

    /**
     * 获取屏幕高度
     * 
     * @param context
     * @return
     */
    @SuppressWarnings("deprecation")
    public static int getScreenHeight(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * 获取状态栏高度
     * 
     * @param context
     * @return 失败返回 -1
     */
    public static int getStatusBarHeight(Context context) {
        Class<?> c;
        Object obj;
        Field field;
        int resId;
        int statusBarHeight = -1;
        try {
            // Reads the internal dimension resource id by reflection and turns it into pixels; any
            // failure along the way leaves the result at -1.
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            resId = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return statusBarHeight;
    }

    /**
     * 获取底部导航栏高度
     * @param context
     * @return 失败返回 0
     */
    public static int getNavigationBarHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        int rHeight = 0;
        try {
            Class<?> c = Class.forName("android.view.Display");
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            method.invoke(display, displayMetrics);
            // Real height minus usable display height: a 2340-pixel panel reporting 2210 usable
            // pixels gives 130. Any reflection failure gives 0.
            rHeight =displayMetrics.heightPixels - windowManager.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            e.printStackTrace();
            rHeight =  0;
        }
        return rHeight;
    }
}
