package com.zendano.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** Each job as the app runs it: MainActivity launched, the page's calls made on the bridge it attached. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    static final String LOGIN = "https://print.company.example/login";

    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    final AudioManager audio = app.getSystemService(AudioManager.class);
    ActivityController<MainActivity> controller;

    SafwatPhone launch(Intent intent) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO); // the user allows the ask at start
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return (SafwatPhone) shadowOf(web()).getJavascriptInterface("SafwatPhone");
    }

    SafwatPhone launch() { return launch(new Intent(app, MainActivity.class)); }

    WebView web() {
        return (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The service as Android starts it from the intent the app sent. */
    ServiceController<KeepAliveService> startedService() {
        Intent sent = shadowOf(app).getNextStartedService();
        assertNotNull(sent);
        return Robolectric.buildService(KeepAliveService.class, sent).create().startCommand(0, 1);
    }

    int serviceType(ServiceController<KeepAliveService> s) {
        return s.get().getForegroundServiceType();
    }

    @Test
    public void start() {
        SafwatPhone phone = launch();
        assertNotNull(nm.getNotificationChannel(SafwatNotify.CH_KEEP));
        assertNotNull(nm.getNotificationChannel(SafwatNotify.CH_CALL));
        assertNotNull(nm.getNotificationChannel(SafwatNotify.CH_MSG));
        assertTrue(web().getSettings().getJavaScriptEnabled());
        assertEquals(LOGIN, shadowOf(web()).getLastLoadedUrl());
        assertTrue(phone.isNativeApp());
    }

    @Test
    public void openFromNotification() {
        launch(shadowOf(SafwatNotify.openApp(app, "/inbox")).getSavedIntent());
        assertEquals("https://print.company.example/inbox", shadowOf(web()).getLastLoadedUrl());

        controller.newIntent(shadowOf(SafwatNotify.openApp(app, "https://print.company.example/call/7")).getSavedIntent());
        assertEquals("https://print.company.example/call/7", shadowOf(web()).getLastLoadedUrl());
        // bringToFront's intent names no page: the page stays.
        controller.newIntent(new Intent(app, MainActivity.class));
        assertEquals("https://print.company.example/call/7", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void startBackground() {
        launch().startBackground();
        ServiceController<KeepAliveService> s = startedService();
        assertEquals(SafwatNotify.ID_KEEP, shadowOf(s.get()).getLastForegroundNotificationId());
        assertEquals(SafwatNotify.CH_KEEP, shadowOf(s.get()).getLastForegroundNotification().getChannelId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, serviceType(s));
        s.destroy();
    }

    @Test
    public void notifyCall() {
        launch().notifyCall("Ali", "calling", "/call/1");
        Notification n = shadowOf(nm).getNotification(SafwatNotify.ID_CALL);
        assertEquals(SafwatNotify.CH_CALL, n.getChannelId());
        assertNotNull(n.fullScreenIntent);
        assertEquals("Ali", n.extras.getString(Notification.EXTRA_TITLE));
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
    }

    @Test
    public void notifyMessage() {
        SafwatPhone phone = launch();
        phone.notifyMessage("a", "one", "/m/1");
        phone.notifyMessage("b", "two", "/m/2");
        Notification n = shadowOf(nm).getNotification(1200 + Math.abs("/m/1".hashCode() % 80000));
        assertEquals(SafwatNotify.CH_MSG, n.getChannelId());
        assertEquals("one", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(shadowOf(nm).getNotification(1200 + Math.abs("/m/2".hashCode() % 80000)));
        phone.notifyMessage(null, "three", null);
        assertEquals("three", shadowOf(nm).getNotification(1200).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void clearNotify() {
        SafwatPhone phone = launch();
        phone.notifyCall("Ali", "calling", null);
        phone.notifyMessage("a", "one", "/m/1");
        phone.clearNotify("keep");
        assertEquals(2, shadowOf(nm).size());
        phone.clearNotify("/m/1");
        assertEquals(1, shadowOf(nm).size());
        phone.clearNotify(null);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void speaker() {
        SafwatPhone phone = launch();
        phone.setSpeakerphoneOn(true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        phone.setSpeakerphoneOn(false);
        assertFalse(audio.isSpeakerphoneOn());
    }

    @Test
    public void keepAwake() {
        SafwatPhone phone = launch();
        phone.keepAwake(true);
        ServiceController<KeepAliveService> s = startedService();
        assertTrue((serviceType(s) & ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) != 0);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue((controller.get().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        phone.keepAwake(false);
        assertEquals(0, serviceType(s) & ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, controller.get().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Android 14 refuses the microphone type, with a crash, while RECORD_AUDIO is denied.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        phone.keepAwake(true);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, serviceType(s));
        s.destroy();
    }

    @Test
    public void releaseOnClose() {
        SafwatPhone phone = launch();
        phone.startBackground();
        ServiceController<KeepAliveService> s = startedService();
        phone.setSpeakerphoneOn(true);
        phone.keepAwake(true);
        controller.pause().stop().destroy();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, serviceType(s));
        s.destroy();
    }

    @Test
    public void pushToken() {
        SafwatPhone phone = launch();
        assertEquals("", phone.getPushToken());
        Robolectric.setupService(SafwatPush.class).onNewToken("token-1");
        assertEquals("token-1", phone.getPushToken());
    }
}
