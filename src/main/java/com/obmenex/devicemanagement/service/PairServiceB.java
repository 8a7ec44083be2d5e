package com.obmenex.devicemanagement.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Process;
import android.support.annotation.Nullable;
import android.util.Log;

/**
 * Partner service that keeps a binding to MsgService and rebinds it on disconnect, so each service
 * holds the other alive.
 */
public class PairServiceB extends Service {


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new MsgBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // BIND_AUTO_CREATE makes this binding create MsgService if it is not running.
        bindService(new Intent(this, MsgService.class), connection, Context.BIND_AUTO_CREATE);
        Log.d("MsgService", "PairServiceB onCreate");
    }

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // MsgService 断开连接时重新绑定
            PairServiceB.this.bindService(new Intent(PairServiceB.this, MsgService.class), PairServiceB.this.connection, Context.BIND_AUTO_CREATE);

            Log.d("MsgService", "PairServiceB onServiceDisconnected");
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("MsgService", " onStartCommand.  id:" + Thread.currentThread().getId() + ":" + Process.myPid());
        // START_STICKY has the system recreate this service after it is killed.
        return START_STICKY;
    }
}
