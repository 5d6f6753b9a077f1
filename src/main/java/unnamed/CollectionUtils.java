/*
 * Builds insertion-ordered maps from Pair values.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /** A map in the pairs' order; null values are kept. */
    public static Map<Object, Object> mapOf(Pair... pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (Pair pair : pairs) {
            // A repeated key keeps its first position but takes the later value; no pairs give an
            // empty map.
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
