/*
 * Defines the callback a bundle fetch reports to, plus the value types it passes. Implementers
 * must provide the three-argument onFetchEnd. The FetchEndInfo overload has a default that unpacks
 * the info and forwards to it, so resultType and both timings are dropped unless that overload is
 * overridden. onBundleResult defaults to doing nothing.
 */
package xmg.mobilebase.web_asset.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface IFetcherListener {
    default void onFetchEnd(@NonNull FetchEndInfo info) {
        onFetchEnd(info.bundleId, info.result, info.errorMsg);
    }

    void onFetchEnd(@NonNull String bundleId, @NonNull UpdateResult result, @Nullable String errorMsg);

    default void onBundleResult(@NonNull String bundleId, @NonNull UpdateResult result, @Nullable String errorMsg) {
    }

    /**
     * ResultType gives the specific reason behind an outcome, while UpdateResult only says no
     * update, success or fail.
     */
    enum ResultType {
        SUCCESS,
        SUCCESS_ADV,
        NO_UPDATE_QPS,
        NO_UPDATE_API,
        EXCEPTION_PROTECTION,
        API_SENT_FAIL,
        APP_BACKGROUND,
        NO_NETWORK,
        API_RESULT_ERROR,
        NO_UPDATE_LOCAL_NULL,
        DOWNLOAD_CALLBACK_ERROR,
        PATCH_FAIL,
        ALL_RETRY_FAIL,
        BLACK_LIST,
        DOWNLOAD_HANDLE_ERROR,
        VERIFY_FAIL,
        DOWNGRADE_ERROR,
        LOCK_WRITE_FAIL,
        OTHER_EXCEPTION
    }

    /**
     * Fields are public and mutable, and toString prints every one of them, including the two
     * timings.
     */
    class FetchEndInfo {
        public String bundleId;
        public UpdateResult result;
        public String errorMsg;
        public IFetcherListener.ResultType resultType;
        public long fetchToDownloadTime;
        public long downloadTime;

        public FetchEndInfo(@NonNull String bundleId, @NonNull UpdateResult result, @Nullable String errorMsg,
                            IFetcherListener.ResultType resultType, long fetchToDownloadTime, long downloadTime) {
            this.bundleId = bundleId;
            this.result = result;
            this.errorMsg = errorMsg;
            this.resultType = resultType;
            this.fetchToDownloadTime = fetchToDownloadTime;
            this.downloadTime = downloadTime;
        }

        @Override
        public String toString() {
            return "FetchEndInfo{bundleId='" + this.bundleId + '\'' + ", result=" + this.result + ", errorMsg='" + this.errorMsg + '\'' + ", resultType=" + this.resultType + ", fetchToDownloadTime=" + this.fetchToDownloadTime + ", downloadTime=" + this.downloadTime + '}';
        }
    }

    enum UpdateResult {
        NO_UPDATE,
        SUCCESS,
        FAIL
    }

    /**
     * Pairs a ResultType with a message, and WebAssetManagerImpl.notifyBundlesChanged hands it
     * unchanged to each non-null UpdateListener.
     */
    class ResultInfo {
        public IFetcherListener.ResultType resultType;
        public String message;

        public ResultInfo(IFetcherListener.ResultType resultType, String message) {
            this.resultType = resultType;
            this.message = message;
        }
    }
}
