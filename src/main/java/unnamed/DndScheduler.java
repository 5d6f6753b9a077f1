/*
 * Arms and cancels exact RTC_WAKEUP alarms. Wake alarms go to WakeAlarmReceiver with the item and
 * skip count as extras, while window edges go to a given receiver with only an action.
 * scheduleWakeAlarm and scheduleSnooze first store what they arm in garlatia_native, then call
 * scheduleAlarm; SleepScheduler reuses armEdge for its own edges. Each alarm is identified by its
 * request code, so arming a code again replaces the earlier alarm rather than adding one.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import com.garlatia.app.DndWindowReceiver;
import com.garlatia.app.WakeAlarmReceiver;

/** Exact alarms for the wake alarm (7101 daily, 7102 snooze) and the DND window's two edges. */
public final class DndScheduler {
    private DndScheduler() {
    }

    public static void scheduleAlarm(Context context, int requestCode, long atMillis, String itemId, int skipCount) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP counts wall-clock time and wakes the device. The AllowWhileIdle form still
        // fires while the device idles in Doze.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis,
                wakeIntent(context, requestCode, itemId, skipCount));
    }

    public static void cancel(Context context, int requestCode) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // PendingIntents match on request code, action and target, not on extras. So this rebuilt
        // one with a null item finds the armed alarm, and cancelling the PendingIntent as well
        // stops any later send of it.
        PendingIntent operation = wakeIntent(context, requestCode, null, 0);
        alarmManager.cancel(operation);
        operation.cancel();
    }

    public static void cancelAlarms(Context context) {
        cancel(context, 7101);
        cancel(context, 7102);
    }

    /** Stores the minute of day and item, which boot and the ring read, and arms the daily alarm. */
    public static void scheduleWakeAlarm(Context context, long atMillis, int minuteOfDay, String itemId) {
        context.getSharedPreferences("garlatia_native", Context.MODE_PRIVATE).edit()
                .putInt("wake_minute_of_day", minuteOfDay)
                .putString("wake_item_id", itemId)
                .apply();
        scheduleAlarm(context, 7101, atMillis, itemId, 0);
    }

    /** Stores the snooze, which boot reads, and arms the repeat. */
    public static void scheduleSnooze(int skipCount, long atMillis, Context context, String itemId) {
        context.getSharedPreferences("garlatia_native", Context.MODE_PRIVATE).edit()
                .putLong("wake_snooze_at", atMillis)
                .putInt("wake_snooze_skip", skipCount)
                .apply();
        scheduleAlarm(context, 7102, atMillis, itemId, skipCount);
    }

    /** The next local time at that minute of the day after now. */
    public static long nextTriggerAt(int minuteOfDay, long now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        // Example: minuteOfDay 450 sets 07:30:00.000 on now's local date. If now is 08:00, that
        // time is not after now, so a day is added and the result is tomorrow at 07:30.
        calendar.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        calendar.set(Calendar.MINUTE, minuteOfDay % 60);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // A time equal to now also moves to the next day, so the result is always strictly after
        // now.
        if (calendar.getTimeInMillis() <= now) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }

    /** Arms DND_ON at onAt and DND_OFF at offAt; an instant of 0 or less arms nothing for its edge. */
    public static void scheduleDndWindow(Context context, long onAt, long offAt) {
        armEdge(context, DndWindowReceiver.class, "com.garlatia.app.DND_ON", 7501, onAt);
        armEdge(context, DndWindowReceiver.class, "com.garlatia.app.DND_OFF", 7502, offAt);
    }

    /** Arms an exact alarm that broadcasts the action to the receiver, when atMillis is above 0. */
    static void armEdge(Context context, Class<?> receiver, String action, int requestCode, long atMillis) {
        if (atMillis <= 0L) {
            return;
        }
        Intent intent = new Intent(context, receiver).setAction(action);
        // Each edge has its own request code (7501/7502 here, 7601/7602 from SleepScheduler), so
        // the on and off alarms never replace each other. Arming the same edge again replaces its
        // pending alarm.
        PendingIntent operation = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, operation);
    }

    private static PendingIntent wakeIntent(Context context, int requestCode, String itemId, int skipCount) {
        Intent intent = new Intent(context, WakeAlarmReceiver.class)
                .setAction("com.garlatia.app.WAKE_ALARM")
                .putExtra("wake_item_id", itemId)
                .putExtra("wake_skip_count", skipCount);
        // FLAG_IMMUTABLE is required from Android 12 when creating a PendingIntent.
        // FLAG_UPDATE_CURRENT puts the new extras into an existing PendingIntent with the same
        // code.
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
