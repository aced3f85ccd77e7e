/*
 * Sends monitoring report payloads through QuickCall, choosing a protocol and a weighted host for
 * each attempt and retrying failed sends on a timer. report parses the URL into a ReportRequest,
 * which changes from one attempt to the next: buildUrl stores the chosen protocol and host, the
 * callbacks store the response code, and retry state records the hosts and protocols already
 * tried. Failures feed a synchronized ban table keyed by host or protocol name; selection skips a
 * banned bucket until a success or a scheduled recovery removes its entry. A non-tiny request ends
 * in a native CmtReporter callback with status 0, 1 or 2. The retry limit, the retry interval and
 * the codes that end a request as failed come from the remote pmm.multi_cloud configuration, which
 * is reloaded when it changes.
 */
package pmm.report;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import app.config3.NetworkConfig;
import app.config3.RetryConfig;
import app.config3.StorageConfig;
import app.config6.AppContext;
import errors.ExceptionUtil;
import log.Logger;
import app.network3.NetworkFacade;
import config.remote.ConfigListener;
import config.remote.ConfigManager;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.cookie.ModuleType;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;
import xmg.mobilebase.pmm.PMMReporter;
import xmg.mobilebase.pmm.downgrade.DowngradeError;
import xmg.mobilebase.pmm.downgrade.DowngradeReport;
import xmg.mobilebase.pmm.jni.CmtReporter;
import xmg.mobilebase.putils.AppUtils;
import xmg.mobilebase.putils.JsonUtils;
import xmg.mobilebase.putils.Md5Utils;
import xmg.mobilebase.putils.RandomUtils;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

/**
 * Singleton reached through getInstance; its ban table and cached hash are shared by every request
 * it sends.
 */
public class MultiCloudRequestManager

{
    private static final String TAG = "PMM.MultiCloudRequestManager";

    /**
     * Remote configuration key; the constructor subscribes to it so config is reparsed whenever
     * its value changes.
     */
    private static final String PMM_MULTI_CLOUD = "pmm.multi_cloud";
    /**
     * Fallback used when the remote configuration has no value; loadConfig parses it into
     * RetryConfig, of which this class reads the retry count, the retry interval and the
     * send-failed codes.
     */
    private static final String PMM_MULTI_CLOUD_DEFAULT = "{\n    \"host_strategy\":{\n        \"host_ban_threshold\":3,\n        \"host_recover_interval\":300\n    },\n    \"protocol_strategy\":{\n        \"protocol_buckets\":[\n            {\n                \"protocol\":\"https\",\n                \"downgrade_error_codes\":[\n                    -100104,\n                    -1002,\n                    -100201,\n                    -100202,\n                    -100203,\n                    -100204,\n                    -100205,\n                    -100206,\n                    -100207,\n                    -100208,\n                    -100209,\n                    -100210,\n                    -100211,\n                    -100212,\n                    -100213,\n                    -100214,\n                    -100215,\n                    -100216,\n                    -100217,\n                    -100218,\n                    -100219,\n                    -100220,\n                    -100421\n                ]\n            },\n            {\n                \"protocol\":\"titan\",\n                \"downgrade_error_codes\":[\n\n                ]\n            }\n        ],\n        \"protocol_ban_threshold\":3,\n        \"protocol_recover_interval\":300\n    },\n    \"retry_count\":2,\n    \"retry_interval\":5,\n    \"send_failed_error_codes\": [\n        50817,\n        50814\n    ]\n}";
    /**
     * Protocol names also serve as keys in banStatusMap, and recordFailure uses them to tell
     * protocol buckets from hosts.
     */
    private static final String PROTOCOL_HTTP = "http";
    private static final String PROTOCOL_HTTPS = "https";
    private static final String PROTOCOL_TITAN = "titan";
    private static final String HTTP_PROTOCOL = "http://";
    private static final String HTTPS_PROTOCOL = "https://";

 /** 封禁状态 */
    private final Map<String, BanStatus> banStatusMap = new HashMap<>();
    /**
     * -1 means the process hash has not been computed yet.
     */
    private int hashCache = -1;

    /** 云存储桶、协议存储桶的桶配置，可从线上拉取 */
    

