/*
 * Removes both snooze keys that DndScheduler.scheduleSnooze writes. apply writes to disk in the
 * background, but readers in this process see the removal at once.
 */
package unnamed;

import android.content.Context;

public final class AlarmStartup {
    private AlarmStartup() {
    }

    /** The alarm that fired is no longer pending, so a later boot must not ring the stored snooze. */
    public static void onAlarmFired(Context context) {
        context.getSharedPreferences("garlatia_native", Context.MODE_PRIVATE).edit()
                .remove("wake_snooze_at")
                .remove("wake_snooze_skip")
                .apply();
    }
}
