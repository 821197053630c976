/*
 * Handles Firebase Cloud Messaging callbacks by saving each new device token to shared preferences
 * and turning each data message into a notification that opens SplashActivity when tapped. The
 * message's "message" field is parsed as JSON for id, title, text, url and img. Any image is
 * downloaded on the calling thread and used as the large icon, and the url becomes a deep link on
 * the intent. The static subscribe and wakeLock helpers can also be called from elsewhere.
 */
package com.alrazo.channel;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessagingServiceManager extends FirebaseMessagingService {
    /**
     * true subscribes to the "ALL" topic; false subscribes to "NONE" and unsubscribes from "ALL".
     */
    public static void subscribe(Boolean set) {
        String command = set ? FCM_TOPIC_ON : FCM_TOPIC_OFF;
        FirebaseMessaging.getInstance().subscribeToTopic(command);
        // Subscribing to NONE alone would leave the ALL subscription active, so switching off also
        // drops ALL.
        if (!set) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(FCM_TOPIC_ON);
        }
    }

    @Override
    public void onNewToken(String token) {
        SharedPreferencesManager prefs = new SharedPreferencesManager(this);
        prefs.setDeviceToken(token);
        Utils.d("Device token: " + token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String message = remoteMessage.getData().get("message");
        Utils.d("Notification received: " + message);

        wakeLock(this);

        int id = 0;
        String title = "";
        String text = "";
        String url = "";
        String imageUrl = "";
        Bitmap bitmap = null;
        try {
            // The opt getters return 0 or an empty string for missing keys, so absent fields still
            // yield a notification; only a parse failure, logged below, skips it.
            JSONObject jsonObject = new JSONObject(message);
            id = jsonObject.optInt("id");
            title = jsonObject.optString("title");
            text = jsonObject.optString("text");
            url = jsonObject.optString("url");
            imageUrl = jsonObject.optString("img");
        } catch(JSONException | NullPointerException e) {
            Utils.e(e.getLocalizedMessage());
            return;
        }

        try {
            // A failed download is only logged; bitmap stays null and the notification is shown
            // without a large icon.
            if(!imageUrl.isEmpty()) {
                URLConnection conn = new URL(imageUrl).openConnection();
                InputStream is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            }
        } catch(Exception e) {
            Utils.e(e.getLocalizedMessage());
        }

        Intent intent = new Intent(this, SplashActivity.class);
        if(url.length() > 0) {
            // The url is appended as the query of a custom-scheme link, e.g. url "a=1" gives
            // <app_name>://redirect?a=1; with no url the intent just opens SplashActivity.
            intent.setData(Uri.parse(getString(R.string.app_name) + "://redirect?" + url));
        }
        // FLAG_ONE_SHOT lets this pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setLights(0xFF, 500, 2000)
                .setAutoCancel(true);
        if(bitmap != null) {
            notificationBuilder.setLargeIcon(bitmap);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            // Posting under the payload id replaces an earlier notification with the same id; a
            // missing id posts under 0.
            notificationManager.notify(id, notificationBuilder.build());
        }
    }

    public static void wakeLock(Context context) {
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return;
        }

        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "NotifySystem.wakeLock");
        // The timeout releases the lock after 3000 ms without an explicit release;
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when it is acquired.
        wakeLock.acquire(3000);
    }

    public static final String FCM_TOPIC_ON     = "ALL";
    public static final String FCM_TOPIC_OFF    = "NONE";
}
