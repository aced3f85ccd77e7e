/*
 * Forwards counters and key-value metrics to the MetricsSink singleton, dropping each report with
 * a warning when no sink instance exists. The map-based reportKV first discards listed event IDs
 * for a few groups. It then sorts each entry by value type into tag, dimension, long and float
 * maps and picks the sink method from whichever maps ended up non-empty. The typed reportKV and
 * reportPMM pass their maps straight through.
 */
package app.report;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import log.Logger;
import metrics2.MetricsSink;

import xmg.mobilebase.almighty.report.AlmightyReporter;

public class AlmightyReporterImpl implements AlmightyReporter {

    /**
     * Keys routed into tags; it starts empty, so until setTags runs every key becomes a field.
     */
    private Set<String> tagSet = Collections.unmodifiableSet(new HashSet<>());

    // 在过滤的group中忽略的事件ID
    private final Set<Integer> ignoredEventIds = new HashSet<>();

    // 需要过滤事件的group
    private final Set<Integer> filteredGroupIds = new HashSet<>();

    public AlmightyReporterImpl(Context context) {
        initFilters();
    }

    private void initFilters() {
        // A report is dropped only when both sets match: EventId 5 in group 10066 is dropped,
        // while EventId 3 in that group, or EventId 5 in group 1, is kept.
        ignoredEventIds.add(2);
        ignoredEventIds.add(5);
        ignoredEventIds.add(6);
        ignoredEventIds.add(7);
        ignoredEventIds.add(8);
        ignoredEventIds.add(9);
        ignoredEventIds.add(10);
        ignoredEventIds.add(13);
        ignoredEventIds.add(14);

        filteredGroupIds.add(10066);
        filteredGroupIds.add(10208);
        filteredGroupIds.add(10025);
    }

    @Override
    public void reportCount(int groupId, int eventId) {
        // Counts as 1, which the three-argument overload sends through recordTimings.
        reportCount(groupId, eventId, 1);
    }

    @Override
    public void reportCountDaily(int groupId, int eventId) {
        MetricsSink cmtReporter = MetricsSink.getInstance();

        if (cmtReporter == null) {
            Logger.warn("Almighty.AlmightyReporterImpl", "reportCount, cmtReporter is null");

            return;
        }

        cmtReporter.recordCounters(groupId, eventId, 1L);
    }

