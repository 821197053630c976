/*
 * Registers the app's notification channel from API 26, with its id and name read from string
 * resources, default importance, private lock screen visibility, a badge, green lights and a
 * vibration pattern. On older platforms it does nothing.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.alrazo.channel.R;

public class NotificationHelper
{
    /**
     * Creates the app's notification channel, which pushes post to, with the given description.
     */
    public static void createChannel(Context context, String description)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id comes from a resource, so posting code that reads the same resource targets
            // this channel.
            NotificationChannel notificationChannel = new NotificationChannel(context.getString(R.string.notification_channel_id), context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(description);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLightColor(Color.GREEN);
            // The pattern alternates off and on times in milliseconds: wait 100, vibrate 200, wait
            // 100, vibrate 200.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);

            // When the service is unavailable, the channel is built but not registered, and no
            // error is raised.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }
}
