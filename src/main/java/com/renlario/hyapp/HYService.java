/*
 * Started, unbound Android service that only logs its lifecycle: START_STICKY asks the system to
 * recreate it after killing it, and onDestroy removes any foreground notification before the
 * framework teardown.
 */
package com.renlario.hyapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

public class HYService extends Service {
    static final String TAG = "HYService";
    public HYService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.w(TAG,"onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w(TAG,"onStartCommand flags="+flags+" startId="+startId);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.w(TAG,"onDestroy");
        stopForeground(true);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind, so the service runs only when started.
        return null;
    }
}
