/*
 * Declares reporting of timestamped tags and metric fields in float and long variants; the long
 * variant also takes dimension values.
 */
package metrics;

import java.util.Map;

public interface EventReporter {
    public void reportTags(long timestamp, Map<String, String> tags);

    public void reportFloatMetrics(long timestamp, Map<String, String> tags, Map<String, Float> fields);

    public void reportLongMetrics(long timestamp, Map<String, String> tags, Map<String, String> dimens, Map<String, Long> fields);
}
