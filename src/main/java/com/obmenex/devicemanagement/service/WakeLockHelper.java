package com.obmenex.devicemanagement.service;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * Each instance holds at most one wake lock, created on the first acquire call.
 */
public class WakeLockHelper {
    private PowerManager.WakeLock wakeLock;
    private Context context;
    public static String tag = "MsgWakeLock";


    public WakeLockHelper(Context context) {
        this.context = context;
    }

    public void acquireWakeLock() {
        // A second acquire on the same instance does nothing, so acquire and release must be
        // paired per instance.
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm
                    .newWakeLock(
                            PowerManager.ACQUIRE_CAUSES_WAKEUP
                                    | PowerManager.ON_AFTER_RELEASE
                                    | PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                            "EXAMPLE.WAKE");
            if (null != wakeLock) {
                wakeLock.acquire();
                Log.e(tag, "get powermanager wakelock!");
            }
        }
    }

    public void releaseWakeLock() {
        if (null != wakeLock) {
            wakeLock.release();
            Log.e(tag, "release powermanager wakelock!");
        }
    }

}
