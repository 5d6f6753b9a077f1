/*
 * Posts the high-priority notification that marks the start of the sleep window. One PendingIntent
 * from AlarmController.sleepLaunch serves both for the tap and for the full-screen launch.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.garlatia.app.R;

public final class AlarmNotifications {
    private AlarmNotifications() {
    }

    /** Posts 7403, the start of the sleep window; its tap and full-screen intent open the sleep screen until offAt. */
    @SuppressWarnings("deprecation")
    public static void showSleepNotification(Context context, long offAt) {
        Notification.Builder builder;
        // Android 8 and later take loudness from the channel. Earlier releases have no channels,
        // so the priority is set on the builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = NotificationChannelFactory.builder(context, NotificationChannelFactory.SLEEP_WINDOW);
        } else {
            builder = new Notification.Builder(context).setPriority(Notification.PRIORITY_HIGH);
        }
        // The auto extra is set only for launches from this notification. Reusing 7403 as the
        // notification ID means a second post replaces the first rather than adding one.
        PendingIntent open = AlarmController.sleepLaunch(context, 7403, offAt, true);
        builder.setSmallIcon(R.drawable.ic_stat_route)
                .setContentTitle("Time to sleep")
                .setContentText("Your sleep window has started. Tap to open the sleep screen.")
                .setCategory(Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(open)
                .setFullScreenIntent(open, true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(7403, builder.build());
    }
}
