/*
 * Carries what is known about one download to its callback, and is filled only through Builder
 * because the class itself has no setters. The Builder keeps one hidden IrisResult; every setter
 * writes into that object and returns the builder, and build() copies it field by field into a new
 * object. Getters return stored values as they are: an unset int or long reads 0, and an unset
 * reference reads null.
 */
package xmg.mobilebase.irisinterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * The end of one download as handed to its callback. Status 8 is success, 16 failure, 32 cancel,
 * 4 pause; filePath is the final file. Costs are in uptime milliseconds. The Builder takes the
 * short names of the first listener and the setX names of the later ones.
 */
public class IrisResult {
    /**
     * id, url, fileName and filePath each have a short setter and a setX one; for filePath the
     * setX name is setSavePath.
     */
    @Nullable
    private String id;
    @Nullable
    private String url;
    @Nullable
    private String fileName;
    @Nullable
    private String filePath;
    /**
     * Reads 0 when never set, which is none of the statuses 4, 8, 16 or 32;
     * IrisErrorReporter.reportResult acts only on 16.
     */
    private int status;
    /**
     * An unset code reads 0, the same number as IrisErrorCode.SUCCESS; reportResult passes this
     * number on as iris_error_code.
     */
    private int errorCode;
    @Nullable
    private String errorMsg;
    /**
     * bizType and businessId are separate fields: bizType is written only through bizType(), and
     * businessId only through setBusinessId().
     */
    @Nullable
    private String bizType;
    @Nullable
    private String businessId;
    /**
     * Only startTime() sets this; it has no setX alias.
     */
    private long startTime;
    /**
     * Holds whatever string was last passed to appData or setAppData; nothing here parses it.
     */
    @Nullable
    private String appData;
    @Nullable
    private String appId;
    /**
     * retryCount and responseCode both go into IrisErrorReporter's failure report as strings;
     * responseCode has only the setResponseCode setter.
     */
    private int retryCount;
    private int responseCode;
    /**
     * The map is stored by reference, both here and in build(), so a map changed after it is
     * passed in changes every result built from it.
     */
    @Nullable
    private Map<String, String> responseHeaders;
    /**
     * Set only by extras(); like responseHeaders, it is shared and not copied.
     */
    @Nullable
    private Map<String, String> extras;
    /**
     * Set only by setIrisPriority; this class makes no link to IrisRequest.getPriority and keeps
     * whatever int it is given.
     */
    private int irisPriority;
    /**
     * currentBytes and totalBytes are set by setCurrentBytes and setTotalBytes and, unlike most
     * fields, have no short-name alias.
     */
    private long currentBytes;
    private long totalBytes;
    /**
     * Written by both setResumed and setFromBreakpoint, two names for one flag.
     */
    private boolean resumed;
    private int networkType;
    @Nullable
    private String etag;
    @Nullable
    private String contentType;
    private boolean async;
    private int mode;
    private int taskType;
    /**
     * callerTag and taskConfig are opaque strings, stored and copied as given.
     */
    @Nullable
    private String callerTag;
    @Nullable
    private String taskConfig;
    /**
     * Both stat fields are typed Object and stored by reference, so a reader has to cast them to
     * whatever type was put in.
     */
    @Nullable
    private Object connectionStat;
    @Nullable
    private Object transferStat;
    /**
     * The four costs are stored independently; nothing here derives totalCost from the other
     * three.
     */
    private long totalCost;
    private long pendingCost;
    private long downloadCost;
    private long waitCost;

