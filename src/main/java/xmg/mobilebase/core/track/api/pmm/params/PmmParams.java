/*
 * The custom PMM report and its builder. The getters named for the report hand out the live maps
 * of ReportParams. The builder's many alias setters funnel into five of its methods: groupId for
 * the id, tags, fields for the extras, values for the long values and floatValues for the float
 * values. The empty Builder subclass lets both builder names be used.
 */
package xmg.mobilebase.core.track.api.pmm.params;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import xmg.mobilebase.core.track.api.pmm.PMMReportType;

/**
 * A custom PMM report under a group (custom) id: tags, string fields, long and float values.
 */
public class PmmParams extends ReportParams {

    /**
     * Protected and taking a type so ErrorReportParams can pass CUSTOM_ERROR_REPORT while the
     * builder passes CUSTOM_REPORT.
     */
    protected PmmParams(PMMReportType reportType) {
        super(reportType);
    }

    /**
     * The report time in milliseconds, as text.
     */
    public String getTimeString() {
        // Holds the time the params were created unless prepare has restamped it.
        return String.valueOf(timestamp);
    }

    /**
     * The tags of a custom report (mutable).
     */
    public Map<String, String> getStringMap() {
        // Returns the tags, not the string fields; the builder's string fields go to the extras.
        return tags;
    }

    /**
     * The tags of an error report (mutable); null for other reports.
     */
    @Nullable
    public Map<String, String> getErrorMap() {
        // Only CUSTOM_ERROR_REPORT counts. API or resource error types, although in the same
        // category, get null.
        return reportType == PMMReportType.CUSTOM_ERROR_REPORT ? tags : null;
    }

    /**
     * The same map as getLongValues, so changes show in both.
     */
    public Map<String, List<Long>> getLongListMap() {
        return longValues;
    }

    public Map<String, List<Float>> getFloatListMap() {
        return floatValues;
    }

    /**
     * Builds a custom report. The id setters all set the group id; string fields, payload and
     * extras go to the extras; values, long data and metrics to the long values.
     */
    public static class PmmParamsBuilder {
        /**
         * Always a CUSTOM_REPORT. It is protected so the Builder subclass uses this same instance.
         */
        protected final PmmParams params = new PmmParams(PMMReportType.CUSTOM_REPORT);

        /**
         * The id is kept as text. The other id setters call this, so the last id set wins.
         */
        public PmmParamsBuilder groupId(long groupId) {
            params.idRawValue = String.valueOf(groupId);
            return this;
        }

        public PmmParamsBuilder setGroupId(long groupId) {
            return groupId(groupId);
        }

        public PmmParamsBuilder eventCode(long eventCode) {
            return groupId(eventCode);
        }

        public PmmParamsBuilder setId(long id) {
            return groupId(id);
        }

        public PmmParamsBuilder setCustomId(long customId) {
            return groupId(customId);
        }

        /**
         * Merges into the tags; entries with a null key or value are dropped.
         */
        public PmmParamsBuilder tags(@Nullable Map<String, String> tags) {
            putStrings(params.tags, tags);
            return this;
        }

        public PmmParamsBuilder setTags(@Nullable Map<String, String> tags) {
            return tags(tags);
        }

        public PmmParamsBuilder extras(@Nullable Map<String, String> extras) {
            putStrings(params.extras, extras);
            return this;
        }

        public PmmParamsBuilder setExtras(@Nullable Map<String, String> extras) {
            return extras(extras);
        }

        /**
         * Keys and values of any type go through String.valueOf, e.g. {1: true} becomes "1" →
         * "true". Null entries are dropped.
         */
        public PmmParamsBuilder fields(@Nullable Map<?, ?> fields) {
            putStrings(params.extras, fields);
            return this;
        }

        public PmmParamsBuilder setFields(@Nullable Map<String, String> fields) {
            return fields(fields);
        }

        public PmmParamsBuilder stringFields(@Nullable Map<String, String> fields) {
            return fields(fields);
        }

        public PmmParamsBuilder stringValues(@Nullable Map<String, String> fields) {
            return fields(fields);
        }

        public PmmParamsBuilder setStrParams(@Nullable Map<String, String> fields) {
            return fields(fields);
        }

        public PmmParamsBuilder payload(@Nullable Map<String, String> payload) {
            return fields(payload);
        }

        /**
         * Numbers become one-element long lists; fractions are truncated, e.g. 2.9 becomes 2. A
         * key set again is replaced.
         */
        public PmmParamsBuilder values(@Nullable Map<String, ? extends Number> values) {
            putLongs(params.longValues, values);
            return this;
        }

        public PmmParamsBuilder setValues(@Nullable Map<String, ? extends Number> values) {
            return values(values);
        }

        public PmmParamsBuilder longData(@Nullable Map<String, ? extends Number> values) {
            return values(values);
        }

        public PmmParamsBuilder longFields(@Nullable Map<String, ? extends Number> values) {
            return values(values);
        }

        public PmmParamsBuilder longValues(@Nullable Map<String, ? extends Number> values) {
            return values(values);
        }

        public PmmParamsBuilder setLongFields(@Nullable Map<String, ? extends Number> values) {
            return values(values);
        }

        public PmmParamsBuilder metrics(@Nullable Map<String, ? extends Number> values) {
            return values(values);
        }

        /**
         * Numbers become one-element float lists; a large long can lose precision in the
         * conversion.
         */
        public PmmParamsBuilder floatValues(@Nullable Map<String, ? extends Number> values) {
            putFloats(params.floatValues, values);
            return this;
        }

        public PmmParamsBuilder setFloatFields(@Nullable Map<String, ? extends Number> values) {
            return floatValues(values);
        }

        public PmmParamsBuilder setFloatParams(@Nullable Map<String, ? extends Number> values) {
            return floatValues(values);
        }

        /**
         * Sampling ratio out of 10000.
         */
        public PmmParamsBuilder rate(long rate) {
            // The cast keeps only the low 32 bits, so a value beyond the int range wraps.
            params.defaultRatio = (int) rate;
            return this;
        }

        /**
         * Stamps the report time now.
         */
        public PmmParamsBuilder prepare() {
            // Without this call the timestamp stays at the time the builder created its params.
            params.timestamp = System.currentTimeMillis();
            return this;
        }

        /**
         * The builder's single instance; later setter calls still change it.
         */
        public PmmParams build() {
            return params;
        }
    }

    /**
     * Alias builder that adds nothing; it builds a CUSTOM_REPORT through the inherited code.
     */
    public static class Builder extends PmmParamsBuilder {
    }
}
