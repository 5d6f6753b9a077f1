/*
 * Removes the three wake_pending keys in one edit, so they disappear together rather than leaving
 * an action without its item and skip count.
 */
package unnamed;

import android.content.Context;

/** The wake outcome kept in garlatia_native when no listener took it. */
public final class PendingWakeStore {
    private PendingWakeStore() {
    }

    public static void clear(Context context) {
        context.getSharedPreferences("garlatia_native", Context.MODE_PRIVATE).edit()
                .remove("wake_pending_action")
                .remove("wake_pending_item")
                .remove("wake_pending_skip")
                .apply();
    }
}
