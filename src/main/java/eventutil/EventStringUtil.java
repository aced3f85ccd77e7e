/*
 * Turns report events and string maps into text: a list of log ids, a bracketed comma-joined list,
 * URL-style key=value queries whose values pass through EncodeUtil.encode, and a '$'-joined list
 * of event strings. Query entries whose encoding throws are logged and left out. Each builder
 * appends a separator after every item and removes the last one at the end.
 */
package eventutil;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import track.encode.EncodeUtil;
import event.report.ReportEvent;
import log.Logger;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class EventStringUtil {
    /**
     * The output keeps input order and has one id per event; a null list throws
     * NullPointerException.
     */
    public static List<String> extractNames(List<ReportEvent> list) {
        List<String> nameList = new ArrayList<>(list.size());
        for (ReportEvent event : list) {
            nameList.add(event.getLogId());
        }
        return nameList;
    }

    /**
     * For example, ["a","b"] gives "[a,b]" and an empty list gives "[]". A null element is
     * appended as the text null.
     */
    public static String joinList(List<String> list) {
        if (list == null) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        int size = list.size();
        stringBuilder.append("[");
        for (int i = 0; i < size; i++) {
            stringBuilder.append(list.get(i));
            if (i < size - 1) {
                stringBuilder.append(",");
            }
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Keys are sorted in natural String order, so {b, a} always yields a=...&b=... whatever the
     * map's iteration order. A null encoded value is appended as the text null.
     */
    public static String buildSortedQuery(@NonNull Map<String, String> map) {
        if (map.isEmpty()) {
            return "";
        }
        List<String> keys = new ArrayList<>(map.keySet());
        Collections.sort(keys);
        StringBuilder stringBuilder = new StringBuilder();
        for (String key : keys) {
            try {
                String query = EncodeUtil.encode(map.get(key));
                stringBuilder.append(key).append("=").append(query).append("&");
            } catch (Exception e) {
                Logger.error("Event.MapUtil", e);
            }
        }

        // If every entry failed to encode, the builder is empty and the check against lastIndex
        // returns "" instead of indexing -1.
        int lastIndex = stringBuilder.length() - 1;
        if (lastIndex >= 0) {
            char lastCh = stringBuilder.charAt(lastIndex);
            if ('&' == lastCh) {
                stringBuilder.deleteCharAt(lastIndex);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Pairs follow the map's own iteration order, so a HashMap gives no fixed order. A null from
     * encode becomes an empty value, as in "k=".
     */
    public static String buildQuery(@NonNull Map<String, String> map) {
        if (map.isEmpty()) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            try {
                //encode转义
                String query = EncodeUtil.encode(entry.getValue());
                if (query == null) {
                    query = "";
                }
                stringBuilder.append(entry.getKey()).append("=").append(query).append("&");
            } catch (Exception e) {
                Logger.error("Event.MapUtil", e);
            }
        }

        int lastIndex = stringBuilder.length() - 1;
        if (lastIndex >= 0) {
            char lastCh = stringBuilder.charAt(lastIndex);
            if ('&' == lastCh) {
                stringBuilder.deleteCharAt(lastIndex);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * For example, events with strings x and y give "x$y", and an empty list gives "".
     */
    public static String joinEventKeys(List<ReportEvent> list) {
        StringBuilder stringBuilder = new StringBuilder();
        for (ReportEvent event : list) {
            stringBuilder.append(event.getEventString()).append("$");
        }
        int lastIndex = stringBuilder.length() - 1;
        if (lastIndex >= 0) {
            char lastCh = stringBuilder.charAt(lastIndex);
            if ('$' == lastCh) {
                stringBuilder.deleteCharAt(lastIndex);
            }
        }
        return stringBuilder.toString();
    }
}
