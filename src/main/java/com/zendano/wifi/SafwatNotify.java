package com.zendano.wifi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Objects;

/**
 * الإشعارات:
 *  • "safwat-keep"     — دائم بلا صوت (يبقي التطبيق عايش في الخلفية).
 *  • "safwat-calls"    — مكالمة واردة بنغمة رنين وملء الشاشة (IMPORTANCE_HIGH).
 *  • "safwat-messages" — رسائل نصية مع اهتزاز.
 *
 * الضغط على الإشعار يفتح MainActivity ويسلّم إليها رابط الصفحة
 * (intent-data و open_url)، فتفتح التطبيق مباشرة على الصفحة المطلوبة.
 */
public final class SafwatNotify {

    static final String CH_KEEP = "safwat-keep";
    static final String CH_CALL = "safwat-calls";
    static final String CH_MSG  = "safwat-messages";

    static final int ID_KEEP = 1101;
    static final int ID_CALL = 1102;

    private SafwatNotify() {}

    /** يُسجَّل بثلاث قنوات دفعة واحدة. */
    static void ensureChannels(Context ctx) {
        // Notification channels exist only from Android O; on older versions the builders' own
        // priority and defaults are used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;

        // خدمة الخلفية: هادئة وبلا شارة.
        NotificationChannel keep = new NotificationChannel(
                CH_KEEP, "التطبيق في الخلفية", NotificationManager.IMPORTANCE_LOW);
        keep.setDescription("يبقي الرسائل والمكالمات شغالة");
        keep.setShowBadge(false);

        // المكالمات: نغمة الرنين من موارد التطبيق + اهتزاز، وتظهر كتنبيه منبثق (heads-up).
        NotificationChannel call = new NotificationChannel(
                CH_CALL, "المكالمات", NotificationManager.IMPORTANCE_HIGH);
        call.setDescription("مكالمة واردة");
        call.enableVibration(true);
        // The pattern starts with a 0 ms delay, then alternates vibrate and pause: 400 on, 180
        // off, 400 on, 700 off, 400 on.
        call.setVibrationPattern(new long[]{0, 400, 180, 400, 700, 400});
        call.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // After a channel is first created, Android keeps its sound, vibration and importance, so
        // changes here reach only fresh installs or a new channel id.
        call.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.voice_ring),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());

        NotificationChannel msgs = new NotificationChannel(
                CH_MSG, "الرسائل", NotificationManager.IMPORTANCE_HIGH);
        msgs.enableVibration(true);

        nm.createNotificationChannel(keep);
        nm.createNotificationChannel(call);
        nm.createNotificationChannel(msgs);
    }

    /**
     * A null or empty target, or one starting with neither "http" nor "/", opens the default login
     * page. A path such as "/x" is appended to the site root, https://print.company.example.
     */
    static PendingIntent openApp(Context ctx, String target) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.setAction(Intent.ACTION_VIEW);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        String t = "https://print.company.example/login";
        if (target != null && !target.isEmpty()) {
            if (target.startsWith("http")) t = target;
            else if (target.startsWith("/")) t = "https://print.company.example" + target;
        }
        i.setData(Uri.parse(t));
        i.putExtra("open_url", t);

        // requestCode فريد لكل وجهة حتى لا يلتصق الإشعاران ببعض.
        int code = target == null ? 0 : target.hashCode();
        return PendingIntent.getActivity(ctx, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static Notification keepNotification(Context ctx) {
        return new NotificationCompat.Builder(ctx, CH_KEEP)
                .setSmallIcon(R.drawable.ic_stat_safwat)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText("شغال في الخلفية للرسائل والمكالمات")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(openApp(ctx, "/"))
                .build();
    }

    /** مكالمة واردة — بأولوية قصوى وملء الشاشة. */
    static void showCall(Context ctx, String title, String body, String url) {
        PendingIntent pi = openApp(ctx, url);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_CALL)
                .setSmallIcon(R.drawable.ic_stat_safwat)
                .setContentTitle(orFallback(title, "مكالمة واردة"))
                .setContentText(orFallback(body, "افتح التطبيق للرد"))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        try {
            NotificationManagerCompat.from(ctx).notify(ID_CALL, b.build());
        } catch (SecurityException ignored) { /* أذن الإشعارات غير ممنوح */ }
    }

    /** رسالة نصية إدارية — تنبيه عادي. معرّف الإشعار حسب الوجهة لكي لا تطمس رسالة رسالة. */
    static void showMessage(Context ctx, String title, String body, String url) {
        // The id is taken from the url, or from the title when url is null (hash 0 when both are
        // null). Example: a hashCode of -123456 gives -43456, then 43456, so the notification id is
        // 44656. Ids range from 1200 to 81199.
        int id = Objects.hashCode(url == null ? title : url) % 80000;
        if (id < 0) id = -id;
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_MSG)
                .setSmallIcon(R.drawable.ic_stat_safwat)
                .setContentTitle(orFallback(title, "رسالة جديدة"))
                .setContentText(orFallback(body, "افتح التطبيق"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(orFallback(body, "افتح التطبيق")))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(openApp(ctx, url));
        try {
            NotificationManagerCompat.from(ctx).notify(1200 + id, b.build());
        } catch (SecurityException ignored) { /* أذن الإشعارات غير ممنوح */ }
    }

    static void cancelCall(Context ctx) {
        NotificationManagerCompat.from(ctx).cancel(ID_CALL);
    }

    /**
     * For a message, kind must be the same string showMessage hashed (its url, or its title when
     * url was null). Otherwise the computed id misses. The keep notification is never cancelled
     * here.
     */
    static void cancelKind(Context ctx, String kind) {
        if (kind == null || kind.isEmpty() || "call".equals(kind)) { cancelCall(ctx); return; }
        if ("keep".equals(kind)) return;
        // This is the same mapping as showMessage, because Math.abs of the remainder equals
        // negating a negative remainder.
        int id = 1200 + Math.abs(kind.hashCode() % 80000);
        NotificationManagerCompat.from(ctx).cancel(id);
    }

    /**
     * Returns the trimmed value, so text that is only whitespace also falls back.
     */
    private static String orFallback(String v, String fallback) {
        return v == null || v.trim().isEmpty() ? fallback : v.trim();
    }
}
