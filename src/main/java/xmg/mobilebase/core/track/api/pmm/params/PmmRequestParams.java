/*
 * Holds the measurements of one network request. They are filled through a builder and read back
 * through getters, and no value is checked. The builder writes into one params object, which build
 * hands out.
 */
package xmg.mobilebase.core.track.api.pmm.params;

import androidx.annotation.Nullable;

/**
 * One network request to track: url, method, result code, kind of request, sizes and total time.
 */
public class PmmRequestParams {

    /**
     * Fields the builder never sets stay at their defaults: null strings, 0 numbers and false.
     */
    private String url;
    private String method;
    private int code;
    private int requestType;
    private long totalCost;
    private long sendSize;
    private long receiveSize;
    private boolean quickCall;

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public int getCode() {
        return code;
    }

    public int getRequestType() {
        return requestType;
    }

    public long getTotalCost() {
        return totalCost;
    }

    public long getSendSize() {
        return sendSize;
    }

    public long getReceiveSize() {
        return receiveSize;
    }

    public boolean isQuickCall() {
        return quickCall;
    }

    /**
     * One instance per builder; build returns that same object, so setting values after build
     * changes it.
     */
    public static class PmmRequestParamsBuilder {
        private final PmmRequestParams params = new PmmRequestParams();

        /**
         * Url and method are stored as given, null included.
         */
        public PmmRequestParamsBuilder setUrl(@Nullable String url) {
            params.url = url;
            return this;
        }

        public PmmRequestParamsBuilder setMethod(@Nullable String method) {
            params.method = method;
            return this;
        }

        /**
         * The code is stored unchanged, with no range check.
         */
        public PmmRequestParamsBuilder setCode(int code) {
            params.code = code;
            return this;
        }

        public PmmRequestParamsBuilder setRequestType(int requestType) {
            params.requestType = requestType;
            return this;
        }

        public PmmRequestParamsBuilder setTotalCost(long totalCost) {
            params.totalCost = totalCost;
            return this;
        }

        public PmmRequestParamsBuilder setSendSize(long sendSize) {
            params.sendSize = sendSize;
            return this;
        }

        public PmmRequestParamsBuilder setReceiveSize(long receiveSize) {
            params.receiveSize = receiveSize;
            return this;
        }

        /**
         * Stored as a plain flag.
         */
        public PmmRequestParamsBuilder setQuickCall(boolean quickCall) {
            params.quickCall = quickCall;
            return this;
        }

        public PmmRequestParams build() {
            return params;
        }
    }
}
