package com.obmenex.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.util.Log;

import com.obmenex.devicemanagement.R;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日志、日期、语言和服务器应答的辅助方法
 */
public class AppLog {
    private static final String TAG = "AppLog";
    /**
     * 外部存储中日志文件所在的目录名
     */
    public static String dirName = "acmesoft";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
    public static void debug(String msg) { log(msg); }
    public static void logInfo(String msg) { log(msg); }
    public static void writeLog(String msg) { log(msg); }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
    public static void logError(Throwable e) { error(e); }
    public static void logException(Throwable e) { error(e); }

    /**
     * 记录日志并追加一行到外部存储 dirName 目录下的 fileName 文件；写文件失败只记入日志
     */
    public static void log(String msg, String fileName) {
        log(msg);
        try {
            File file = new File(Environment.getExternalStorageDirectory() + File.separator + dirName, fileName);
            file.getParentFile().mkdirs();
            Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            writer.write(formatNow("yyyy-MM-dd HH:mm:ss") + " " + msg + "\n");
            writer.close();
        } catch (Exception e) {
            Log.w(TAG, "log file " + fileName + ": " + e);
        }
    }
    public static void writeLog(String msg, String fileName) { log(msg, fileName); }
    public static void writeToFile(String msg, String fileName) { log(msg, fileName); }
    public static void logToFile(String msg, String fileName) { log(msg, fileName); }
    public static void writeLogToFile(String msg, String fileName) { log(msg, fileName); }
    public static void debugToFile(String msg, String fileName) { log(msg, fileName); }

    public static Date now() {
        return new Date();
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
    public static String format(Date date, String pattern) { return formatDate(date, pattern); }

    public static String formatNow(String pattern) {
        return formatDate(now(), pattern);
    }

    /**
     * @param field Calendar 的字段，如 Calendar.HOUR_OF_DAY
     */
    public static Date addTime(Date date, int amount, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }
    public static Date add(Date date, int amount, int field) { return addTime(date, amount, field); }
    public static Date addDate(Date date, int amount, int field) { return addTime(date, amount, field); }

    /**
     * 按 inPattern 解析时间，加 minutes 分钟后按 outPattern 格式化；解析失败返回 null
     */
    public static String addMinutes(String time, String inPattern, int minutes, String outPattern) {
        try {
            Date date = new SimpleDateFormat(inPattern).parse(time);
            return formatDate(addTime(date, minutes, Calendar.MINUTE), outPattern);
        } catch (Exception e) {
            error("addMinutes [" + time + "]: " + e.getMessage());
            return null;
        }
    }
    public static String shiftTime(String time, String inPattern, int minutes, String outPattern) {
        return addMinutes(time, inPattern, minutes, outPattern);
    }

    /**
     * @return end - start 的毫秒数
     */
    public static long diffMillis(Date start, Date end) {
        return end.getTime() - start.getTime();
    }

    /**
     * base 为 null 时从现在算起，加 days 天后格式化
     */
    public static String formatDayOffset(Date base, int days, String pattern) {
        return formatDate(addTime(base == null ? now() : base, days, Calendar.DAY_OF_MONTH), pattern);
    }
    public static String formatRelative(Date base, int days, String pattern) {
        return formatDayOffset(base, days, pattern);
    }

    /**
     * 返回配置为 language 语言的 Context
     */
    public static Context applyLanguage(Context base, String language) {
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(new Locale(language));
        return base.createConfigurationContext(config);
    }
    public static Context applyLocale(Context base, String language) { return applyLanguage(base, language); }
    public static Context wrapContext(Context base, String language) { return applyLanguage(base, language); }

    /**
     * 解析服务器应答 {"status":..,"msg":..,"data":..}
     * @param out 成功时追加 data，失败时追加服务器的 msg 或错误说明
     * @return status 为 "0" 时返回 true
     */
    public static boolean extractData(String reply, StringBuilder out, Context context) {
        String error = context.getString(R.string.error) + ":";
        if (reply == null) {
            out.append(error).append(context.getString(R.string.timeout));
            return false;
        }
        try {
            JSONObject obj = new JSONObject(reply);
            if ("0".equals(obj.getString("status"))) {
                out.append(String.valueOf(obj.opt("data")));
                return true;
            }
            out.append(obj.getString("msg"));
        } catch (Exception e) {
            out.append(error).append(e.getMessage());
        }
        return false;
    }
    public static boolean readResult(String reply, StringBuilder out, Context context) {
        return extractData(reply, out, context);
    }
}
