/*
 * Turns the alarm and sleep flows into Android calls. startWakeAlarm and stopWakeAlarm send
 * intents to WakeAlarmService, and showSleepGuard changes how an activity shows over the lock
 * screen. sleepLaunch builds the PendingIntent that reopens MainActivity on the sleep screen.
 * sleepSurfaceIntent and AlarmNotifications both go through sleepLaunch, each with its own request
 * code, so their PendingIntents stay separate.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.garlatia.app.MainActivity;
import com.garlatia.app.WakeAlarmService;

/** Starts and stops the ringing service, and shows the sleep surface over the lock screen. */
public final class AlarmController {
    private AlarmController() {
    }

    /**
     * From Android 8 a background start needs startForegroundService, and Android then expects the
     * service to call startForeground shortly after. Earlier releases take a plain startService
     * with the same extras.
     */
    public static void startWakeAlarm(Context context, int skipCount, String itemId) {
        Intent intent = new Intent(context, WakeAlarmService.class)
                .putExtra("wake_item_id", itemId)
                .putExtra("wake_skip_count", skipCount);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopWakeAlarm(Context context) {
        context.startService(new Intent(context, WakeAlarmService.class).setAction("com.garlatia.app.WAKE_STOP"));
    }

    /** Shows the activity over the lock screen and turns the screen on; hideSleepSurface clears both. */
    @SuppressWarnings("deprecation")
    public static void showSleepGuard(Activity activity) {
        // setShowWhenLocked and setTurnScreenOn exist from API 27; older releases need the
        // window flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            activity.setShowWhenLocked(true);
            activity.setTurnScreenOn(true);
        } else {
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /** Opens MainActivity on the sleep screen until untilMillis. */
    public static PendingIntent sleepSurfaceIntent(Context context, long untilMillis) {
        // Request code 7401 keeps this PendingIntent apart from the notification's 7403. With one
        // shared code and FLAG_UPDATE_CURRENT, each would overwrite the other's extras, including
        // the auto flag.
        return sleepLaunch(context, 7401, untilMillis, false);
    }

    static PendingIntent sleepLaunch(Context context, int requestCode, long untilMillis, boolean auto) {
        // CLEAR_TOP with SINGLE_TOP hands the intent to a MainActivity already on top instead of
        // stacking a second instance. NEW_TASK lets the launch start from outside an activity.
        Intent intent = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("garlatia_sleep_lock", true)
                .putExtra("garlatia_sleep_until", untilMillis);
        if (auto) {
            intent.putExtra("garlatia_sleep_auto", true);
        }
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
