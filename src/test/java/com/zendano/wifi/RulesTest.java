package com.zendano.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);

    String opened(String target) {
        Intent i = shadowOf(SafwatNotify.openApp(app, target)).getSavedIntent();
        assertEquals(i.getDataString(), i.getStringExtra("open_url"));
        return i.getStringExtra("open_url");
    }

    @Test
    public void openAppTargets() {
        assertEquals(JobsTest.LOGIN, opened(null));
        assertEquals(JobsTest.LOGIN, opened(""));
        assertEquals(JobsTest.LOGIN, opened("inbox"));
        assertEquals("http://other.example/a", opened("http://other.example/a"));
        assertEquals("https://print.company.example/inbox", opened("/inbox"));
    }

    /** release() on close turns the microphone off without starting a stopped service. */
    @Test
    public void micOffStartsNoService() {
        KeepAliveService.setMic(app, false);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void emptyTextsFallBack() {
        SafwatNotify.showCall(app, " ", null, null);
        Notification call = shadowOf(nm).getNotification(SafwatNotify.ID_CALL);
        assertEquals("مكالمة واردة", call.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("افتح التطبيق للرد", call.extras.getString(Notification.EXTRA_TEXT));

        SafwatNotify.showMessage(app, " Ali ", "", "/m/1");
        Notification msg = shadowOf(nm).getNotification(1200 + Math.abs("/m/1".hashCode() % 80000));
        assertEquals("Ali", msg.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("افتح التطبيق", msg.extras.getString(Notification.EXTRA_TEXT));
    }

    /** A title with a negative hash code, used as the key when the url is null. */
    @Test
    public void cancelKindMatchesShowMessageIds() {
        SafwatNotify.showMessage(app, "Meeting at 5", "body", null);
        assertNotNull(shadowOf(nm).getNotification(56259));
        SafwatNotify.cancelKind(app, "Meeting at 5");
        assertEquals(0, shadowOf(nm).size());
    }
}
