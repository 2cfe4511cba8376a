package com.zendano.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.PowerManager;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

/**
 * الجسر من صفحة الويب إلى ميزات الهاتف الأصلية:
 *   • بقاء التطبيق شغالاً في الخلفية (KeepAliveService).
 *   • ضبط مسار الصوت — تشغيل/إيقاف مكبّر الصوت.
 *   • إبقاء الشاشة/المعالج صاحيين أثناء المكالمة (wake-lock).
 *   • الإشعارات: مكالمة واردة، رسالة عادية.
 */
public class SafwatPhone {

    private final Context app;
    private final AudioManager audio;
    private PowerManager.WakeLock wakeLock;
    private WeakReference<Activity> activityRef = new WeakReference<>(null);

    public SafwatPhone(Context appContext) {
        // The application context is kept so this bridge does not hold an Activity. The Activity
        // is reached only through the weak reference.
        this.app = appContext.getApplicationContext();
        this.audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    void setActivity(Activity a) { this.activityRef = new WeakReference<>(a); }

    @JavascriptInterface
    public boolean isNativeApp() { return true; }

    @JavascriptInterface
    public void startBackground() {
        KeepAliveService.start(app);
    }

    /** رمز FCM المحفوظ، أو نص فارغ إن لم يوجد. */
    @JavascriptInterface
    public String getPushToken() {
        return app.getSharedPreferences("safwat", Context.MODE_PRIVATE).getString("fcm_token", "");
    }

    @JavascriptInterface
    public void setSpeakerphoneOn(boolean on) { runOnUi(() -> applySpeaker(on)); }

    /**
     * The communication mode is set first so the speaker switch applies to call audio. release()
     * restores MODE_NORMAL.
     */
    void applySpeaker(boolean on) {
        if (audio == null) return;
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audio.setSpeakerphoneOn(on);
        if (!on) audio.setSpeakerphoneOn(false); // السماعة الأذنية
    }

    /**
     * إبقاء الهاتف صاحياً أثناء المكالمة: يفعّل ميكروفون الخلفية ويبقي الشاشة مضاءة
     * ويطلب wake-lock جزئياً؛ وعند الإيقاف يلغي ذلك كله.
     */
    @JavascriptInterface
    public void keepAwake(boolean on) {
        // The background microphone is switched immediately, while the window flag and wake lock
        // wait for the main thread.
        KeepAliveService.setMic(app, on);
        runOnUi(() -> {
            Activity a = activityRef.get();
            if (on) {
                if (a != null) a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (wakeLock == null) {
                    PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
                    if (pm != null) wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "safwat:call");
                    // Because the lock is not reference counted, one release() frees it however
                    // often keepAwake(true) ran.
                    if (wakeLock != null) wakeLock.setReferenceCounted(false);
                }
                // The timeout is 4 × 60 × 60 × 1000 = 14,400,000 ms, so the lock lapses even if
                // keepAwake(false) never comes. The isHeld check skips acquiring again while the
                // lock is already held.
                if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire(4 * 60 * 60 * 1000L); // 4 ساعات سقف
            } else {
                if (a != null) a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            }
        });
    }

    /** يعرض إشعار مكالمة واردة ثم يجلب التطبيق للمقدمة. */
    @JavascriptInterface
    public void notifyCall(String title, String body, String url) {
        SafwatNotify.showCall(app, title, body, url);
        bringToFront();
    }

    @JavascriptInterface
    public void notifyMessage(String title, String body, String url) {
        SafwatNotify.showMessage(app, title, body, url);
    }

    /** إلغاء إشعار المكالمة أو إشعار رسالة حسب النوع. */
    @JavascriptInterface
    public void clearNotify(String kind) {
        SafwatNotify.cancelKind(app, kind);
    }

    /** جلب التطبيق للمقدمة. */
    @JavascriptInterface
    public void bringToFront() {
        Intent i = new Intent(app, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Failures are ignored so the page's call never throws.
        try { app.startActivity(i); } catch (Exception ignore) {}
    }

    /** يوقف مكبّر الصوت ويعيد وضع الصوت العادي ويطلق wake-lock ويوقف ميكروفون الخلفية. */
    void release() {
        if (audio != null) {
            audio.setSpeakerphoneOn(false);
            audio.setMode(AudioManager.MODE_NORMAL);
        }
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        KeepAliveService.setMic(app, false);
    }

    private void runOnUi(Runnable r) {
        Activity a = activityRef.get();
        // Without a live Activity, the task is posted to the main looper instead.
        if (a != null) a.runOnUiThread(r);
        else new Handler(app.getMainLooper()).post(r);
    }
}
