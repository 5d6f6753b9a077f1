/*
 * Small null-aware checks on objects, maps and strings.
 */
package unnamed;

import java.util.Map;

public final class TextHelper {
    private TextHelper() {
    }

    /** Null-safe equals. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * A null map counts as empty, the same as one with no entries.
     */
    public static boolean isEmpty(Map map) {
        return map == null || map.isEmpty();
    }

    /** True when the text is empty or only whitespace. */
    public static boolean isBlank(String text) {
        // An empty string skips the loop and returns true; the first non-whitespace character
        // returns false.
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
