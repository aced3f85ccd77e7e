/*
 * Copies a JSONArray's elements into a Set without checking their types.
 */
package almighty.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

import log.Logger;

public class JsonUtils {
    /**
     * Null input gives the immutable empty set. Duplicates collapse, and the cast to T is
     * unchecked, so a wrong element type fails only when the caller uses that element.
     */
    public static <T> @NonNull Set<T> toSet(@Nullable JSONArray jsonArray) {
        if (jsonArray == null) {
            return Collections.emptySet();
        }
        Set<T> set = new HashSet<>();

        for (int idx = 0; idx < jsonArray.length(); idx = idx + 1) {
            final Object obj;
            try {
                obj = jsonArray.opt(idx);
            } catch (Exception ex) {
                Logger.warnWithCause("JsonUtils", "toSet, type converter error", ex);
                continue;
            }
            @SuppressWarnings({"unchecked", "rawtypes"}) final T typedObj = (T) obj;
            set.add(typedObj);
        }
        return set;
    }
}
