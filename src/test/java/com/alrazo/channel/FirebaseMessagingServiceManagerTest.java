/*
 * Feeds push messages straight into the messaging service under Robolectric and checks what
 * reaches the notification manager and the preferences. receive builds a RemoteMessage whose only
 * data is the "message" JSON; each test then reads the notifications posted, their text, icon and
 * tap intent. Together the tests cover a new token, a full message, and messages that are absent,
 * not JSON, or partial.
 */
package com.alrazo.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceManagerTest {
    /**
     * Both fields are created for each test, so every test starts with a fresh service and reads
     * the same notification manager that it posts to.
     */
    private final FirebaseMessagingServiceManager service = Robolectric.setupService(FirebaseMessagingServiceManager.class);
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE));

    private void receive(String message) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // A null message leaves the data with no "message" key at all, which differs from sending
        // an empty string.
        if (message != null) {
            builder.addData("message", message);
        }
        service.onMessageReceived(builder.build());
    }

    @Test
    public void aNewTokenIsKept() {
        service.onNewToken("token-1");
        assertEquals("token-1", new SharedPreferencesManager(Device.app()).getDeviceToken());
    }

    @Test
    public void aMessagePostsANotificationThatOpensTheSplashAtItsUrl() throws Exception {
        File image = File.createTempFile("icon", ".png");
        // Copies the launcher icon to a temporary file so the "img" field can be a file URI that
        // the service is able to load.
        Files.copy(new File("src/main/res/mipmap-mdpi/ic_launcher.png").toPath(), image.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        receive("{\"id\":7,\"title\":\"News\",\"text\":\"Read it\",\"url\":\"https://a.example/n/7\",\"img\":\"" + image.toURI() + "\"}");
        // The notification is looked up by 7, the JSON "id" field, which the service therefore
        // uses as the notification id.
        Notification notification = notifications.getNotification(7);
        assertEquals("News", shadowOf(notification).getContentTitle());
        assertEquals("Read it", shadowOf(notification).getContentText());
        assertNotNull(notification.getLargeIcon());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("alrazochannel://redirect?https://a.example/n/7", tap.getDataString());
    }

    @Test
    public void aMissingOrBadMessagePostsNothingAndABadImageOnlyDropsTheIcon() {
        receive(null);
        receive("not json");
        // Neither a missing "message" key nor text that is not JSON posts anything.
        assertEquals(0, notifications.size());
        // This JSON has no id, no text and an image that does not exist; it is still posted, under
        // id 0.
        receive("{\"title\":\"News\",\"img\":\"file:///nowhere.png\"}");
        // An image that fails to load only drops the large icon, and a missing text becomes an
        // empty content text.
        assertNull(notifications.getNotification(0).getLargeIcon());
        assertTrue(shadowOf(notifications.getNotification(0)).getContentText().isEmpty());
    }
}
