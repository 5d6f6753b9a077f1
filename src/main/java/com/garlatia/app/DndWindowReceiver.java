/*
 * Switches the device's Do Not Disturb filter to priority at the start of a stored time window and
 * back at its end, and after a reboot or app update rebuilds that window from shared preferences.
 * The preferences hold the window bounds in milliseconds, the filter seen before DND was turned
 * on, and a flag telling whether this receiver turned it on; the end step restores the filter only
 * when that flag is set. Remaining bounds are passed to DndScheduler.scheduleDndWindow. Without
 * notification policy access nothing is read or changed.
 */
package com.garlatia.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import unnamed.DndScheduler;
import unnamed.TextHelper;

public final class DndWindowReceiver extends BroadcastReceiver {
    /**
     * Used as the "not set" value for stored timestamps, so only a positive time counts as
     * scheduled.
     */
    public static final int ZERO = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // setInterruptionFilter throws SecurityException without this access, so returning here
        // leaves the stored schedule untouched for a later broadcast.
        if (!manager.isNotificationPolicyAccessGranted()) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("garlatia_native", Context.MODE_PRIVATE);
        long unset = ZERO;
        if (TextHelper.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED") || TextHelper.areEqual(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED") || TextHelper.areEqual(intent.getAction(), "android.intent.action.QUICKBOOT_POWERON") || TextHelper.areEqual(intent.getAction(), "com.htc.intent.action.QUICKBOOT_POWERON")) {
            // After a reboot or update, restore the pending DND window from preferences.
            long now = System.currentTimeMillis();
            long onAt = prefs.getLong("dnd_on_at", unset);
            long offAt = prefs.getLong("dnd_off_at", unset);
            if (onAt > unset || offAt > unset) {
                // A start without an end could never be turned off, so the half schedule is
                // dropped, e.g. onAt 1000 and offAt 0 clears both.
                if (offAt <= unset) {
                    prefs.edit().putLong("dnd_on_at", unset).putLong("dnd_off_at", unset).apply();
                    return;
                }
                // The end is checked before the start, so a window missed entirely, such as onAt
                // 100 and offAt 200 at now 300, only restores and never switches DND on.
                if (1 <= offAt && offAt <= now) {
                    // The window already ended: restore the previous filter if this app turned DND
                    // on, and clear the schedule.
                    try {
                        int previous = prefs.getInt("previous_filter", NotificationManager.INTERRUPTION_FILTER_ALL);
                        if (prefs.getBoolean("dnd_owned", false)) {
                            // The previous filter is only saved when it was ALL, and a stored
                            // PRIORITY would leave DND on, so it falls back to ALL.
                            manager.setInterruptionFilter(previous != NotificationManager.INTERRUPTION_FILTER_PRIORITY
                                    ? previous : NotificationManager.INTERRUPTION_FILTER_ALL);
                        }
                        prefs.edit().putBoolean("dnd_owned", false).apply();
                    } catch (SecurityException ignored) {
                    }
                    prefs.edit().putLong("dnd_on_at", unset).putLong("dnd_off_at", unset).apply();
                    return;
                } else if (1 <= onAt && onAt <= now) {
                    // Inside the window: turn DND on now and schedule only the end.
                    try {
                        int current = manager.getCurrentInterruptionFilter();
                        if (current == NotificationManager.INTERRUPTION_FILTER_ALL) {
                            // A DND the user already had is not recorded, so dnd_owned stays false
                            // and the end step leaves it as it is.
                            prefs.edit().putInt("previous_filter", current).putBoolean("dnd_owned", true).apply();
                        }
                        manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                    } catch (SecurityException ignored) {
                        // If DND could not be set, no end is scheduled and the stored bounds
                        // remain.
                        return;
                    }
                    DndScheduler.scheduleDndWindow(context, unset, offAt);
                    return;
                } else {
                    // Both bounds still lie ahead, so the full window is scheduled.
                    DndScheduler.scheduleDndWindow(context, onAt, offAt);
                    return;
                }
            }
            return;
        }
        // A SecurityException here skips the preference writes below, so the stored window
        // survives a failed switch.
        try {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.garlatia.app.DND_OFF":
                        int previous = prefs.getInt("previous_filter", NotificationManager.INTERRUPTION_FILTER_ALL);
                        // A DND that the user turned on before the window began is left on.
                        if (prefs.getBoolean("dnd_owned", false)) {
                            manager.setInterruptionFilter(previous != NotificationManager.INTERRUPTION_FILTER_PRIORITY
                                    ? previous : NotificationManager.INTERRUPTION_FILTER_ALL);
                        }
                        prefs.edit().putBoolean("dnd_owned", false).apply();
                        // Clearing both bounds means a later reboot finds no window to restore.
                        prefs.edit().putLong("dnd_on_at", unset).putLong("dnd_off_at", unset).apply();
                        return;
                    case "com.garlatia.app.DND_ON":
                        int current = manager.getCurrentInterruptionFilter();
                        if (current == NotificationManager.INTERRUPTION_FILTER_ALL) {
                            prefs.edit().putInt("previous_filter", current).putBoolean("dnd_owned", true).apply();
                        }
                        // The bounds are kept, so after a reboot inside the window the end is
                        // rescheduled.
                        manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                        return;
                    default:
                        return;
                }
            }
        } catch (SecurityException ignored) {
        }
    }
}
