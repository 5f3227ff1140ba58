/*
 * Builds an insertion-ordered map from alternating key and value arguments. A null or odd-length
 * input gives null, and pairs with a null or empty key or a null value are skipped.
 */
package so.plotline.insights.Helpers;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilder {
    public static Map<String, String> createMapFromPairs(String... keyValuePairs) {
        if (keyValuePairs == null || keyValuePairs.length % 2 != 0) {
            return null;
        }

        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            String key = keyValuePairs[i];
            String value = keyValuePairs[i + 1];
            if (key != null && !key.isEmpty() && value != null) {
                // A repeated key keeps its first position but takes the later value, e.g.
                // (a,1,b,2,a,3) gives {a=3, b=2}.
                map.put(key, value);
            }
        }
        return map;
    }

}