    @Override
    public void reportKV(int i, @NonNull Map<String, Object> map) {
        Object eventIdObj = map.get("EventId");
        // Only a numeric EventId is filtered, compared through intValue, so Long 5 matches while a
        // String "5" passes.
        if (eventIdObj instanceof Number) {
            if (filteredGroupIds.contains(i)) {
                Number eventId = (Number) eventIdObj;
                if (ignoredEventIds.contains(eventId.intValue())) {
                    Logger.logFormat("TAG", "reportKV: groupId:%d eventId: %d is ignore", i, eventId.intValue());
                    return;
                }
            }
        }
        MetricsSink cmtReporter = MetricsSink.getInstance();

        if (cmtReporter == null) {
            Logger.warn("Almighty.AlmightyReporterImpl", "reportKV, cmtReporter is null");

            return;
        }
        // Each field map stays null until a value of its kind appears, so null later means none of
        // that kind.
        Map<String, String> tags = new HashMap<>();
        Map<String, String> dimensionFields = null;
        Map<String, Float> floatFields = null;
        Map<String, Long> longFields = null;

        for(Map.Entry<String, Object> entry:map.entrySet()){
            String key = entry.getKey();

            // TextUtils.isEmpty also covers a null key, so such entries are skipped.
            if (TextUtils.isEmpty(key)) {
                continue;
            }

            Object value = entry.getValue();

            // Tag values become strings: true gives "1", false gives "0" and null gives an empty
            // string.
            if (tagSet.contains(key)) {
                String stringValue = "";
                if (value != null) {
                    if (value instanceof Boolean) {
                        stringValue = (Boolean) value ? "1" : "0";
                    } else {
                        stringValue = value.toString();
                    }
                }
                tags.put(key, stringValue);
            } else if (!(value instanceof Long) && !(value instanceof Integer) && !(value instanceof Short) && !(value instanceof Byte)) {
                if (value instanceof Boolean) {
                    if (longFields == null) {
                        longFields = new HashMap();
                    }
                    longFields.put(key, (Boolean) value ? 1L : 0L);
                } else if ((value instanceof Float) || (value instanceof Double)) {
                    if (floatFields == null) {
                        floatFields = new HashMap();
                    }
                    floatFields.put(key, ((Number) value).floatValue());
                } else {
                    if (dimensionFields == null) {
                        dimensionFields = new HashMap();
                    }
                    dimensionFields.put(key, value == null ? "" : value.toString());
                }
            } else {
                // Long, Integer, Short and Byte all widen to long.
                if (longFields == null) {
                    longFields = new HashMap();
                }
                longFields.put(key, ((Number)value).longValue());
            }
        }

        // A map holding only tag keys, or nothing at all, ends here and is not sent.
        if (longFields == null && floatFields == null && dimensionFields == null) {
            Logger.warn("Almighty.AlmightyReporterImpl", "reportKV, empty kv");

            return;
        }

        if (dimensionFields == null) {
            dimensionFields = new HashMap<>(0);
        }
        // Example: {EventId=3, ok=true, cost=1.5, name=x} with no tags gives longs {EventId=3,
        // ok=1}, floats {cost=1.5} and dimensions {name=x}, so recordMixedMetrics is called.
        if (longFields == null && floatFields == null) {
            cmtReporter.recordEvent(i, tags, dimensionFields);
        } else if (longFields == null && floatFields != null) {
            cmtReporter.recordFloatMetrics(i, tags, dimensionFields, floatFields);
        } else if (longFields != null && floatFields == null) {
            cmtReporter.recordLongMetrics(i, tags, dimensionFields, longFields);
        } else {
            cmtReporter.recordMixedMetrics(i, tags, dimensionFields, floatFields, longFields);
        }
    }

    @Override
    public void reportCount(int groupId, int eventId, int count) {
        MetricsSink cmtReporter = MetricsSink.getInstance();

        if (cmtReporter == null) {
            Logger.warn("Almighty.AlmightyReporterImpl", "reportCount, cmtReporter is null");

            return;
        }

        cmtReporter.recordTimings(groupId, eventId, count);
    }

    @Override
    public void reportKV(int groupId, @Nullable Map<String, String> tags, @Nullable Map<String, String> dimensionFields,
                         @Nullable Map<String, Long> longFields, @Nullable Map<String, Float> floatFields) {
        MetricsSink cmtReporter = MetricsSink.getInstance();

        if (cmtReporter == null) {
            Logger.warn("Almighty.AlmightyReporterImpl", "reportKV, cmtReporter is null");

            return;
        }

        // Null tag and dimension maps become empty maps; null long or float maps only decide which
        // record method is called.
        if (tags == null) {
            tags = new HashMap<>(0);
        }
        if (dimensionFields == null) {
            dimensionFields = new HashMap<>(0);
        }
        if (longFields == null && floatFields == null) {
            cmtReporter.recordEvent(groupId, tags, dimensionFields);
        } else if (longFields == null) {
            cmtReporter.recordFloatMetrics(groupId, tags, dimensionFields, floatFields);
        } else if (floatFields == null) {
            cmtReporter.recordLongMetrics(groupId, tags, dimensionFields, longFields);
        } else {
            cmtReporter.recordMixedMetrics(groupId, tags, dimensionFields, floatFields, longFields);
        }
    }

    @Override
    public void reportPMM(long groupId, @Nullable Map<String, String> tags, @Nullable Map<String, String> dimensionFields,
                          @Nullable Map<String, Long> longFields, @Nullable Map<String, Float> floatFields) {
        // The long group ID is narrowed to int, keeping its low 32 bits, so 4294967303 becomes 7.
        reportKV((int) groupId, tags, dimensionFields, longFields, floatFields);
    }

    @Override
    public void setTags(@NonNull Set<String> tags) {
        // Wraps the caller's set in a read-only view rather than a copy, so later changes to that
        // set still change which keys become tags.
        tagSet = Collections.unmodifiableSet(tags);
    }
}