    private RetryConfig config;

    @Nullable
    private StorageConfig getHostStrategy() {
        return null;
    }

    @Nullable
    private NetworkConfig getProtocolStrategy() {
        return null;
    }

    /**
     * 上报数据：解析url得到host和path，按权重选择host、选择协议后发送。
     * 失败时按配置延时重试，连续失败的host和协议会被临时封禁。
     */
    public void report(long requestId, String url, Object data, String dataDesc, boolean isTiny) {
        // Bad input is closed with status 0 and elapse 200, the same values reportFinished sends,
        // and nothing is sent.
        if (data == null || url == null) {
            Logger.i(TAG, "data is null, return");
            reportCallback(requestId, url, 0, 200L, isTiny);
            return;
        }
        // Only a substring check; the URL constructor below still rejects strings it cannot parse.
        if (!url.contains("http")) {
            Logger.infof(TAG, "illegal url:%s, return", url);
            reportCallback(requestId, url, 0, 200L, isTiny);
            return;
        }
        //解析url，拿到path和host。
        String host = "";
        String path = "";
        try {
            URL parseUrl = new URL(url);
            host = parseUrl.getHost();
            path = parseUrl.getPath();
        } catch (Throwable e) {
            Logger.infof(TAG, "new URL throw:%s, path:%s", e, url);
            reportCallback(requestId, url, 0, 200L, isTiny);
            return;
        }
        //构造上报请求并发送
        ReportRequest reportRequest =
            new ReportRequest(data, requestId, url, path, dataDesc, buildHostInfo(host), getProtocolBuckets(), isTiny);
        // getProtocolBuckets returns null, and buildHostInfo wraps the parsed host as the bucket's
        // fallback host.
        sendReport(reportRequest);
    }

    private void sendReport(@NonNull ReportRequest reportRequest) {
        //后台环境不再发送http网络请求
        if (!AppUtils.isAppForeground(AppContext.getContext())
            && !reportRequest.path.contains("background_allow")) {
            // A foreground-only request sent in the background ends at once with status 1, with no
            // retry and no ban counting; the check runs again on every scheduled retry.
            reportAsFailed(reportRequest);
            Logger.infof(TAG, "sendRequestFailed when app onBackground, reportRequest:%s", reportRequest);
            return;
        }

        Map<String, String> optionMap = new HashMap<>();
        //允许后台发送的请求带上业务信息
        if (reportRequest.path.contains("background_allow")
            && reportRequest.dataDesc != null) {
            optionMap.put("netlog_businessinfo", reportRequest.dataDesc);
        }

        // buildUrl runs here on every attempt, so each retry selects protocol and host again using
        // the ban table and the previous response code; buildRequestInfo also stores the header
        // value on the request.
        QuickCall.Builder req = QuickCall.newBuilder(buildUrl(reportRequest))
            .setNeedCmt(false).addTag(Map.class).putOption("ignoreWrapRisk", "true")
            .setHeader("x-pmm-info", buildRequestInfo(reportRequest))
                .setRetryEnabled(false).setModuleType(ModuleType.PMM);
        //byte[]数据按gzip二进制上报，String数据按json上报
        if (reportRequest.data instanceof byte[]) {
            // The bytes are sent as they are under a gzip encoding header; data that is neither
            // byte[] nor String leaves the request without a body.
            req.setHeader("Content-Encoding", "gzip").setBody(RequestBody.create(
                    MediaType.parse("application/octet-stream"), (byte[]) reportRequest.data));
        } else if (reportRequest.data instanceof String) {
            req.setJsonBody((String) reportRequest.data);
        }

        if (PROTOCOL_TITAN.equals(reportRequest.protocol)) {
            req.setRetryCount(2);
        }
        req.build().enqueue(new QuickCall.ResponseCallback<String>() {

            @Override
            public void onFailure(@NonNull IOException exception) {
                // The exception is turned into a numeric code so it can be matched against the
                // send-failed and downgrade code lists.
                reportRequest.responseCode = ExceptionUtil.errorCodeOf(exception);
                // A listed code while in the foreground ends the request with status 1: no retry,
                // no host or protocol failure is recorded.
                if (isRetryableErrorCode(reportRequest.responseCode)) {
                    reportAsFailed(reportRequest);
                } else if (NetworkFacade.isConnected(AppContext.getContext())) {
                    Logger.infof(TAG, "PMMReport onFailure, reportRequest:%s, exception:%s", reportRequest.toString(), exception.getMessage());
                    handleRequestFailure(reportRequest);
                } else {
                    Logger.infof(TAG, "isConnected is false, PMMReport onFailure, reportRequest:%s, exception:%s", reportRequest.toString(), exception.getMessage());
                    // Without connectivity the request ends with status 2 and no ban counting, so
                    // being offline does not ban hosts or protocols.
                    reportCallback(reportRequest.requestId, reportRequest.path, 2, 0, reportRequest.isTiny);
                }

            }

            @Override
            public void onResponse(@NonNull QuickHttpResult<String> quickCallHttpResult) {
                // Stored so the next attempt's selectProtocol can compare it with the current
                // protocol's downgrade codes.
                reportRequest.responseCode = quickCallHttpResult.getCode();
                if (quickCallHttpResult.isSuccessful()) {
                    Logger.infof(TAG, "PMMReport onResponseSuccess, reportRequest:%s", reportRequest.toString());
                    handleRequestSuccess(reportRequest);
                } else {
                    if (isRetryableErrorCode(reportRequest.responseCode)) {
                        reportAsFailed(reportRequest);
                    } else {
                        Logger.infof(TAG, "PMMReport onResponseFail, reportRequest:%s", reportRequest.toString());
                        handleRequestFailure(reportRequest);
                    }
                }

            }
        });
    }

