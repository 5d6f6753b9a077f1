/*
 * Pushes wake events to MainActivity's static wake sink and reports whether the push went through.
 */
package unnamed;

import java.util.Map;

import com.garlatia.app.MainActivity;

public final class WakeEvents {
    private WakeEvents() {
    }

    /** Sends the payload to the wake listener; false when none is attached or it threw. */
    public static boolean tryDeliver(Map payload) {
        // Reading the static field once means the null check and the call use the same sink, even
        // if the field is replaced in between.
        EventSink sink = MainActivity.wakeSink;
        if (sink == null) {
            return false;
        }
        try {
            sink.success(payload);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
