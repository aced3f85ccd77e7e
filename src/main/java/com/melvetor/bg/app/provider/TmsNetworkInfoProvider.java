/*
 * Supplies a network stack with its settings through the NetworkConfig methods: common request
 * headers and user agent, domain and path lists, certificate hosts, fixed timeouts, and flags read
 * from remote-config switches and the debug environment. The static NetworkReporter receives each
 * HttpCallLog through its callbacks and may record the call for the API recorder. For URLs on
 * monitored hosts it sends status, code, duration and sizes to CmtUtils and NetworkErrorReporter,
 * unless the URL is a listed path or the call matches an ignore rule. CallFilter wraps that same
 * reporter, so filtering and reporting share the monitored-host list, the path list and the ignore
 * rules. The ignore rules come from the remote key network.api_report, parsed into CmtApiConfig,
 * CmtApiIgnoreConfig and CmtApiIgnoreErrorConfig, with one built-in rule used when that key yields
 * null.
 */
package com.melvetor.bg.app.provider;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melvetor.bg.api.apm.ApmApi;
import com.melvetor.bg.api.common.CommonApi;
import com.melvetor.bg.base.util.NetStatusUtil;
import com.melvetor.bg.base.util.StringUtil;
import app.network9.UrlUtils2;
import com.melvetor.bg.debug.ApiRecorderApi;
import com.melvetor.bg.debug.request.ApiInfo;
import com.melvetor.bg.helper.network.CmtUtils;
import com.melvetor.bg.helper.network.DomainManager;
import com.melvetor.bg.helper.network.TestDomainConfig;
import com.melvetor.bg.mbasic.common.network.NetworkErrorReporter;
import com.melvetor.bg.mbasic.domain.DomainApi;
import com.melvetor.bg.mbasic.domain.DomainType;
import com.melvetor.bg.mbasic.domain.Env;
import com.melvetor.bg.mbasic.domain.Region;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.network.model.CallCheckConfig;
import com.melvetor.bg.mbasic.remoteconfig.ConfigEntry;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.report.ReportApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;
import com.melvetor.bg.utils.CollectionUtils;

import app.config6.AppContext;
import app.channel.TmsChannel;
import app.debug.DebugHelper;
import app.monitor.ForegroundUtils;
import info.NetTypeUtil;
import app.netmonitor.HttpCallLog;
import app.netmonitor.HttpCallLogCallback;
import app.netmonitor.HttpLogFilter;
import app.netmonitor.NetworkConfig;
import servertime.ServerTimeSync;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONObject;

import xmg.mobilebase.arch.foundation.Foundation;

public class TmsNetworkInfoProvider extends BaseProvider implements NetworkConfig {
    /**
     * Fallback that getHostList returns when the remote key network.cert_pin_black_paths is empty.
     * Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
     */
    public static final List<String> defaultPinBlackPaths = Arrays.asList("/api/app/v2/abtest", "/api/app/v2/experiment", "/pmm/api", "/pmm/rhino");
    /**
     * One reporter shared by every instance. getCallback hands it out directly and getFilter wraps
     * it, so both paths see the same static state, such as the cached httpLogEnabled flag.
     */
    static NetworkReporter reporter = new NetworkReporter();
    /**
     * Built lazily by getFilter. Volatile makes the written filter visible to other threads. Two
     * threads racing on the first call may each build one, but either result wraps the same static
     * reporter.
     */
    private volatile CallFilter listener;

    /**
     * Builds the text appended to the base user agent: a leading space, then slash-separated
     * tokens for version name, version code, channel, device type and code type. Device type is
     * pda when CommonApi reports a PDA device, otherwise phone; code type is always phone.
     * getCommonHeaders and getUserAgent both use it, so the header and the public user agent stay
     * identical.
     */
    public static String getAppInfoSuffix() {
        return " cpgapp_android_version/" + Foundation.instance().appTools().versionName() + " cpgapp_android_build/" + Foundation.instance().appTools().versionCode() + " cpgapp_android_channel/" + Foundation.instance().appTools().channelV2().get() + " cpgapp_android_device_type/" + (ModuleApi.get(CommonApi.class).isPdaDevice() ? "pda" : "phone") + " cpgapp_android_code_type/" + "phone";
    }