    /**
     * 识别需要上报失败的错误码
     */
    private boolean isRetryableErrorCode(int errorCode) {
        // False when config is null, when the list is null, or when the app is in the background,
        // so in those cases the code takes the normal failure path with retry and ban counting.
        if (config != null && config.sendFailedErrorCodes != null
                && config.sendFailedErrorCodes.contains(errorCode)
                && AppUtils.isAppForeground(AppContext.getContext())
        ) {
            return true;
        }
        return false;
    }

    private void handleRequestFailure(ReportRequest reportRequest) {
        // The retry runs only after the retry interval, so the host and protocol failures recorded
        // just below are already in the ban table when that retry calls buildUrl.
        scheduleRetry(reportRequest);
        recordFailure(reportRequest.host, getHostBanThreshold(), getHostRecoverInterval());
        if (reportRequest.protocolList != null) {
            for (NetworkConfig.DowngradeConfig config : reportRequest.protocolList) {
                // The host is charged for every failure, but the protocol only when the code is in
                // that protocol's own downgrade list.
                if (TextUtils.equals(config.protocol, reportRequest.protocol) && isDowngradeCode(reportRequest.responseCode, config)) {
                    recordFailure(reportRequest.protocol, getProtocolBanThreshold(), getProtocolRecoverInterval());
                    break;
                }
            }
        }
        DowngradeReport.countProtocol(reportRequest.protocol, false);

    }

    private void handleRequestSuccess(ReportRequest reportRequest) {
        reportFinished(reportRequest);
        // Removing the entries resets the failure counts, so bans need threshold failures counted
        // since the last success or recovery.
        unbanHost(reportRequest.protocol);
        unbanHost(reportRequest.host);
        DowngradeReport.countProtocol(reportRequest.protocol, true);
    }

    /**
     * 未达到重试上限时延时重发，否则结束请求
     */
    private void scheduleRetry(ReportRequest reportRequest) {
        // Tiny requests are sent once; a failure is neither retried nor reported, since
        // reportCallback skips tiny requests anyway.
        if (reportRequest.isTiny) {
            return;
        }
        int retryCount = reportRequest.retryCount;
        // With the default limit 2, retryCount goes 0 to 1 to 2 over three sends; the third
        // failure reaches this branch.
        if (retryCount >= getRetryCountLimit()) {
            // An exhausted retry budget is reported as finished, status 0 with elapse 200, not as
            // failed.
            reportFinished(reportRequest);
            Logger.infof(TAG, "retryCount >= retryCountLimit, sendRequestFinished, reportRequest:%s", reportRequest.toString());
            return;
        }
        reportRequest.retryCount = retryCount + 1;
        // With the default interval of 5 seconds the retry runs 5000 ms later on the BC thread
        // pool, going through the full sendReport path again.
        ThreadPool.getInstance().scheduleDelayed(ThreadBiz.BC, "MultiCloudRequestManager#retryReportRequest", new Runnable() {
            @Override
            public void run() {
                sendReport(reportRequest);
            }
        }, getRetryInterval() * 1000L);
    }

