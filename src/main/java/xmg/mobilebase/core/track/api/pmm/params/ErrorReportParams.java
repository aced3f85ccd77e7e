/*
 * Builds CUSTOM_ERROR_REPORT reports on top of PmmParams, so getErrorMap on the result returns its
 * tags. The builder writes into one params object; paired names such as errorCode/setErrorCode and
 * errorMsg/setErrorMsg lead to the same code. Codes, host and server IP become tags. Messages,
 * payload and extras all land in the one extras map, so equal keys from these sources overwrite
 * each other.
 */
package xmg.mobilebase.core.track.api.pmm.params;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.Map;

import xmg.mobilebase.core.track.api.pmm.PMMReportType;

/**
 * A custom error report: the module (its id), error code and message, result code, host and
 * server ip as tags, payload and extras as string fields.
 */
public class ErrorReportParams extends PmmParams {

    /**
     * CUSTOM_ERROR is the only kind, and it is also the field's default.
     */
    public enum ErrorType {
        CUSTOM_ERROR
    }

    /**
     * Nullable because setErrorType stores whatever it is given, null included.
     */
    @Nullable
    private ErrorType errorType = ErrorType.CUSTOM_ERROR;

    protected ErrorReportParams() {
        super(PMMReportType.CUSTOM_ERROR_REPORT);
    }

    @Nullable
    public ErrorType getErrorType() {
        return errorType;
    }

    public static class Builder {
        private final ErrorReportParams params = new ErrorReportParams();

        /**
         * The module number becomes the report id as text, e.g. 30012 becomes "30012".
         */
        public Builder module(int module) {
            params.idRawValue = String.valueOf(module);
            return this;
        }

        public Builder setErrorType(ErrorType errorType) {
            params.errorType = errorType;
            return this;
        }

        /**
         * The tag key is "errorCode", unlike "result_code" below; readers must use these exact
         * keys.
         */
        public Builder errorCode(int errorCode) {
            params.tags.put("errorCode", String.valueOf(errorCode));
            return this;
        }

        public Builder setErrorCode(int errorCode) {
            return errorCode(errorCode);
        }

        public Builder setResultCode(int resultCode) {
            params.tags.put("result_code", String.valueOf(resultCode));
            return this;
        }

        /**
         * A null message is skipped and leaves any earlier one in place.
         */
        public Builder errorMsg(@Nullable String errorMsg) {
            if (errorMsg != null) {
                params.extras.put("error_msg", errorMsg);
            }
            return this;
        }

        public Builder setErrorMsg(@Nullable String errorMsg) {
            return errorMsg(errorMsg);
        }

        /**
         * Null host or server IP is skipped, so no tag with a null value is ever stored.
         */
        public Builder host(@Nullable String host) {
            if (host != null) {
                params.tags.put("host", host);
            }
            return this;
        }

        public Builder serverIp(@Nullable String serverIp) {
            if (serverIp != null) {
                params.tags.put("server_ip", serverIp);
            }
            return this;
        }

        public Builder setServerIp(@Nullable String serverIp) {
            return serverIp(serverIp);
        }

        /**
         * The context of the app; the report needs nothing from it.
         */
        public Builder setContext(@Nullable Context context) {
            return this;
        }

        /**
         * Merges into the existing tags: equal keys are overwritten, and entries with a null key
         * or value are dropped.
         */
        public Builder setTags(@Nullable Map<String, String> tags) {
            putStrings(params.tags, tags);
            return this;
        }

        public Builder extras(@Nullable Map<String, String> extras) {
            putStrings(params.extras, extras);
            return this;
        }

        public Builder setExtras(@Nullable Map<String, String> extras) {
            return extras(extras);
        }

        /**
         * Same map as extras, so a payload key can replace an extra with the same name, or the
         * other way round.
         */
        public Builder payload(@Nullable Map<String, String> payload) {
            return extras(payload);
        }

        /**
         * Adds one extra only when both key and value are non-null.
         */
        public Builder putPayload(String key, @Nullable String value) {
            if (key != null && value != null) {
                params.extras.put(key, value);
            }
            return this;
        }

        /**
         * Each number becomes a one-element list; longValue truncates fractions, e.g. 2.9 becomes
         * 2.
         */
        public Builder setLongFields(@Nullable Map<String, ? extends Number> values) {
            putLongs(params.longValues, values);
            return this;
        }

        public Builder setFloatFields(@Nullable Map<String, ? extends Number> values) {
            putFloats(params.floatValues, values);
            return this;
        }

        /**
         * Out of 10000: 100 keeps about one report in a hundred.
         */
        public Builder rate(int rate) {
            params.defaultRatio = rate;
            return this;
        }

        /**
         * Returns the builder's single instance, not a copy.
         */
        public ErrorReportParams build() {
            return params;
        }
    }
}