    @Override
    public Map<String, String> getCommonHeaders() {
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("Referer", "Android");
        // Falls back to the literal unKnow when the version name is empty; getVersionName is
        // called twice, once for the check and once for the value.
        hashMap.put("Version", TextUtils.isEmpty(getVersionName()) ? "unKnow" : getVersionName());
        hashMap.put("User-Agent", NetTypeUtil.getBaseUserAgent() + getAppInfoSuffix());
        hashMap.put("p-appname", "cpgapp");
        // Pre-release takes precedence, so at most one of the two environment headers is sent. In
        // a test environment the feature header is added only when its value is non-empty.
        if (DebugHelper.isPreReleaseEnv()) {
            hashMap.put("x-canary-staging", "staging");
        } else if (DebugHelper.isTestEnvType()) {
            String feature_format = DebugHelper.getFeatureHeaderValue();
            if (!TextUtils.isEmpty(feature_format)) {
                hashMap.put("iris-context-env", feature_format);
            }
        }
        // ETag carries the value stored under a fixed key in the TmsChannel key-value store.
        hashMap.put("ETag", ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel()).getString("pdd_id"));
        hashMap.put("bgPlatform", "aphone");
        hashMap.put("appSubtype", Foundation.instance().appTools().subtype());
        // The name/value pair comes from RemoteConfigApi at call time. If its name equals a key
        // set above, put replaces that earlier entry.
        ConfigEntry configEntry = ModuleApi.get(RemoteConfigApi.class).header();
        hashMap.put(configEntry.name(), configEntry.value());
        return hashMap;
    }

    @Override
    public List<String> getWhiteList() {
        // Returns one API domain for the Shanghai region: the TEST environment domain in a debug
        // test environment, otherwise the PROC domain.
        if (DebugHelper.isTestEnvType()) {
            return Collections.singletonList(ModuleApi.get(DomainApi.class).getDomain(DomainType.API, Env.TEST, Region.SHANG_HAI));
        }
        return Collections.singletonList(ModuleApi.get(DomainApi.class).getDomain(DomainType.API, Env.PROC, Region.SHANG_HAI));
    }

    @Override
    public List<String> getHostList() {
        // Reads a comma-separated list from remote config and returns the built-in paths when it
        // is empty. Entries are not trimmed, so "a, b" yields "a" and " b" with a leading space.
        String paths = ModuleApi.get(RemoteConfigApi.class).get("network.cert_pin_black_paths", "");
        return StringUtil.isEmpty(paths) ? defaultPinBlackPaths : Arrays.asList(paths.split(","));
    }

    @Override
    public List<String> getServerIps() {
        List<String> ipList = new ArrayList<>();
        // The list holds a single entry, the HTTP_DNS_IP domain. It is new on each call, so a
        // caller may modify it.
        ipList.add(ModuleApi.get(DomainApi.class).getDomain(DomainType.HTTP_DNS_IP));
        Log.info("TmsNetworkInfoProvider", "HttpDnsProvider ipList=" + ipList);
        return ipList;
    }

    @Override
    public HttpLogFilter getFilter() {
        if (this.listener == null) {
            this.listener = new CallFilter(reporter);
        }
        return this.listener;
    }

    @Override
    public List<String> getCertificateHosts() {
        List<String> hostList = new ArrayList<>();
        // Hosts are returned only when both the remote switch network.enableAuthChallengeV2
        // (default true) and the debug SSL pin setting are on; otherwise the list is empty. The
        // default value splits on commas into three wildcard host patterns.
        if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("network.enableAuthChallengeV2", true) && DebugHelper.isSslPinEnabled()) {
            hostList.addAll(Arrays.asList(ModuleApi.get(RemoteConfigApi.class).get("network.certificate_host", "*.shopmain.example,*.seller-a.example,*.seller-b.example").split(",")));
        }
        Log.info("TmsNetworkInfoProvider", "getCertificateHost hostList=" + hostList);
        return hostList;
    }

    @NonNull
    @Override
    public CallCheckConfig getCallCheckConfig() {
        CallCheckConfig checkConfig = new CallCheckConfig();
        final DomainApi domainApi = ModuleApi.get(DomainApi.class);
        // The anonymous ArrayList subclass with an instance initializer builds a fresh mutable
        // list on each call. Domains resolved through DomainApi and DomainManager reflect their
        // state at this moment.
        checkConfig.domainWhiteList = new ArrayList<String>() {
            {
                add(domainApi.getDomain(DomainType.API));
                add(domainApi.getDomain(DomainType.CONFIG_AB));
                add(domainApi.getDomain(DomainType.CONFIG_EXP));
                add(domainApi.getDomain(DomainType.CONFIG_CDN));
                add(domainApi.getDomain(DomainType.CONFIG_CHECK));
                add(domainApi.getDomain(DomainType.UPGRADE_API));
                add(domainApi.getDomain(DomainType.UPGRADE_CDN));
                add(domainApi.getDomain(DomainType.GALERIE_UPLOAD));
                add(domainApi.getDomain(DomainType.GALERIE_NO_LOGIN));
                add(DomainManager.getInstance().getHost());
                add(domainApi.getDomain(DomainType.YOLO_EVENT));
                add(domainApi.getDomain(DomainType.HTTP_DNS_IP));
                add(".shopmain.example");
                add("static1.images.example");
                add("static2.images.example");
                add("static3.images.example");
                add("static4.images.example");
                add("files1.shopmain.example");
                add("files2.shopmain.example");
                add("static5.images.example");
                add(".images.example");
                add(".assets-a.example");
                add(".seller-a.example");
                add(".seller-b.example");
                add(".assets-b.example");
                add(".office.example");
                add(".staging-a.example");
                add(".staging-b.example");
            }
        };
        // A test environment adds three fixed test hosts. Any other environment adds the
        // TEST-environment event domain and the TestDomainConfig host instead.
        if (DebugHelper.isTestEnvType()) {
            checkConfig.domainWhiteList.add("pics.trial-a.example");
            checkConfig.domainWhiteList.add("terminal.trial-b.example");
            checkConfig.domainWhiteList.add("storage.qa.example");
        } else {
            checkConfig.domainWhiteList.add(domainApi.getDomain(DomainType.YOLO_EVENT, Env.TEST));
            checkConfig.domainWhiteList.add(new TestDomainConfig().getHost());
        }
        // The IP and both block lists are left empty. The path list reuses the paths from
        // getBlackList, as a new copy from each call.
        checkConfig.ipWhiteList = new ArrayList<>();
        checkConfig.domainBlackList = new ArrayList<>();
        checkConfig.ipBlackList = new ArrayList<>();
        checkConfig.pathWhiteList = getBlackList();
        return checkConfig;
    }

    /**
     * Returns the same string that getCommonHeaders puts in the User-Agent header.
     */
    public static String getUserAgent() {
        return NetTypeUtil.getBaseUserAgent() + getAppInfoSuffix();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public HttpCallLogCallback getCallback() {
        return reporter;
    }

    /**
     * The result follows the remote switch network.retryOnConnectionFail, and is false when the
     * switch is unset.
     */
    @Override
    public boolean isDebugMode() {
        return ModuleApi.get(RemoteConfigApi.class).isFlowControl("network.retryOnConnectionFail", false);
    }

    @Override
    @NonNull
    public List<String> getBlackList() {
        // Builds a new mutable list on each call, so getCallCheckConfig can hand it out without
        // sharing it across configs.
        return new ArrayList<String>() {
            {
                add("/api/app/v2/abtest");
                add("/api/app/v2/experiment");
                add("/pmm/rhino");
                add("/pmm/api/pmm/defined");
                add("/mobile-config-api/app_config/");
                add("/api/one/mobile_config/");
                add("/bg/staff/api/auth/login/loginByTicket");
            }
        };
    }

    /**
     * Connect, write and read timeouts are fixed at 10, 20 and 30. Their unit is decided by
     * whatever consumes NetworkConfig.
     */
    @Override
    public int getConnectTimeout() {
        return 10;
    }

    @Override
    public String getConfigValue(String key) {
        return "";
    }

    @Override
    public long getServerTime() {
        return ServerTimeSync.getInstance().getCurrentServerTime();
    }

    @Override
    public boolean isForeground() {
        return ForegroundUtils.isAppForeground(AppContext.getContext(), true);
    }

    @Override
    public String getServerHost() {
        // Lowercases the toString of the region currently set in DomainApi.
        return ModuleApi.get(DomainApi.class).getRegion().toString().toLowerCase();
    }

    @Override
    public int getWriteTimeout() {
        return 20;
    }

    @Override
    public boolean isDegradeEnabled() {
        // True in a debug test environment, or when the remote switch debug.app_tester is on.
        return DebugHelper.isTestEnvType() || ModuleApi.get(RemoteConfigApi.class).isFlowControl("debug.app_tester", false);
    }

    @Override
    public int getRetryCount() {
        return 85;
    }

    @Override
    public int getReadTimeout() {
        return 30;
    }

    @Override
    public Map<String, List<String>> getCertificatePinMap() {
        return new HashMap<>();
    }

    @Override
    public boolean isRetryEnabled() {
        // Defaults to true only on devices running API level R (Android 11). The remote switch
        // ssl_socket_close_need_lock can override this either way.
        return ModuleApi.get(RemoteConfigApi.class).isFlowControl("ssl_socket_close_need_lock", Build.VERSION.SDK_INT == Build.VERSION_CODES.R);
    }

    /**
     * Adapts NetworkReporter's checks to the HttpLogFilter interface. It holds no state of its own
     * beyond the reporter it was given.
     */
    static class CallFilter implements HttpLogFilter {
        NetworkReporter reporter;

        public CallFilter(@NonNull NetworkReporter networkReporter) {
            this.reporter = networkReporter;
        }

        @Override
        public boolean shouldSkip(HttpCallLog httpCallLog) {
            // Returns true for every call that isCmtIgnored does not match, which includes every
            // 2xx call. It returns false only for a non-2xx call that matches an ignore rule.
            return !this.reporter.isCmtIgnored(httpCallLog);
        }

        @Override
        public boolean isExcluded(String hostName) {
            // Hosts outside the monitored lists are never excluded. For a monitored host the
            // answer comes from isPmmApi, which applies its remote switches and path substrings to
            // the host string passed here.
            if (!this.reporter.isMonitorHost(hostName)) {
                return false;
            }
            return this.reporter.isPmmApi(hostName);
        }

        @Override
        public int getPriority(HttpCallLog httpLog) {
            // Prefers a positive HTTP status from a received response. Otherwise it maps the
            // call's exception to an error code through NetStatusUtil.
            if (httpLog.getResponse().hasResponse() && httpLog.getResponse().getHttpCode() > 0) {
                return httpLog.getResponse().getHttpCode();
            }
            return NetStatusUtil.getErrorCode(httpLog.getError());
        }
    }

    public static class NetworkReporter implements HttpCallLogCallback {
        /**
         * URL substrings that isPmmApi matches with contains; the static block fills them.
         */
        private static final String[] pmmApiPaths;
        /**
         * Null until the first onLog call reads network.http_log_i. After that the cached value is
         * used, so later remote changes are not seen. There is no synchronization, so concurrent
         * first calls may each read the config.
         */
        static Boolean httpLogEnabled;
        /**
         * Evaluated once when the class initializes. The static reporter field creates the
         * instance during TmsNetworkInfoProvider's own initialization, so DomainApi must already
         * be reachable through ModuleApi at that point, and the domains it returns then are fixed
         * for the process.
         */
        private static final String[] monitorHosts = {"mobile.shopmain.example", "www.shopmain.example", "upload.shopmain.example", ModuleApi.get(DomainApi.class).getDomain(DomainType.API), ModuleApi.get(DomainApi.class).getDomain(DomainType.GALERIE_UPLOAD)};
        private static final String[] testMonitorHosts = {"api.sandbox.example", "client.trial-b.example", ModuleApi.get(DomainApi.class).getDomain(DomainType.API, Env.TEST), ModuleApi.get(DomainApi.class).getDomain(DomainType.GALERIE_UPLOAD, Env.TEST)};
        /**
         * Built on first use by isCmtIgnored when the remote config yields no object, and reused
         * afterwards.
         */
        static CmtApiConfig defaultCmtConfig = null;

        static {
            pmmApiPaths = new String[]{"/bg/person/api/app/employee/voice/checkEmployeeIsAuthVoice", "/tirion/api/app/offshelf/fcl/queryUserStatus", "/tirion/api/app/offshelf/exception/count", "/tirion/api/app/palletize/scanContainer", "/bg/cute/labor/im/unreadPop", "/bg/cute/labor/im/unreadMsgNum"};
        }

        @Override
        public void onRequestStart(HttpCallLog log) {
            // For app testers, each call is recorded to the API recorder before any other
            // reporting.
            if (DebugHelper.isAppTester()) {
                ModuleApi.get(ApiRecorderApi.class).recordApi(buildApiInfo(log), true);
            }
            if (log.getError() != null) {
                Log.errorWithThrowable("TmsNetwork", "logApi print", log.getError());
                // A certificate peer verification failure is reported as a custom error, with the
                // URL placed in both tag maps.
                if (log.getError() instanceof SSLPeerUnverifiedException) {
                    Map<String, String> tags = new HashMap<>();
                    Map<String, String> tag = new HashMap<>();
                    tag.put("url", log.getUrlString());
                    tags.put("url", log.getUrlString());
                    ModuleApi.get(ReportApi.class).reportCustomError(100022, 11, log.getError().getMessage(), tag, tags, null, null);
                }
            }
            // The monitoring block runs only when network.monitor_report_new is on (default true)
            // and the URL contains a monitored host.
            if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("network.monitor_report_new", true) && isMonitorHost(log.getUrlString())) {
                String httpMethod = log.getRequest().getMethod();
                int responseCode = log.getResponse().getHttpCode();
                long reqResponseBodyLength = log.getResponse().getContentLength();
                int status = 0;
                // A received response gives status 3 on success and 1 otherwise. With no response,
                // the code comes from the exception, the length is reported as 0 and the status is
                // 1.
                if (log.getResponse().hasResponse()) {
                    status = log.getResponse().isSuccess() ? 3 : 1;
                } else {
                    // no response: report the error code derived from the exception instead
                    responseCode = NetStatusUtil.getErrorCode(log.getError());
                    // Writing the derived code back into the log comes before isCmtIgnored and
                    // NetworkErrorReporter read it. Without this step a failed call would be
                    // compared against the ignore rules using its original HTTP code instead.
                    log.getResponse().setHttpCode(responseCode);
                    reqResponseBodyLength = 0;
                    status = 1;
                }
                // Listed paths and calls matching an ignore rule skip only the CmtUtils report;
                // NetworkErrorReporter below still runs for them.
                if (isPmmApi(log.getUrlString()) || isCmtIgnored(log)) {
                    Log.debug("TmsNetwork", "logApi cmtReport ignore, url=%s code=%s", log.getUrlString(), Integer.valueOf(responseCode));
                } else {
                    CmtUtils.report(log.getUrlString(), httpMethod, status, responseCode, log.getDuration(), log.getRequest().getContentLength(), reqResponseBodyLength);
                }
                // Any Throwable from the error reporter is logged and passed to ApmApi rather than
                // propagating out of this callback.
                try {
                    NetworkErrorReporter.report(log, responseCode);
                } catch (Throwable e) {
                    String stack = "reportNetworkError:" + e.getClass();
                    Log.errorWithThrowable("TmsNetwork", stack, e);
                    ModuleApi.get(ApmApi.class).logHandlerThrowable(e);
                }
            }
            // Sends a sampling report tagged with the host and normalized path when
            // network.api_request_report_sampling is on. Any exception here is swallowed without
            // logging.
            try {
                if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("network.api_request_report_sampling", false)) {
                    Map<String, String> tags = new HashMap<>();
                    tags.put("scene", "apiRequest");
                    tags.put("host", UrlUtils2.getHost(log.getUrlString()));
                    tags.put("path", UrlUtils2.getNormalizedPath(log.getUrlString()));
                    ModuleApi.get(ReportApi.class).reportCustom(93L, null, tags, null, null);
                }
            } catch (Exception e) {
            }
        }

        /**
         * Matches by substring on whatever string is passed, a full URL or a host name, so a
         * monitored host anywhere in the text counts, including inside query text. The test hosts
         * are checked only in a debug test environment.
         */
        boolean isMonitorHost(String host) {
            if (StringUtil.isEmpty(host)) {
                return false;
            }
            String[] mMonitorHosts = monitorHosts;
            for (String monitorHost : mMonitorHosts) {
                if (host.contains(monitorHost)) {
                    return true;
                }
            }
            if (DebugHelper.isTestEnvType()) {
                String[] mTestMonitorHosts = testMonitorHosts;
                for (String testHost : mTestMonitorHosts) {
                    if (host.contains(testHost)) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }

        /**
         * Checks are ordered. If network.common_pmm_api_report (default true) is off, the result
         * is false. If network.all_common_pmm_api_report is on, which it is by default in a test
         * environment, every non-empty URL returns true. Otherwise the result depends on a
         * substring match against pmmApiPaths.
         */
        private boolean isPmmApi(String urlString) {
            if (StringUtil.isEmpty(urlString)) {
                return false;
            }
            if (!ModuleApi.get(RemoteConfigApi.class).isFlowControl("network.common_pmm_api_report", true)) {
                return false;
            }
            if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("network.all_common_pmm_api_report", DebugHelper.isTestEnvType())) {
                return true;
            }
            for (String pmmApiPath : pmmApiPaths) {
                if (urlString.contains(pmmApiPath)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onRequestEnd(HttpCallLog log) {
            long length = log.getResponse().getContentLength();
            Map<String, String> map = new HashMap<>();
            map.put("url", log.getUrlString());
            Map<String, Long> longInfo = new HashMap<>();
            longInfo.put("json_length", Long.valueOf(length));
            Map<String, String> strInfo = new HashMap<>();
            strInfo.put("apm_type", "health_degree");
            strInfo.put("sub_apm_type", "health_degree_big_json_oom");
            ModuleApi.get(ReportApi.class).reportCustom(72L, strInfo, map, null, longInfo);
        }

        /**
         * Turns a call log into an ApiInfo for the recorder, storing the path with its query
         * appended when a query is present.
         */
        private ApiInfo buildApiInfo(HttpCallLog log) {
            Uri url = Uri.parse(log.getUrlString());
            ApiInfo info = new ApiInfo();
            info.setHost(url.getHost());
            String path = url.getPath();
            info.setPath(StringUtil.isNotEmpty(url.getQuery()) ? url.getPath() + "?" + url.getQuery() : path);
            info.setType(log.getResponse().isSuccess() ? 1 : 0);
            info.setMethod(log.getRequest().getMethod());
            info.setDuration(log.getDuration());
            HttpCallLog.CostDetail costDetail = log.getCostDetail();
            // Without cost detail, both costs are recorded as -1 and the detail text as the string
            // null.
            info.setNetCost(costDetail != null ? costDetail.getNetCost() : -1L);
            info.setNetTransCost(costDetail != null ? costDetail.getNetTransCost() : -1L);
            info.setCostDetailString(costDetail != null ? costDetail.toString() : "null");
            info.setStartTime(log.getResponse().getStartTime());
            info.setRequest(log.getRequest().getBody());
            // Adds Content-Type and Content-Length when they are absent, using the request's own
            // content type and length.
            if (log.getRequest().getHeaders() != null) {
                Map<String, String> requestHeaders = log.getRequest().getHeaders();
                if (!requestHeaders.containsKey("Content-Type")) {
                    requestHeaders.put("Content-Type", log.getRequest().getContentType());
                }
                if (!requestHeaders.containsKey("Content-Length")) {
                    requestHeaders.put("Content-Length", String.valueOf(log.getRequest().getContentLength()));
                }
            }
            // When an exception is present, its mapped error code replaces the HTTP code, even if
            // a response code exists.
            int code = log.getResponse().getHttpCode();
            if (log.getError() != null) {
                code = NetStatusUtil.getErrorCode(log.getError());
            }
            info.setRequestHeaders(log.getRequest().getHeaders());
            info.setCode(code);
            info.setResponseHeaders(log.getResponse().getHeaders());
            // An empty body is replaced with a summary. For example, a 404 with no body and no
            // error gives "empty body,{httpCode=404}". With an error, the exception class name and
            // message follow, each on a new line.
            if (!TextUtils.isEmpty(log.getResponse().getBody())) {
                info.setResponse(log.getResponse().getBody());
            } else {
                StringBuilder sb = new StringBuilder("empty body");
                sb.append(",{");
                sb.append("httpCode=");
                sb.append(code);
                if (log.getError() != null) {
                    sb.append(",");
                    sb.append("\nexception_name=");
                    sb.append(log.getError().getClass().getName());
                    sb.append(",");
                    sb.append("\nexception_message=");
                    sb.append(log.getError().getMessage());
                }
                sb.append("}");
                info.setResponse(sb.toString());
            }
            return info;
        }

        /**
         * A 2xx code is never ignored. Example with the default rule: a path starting with the PDA
         * password-login path, HTTP 400, and a JSON body with errorCode 4000000 and the exact
         * fixed errorMsg is ignored; any other errorMsg with the same code is not ignored.
         */
        private boolean isCmtIgnored(HttpCallLog log) {
            int httpCode = log.getResponse().getHttpCode();
            if (httpCode >= 200 && httpCode < 300) {
                return false;
            }
            Log.debug("TmsNetwork", "checkIfIgnoreCmt start, url=%s", log.getUrlString());
            boolean isIgnored = false;
            // If the remote key yields null, the built-in rule is used: a single prefix with one
            // error entry.
            CmtApiConfig cmtApiConfig = ModuleApi.get(RemoteConfigApi.class).getObject("network.api_report", CmtApiConfig.class);
            if (cmtApiConfig == null) {
                if (defaultCmtConfig == null) {
                    defaultCmtConfig = new CmtApiConfig("/bg/staff/api/login/pda/loginByPassword", 400, 4000000, "账密不匹配");
                }
                cmtApiConfig = defaultCmtConfig;
            }
            if (cmtApiConfig != null && CollectionUtils.isNotEmpty(cmtApiConfig.ignoreList)) {
                // The normalized path from UrlUtils2 is compared against each rule's url as a
                // prefix, in list order.
                String path = UrlUtils2.getNormalizedPath(log.getUrlString());
                Iterator<CmtApiIgnoreConfig> it = cmtApiConfig.ignoreList.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    CmtApiIgnoreConfig ignoreConfig = it.next();
                    // only the first entry whose url prefixes the path decides
                    if (path.startsWith(ignoreConfig.url)) {
                        isIgnored = isIgnoredByConfig(httpCode, ignoreConfig, log);
                        break;
                    }
                }
            }
            Log.debug("TmsNetwork", "checkIfIgnoreCmt end result=%s, url=%s", Boolean.valueOf(isIgnored), log.getUrlString());
            return isIgnored;
        }

        private boolean isIgnoredByConfig(int httpCode, CmtApiIgnoreConfig ignoreConfig, HttpCallLog log) {
            // A rule with no error entries never ignores a call. An entry applies only when its
            // httpCode equals the call's code exactly.
            if (CollectionUtils.isEmpty(ignoreConfig.errorConfigList)) {
                return false;
            }
            JSONObject jsonObject = null;
            for (CmtApiIgnoreErrorConfig errorConfig : ignoreConfig.errorConfigList) {
                if (httpCode == errorConfig.httpCode) {
                    // errorCode 0 together with an empty errorMsg ignores any call with that HTTP
                    // code, without looking at the body.
                    if (errorConfig.errorCode == 0 && StringUtil.isEmpty(errorConfig.errorMsg)) {
                        return true;
                    }
                    // The body is parsed into JSON at most once and reused by later entries. A
                    // parse failure is logged, and every body-dependent entry then fails to match.
                    if (!StringUtil.isEmpty(log.getResponse().getBody())) {
                        if (jsonObject == null) {
                            try {
                                jsonObject = new JSONObject(log.getResponse().getBody());
                            } catch (Exception e) {
                                Log.errorWithThrowable("TmsNetwork", "checkIfIgnoreCmt", e);
                            }
                        }
                        // errorCode 0 matches any body errorCode, and an empty errorMsg matches
                        // any errorMsg. Otherwise both must be equal, with errorCode defaulting to
                        // 0 when the body lacks it.
                        if (jsonObject != null && ((errorConfig.errorCode == 0 || errorConfig.errorCode == jsonObject.optInt("errorCode", 0)) && (StringUtil.isEmpty(errorConfig.errorMsg) || StringUtil.contentEquals(errorConfig.errorMsg, jsonObject.optString("errorMsg"))))) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public void onLog(String log) {
            // The switch is read once and cached in the static field. When it is on, HTTP log
            // lines go out at info level; when it is off, they go out at debug level.
            if (httpLogEnabled == null) {
                httpLogEnabled = Boolean.valueOf(ModuleApi.get(RemoteConfigApi.class).isFlowControl("network.http_log_i", false));
            }
            if (httpLogEnabled.booleanValue()) {
                Log.info("TmsNetwork", log);
            } else {
                Log.debug("TmsNetwork", log);
            }
        }
    }

    /**
     * Root of the ignore-rule object read from network.api_report. The no-argument constructor
     * leaves ignoreList null, and the four-argument one builds a list holding one rule with one
     * error entry.
     */
    static class CmtApiConfig implements Serializable {
        List<CmtApiIgnoreConfig> ignoreList;

        public CmtApiConfig() {
        }

        public CmtApiConfig(String url, int httpCode, int errorCode, String errorMsg) {
            CmtApiIgnoreConfig ignoreConfig = new CmtApiIgnoreConfig();
            ignoreConfig.url = url;
            CmtApiIgnoreErrorConfig errorConfig = new CmtApiIgnoreErrorConfig();
            errorConfig.httpCode = httpCode;
            errorConfig.errorCode = errorCode;
            errorConfig.errorMsg = errorMsg;
            List<CmtApiIgnoreErrorConfig> errorConfigList = new ArrayList<>();
            errorConfigList.add(errorConfig);
            ignoreConfig.errorConfigList = errorConfigList;
            this.ignoreList = new ArrayList<>();
            this.ignoreList.add(ignoreConfig);
        }

        @Override
        public String toString() {
            return "CmtApiConfig{ignoreList=" + this.ignoreList + '}';
        }
    }

    /**
     * One ignore rule: url is compared as a prefix of the normalized request path, and
     * errorConfigList holds the code combinations that mark a matching call as ignored.
     */
    static class CmtApiIgnoreConfig implements Serializable {
        List<CmtApiIgnoreErrorConfig> errorConfigList;
        String url;

        @Override
        public String toString() {
            return "CmtApiIgnoreConfig{url='" + this.url + "', errorConfigList=" + this.errorConfigList + '}';
        }
    }

    /**
     * httpCode must match exactly. An errorCode of 0 and an empty errorMsg each act as wildcards
     * when checked against the JSON response body.
     */
    static class CmtApiIgnoreErrorConfig implements Serializable {
        int errorCode;
        String errorMsg;
        int httpCode;

        @Override
        public String toString() {
            return "CmtApiIgnoreErrorConfig{errorMsg='" + this.errorMsg + "', httpCode=" + this.httpCode + ", errorCode=" + this.errorCode + '}';
        }
    }
}