    private void reportAsFailed(ReportRequest reportRequest) {
        // Status 1 with elapse 0.
        reportCallback(reportRequest.requestId, reportRequest.path, 1, 0, reportRequest.isTiny);
    }

    private void reportFinished(ReportRequest reportRequest) {
        // Status 0 with elapse 200.
        reportCallback(reportRequest.requestId, reportRequest.path, 0, 200L, reportRequest.isTiny);
    }

    private boolean isDowngradeCode(int responseCode, NetworkConfig.DowngradeConfig config) {
        // False for a null config or a null code list.
        return config != null && config.downgradeErrorCodes != null
                && config.downgradeErrorCodes.contains(responseCode);
    }


    /**
     * CmtReporter.cmtSendCallback callback，如果出现UnsatisfiedLinkError，再试一次
     */
    private void reportCallback(long requestId, String url, int failStatus, long elapse, boolean isTiny) {
        // Tiny requests never produce a native callback.
        if (isTiny) return;
        try {
            // The native call is repeated once on UnsatisfiedLinkError; a second failure is only
            // logged and swallowed.
            CmtReporter.sendCallback(requestId, url, failStatus, elapse);
        } catch (UnsatisfiedLinkError e1) {
            Logger.errorf(TAG, "try once more, CmtReporterCmtSendCallback, url:%s, httpCode:%d, e:%s", url, elapse, e1.toString());
            try {
                CmtReporter.sendCallback(requestId, url, failStatus, elapse);
            } catch (UnsatisfiedLinkError e2) {
                Logger.errorf(TAG, "try once more end, CmtReporterCmtSendCallback, url:%s, httpCode:%d, e2:%s", url, elapse, e2.toString());
            }
        }
    }


    /**
     * 拼接app、pid、reqId、length信息，作为x-pmm-info请求头
     */
    private String buildRequestInfo(ReportRequest reportRequest) {
        // Builds a query-style string such as app=A&pid=P&reqId=42&length=128.
        String requestInfo = "";
        requestInfo = appendParam(requestInfo, "app", PMMReporter.getInstance().getRunningAppId());
        requestInfo = appendParam(requestInfo, "pid", PMMReporter.getInstance().getProcessId());
        requestInfo = appendParam(requestInfo, "reqId", String.valueOf(reportRequest.requestId));

        // For String data the length is the character count, not the encoded byte size; any other
        // type reports 0.
        long length = 0;
        if (reportRequest.data instanceof byte[]) {
            length = ((byte[]) reportRequest.data).length;
        } else if (reportRequest.data instanceof String) {
            length = ((String) reportRequest.data).length();
        }
        requestInfo = appendParam(requestInfo, "length", String.valueOf(length));
        // Kept on the request in addition to being returned for the header.
        reportRequest.requestInfo = requestInfo;
        return requestInfo;
    }


    private String appendParam(String param, String key, String value) {
        // The first pair gets no leading separator.
        if (TextUtils.isEmpty(param)) {
            return key + "=" + value;
        } else {
            return param + "&" + key + "=" + value;
        }
    }

    @NonNull
    private StorageConfig.BucketConfig buildHostInfo(@NonNull String host) {
        getHostStrategy();
        // The parsed host becomes the fallback that selectHost returns when no weighted host is
        // usable.
        return new StorageConfig.BucketConfig(host, null);
    }

    private List<NetworkConfig.DowngradeConfig> getProtocolBuckets() {
        getProtocolStrategy();
        return null;
    }

    /**
     * A host is banned after 3 recorded failures.
     */
    private int getHostBanThreshold() {
        getHostStrategy();
        return 3;
    }

    /**
     * A banned host recovers after 300 seconds.
     */
    private int getHostRecoverInterval() {
        getHostStrategy();
        return 300;
    }

