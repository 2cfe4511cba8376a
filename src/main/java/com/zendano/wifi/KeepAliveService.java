package com.zendano.wifi;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/** يبقي التطبيق شغالاً في الخلفية بإشعار دائم، ومعه ميكروفون الخلفية أثناء المكالمة. */
public class KeepAliveService extends Service {

    private static boolean mic;
    private static KeepAliveService running;

    static void start(Context ctx) {
        ContextCompat.startForegroundService(ctx, new Intent(ctx, KeepAliveService.class));
    }

    /**
     * on: runs the service with the microphone type (Android 14 refuses that type, with a crash,
     * unless RECORD_AUDIO is granted); off: a running service drops it, none is started.
     */
    static void setMic(Context ctx, boolean on) {
        mic = on;
        if (running != null) running.foreground();
        else if (on) start(ctx);
    }

    private void foreground() {
        int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
        if (mic && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        ServiceCompat.startForeground(this, SafwatNotify.ID_KEEP, SafwatNotify.keepNotification(this), type);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = this;
        foreground();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
