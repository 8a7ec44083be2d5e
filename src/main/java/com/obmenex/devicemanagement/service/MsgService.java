package com.obmenex.devicemanagement.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.obmenex.devicemanagement.App;
import com.obmenex.devicemanagement.H5DetailsActivity;
import com.obmenex.devicemanagement.R;
import com.obmenex.devicemanagement.bean.Device;
import com.obmenex.util.AppLog;
import com.obmenex.util.DataFetcher;
import com.obmenex.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgService extends Service {
    DataFetcher fetcher;
    private SharedPreferences prefs;
    private boolean idle = false;
    List<Device> devices = new ArrayList<>();
    String username = null;
    boolean stopped = false;

    public static void playAlarm(Context context) {
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(context, alert);
        r.play();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(String id, boolean vibrate, boolean sound, String name, int importance) {
        NotificationChannel notificationChannel = new NotificationChannel(id, name, importance);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationChannel.enableVibration(vibrate);
        if(!sound) {
            notificationChannel.setSound(null, null);
        }
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Posts a notification that opens the detail page for the given device; it also plays the
     * default notification sound itself.
     */
    public Notification showNotification(String title, String msg, Device device) {
        playAlarm(getApplicationContext());
        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent resultIntent = new Intent(this, H5DetailsActivity.class);
        resultIntent.putExtra("device_id", device.getDevid());
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The request code is per device, so FLAG_CANCEL_CURRENT replaces only the pending intent
        // of that device's earlier notification.
        PendingIntent pending =
                PendingIntent.getActivity(this, device.getDevid().hashCode(), resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification = new NotificationCompat.Builder(this, "chat")
                .setContentTitle(title)
                .setContentText(msg)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.fade_red)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.fade_red))
                .setAutoCancel(true)
                .setContentIntent(pending)
                .setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE)
                .setVibrate(new long[]{0, 100, 1000})
                .setOnlyAlertOnce(true)
                .build();
        // The tag is the device name with a fixed id of 1, so a later alert for the same name
        // replaces the earlier one.
        notificationManager.notify(device.getDevname(), 1, notification);
        return notification;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped so resources resolve in the app's chosen language.
        super.attachBaseContext(AppLog.wrapContext(newBase, App.language));
        Log.e("MsgService", "MsgService attachBaseContext: " + App.language);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new MsgBinder();
    }

    @Override
    public void onCreate() {
        AppLog.log("MsgService created.");
        super.onCreate();
        fetcher = new DataFetcher();
        // The device list starts from the saved devices and is replaced wholesale when a start
        // command carries "reload".
        devices.addAll(DeviceUtils.loadDevices());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The account is used for polling only if the password was remembered; otherwise polling
        // waits for a start command that supplies a username.
        if (prefs.getBoolean("remember_pass", false)) {
            username = prefs.getString("account", "");
        }
        // Notification channels exist only from API 26, and notifications posted there with the
        // "chat" id need that channel to exist first.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel("chat", true, true, "chat", NotificationManager.IMPORTANCE_HIGH);
            createChannel("subscribe", true, false, "subscribe", NotificationManager.IMPORTANCE_DEFAULT);
        }

        // This polling thread runs once per second until stopped is set, and nothing is polled
        // while no username is known.
        new Thread(new Runnable() {
            @Override
            public void run() {
                long tick = 0;
                boolean bWarnFound = false;
                while (!stopped) {
                    try {
                        Thread.sleep(1000);
                        if (username != null) {
                            for (Device device : devices) {
                                // A device is polled only on ticks that are a multiple of its
                                // interval, so an interval of 5 means once every 5 seconds; an
                                // interval of 0 would throw ArithmeticException, which this catch
                                // does not handle.
                                if(tick % device.getInterval() != 0) {
                                    continue;
                                }
                                if (!fetcher.isConnected()) {
                                    fetcher.connect();
                                }
                                // The message type is the device code with "S" appended, so a code
                                // "AB" sends "ABS"; values are joined into the JSON text as they
                                // are, without escaping.
                                final String msg = fetcher.request("{\"msgtype\":\"" + device.getDevcode() + "S" + "\",\"usrid\":\"" + username + "\",\"devid\":\"" + device.getDevid() + "\"}", "获取报警数据", 100);
                                StringBuilder resultText = new StringBuilder();
                                // readResult fills resultText with either the error text or, on
                                // success, the payload, so the same builder is read on both
                                // branches.
                                if(!AppLog.readResult(msg, resultText, MsgService.this)) {
                                    showNotification(getString(R.string.error) + "[" + device.getDevcode() + "]", resultText.toString(), device);
                                    bWarnFound = true;
                                } else {
                                    String result = resultText.toString();
                                    // A payload of one character or less, or the literal text
                                    // "null", counts as having no data, so neither a notification
                                    // nor a broadcast follows.
                                    if (result != null && result.length() > 1 && !"null".equals(result)) {
                                        JSONArray array = null;
                                        try {
                                            // A parse failure leaves array null, which falls
                                            // through to the empty-data notification below rather
                                            // than skipping the device.
                                            array = new JSONArray(result);
                                        } catch (Exception e) {
                                            Log.e("MsgService", " 转换 JSONArray 错误: " + e.getMessage());
                                        }
                                        if (array != null && array.length() > 0) {
                                            long validCount = 0;
                                            for (int i = 0, n = array.length(); i < n; i++) {
                                                try {
                                                    JSONObject jsObject = array.getJSONObject(i);
                                                    // Entries that parseStatusData rejects are skipped
                                                    // and do not count towards validCount.
                                                    if(!DeviceUtils.parseStatusData(jsObject, device)) {
                                                        continue;
                                                    }
                                                    validCount++;
                                                    // A notification is raised for each parsed entry
                                                    // that leaves the device in a warning state, so
                                                    // several entries can give several alerts.
                                                    if(device.getCurrentDeviceStatus() != null && device.getCurrentDeviceStatus().isWarning()) {
                                                        showNotification(MsgService.this.getString(R.string.found_warn, device.getDevname() + "[" + device.getDevcode() + "]"), device.getCurrentDeviceStatus().getSimpleWarning(), device);
                                                        bWarnFound = true;
                                                    }
                                                } catch (Exception e) {
                                                    Log.e("MsgService", "保存错误: "+e.getMessage());
                                                }
                                            }
                                            // The broadcast goes out only when at least one entry
                                            // was parsed, carrying the warning text only if the
                                            // last parsed status is a warning.
                                            if (validCount > 0) {
                                                Intent intent = new Intent();
                                                intent.putExtra("device_id", device.getDevid());
                                                intent.setAction("com.obmenex.devicemanagement.service.MsgService");
                                                if(device.getCurrentDeviceStatus() != null && device.getCurrentDeviceStatus().isWarning()) {
                                                    intent.putExtra("msg", device.getCurrentDeviceStatus().getSimpleWarning());
                                                }
                                                sendBroadcast(intent);
                                            }
                                        } else {
                                            showNotification(getString(R.string.error), getString(R.string.is_null, device.getDevname() + "[" + device.getDevcode() + "]") + getString(R.string.display_warndata), device);
                                            bWarnFound = true;
                                        }
                                    }
                                }
                                // The wake lock is taken and released at once, after each device,
                                // to turn the screen on briefly; the flag is then cleared so the
                                // next device starts fresh.
                                if (bWarnFound) {
                                    WakeLockHelper wakeLockHelper = new WakeLockHelper(MsgService.this);
                                    wakeLockHelper.acquireWakeLock();
                                    wakeLockHelper.releaseWakeLock();
                                    bWarnFound = false;
                                }
                            }
                        }
                        tick++;
                        // The tick counter wraps after 86400 seconds so it stays small; after the
                        // wrap, tick 0 is a multiple of every interval, so all devices are polled
                        // together.
                        if(tick > 24 * 3600) {
                            tick = 0;                         //24小时以上的话，从0开始
                        }
                    } catch (InterruptedException e) {
                        AppLog.log("MsgService 发现错误:" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        // Binding to PairServiceB pairs the two services, each of which rebinds when the other
        // disconnects.
        bindService(new Intent(this, PairServiceB.class), connection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        // Rebinding with the same connection object means the other service is created again
        // through BIND_AUTO_CREATE.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // PairServiceB 断开连接时重新绑定
            MsgService.this.bindService(new Intent(MsgService.this, PairServiceB.class), MsgService.this.connection, Context.BIND_AUTO_CREATE);

            Log.d("MsgService", "MsgService onServiceDisconnected");
        }
    };

    @Override
    public void onDestroy() {
        stopped = true;
        if(fetcher != null) {
            fetcher.disconnect();
        }
        // A start request is sent while this service is being destroyed, so it is created again
        // afterwards.
        Intent service = new Intent(this, MsgService.class);
        this.startService(service);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && intent.getExtras() != null){
            // Only non-null extras replace state: a missing "username" keeps the current one, and
            // any non-null "reload" value triggers a reload.
            String account = intent.getExtras().getString("username");
            if(account != null) {
                username = account;
            }
            String needReload = intent.getExtras().getString("reload");
            if(needReload != null) {
                devices.clear();
                devices.addAll(DeviceUtils.loadDevices());
            }
        }

        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent, which the check above allows for.
        return START_STICKY;
    }
}