    /**
     * A protocol is banned after 3 recorded downgrade-code failures.
     */
    private int getProtocolBanThreshold() {
        getProtocolStrategy();
        return 3;
    }

    /**
     * A banned protocol recovers after 300 seconds.
     */
    private int getProtocolRecoverInterval() {
        getProtocolStrategy();
        return 300;
    }

    private int getRetryCountLimit() {
        // Falls back to 2 when config is null.
        return config != null ? config.retryCount : 2;
    }

    private int getRetryInterval() {
        // Seconds between retries; falls back to 5 when config is null.
        return config != null ? config.retryInterval : 5;
    }


    private static MultiCloudRequestManager instance;

    /**
     * The holder class is initialised by the JVM on first access, so the shared instance is
     * created once; the static field only caches it.
     */
    public static MultiCloudRequestManager getInstance() {
        if (instance == null) {
            instance = SingletonHolder.instance;
        }
        return instance;
    }

    private static class SingletonHolder {
        static final MultiCloudRequestManager instance = new MultiCloudRequestManager();
    }

    /**
     * Config is loaded before subscribing, so config is set before any change callback can run.
     */
    private MultiCloudRequestManager() {
        loadConfig();
        ConfigManager.getInstance().subscribe(PMM_MULTI_CLOUD, new ConfigListener() {
            @Override
            public void onConfigChanged(@Nullable String key, @Nullable String oldValue, @Nullable String newValue) {
                // Only a change to pmm.multi_cloud reloads the whole config.
                if (TextUtils.equals(key, PMM_MULTI_CLOUD)) {
                    loadConfig();
                }
            }
        });
    }

    /**
     * 加载config
     */
    private void loadConfig() {
        String multiCloudConfigStr = ConfigManager.getInstance().getConfiguration(PMM_MULTI_CLOUD, PMM_MULTI_CLOUD_DEFAULT);
        Logger.i(TAG, "parseMultiCloudConfig, multiCloudConfigStr:" + multiCloudConfigStr);
        // The getters handle a null config by using their fallback values.
        config = JsonUtils.fromJson(multiCloudConfigStr, RetryConfig.class);
    }

    /**
     * Per-bucket failure record; it lives in banStatusMap until unbanHost removes it.
     */
    private static class BanStatus {
        boolean banned = false;
        int failedCount = 0;
    }

    /**
     * 封禁
     * <p>
     * 每个bucket都有failCount失败记录，总计failCount达到阈值threshold判定bucket封禁，设置定时器，interval秒后恢复封禁的bucket。
     */
    private synchronized void recordFailure(String bucketName, int threshold, int interval) {
        // The first failure of a bucket creates its record.
        BanStatus status = banStatusMap.get(bucketName);
        if (status == null) {
            status = new BanStatus();
            banStatusMap.put(bucketName, status);
        }
        status.failedCount++;
        // With threshold 3 the third failure bans the bucket; later failures still increase the
        // count but schedule no second timer, because banned is already true.
        if (!status.banned && status.failedCount >= threshold) {
            status.banned = true;
            Logger.infof(TAG, "%s is banned, failedCount:%d", bucketName, status.failedCount);
            // Recovery removes the whole entry, so the bucket comes back with a zero count.
            ThreadPool.getInstance().scheduleDelayed(ThreadBiz.BC, "MultiCloudRequestManager#recoverBanStatus", new Runnable() {
                public void run() {
                    unbanHost(bucketName);
                }
            }, interval * 1000L);
            // Only host bans are reported as BAN_HOST; protocol names are excluded.
            switch (bucketName) {
                case PROTOCOL_HTTPS:
                case PROTOCOL_HTTP:
                case PROTOCOL_TITAN:
                    break;
                default:
                    DowngradeReport.reportError(DowngradeError.BAN_HOST, bucketName);
                    break;
            }
        }
    }

    /**
     * Synchronized with recordFailure and unbanHost because timers, callbacks and senders touch
     * the map from different threads.
     */
    private synchronized boolean isBanned(String bucketName) {
        BanStatus status = banStatusMap.get(bucketName);
        return status != null && status.banned;
    }

