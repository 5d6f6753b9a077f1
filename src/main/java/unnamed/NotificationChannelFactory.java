/*
 * Creates the channel a notification needs and returns a builder bound to it. Only the
 * sleep-window ID gets high importance; every other ID, whatever its value, gets low.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** Notification channels of the sleep notifications (Android 8 and later). */
public final class NotificationChannelFactory {
    /** The sleep window's start (7403), which may open the sleep screen over the lock screen. */
    public static final String SLEEP_WINDOW = "garlatia.sleepwindow1";

    private NotificationChannelFactory() {
    }

    /** A builder on the channel, which is created first: the sleep window's loud, any other quiet. */
    public static Notification.Builder builder(Context context, String channelId) {
        NotificationChannel channel = SLEEP_WINDOW.equals(channelId)
                ? new NotificationChannel(channelId, "Sleep window", NotificationManager.IMPORTANCE_HIGH)
                : new NotificationChannel(channelId, "Sleep mode", NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating an existing channel ID again does not add a second channel, so this can run
        // before each notification. It needs API 26, which callers check first.
        manager.createNotificationChannel(channel);
        return new Notification.Builder(context, channelId);
    }
}
