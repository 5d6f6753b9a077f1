package com.garlatia.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import unnamed.AlarmNotifications;
import unnamed.SleepScheduler;

/**
 * Keeps the sleep window's on and off edges armed, and re-arms them after a boot, quick boot or
 * app update.
 */
public final class SleepAlarmReceiver extends BroadcastReceiver {

    public static final int UNSET = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        SharedPreferences prefs =
                context.getSharedPreferences("garlatia_native", Context.MODE_PRIVATE);

        String action = intent.getAction();
        if (action == null) return;

        // Boot and update actions break to the shared re-arm path below, while SLEEP_ON and
        // SLEEP_OFF finish inside the switch.
        switch (action) {
            case "android.intent.action.QUICKBOOT_POWERON": {
                break;
            }
            case "com.htc.intent.action.QUICKBOOT_POWERON": {
                break;
            }
            case "com.garlatia.app.SLEEP_ON": {
                // While the off time is still ahead, show the sleep state until then,
                // then move both edges to their next occurrence.
                long currentOff = prefs.getLong("sleep_off_at", UNSET);
                // UNSET (0) is never in the future, so no notification is shown when no off time
                // is stored.
                if (currentOff > System.currentTimeMillis()) {
                    AlarmNotifications.showSleepNotification(context, currentOff);
                }

                long nextOn = SleepScheduler.nextOccurrence(prefs.getLong("sleep_on_at", UNSET));
                long nextOff = SleepScheduler.nextOccurrence(currentOff);
                prefs.edit().putLong("sleep_on_at", nextOn).putLong("sleep_off_at", nextOff).apply();
                SleepScheduler.schedule(context, nextOn, nextOff);
                return;
            }
            case "com.garlatia.app.SLEEP_OFF": {
                // Clear the sleep notifications.
                try {
                    NotificationManager manager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Each cancel has its own try, so a failure on 7403 still lets 7401 be
                    // cancelled.
                    manager.cancel(7403);
                } catch (Exception e) {}
                try {
                    NotificationManager manager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(7401);
                } catch (Exception e) {}
                return;
            }
            case "android.intent.action.BOOT_COMPLETED": {
                break;
            }
            case "android.intent.action.MY_PACKAGE_REPLACED": {
                break;
            }
            default:
                return;
        }

        // 1. Read alarms
        long now = System.currentTimeMillis();
        long onAt = prefs.getLong("sleep_on_at", UNSET);
        long offAt = prefs.getLong("sleep_off_at", UNSET);
        // When both edges are 0 or below, no window is stored and nothing is armed.
        if (onAt <= 0L && offAt <= 0L) return;

        // 2. If the off time has already passed, the stored state is stale.
        // Zero both and do NOT arm anything.
        if (offAt >= 1L && offAt <= now) {
            prefs.edit().putLong("sleep_on_at", UNSET).putLong("sleep_off_at", UNSET).apply();
            return;
        }
        // 3. The on time passed but the off time is still ahead: the window is
        // in force, so show it for the remaining time.
        if (onAt >= 1L && onAt <= now && offAt > now) AlarmNotifications.showSleepNotification(context, offAt);

        // 4. Advance any elapsed edge and re-arm both edges.
        if (onAt <= now) onAt = SleepScheduler.nextOccurrence(onAt);
        // Only edges at or before now are advanced; an edge still in the future keeps its stored
        // time.
        if (offAt <= now) offAt = SleepScheduler.nextOccurrence(offAt);
        // The stored pair and the scheduled pair are the same values, so a later re-arm reads what
        // is actually armed.
        prefs.edit().putLong("sleep_on_at", onAt).putLong("sleep_off_at", offAt).apply();
        SleepScheduler.schedule(context, onAt, offAt);
    }
}
