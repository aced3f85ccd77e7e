/*
 * Abstract sink for metrics and events keyed by a group id, reached through one process-wide
 * instance. getInstance returns null until setInstance has been called.
 */
package metrics2;

import java.util.Map;

public abstract class MetricsSink {

    /**
     * volatile, so an instance set on one thread is seen by readers on other threads. The field is
     * also public, so it can be assigned without setInstance.
     */
    public static volatile MetricsSink instance;

    public static MetricsSink getInstance() {
        return instance;
    }

    public static void setInstance(MetricsSink metricsSink) {
        instance = metricsSink;
    }

    public abstract void recordTimings(long groupId, long firstValue, long secondValue);

    public abstract void recordCounters(long groupId, long firstValue, long secondValue);

    public abstract void recordFloatMetrics(long groupId, Map<String, String> tags, Map<String, String> extras,
        Map<String, Float> floatValues);

    public abstract void recordLongMetrics(long groupId, Map<String, String> tags, Map<String, String> extras,
        Map<String, Long> longValues);

    public abstract void recordMixedMetrics(long groupId, Map<String, String> tags, Map<String, String> extras,
        Map<String, Float> floatValues, Map<String, Long> longValues);

    public abstract void recordEvent(long groupId, Map<String, String> tags, Map<String, String> extras);

}
