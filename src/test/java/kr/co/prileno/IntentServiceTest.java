/*
 * Drives the app's messaging service directly, the way Firebase calls it on a device.
 * onMessageReceived with a data Bundle must post a notification with decoded text, a channel and a
 * tap intent, and onNewToken must register the device with a local PushServer. The tests read the
 * posted notifications back through Robolectric's NotificationManager shadow.
 */
package kr.co.prileno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belnovex.android.Answers;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import kr.co.prileno.utils.CommonUtils;
import stubs.PushServer;

@RunWith(RobolectricTestRunner.class)
public class IntentServiceTest {

    @Test
    public void aMessagePostsItsNotificationWithTheDecodedTextAndLink() {
        Application app = RuntimeEnvironment.getApplication();
        // With Sound set to "N", the channel is expected to use the mute raw resource, as checked
        // below.
        CommonUtils.setPref(app, "Sound", "N");
        Bundle data = new Bundle();
        data.putString("data.title", "Sale");
        // message and inlink are URL-encoded, with + standing for a space; both are expected
        // decoded, so "50%25+off%0Atoday+%26+tomorrow" becomes "50% off", a newline, then "today &
        // tomorrow".
        data.putString("data.message", "50%25+off%0Atoday+%26+tomorrow");
        data.putString("data.inlink", "http%3A%2F%2Fglobal-app.travel.example%2Fsale%3Fa%3D1%26b%3D2");
        // msgTag 7 is expected to give the channel id "channel_id7".
        data.putString("data.msgTag", "7");

        Robolectric.buildService(IntentService.class).create().get().onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("50% off\ntoday & tomorrow", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("channel_id7", notification.getChannelId());
        assertEquals(Uri.parse("android.resource://kr.co.prileno/" + R.raw.mute), manager.getNotificationChannel("channel_id7").getSound());

        // getSavedIntent unwraps the PendingIntent to the Intent a tap would start: MainActivity,
        // with the decoded link in its "url" extra.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("http://global-app.travel.example/sale?a=1&b=2", tap.getStringExtra("url"));
    }

    @Test
    public void aMessageWithAPlainPercentSignShowsAsSent() {
        Bundle data = new Bundle();
        data.putString("data.title", "Sale");
        // "100% sure" is not valid percent-encoding, since "% s" is no hex escape, so the text is
        // expected to be shown unchanged rather than the message being lost.
        data.putString("data.message", "100% sure");
        Robolectric.buildService(IntentService.class).create().get().onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("100% sure", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aNewTokenRegistersTheDeviceWithTheAppsKeys() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        // The server is built from the app's own fp_app_key and fp_secret_key resources, so the
        // registration started by onNewToken passes its key check.
        PushServer push = new PushServer(app.getString(R.string.fp_app_key), app.getString(R.string.fp_secret_key)).start();
        try {
            Robolectric.buildService(IntentService.class).create().get().onNewToken("token-n");
            // The test polls with Answers.until because registration is expected to finish after
            // onNewToken returns.
            Answers.until(() -> push.deviceWithToken("token-n") != null);
            assertNotNull(push.deviceWithToken("token-n"));
        } finally {
            // Stopping in finally frees the server even when the wait or the assertion fails.
            push.stop();
        }
    }
}