    @Nullable
    public String getId() {
        return id;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    @Nullable
    public String getFileName() {
        return fileName;
    }

    @Nullable
    public String getFilePath() {
        return filePath;
    }

    public int getStatus() {
        return status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Nullable
    public String getErrorMsg() {
        return errorMsg;
    }

    @Nullable
    public String getBizType() {
        return bizType;
    }

    @Nullable
    public String getBusinessId() {
        return businessId;
    }

    public long getStartTime() {
        return startTime;
    }

    @Nullable
    public String getAppData() {
        return appData;
    }

    @Nullable
    public String getAppId() {
        return appId;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Nullable
    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    @Nullable
    public Map<String, String> getExtras() {
        return extras;
    }

    public int getIrisPriority() {
        return irisPriority;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public boolean isResumed() {
        return resumed;
    }

    public int getNetworkType() {
        return networkType;
    }

    @Nullable
    public String getEtag() {
        return etag;
    }

    @Nullable
    public String getContentType() {
        return contentType;
    }

    public boolean isAsync() {
        return async;
    }

    public int getMode() {
        return mode;
    }

    public int getTaskType() {
        return taskType;
    }

    @Nullable
    public String getCallerTag() {
        return callerTag;
    }

    @Nullable
    public String getTaskConfig() {
        return taskConfig;
    }

    @Nullable
    public Object getConnectionStat() {
        return connectionStat;
    }

    @Nullable
    public Object getTransferStat() {
        return transferStat;
    }

    public long getTotalCost() {
        return totalCost;
    }

    public long getPendingCost() {
        return pendingCost;
    }

    public long getDownloadCost() {
        return downloadCost;
    }

    public long getWaitCost() {
        return waitCost;
    }

    @Override
    @NonNull
    public String toString() {
        // Prints only id, url, filePath, status, errorCode and errorMsg. Null fields print as
        // "null", and headers, costs, sizes and stats are left out.
        return "IrisResult{id=" + id + ", url=" + url + ", filePath=" + filePath + ", status=" + status
                + ", errorCode=" + errorCode + ", errorMsg=" + errorMsg + "}";
    }

    public static class Builder {
        /**
         * The one object that all setters write into; it never leaves the builder, because build()
         * hands out a copy instead.
         */
        private final IrisResult result = new IrisResult();

        /**
         * Pairs such as taskId and setTaskId write the same field, so whichever is called last
         * wins: taskId("a") followed by setTaskId("b") gives id "b".
         */
        @NonNull
        public Builder taskId(@Nullable String id) {
            result.id = id;
            return this;
        }

        @NonNull
        public Builder setTaskId(@Nullable String id) {
            result.id = id;
            return this;
        }

        @NonNull
        public Builder url(@Nullable String url) {
            result.url = url;
            return this;
        }

        @NonNull
        public Builder setUrl(@Nullable String url) {
            result.url = url;
            return this;
        }

        @NonNull
        public Builder fileName(@Nullable String fileName) {
            result.fileName = fileName;
            return this;
        }

        @NonNull
        public Builder setFileName(@Nullable String fileName) {
            result.fileName = fileName;
            return this;
        }

        @NonNull
        public Builder filePath(@Nullable String filePath) {
            result.filePath = filePath;
            return this;
        }

        /**
         * The other name for filePath(); both write filePath.
         */
        @NonNull
        public Builder setSavePath(@Nullable String filePath) {
            result.filePath = filePath;
            return this;
        }

        /**
         * Either status setter takes any int; nothing here limits it to 4, 8, 16 or 32.
         */
        @NonNull
        public Builder status(int status) {
            result.status = status;
            return this;
        }

        @NonNull
        public Builder setStatus(int status) {
            result.status = status;
            return this;
        }

        @NonNull
        public Builder errorCode(int errorCode) {
            result.errorCode = errorCode;
            return this;
        }

        @NonNull
        public Builder setErrorCode(int errorCode) {
            result.errorCode = errorCode;
            return this;
        }

        @NonNull
        public Builder errorMsg(@Nullable String errorMsg) {
            result.errorMsg = errorMsg;
            return this;
        }

        @NonNull
        public Builder setErrorMsg(@Nullable String errorMsg) {
            result.errorMsg = errorMsg;
            return this;
        }

        /**
         * errorMsg has three setters, errorMsg, setErrorMsg and setErrorMessage, and all of them
         * write the same field.
         */
        @NonNull
        public Builder setErrorMessage(@Nullable String errorMsg) {
            result.errorMsg = errorMsg;
            return this;
        }

        @NonNull
        public Builder bizType(@Nullable String bizType) {
            result.bizType = bizType;
            return this;
        }

        @NonNull
        public Builder setBusinessId(@Nullable String businessId) {
            result.businessId = businessId;
            return this;
        }

        @NonNull
        public Builder startTime(long startTime) {
            result.startTime = startTime;
            return this;
        }

        @NonNull
        public Builder appData(@Nullable String appData) {
            result.appData = appData;
            return this;
        }

        @NonNull
        public Builder setAppData(@Nullable String appData) {
            result.appData = appData;
            return this;
        }

        /**
         * appId has only this setter; no short-name builder method sets it.
         */
        @NonNull
        public Builder setAppId(@Nullable String appId) {
            result.appId = appId;
            return this;
        }

        @NonNull
        public Builder retryCount(int retryCount) {
            result.retryCount = retryCount;
            return this;
        }

        @NonNull
        public Builder setRetryCount(int retryCount) {
            result.retryCount = retryCount;
            return this;
        }

        @NonNull
        public Builder setResponseCode(int responseCode) {
            result.responseCode = responseCode;
            return this;
        }

        @NonNull
        public Builder responseHeaders(@Nullable Map<String, String> responseHeaders) {
            result.responseHeaders = responseHeaders;
            return this;
        }

        @NonNull
        public Builder setResponseHeaders(@Nullable Map<String, String> responseHeaders) {
            result.responseHeaders = responseHeaders;
            return this;
        }

        @NonNull
        public Builder extras(@Nullable Map<String, String> extras) {
            result.extras = extras;
            return this;
        }

        @NonNull
        public Builder setIrisPriority(int irisPriority) {
            result.irisPriority = irisPriority;
            return this;
        }

        @NonNull
        public Builder setCurrentBytes(long currentBytes) {
            result.currentBytes = currentBytes;
            return this;
        }

        @NonNull
        public Builder setTotalBytes(long totalBytes) {
            result.totalBytes = totalBytes;
            return this;
        }

        @NonNull
        public Builder setResumed(boolean resumed) {
            result.resumed = resumed;
            return this;
        }

        /**
         * Alias of setResumed: both write the resumed flag.
         */
        @NonNull
        public Builder setFromBreakpoint(boolean resumed) {
            result.resumed = resumed;
            return this;
        }

        @NonNull
        public Builder setNetworkType(int networkType) {
            result.networkType = networkType;
            return this;
        }

        @NonNull
        public Builder setEtag(@Nullable String etag) {
            result.etag = etag;
            return this;
        }

        @NonNull
        public Builder setContentType(@Nullable String contentType) {
            result.contentType = contentType;
            return this;
        }

        @NonNull
        public Builder setAsync(boolean async) {
            result.async = async;
            return this;
        }

        /**
         * mode and taskType take any int and are copied into the result with no meaning attached
         * here.
         */
        @NonNull
        public Builder setMode(int mode) {
            result.mode = mode;
            return this;
        }

        @NonNull
        public Builder setTaskType(int taskType) {
            result.taskType = taskType;
            return this;
        }

        @NonNull
        public Builder setCallerTag(@Nullable String callerTag) {
            result.callerTag = callerTag;
            return this;
        }

        @NonNull
        public Builder setTaskConfig(@Nullable String taskConfig) {
            result.taskConfig = taskConfig;
            return this;
        }

        @NonNull
        public Builder setConnectionStat(@Nullable Object connectionStat) {
            result.connectionStat = connectionStat;
            return this;
        }

        @NonNull
        public Builder setTransferStat(@Nullable Object transferStat) {
            result.transferStat = transferStat;
            return this;
        }

        @NonNull
        public Builder setTotalCost(long totalCost) {
            result.totalCost = totalCost;
            return this;
        }

        @NonNull
        public Builder setPendingCost(long pendingCost) {
            result.pendingCost = pendingCost;
            return this;
        }

        @NonNull
        public Builder setDownloadCost(long downloadCost) {
            result.downloadCost = downloadCost;
            return this;
        }

        /**
         * Writes downloadCost, the same field as setDownloadCost.
         */
        @NonNull
        public Builder setRunningCost(long downloadCost) {
            result.downloadCost = downloadCost;
            return this;
        }

        @NonNull
        public Builder setWaitCost(long waitCost) {
            result.waitCost = waitCost;
            return this;
        }

        /**
         * Writes waitCost, the same field as setWaitCost.
         */
        @NonNull
        public Builder setQueueToRunCost(long waitCost) {
            result.waitCost = waitCost;
            return this;
        }

        /**
         * Each build gives a copy, so one builder can serve several listeners.
         */
        @NonNull
        public IrisResult build() {
            // A new result per call. Scalars are copied, so setters called after build leave
            // earlier results unchanged, while maps and stat objects are shared between the
            // builder and every copy.
            IrisResult copy = new IrisResult();
            copy.id = result.id;
            copy.url = result.url;
            copy.fileName = result.fileName;
            copy.filePath = result.filePath;
            copy.status = result.status;
            copy.errorCode = result.errorCode;
            copy.errorMsg = result.errorMsg;
            copy.bizType = result.bizType;
            copy.businessId = result.businessId;
            copy.startTime = result.startTime;
            copy.appData = result.appData;
            copy.appId = result.appId;
            copy.retryCount = result.retryCount;
            copy.responseCode = result.responseCode;
            // Reference copy: the same map object goes into each built result.
            copy.responseHeaders = result.responseHeaders;
            copy.extras = result.extras;
            copy.irisPriority = result.irisPriority;
            copy.currentBytes = result.currentBytes;
            copy.totalBytes = result.totalBytes;
            copy.resumed = result.resumed;
            copy.networkType = result.networkType;
            copy.etag = result.etag;
            copy.contentType = result.contentType;
            copy.async = result.async;
            copy.mode = result.mode;
            copy.taskType = result.taskType;
            copy.callerTag = result.callerTag;
            copy.taskConfig = result.taskConfig;
            // Also reference copies; the stat objects are not cloned.
            copy.connectionStat = result.connectionStat;
            copy.transferStat = result.transferStat;
            copy.totalCost = result.totalCost;
            copy.pendingCost = result.pendingCost;
            copy.downloadCost = result.downloadCost;
            copy.waitCost = result.waitCost;
            // All 34 fields of IrisResult are listed above; a new field has to be added here too,
            // or built results will leave it at its default.
            return copy;
        }
    }
}
