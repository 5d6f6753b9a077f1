/*
 * Opens preferences by kind. Only kind 1 is known; create throws IllegalArgumentException for any
 * other kind, such as 0 or 2, each time it is called.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/** Makes preferences for a {@link PrefsHolder}; kind 1 is the app's native store, garlatia_native. */
public final class PrefsFactory {
    private final Context context;
    private final int kind;

    public PrefsFactory(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    public SharedPreferences create() {
        if (kind != 1) {
            throw new IllegalArgumentException("Unknown preferences kind " + kind);
        }
        return context.getSharedPreferences("garlatia_native", Context.MODE_PRIVATE);
    }
}