    /**
     * Serves both hosts and protocols; does nothing for a name with no entry.
     */
    private synchronized void unbanHost(String host) {
        if (banStatusMap.containsKey(host)) {
            banStatusMap.remove(host);
            Logger.i(TAG, "bucket recover:" + host);
        }
    }

    private String selectProtocol(ReportRequest reportRequest) {
        // This is the previous attempt's code, or the initial value on the first attempt.
        int httpCode = reportRequest.responseCode;
        if (reportRequest.protocolList != null) {
            for (NetworkConfig.DowngradeConfig config : reportRequest.protocolList) {
                // List order is priority order: the first protocol that passes every check is
                // chosen.
                if (isBanned(config.protocol)) {
                    continue;
                } else if (reportRequest.requestedProtocolList.contains(config.protocol)) {
                    continue;
                } else if (TextUtils.equals(config.protocol, reportRequest.protocol) && isDowngradeCode(httpCode, config)) {
                    reportRequest.requestedProtocolList.add(reportRequest.protocol);
                    continue;
                }
                if (config.protocol != null) {
                    return config.protocol;
                }
            }
        }
        // Also the result when the list is null or every protocol is banned or already tried.
        return PROTOCOL_HTTPS;
    }


    @NonNull
    private String selectHost(ReportRequest reportRequest) {
        StorageConfig.BucketConfig info = reportRequest.hostInfo;
        // With no weights the fallback host is used directly.
        if (info.bucketCounts != null) {
            int totalWeight = 0;
            Map<String, Integer> allowedWeightCount = new HashMap<>();
            Set<Map.Entry<String, Integer>> weightCount = info.bucketCounts.entrySet();
            for (Map.Entry<String, Integer> entry : weightCount) {
                String host = entry.getKey();
                int weight = entry.getValue();
                // Banned hosts and hosts already tried by this request are excluded from the
                // weight total.
                if (isBanned(host) || reportRequest.requestedHostList.contains(host)) {
                    continue;
                }
                allowedWeightCount.put(host, weight);
                totalWeight += weight;
            }
            if (!allowedWeightCount.isEmpty()) {
                // With allowed weights a=2 and b=3 met in that order, total 5 and pick 3: a fails
                // (3 not below 2) and pick becomes 1, then b is chosen since 1 is below 3.
                int pick = pickBucket(totalWeight);
                for (Map.Entry<String, Integer> entry : allowedWeightCount.entrySet()) {
                    String host = entry.getKey();
                    int weight = entry.getValue();
                    if (pick < weight) {
                        // Recorded so later retries of this request try a different host.
                        reportRequest.requestedHostList.add(host);
                        return host;
                    }
                    pick -= weight;
                }
            }
        }
        // Reached when no weight map exists, every host is excluded, or the weights sum to 0 so no
        // pick falls below a weight.
        return info.host;
    }

    private int pickBucket(int totalBuckets) {
        // Avoids a modulo by zero when all allowed weights are 0.
        if (totalBuckets == 0) {
            return 0;
        }
        try {
            // Hashed once per instance from the process id (or a random UUID when it is empty), so
            // a process keeps landing on the same slot for the same weights.
            if (hashCache == -1) {
                String processId = PMMReporter.getInstance().getProcessId();
                if (TextUtils.isEmpty(processId)) {
                    processId = UUID.randomUUID().toString();
                }
                hashCache = Math.abs(Md5Utils.md5Of(processId).hashCode());
            }
            return hashCache % totalBuckets;
        } catch (Throwable e) {
            // Any failure while hashing falls back to a random pick.
            return RandomUtils.getInstance().nextInt(totalBuckets);
        }
    }


    private String buildUrl(ReportRequest reportRequest) {
        // The protocol is chosen before the host, and both are stored on the request for the
        // callbacks, ban counting and later retries.
        reportRequest.protocol = selectProtocol(reportRequest);
        reportRequest.host = selectHost(reportRequest);
        if (PROTOCOL_HTTP.equals(reportRequest.protocol)) {
            return HTTP_PROTOCOL + reportRequest.host + reportRequest.urlPath;
        } else {
            return HTTPS_PROTOCOL + reportRequest.host + reportRequest.urlPath;
        }
    }
}
