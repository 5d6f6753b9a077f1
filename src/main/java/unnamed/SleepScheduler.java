/*
 * Arms the sleep window's edges through DndScheduler.armEdge, and rolls a stored instant forward
 * by whole days until it lies in the future.
 */
package unnamed;

import android.content.Context;

import java.util.Calendar;

import com.garlatia.app.SleepAlarmReceiver;

/** Exact alarms for the sleep window's two edges. */
public final class SleepScheduler {
    private SleepScheduler() {
    }

    /** Arms SLEEP_ON at onAt and SLEEP_OFF at offAt; an instant of 0 or less arms nothing for its edge. */
    public static void schedule(Context context, long onAt, long offAt) {
        DndScheduler.armEdge(context, SleepAlarmReceiver.class, "com.garlatia.app.SLEEP_ON", 7601, onAt);
        DndScheduler.armEdge(context, SleepAlarmReceiver.class, "com.garlatia.app.SLEEP_OFF", 7602, offAt);
    }

    /** The same local time of day on the first day that puts it after now; 0 stays 0. */
    public static long nextOccurrence(long at) {
        if (at <= 0L) {
            return at;
        }
        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(at);
        // Days are added on the local calendar, which keeps the wall-clock time across a
        // daylight-saving change. Example: at yesterday 22:00 with now today 09:00 gives today
        // 22:00.
        while (calendar.getTimeInMillis() <= now) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }
}
