/*
 * getValue is synchronized, so threads racing on first use call the factory once. If create
 * throws, value stays null and the next call tries again.
 */
package unnamed;

import android.content.SharedPreferences;

/** Makes the preferences on first use, then keeps them. */
public final class PrefsHolder {
    private final PrefsFactory factory;
    private SharedPreferences value;

    public PrefsHolder(PrefsFactory factory) {
        this.factory = factory;
    }

    public synchronized SharedPreferences getValue() {
        if (value == null) {
            value = factory.create();
        }
        return value;
    }
}
