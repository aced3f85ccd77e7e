/*
 * Collects the fields of one API_REPORT through a builder that writes straight into a single
 * params object, which build returns. Status codes become decimal text tags, the message goes to
 * the extras, and each step time is stored as a one-value long list.
 */
package xmg.mobilebase.core.track.api.pmm.params;

import androidx.annotation.Nullable;

import xmg.mobilebase.core.track.api.pmm.PMMReportType;

/**
 * An API report: the request url (its id), method, status and sub code as tags, the message as a
 * string field, the step times as long values.
 */
public class ApiReportParams extends ReportParams {

    protected ApiReportParams() {
        super(PMMReportType.API_REPORT);
    }

    public static class Builder {
        /**
         * One instance per builder. build hands out this same object, so setter calls after build
         * still change the report.
         */
        private final ApiReportParams params = new ApiReportParams();

        public Builder setGroup(String url) {
            params.idRawValue = url;
            return this;
        }

        public Builder setMethod(String method) {
            params.tags.put("method", method);
            return this;
        }

        /**
         * Stored as text, e.g. 404 becomes the tag "404" under "code".
         */
        public Builder setCode(int code) {
            params.tags.put("code", String.valueOf(code));
            return this;
        }

        public Builder setSubCode(int subCode) {
            params.tags.put("sub_code", String.valueOf(subCode));
            return this;
        }

        /**
         * A null message is skipped, so an earlier message stays.
         */
        public Builder setMessage(@Nullable String message) {
            if (message != null) {
                params.extras.put("message", message);
            }
            return this;
        }

        public Builder setCostTime(long time) {
            return putLong("cost_time", time);
        }

        public Builder setConnectTime(long time) {
            return putLong("connect_time", time);
        }

        public Builder setReceiveTime(long time) {
            return putLong("receive_time", time);
        }

        public Builder setExtraLong1(long value) {
            return putLong("extra_long_1", value);
        }

        public Builder setExtraLong2(long value) {
            return putLong("extra_long_2", value);
        }

        /**
         * Each key gets an immutable one-element list, so calling a setter again replaces the
         * value instead of adding to it.
         */
        private Builder putLong(String key, long value) {
            params.longValues.put(key, java.util.Collections.singletonList(value));
            return this;
        }

        public ApiReportParams build() {
            return params;
        }
    }
}
