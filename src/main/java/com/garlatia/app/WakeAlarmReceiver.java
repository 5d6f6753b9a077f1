package com.garlatia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Map;

import unnamed.AlarmController;
import unnamed.AlarmStartup;
import unnamed.CollectionUtils;
import unnamed.DndScheduler;
import unnamed.Pair;
import unnamed.WakeEvents;

// Broadcast receiver for:
// 1. wake alarm (firing the actual alarm)
// 2. wake I'm awake
// 3. wake snooze
// 4. restoring alarms on device reboot
// 5. restoring alarms on app update (MY_PACKAGE_REPLACED)
public final class WakeAlarmReceiver extends BroadcastReceiver {

    public static final int UNSET = 0;

    // Delivers the outcome to the app, or stores it in the native prefs as pending
    // when it could not be delivered.
    public static void savePendingWake(Context context, String action, String itemId, int skipCount) {
        Map payload = CollectionUtils.mapOf(new Pair[] {
            new Pair("action", action),
            new Pair("itemId", itemId),
            new Pair("skipCount", skipCount)
        });
        // A failed delivery overwrites the wake_pending_* keys, so only the latest undelivered
        // outcome is kept.
        if (WakeEvents.tryDeliver(payload)) return; // delivered to the running app

        context.getSharedPreferences("garlatia_native", Context.MODE_PRIVATE).edit().putString("wake_pending_action", action)
            .putString("wake_pending_item", itemId)
            .putInt("wake_pending_skip", skipCount)
            .apply();
    }

    @Override
    public final void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (action == null) return;

        // Unlisted actions reach default and do nothing.
        switch (action) {
            case "android.intent.action.QUICKBOOT_POWERON":
            case "com.htc.intent.action.QUICKBOOT_POWERON":
            case "android.intent.action.BOOT_COMPLETED":
            case "android.intent.action.MY_PACKAGE_REPLACED": {
                SharedPreferences prefs =
                    context.getSharedPreferences("garlatia_native", Context.MODE_PRIVATE);

                // Wall-clock "now"
                long now = System.currentTimeMillis();

                // -1 marks no daily alarm, while 0 is a valid minute of day, hence the >= 0 test.
                int wakeMin = prefs.getInt("wake_minute_of_day", -1);
                String itemId = prefs.getString("wake_item_id", null);

                // Re-arm the daily wake alarm if one is set.
                if (wakeMin >= 0) DndScheduler.scheduleAlarm(context, 7101, DndScheduler.nextTriggerAt(wakeMin, now), itemId, 0);

                // Re-arm a pending snooze; one already due rings shortly.
                long snoozeAt = prefs.getLong("wake_snooze_at", 0L);
                // Request codes 7101 and 7102 keep the daily alarm and the snooze apart. A
                // restored snooze keeps its stored skip count, or 1 when none is stored.
                int snoozeSkip = prefs.getInt("wake_snooze_skip", 1);
                if (snoozeAt > 0L) {
                    long snoozeWhen = snoozeAt;
                    // A snooze that is already due rings 5000 ms after this broadcast instead of
                    // being dropped.
                    if (snoozeWhen <= now) snoozeWhen = now + 5000L;
                    DndScheduler.scheduleAlarm(context, 7102, snoozeWhen, itemId, snoozeSkip);
                }
                return;
            }

            case "com.garlatia.app.WAKE_ALARM": {
                AlarmStartup.onAlarmFired(context);

                int skipCount = intent.getIntExtra("wake_skip_count", 0);
                String itemId = intent.getStringExtra("wake_item_id");

                // A repeat cancels the scheduled alarms; the first ring re-arms
                // the daily alarm for its next minute of day.
                if (skipCount > 0) {
                    // A ring with skipCount above 0 cancels all scheduled alarms. A first ring (0)
                    // instead re-arms the daily alarm from the current time.
                    DndScheduler.cancelAlarms(context);
                }
                else {
                    SharedPreferences prefs =
                        context.getSharedPreferences("garlatia_native", Context.MODE_PRIVATE);
                    int wakeMin = prefs.getInt("wake_minute_of_day", -1);
                    if (wakeMin >= 0) {
                        String nextItemId = prefs.getString("wake_item_id", null);
                        DndScheduler.scheduleAlarm(context, 7101, DndScheduler.nextTriggerAt(wakeMin, System.currentTimeMillis()), nextItemId, 0);
                    }
                }

                // Start ringing and tell the app to open the wake screen.
                AlarmController.startWakeAlarm(context, skipCount, itemId);
                Map navPayload = CollectionUtils.mapOf(new Pair[] {
                    new Pair("action", "open"),
                    new Pair("itemId", itemId),
                    new Pair("skipCount", skipCount)
                });
                // The delivery result is ignored; ringing continues whether or not the app
                // received the open event.
                WakeEvents.tryDeliver(navPayload);
                return;
            }

            case "com.garlatia.app.WAKE_DONE_ACTION": {
                // Done Clicked
                // This alarm is dismissed for the day.
                String itemId = intent.getStringExtra("wake_item_id");
                int skipCount = intent.getIntExtra("wake_skip_count", 0);

                // Cancel the scheduled alarms and stop ringing.
                DndScheduler.cancelAlarms(context);
                AlarmController.stopWakeAlarm(context);
                // This runs after ringing stops; the outcome reaches the app now or through the
                // pending keys.
                savePendingWake(context, "done", itemId, skipCount);
                return;
            }

            case "com.garlatia.app.WAKE_SNOOZE_ACTION": {
                // Snooze/Skip Clicked
                int skipCount = intent.getIntExtra("wake_skip_count", 0);
                String itemId = intent.getStringExtra("wake_item_id");
                // The same action serves both buttons. A skipCount of 1 or more means skip for
                // today and 0 means snooze, matching the label the service shows.
                if (skipCount >= 1) {
                    // Skip for today: cancel the scheduled alarms, stop ringing and
                    // report the skip.
                    DndScheduler.cancelAlarms(context);
                    AlarmController.stopWakeAlarm(context);
                    savePendingWake(context, "skip", itemId, skipCount);
                }
                else {
                    // Otherwise schedule the seven-minute repeat and stop ringing.
                    long snoozeAt = System.currentTimeMillis() + 420000L;
                    // 420000 ms is 7 minutes. The repeat carries skipCount + 1, so a first snooze
                    // schedules count 1. A snooze reports nothing to the app.
                    DndScheduler.scheduleSnooze(skipCount + 1, snoozeAt, context, itemId);
                    AlarmController.stopWakeAlarm(context);
                }
                return;
            }

            default:
        }
    }
}
