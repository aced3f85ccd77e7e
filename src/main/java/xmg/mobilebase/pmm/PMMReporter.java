/*
 * Builds metric reports from ReportParams and hands them to the native CmtReporter collector. The
 * public report methods post each params object to a background handler; there doReport filters
 * it, samples it, runs any interceptors, merges tags and extras into a protobuf Data message,
 * builds the upload URL and calls sendData. Host, ids and tag values all come from a
 * PmmEnvironment callback, which is either set directly or created lazily by reflection; a no-op
 * dummy stands in until then and makes sendData drop everything. Data that is too large, or a
 * failed native library load, goes instead as a compressed Metric through cacheReport. The
 * make*Data methods turn arrays of serialized buffers into one compressed payload, adding common
 * tags from the shared baseInfo map.
 */
package xmg.mobilebase.pmm;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.protobuf.InvalidProtocolBufferException;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

import app.exp.ExpConfigManager;
import pmm.PmmParamsCallback;
import log.Logger;
import pmm.report.MultiCloudRequestManager;
import app.network3.NetworkFacade;
import pmmconfig.ReportConfig;
import app.pmm.NativeLibLoader;
import app.pmm.PmmInitTask;
import track.PmmReporter;
import xmg.mobilebase.basiccomponent.reporter.appconnect.ThunderArrayData;
import xmg.mobilebase.basiccomponent.reporter.appconnect.ThunderData;
import xmg.mobilebase.basiccomponent.reporter.pmm.MetricProto;
import xmg.mobilebase.core.track.api.pmm.PMMReportType;
import xmg.mobilebase.core.track.api.pmm.params.AppReportParams;
import xmg.mobilebase.core.track.api.pmm.params.ErrorReportParams;
import xmg.mobilebase.core.track.api.pmm.params.PmmParams;
import xmg.mobilebase.core.track.api.pmm.params.ReportParams;
import xmg.mobilebase.pmm.downgrade.DowngradeError;
import xmg.mobilebase.pmm.downgrade.DowngradeReport;
import xmg.mobilebase.pmm.interceptor.PMMInterceptorType;
import xmg.mobilebase.pmm.jni.CmtReporter;
import xmg.mobilebase.pmm.sampling.PMMSamplingManager;
import xmg.mobilebase.pmm.utils.ApiReportFilter;
import xmg.mobilebase.pmm.utils.DeviceInfoUtils;
import xmg.mobilebase.putils.MapUtils;
import xmg.mobilebase.putils.NumberUtils;
import xmg.mobilebase.putils.StringUtils;
import xmg.mobilebase.putils.TimeUtils2;
import xmg.mobilebase.sevenfaith.ZipUtils;
import xmg.mobilebase.threadpool.HandlerBuilder;
import xmg.mobilebase.threadpool.ThreadBiz;

public class PMMReporter implements PmmReporter {
    /**
     * Reflection fallback for getCallback. It is instantiated with its no-arg constructor only
     * while no callback has been set.
     */
    private static Class<? extends PmmEnvironment> callbackClass = null;
    /**
     * Active environment. It is filled either by setCallback or by the first successful reflective
     * creation in getCallback.
     */
    private PmmEnvironment callback = null;
    private static PMMReporter instance = null;
    // 公共map，会在所有上报中都带上
    private final Map<String, String> baseInfo = new ConcurrentHashMap<>();
    /**
     * Holds one interceptor per type; registering the same type again replaces the earlier one.
     */
    private final Map<PMMInterceptorType, PmmParamsCallback> interceptors = new ConcurrentHashMap<>();
    /**
     * No-op environment returned by getCallback when no real one exists. sendData compares against
     * this exact instance to drop reports, so it must never be passed to setCallback.
     */
    private static final PmmEnvironment dummyCallback = new PmmEnvironment() {
        @Override
        @NonNull
        public String getHost() {
            return "";
        }

        @Override
        public void fillCustomTags(@NonNull Map<String, String> map) {
        }

        @Override
        @NonNull
        public String getAppId() {
            return "";
        }

        @Override
        @NonNull
        public String getAppName() {
            return "";
        }

        @Override
        public boolean isBackgroundAllowed() {
            return false;
        }

        @Override
        public boolean isAllowedReport() {
            return false;
        }

        @Override
        @NonNull
        public String getPlatform() {
            return "";
        }

        @Override
        @NonNull
        public String getBizSide() {
            return "";
        }

        @Override
        @Nullable
        public String getPid() {
            return "";
        }

        @Override
        public NativeLibLoader getSoLoader() {
            return null;
        }

        @Override
        @Nullable
        public String getUid() {
            return "";
        }

        @Override
        @Nullable
        public String getAlternatePid() {
            return "";
        }

        @Override
        public void fillCommonTags(@NonNull Map<String, String> map) {
        }

        @Override
        public boolean isMainProcess() {
            return false;
        }

        @Override
        public void fillRuntimeTags(@NonNull Map<String, String> map) {
        }

        @Override
        public void fillExtraTags(@NonNull Map<String, String> map) {
        }

        @Override
        public void fillPageTags(@NonNull Map<String, String> map) {
        }

        @Override
        public boolean isDebuggable() {
            return false;
        }

        @Override
        public boolean isNativeEnabled() {
            return false;
        }

        @Override
        @NonNull
        public String getChannel() {
            return "";
        }

        @Override
        public boolean isUploadEnabled() {
            return false;
        }

        @Override
        @NonNull
        public String getDeviceLevel() {
            return "";
        }

        @Override
        public void onTagsReady(@NonNull Map<String, String> map) {
        }
    };

    /**
     * Private constructor; the single instance is created by InstanceHolder.
     */
    private PMMReporter() {
    }

    /**
     * The holder class is loaded on the first call, and that creates the singleton; the cached
     * static field just skips that lookup afterwards.
     */
    public static PMMReporter getInstance() {
        if (instance == null) {
            instance = InstanceHolder.instance;
        }
        return instance;
    }

    /**
     * Static entry point that runs a report synchronously on the caller's thread. It gives outside
     * code access to the private reportInternal.
     */
    public static void reportFrom(PMMReporter reporter, ReportParams params, boolean needApendBgTag) {
        reporter.reportInternal(params, needApendBgTag);
    }

    private void reportInternal(ReportParams params, boolean needApendBgTag) {
        doReport(params, needApendBgTag);
    }

    public void report(@NonNull ReportParams params) {
        postReport(params, false);
    }

    /**
     * Null params or a null report type are dropped silently. The handler task is named
     * "type#idRawValue" and gets this reporter, the params and the background flag.
     */
    public void postReport(@NonNull ReportParams params, boolean needApendBgTag) {
        if (params == null || params.getReportType() == null) {
            return;
        }

        // 异步处理
        HandlerBuilder.createCustom(ThreadBiz.BC).postNamed("PMMReport#report", params.getReportType().getType() + "#" + params.getIdRawValue(),
                new PmmReportTask(this, params, needApendBgTag));
    }

    /**
     * Steps run in a fixed order: API filter, sampling, interceptors, message build, URL build,
     * send. Interceptors only see params that passed sampling, and any change they make to params
     * shows up in the message built after them.
     */
    private void doReport(@NonNull ReportParams params, boolean needApendBgTag) {
        String idRawValue = params.getIdRawValue();
        PMMReportType type = params.getReportType();
        if (type == null) {
            return;
        }

        // 过滤配置的API上报
        if (type == PMMReportType.API_REPORT && ApiReportFilter.isFiltered(idRawValue)) {
            Logger.info(TAG, "apiReport but url is filtered, url: " + idRawValue);
            return;
        }


        // Category and type are copied into the message; the type number also selects the sampling
        // bucket.
        int reportCategory = type.getCategory();
        int reportType = type.getType();

        try {
            // The second element of the pair is the restore ratio, which is stored as apiRatio.
            // getSamplingKey can throw for a malformed API URL; the outer catch then logs the
            // failure and reports SERIALIZE_DATA_ERROR.
            Pair<Boolean, Integer> result = sample(reportType, getSamplingKey(params), params.getDefaultRatio(), params.isBizApi());
            if (!result.first) {
                Logger.debugFormat(TAG, "PMMReport sampling miss, idRawValue:%s, restore ratio:%d", idRawValue, result.second);
                return;
            }
            Logger.debugFormat(TAG, "PMMReport hit sampling, idRawValue:%s, restore ratio:%d", idRawValue, result.second);

            // This call catches its own exceptions, so a failing interceptor never stops the
            // report.
            interceptReport(params);

            // The timestamp comes from the params, not from the current time.
            MetricProto.Data.Builder dataBuilder = MetricProto.Data.newBuilder()
                    .setCategory(reportCategory)
                    .setType(reportType)
                    .setTimestamp(params.getTimestamp())
                    .setApiRatio(result.second);
            if (!TextUtils.isEmpty(idRawValue)) {
                dataBuilder.setIdRawValue(idRawValue);
            }
            // 网络相关信息
            dataBuilder.putTags("network", String.valueOf(NetworkFacade.getIpType()));
            // 页面sn
            if (params.getPageSn() != 0) {
                dataBuilder.putTags("pageSn", String.valueOf(params.getPageSn()));
            }
            // 页面path
            if (params.getPagePath() != null) {
                dataBuilder.putTags("pagePath", params.getPagePath());
            }
            // 页面标签
            dataBuilder.putAllTags(sanitizeTags(getPageTags(), idRawValue, false));
            // customTag需要加上custom_前缀
            if (type == PMMReportType.CUSTOM_REPORT) {
                dataBuilder.putAllTags(sanitizeTags(getCustomTags(), idRawValue, true));
            }

            // putAllTags overwrites equal keys, so later sources win: params tags replace custom
            // tags, custom tags replace page tags, and page tags replace network, pageSn and
            // pagePath. For CUSTOM_REPORT, params tags are prefixed with custom_ just like the
            // callback's custom tags.
            dataBuilder.putAllTags(sanitizeTags(params.getTags(), idRawValue, type == PMMReportType.CUSTOM_REPORT));
            // Extras from the environment go in first; params extras with the same key replace
            // them.
            dataBuilder.putAllExtras(sanitizeTags(getExtras(params), idRawValue, false));
            dataBuilder.putAllExtras(sanitizeTags(params.getExtras(), idRawValue, false));

            // The long map always contains biz_svr_timestamp, even when the params have no long
            // values.
            dataBuilder.putAllLvalues(buildLongFields(params.getLongValues()));
            dataBuilder.putAllFvalues(buildFloatFields(params.getFloatValues()));

            // 在URL上拼接业务和business参数
            String appStr = params.getApp();
            // app and biz_side are appended only when both are non-empty. For a type path /x with
            // app a and biz side b, the URL becomes /x?app=a&biz_side=b.
            String bizSideStr = params.getBizSide();
            String url = params.getReportType().getPath();
            if (!TextUtils.isEmpty(appStr) && !TextUtils.isEmpty(bizSideStr)) {
                url = appendQueryParam(appendQueryParam(url, "app", appStr), "biz_side", bizSideStr);
            }

            // 指定的上报在后台允许上报
            if (needApendBgTag && (ReportConfig.getInstance().isBackgroundAllowed(params.getIdRawValue())) && isBackgroundAllowed()) {
                // Added only when the caller asked for the tag, the config allows this id in the
                // background and the environment allows background reporting.
                url = appendQueryParam(url, "background_allow", String.valueOf(true));
                Logger.infoFormat(TAG, "report onBackground, idRawValue:%s, path:%s", idRawValue, url);
            }

            // biz为api上报打标
            if (params.isBizApi() && type == PMMReportType.API_REPORT) {
                // newMetricBuilder later reads this p parameter back out of the URL as the
                // platform common tag.
                url = appendQueryParam(url, "p", "6");
            }
            // The host comes from the environment; with the dummy it is empty, but sendData drops
            // the report in that case anyway.
            String fullPath = "https://" + getHost() + url;
            sendData(fullPath, dataBuilder.build(), params.isRealTime());
        } catch (Throwable e) {
            // Reached for any failure in building or sending, including a second
            // UnsatisfiedLinkError from sendData's retry.
            Logger.errorFormat(TAG, "PMMReport throwable:%s, idRawValue:%s", e.toString(), idRawValue);
            DowngradeReport.reportError(DowngradeError.SERIALIZE_DATA_ERROR, idRawValue + ":" + e);
        }
    }
    /**
     * Runs each registered interceptor whose type is enabled in ReportConfig, for custom and
     * custom-error reports only.
     */
    private void interceptReport(ReportParams params) {
        try {
            // 拦截器只用于自定义上报与自定义错误上报
            PMMReportType type = params.getReportType();
            if (type != PMMReportType.CUSTOM_REPORT && type != PMMReportType.CUSTOM_ERROR_REPORT) {
                return;
            }

            if (MapUtils.isEmpty(interceptors)) {
                return;
            }

            // Iteration order over the concurrent map is unspecified, so interceptors must not
            // rely on running in a given order.
            for (Map.Entry<PMMInterceptorType, PmmParamsCallback> entry : interceptors.entrySet()) {
                if (ReportConfig.getInstance().isInterceptorEnabled(entry.getKey())) {
                    PmmParamsCallback paramsCallback = entry.getValue();
                    if (paramsCallback != null) {
                        // If params is not a PmmParams, this cast throws; the catch below logs it,
                        // and any interceptors not yet run are skipped for this report.
                        paramsCallback.onParams((PmmParams) params);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.error(TAG, "interceptPMMReport throw:" + e.getMessage());
        }

    }
    /**
     * Uses "?" for the first parameter and "&" after that, so "/a" plus k=v gives "/a?k=v" and
     * "/a?k=v" plus x=y gives "/a?k=v&x=y". Key and value are appended without encoding.
     */
    private String appendQueryParam(@NonNull String url, @NonNull String key, @NonNull String value) {
        String contact = url.contains("?") ? "&" : "?";
        return url + contact + key + "=" + value;
    }
    /**
     * Builds the key that sampling decisions are made on for each report type.
     */
    private String getSamplingKey(ReportParams params) throws MalformedURLException {
        PMMReportType type = params.getReportType();
        String key;
        switch (type) {
            case API_REPORT: {
                Map<String, String> tags = params.getTags();
                key = tags.get("method") + ":" + new URL(params.getIdRawValue()).getPath();
                break;
            }
            case CUSTOM_ERROR_REPORT: {
                Map<String, String> tags = params.getTags();
                String eventName = params.getIdRawValue();
                String cmd = tags.get("errorCode");
                // Event name plus errorCode tag; for event "crash" with errorCode 101 the key is
                // "crash#101".
                key = eventName + "#" + cmd;
                break;
            }
            case API_ERROR_REPORT:
            case RESOURCE_ERROR_REPORT:
            case FRONT_LOG_REPORT: {
                // For these types every report shares one key, the type number as a string, so
                // they are all sampled as one bucket.
                key = String.valueOf(type.getType());
                break;
            }
            default: {
                key = params.getIdRawValue();
            }
        }
        return key;
    }

    /**
     * Returns a new HashMap and leaves the input unchanged. A null or empty input gives an empty
     * map.
     */
    private Map<String, String> sanitizeTags(@Nullable Map<String, String> tags, String idRawValue, boolean check) {
        Map<String, String> resultTags = new HashMap<>();
        if (MapUtils.isEmpty(tags)) {
            return resultTags;
        }

        for (Map.Entry<String, String> entry : tags.entrySet()) {
            // Pairs with a null key or a null value are dropped rather than stored.
            if (entry.getKey() == null || entry.getValue() == null) {
                Logger.verbose(TAG, "removeNullValuePair, (" + entry.getKey() + "," + entry.getValue() + ")");
                continue;
            }

            String value = entry.getValue();
            int maxLen = ReportConfig.getInstance().getMaxValueLength();
            // Values are cut to maxLen characters. A value of exactly maxLen characters is kept
            // whole and not reported.
            if (value.length() > maxLen) {
                value = value.substring(0, maxLen);
                String info = "idRawValue:" + idRawValue + ", key:" + entry.getKey();
                DowngradeReport.reportError(DowngradeError.VALUE_LENGTH_INVALID, info);
            }

            String key = entry.getKey();
            // With check on, a key "foo" becomes "custom_foo". A "foo" and a "custom_foo" in the
            // same input then collide, and whichever comes later in iteration wins.
            if (check) {
                // 如果key没有custom_前缀的话，则加上前缀
                if (!key.startsWith("custom_") && !key.equals("ab_tag") && !key.equals("pageSn") && !key.equals("pagePath")) {
                    key = "custom_" + key;
                }
            }
            // Lengths are checked after truncation, and prefixing changes only the key, so a
            // prefixed value is still at most maxLen characters.
            resultTags.put(key, value);
        }

        return resultTags;
    }

    /**
     * Copies the map without null keys or null values. buildCommonExtras needs this because
     * callbacks and baseInfo lookups may return null.
     */
    private <K, V> Map<K, V> removeNullEntries(Map<K, V> m) {
        Map<K, V> newMap = new HashMap<K, V>();
        for (Map.Entry<K, V> e : m.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) {
                continue;
            }
            newMap.put(e.getKey(), e.getValue());
        }
        return newMap;
    }

    /**
     * 获取so动态加载器
     */
    @NonNull
    public NativeLibLoader getSoLoader() {
        // The environment may return null, and the dummy always does, so callers get the default
        // loader instead.
        NativeLibLoader loader = getCallback().getSoLoader();
        if (loader == null) {
            loader = NativeLibLoader.DEFAULT;
        }

        return loader;
    }

    /**
     * Tries reflective creation only while no callback is set and a class is configured. A
     * successful result is cached; a failed one is logged and retried on the next call. Anything
     * still null resolves to the dummy.
     */
    @NonNull
    private PmmEnvironment getCallback() {
        PmmEnvironment cb = callback;
        try {
            if (cb == null && callbackClass != null) {
                cb = callbackClass.newInstance();
                callback = cb;
            }
        } catch (Exception e) {
            Logger.error(TAG, "callback throw " + e.getMessage());
        }

        // Never returns null, so callers can chain calls on the result without checks.
        return cb == null ? dummyCallback : cb;
    }

    /**
     * Chooses between direct native collection and the cached upload path. The reason for the
     * choice is recorded as the reportStrategy common tag.
     */
    private void sendData(String url, MetricProto.Data data, boolean realTime) {
        // Reports made before a real environment exists are dropped, not queued.
        if (getCallback() == dummyCallback) {
            Logger.warn(TAG, "callback is dummy, return");
            return;
        }

        // When native init fails, data is cached only if the experiment flag is on; otherwise it
        // is lost. Either way it never reaches CmtReporter.
        if (!PmmInitTask.getInstance().initialize()) {
            Logger.warnFormat(TAG, "cmt so load failed, id:%s", data.getIdRawValue());
            // 只有开关开启时，才降级上报PMM
            boolean isDowngrade = ExpConfigManager.getExpProvider().isFlowControl("ab_enable_downgrade_so_load_failed_5840", false);
            if (isDowngrade) {
                MetricProto.Metric.Builder builder = newMetricBuilder(getAppIdHash(), url);
                builder.putCommonTags("reportStrategy", "soLoadFailed");
                builder.addDatas(data);
                cacheReport(url, ZipUtils.compress(builder.build().toByteArray()), data.getIdRawValue());
            }
            return;
        }

        // Serialized here again for native collection. The Metric wrappers above serialize their
        // own copy instead.
        byte[] bytes = data.toByteArray();
        if (bytes == null || bytes.length == 0) {
            Logger.errorFormat(TAG, "pb serialize failed, url:%s, id:%s", url, data.getIdRawValue());
            return;
        }

        // Anything over 32768 bytes (32 KiB) goes to the compressed cache upload, wrapped with the
        // size_limit strategy, and DATA_SIZE_INVALID is reported.
        if (bytes.length > 32768) {
            MetricProto.Metric.Builder builder = newMetricBuilder(getAppIdHash(), url);
            builder.putCommonTags("reportStrategy", "size_limit");
            builder.addDatas(data);

            byte[] zipBytes = ZipUtils.compress(builder.build().toByteArray());
            cacheReport(url, zipBytes, data.getIdRawValue());
            Logger.warnFormat(TAG, "pb serialize is too large, url:%s, id:%s", url, data.getIdRawValue());
            DowngradeReport.reportError(DowngradeError.DATA_SIZE_INVALID, data.getIdRawValue());
            return;
        }

        // realTime selects the rapid native entry point; otherwise the normal collector is used.
        if (realTime) {
            try {
                CmtReporter.collectByteDataRapidly(url, bytes);
            } catch (UnsatisfiedLinkError e) {
                Logger.errorFormat(TAG, "try once more, cmtByteDataCollectRapidly, e:%s", Log.getStackTraceString(e));
                // Each native call is retried once. If the retry also throws, the error propagates
                // to doReport's catch.
                CmtReporter.collectByteDataRapidly(url, bytes);
            }
        } else {
            try {
                CmtReporter.collectByteData(url, bytes);
            } catch (UnsatisfiedLinkError e) {
                Logger.errorFormat(TAG, "try once more, cmtByteDataCollect, e:%s", Log.getStackTraceString(e));
                CmtReporter.collectByteData(url, bytes);
            }
        }
    }


    /**
     * 上报结构化builder构造
     */
    private MetricProto.Metric.Builder newMetricBuilder(int appId, String idRawValue) {
        // Time, random number and CRC are computed together, so the CRC covers exactly the time
        // and random values stored in this message.
        final long timeMs = System.currentTimeMillis();
        final int randomNum = randomNum(timeMs);
        final long crc32 = computeCrc32(timeMs, randomNum);

        // Fills or refreshes baseInfo before it is copied into the common tags below.
        initCommonInfo();

        MetricProto.Metric.Builder builder = MetricProto.Metric.newBuilder();

        // 如果appId没有传，使用默认的
        int realAppId = appId != 0 ? appId : getAppIdHash();
        // Defaults for app, biz side and platform come from the environment; query parameters in
        // the URL override them.
        String app = getRunningAppId();
        String bizSide = getBizSideName();

        // 这里优先以path参数上的业务信息为准
        String platformType = getCallback().getPlatform();
        // The parameter receives a URL from its callers. For "/x?app=a&biz_side=b&p=6" this sets
        // app "a", bizSide "b" and platformType "6"; unknown keys are ignored.
        if (idRawValue.contains("?")) {
            String path = idRawValue.substring(idRawValue.indexOf("?") + 1);
            String[] kvStringPairList = path.split("&");
            for (String kvStringPair: kvStringPairList) {
                String[] kv = kvStringPair.split("=");
                if ("app".equals(kv[0])) {
                    app = kv[1];
                } else if ("biz_side".equals(kv[0])) {
                    bizSide = kv[1];
                } else if ("p".equals(kv[0])) {
                    platformType = kv[1];
                }
            }
        }

        builder.setVersion(realAppId)
                .setReportTimeMs(timeMs)
                .setRandNum(randomNum)
                .setCrc32(crc32)
                .setApp(app)
                .setBizSide(bizSide);
        // baseInfo values are truncated here too, the same way tags are.
        builder.putAllCommonTags(sanitizeTags(baseInfo, idRawValue, false));

        // Written after putAll on purpose, so the platform taken from the URL replaces the p that
        // baseInfo stores.
        builder.putCommonTags("p", platformType);

        return builder;
    }

    /**
     * Converts each list of longs into a FieldLong, dropping null keys and null lists.
     */
    private Map<String, MetricProto.FieldLong> buildLongFields(Map<String, List<Long>> fieldLongValues) {
        Map<String, MetricProto.FieldLong> longs = new HashMap<>();

        // biz添加一个默认字段biz_svr_timestamp
        longs.put("biz_svr_timestamp", MetricProto.FieldLong.newBuilder()
                .addValues(TimeUtils2.getElapsedSinceBase()).build());

        // Checked after the default is added, so even an empty input yields a map holding
        // biz_svr_timestamp.
        if (MapUtils.isEmpty(fieldLongValues)) {
            return longs;
        }

        for (Map.Entry<String, List<Long>> values : fieldLongValues.entrySet()) {
            if (values.getKey() == null || values.getValue() == null) {
                Logger.verbose(TAG, "removeNullValuePair, (" + values.getKey() + "," + values.getValue() + ")");
                continue;
            }
            MetricProto.FieldLong fieldLong = MetricProto.FieldLong.newBuilder().addAllValues(values.getValue()).build();
            // A caller key of biz_svr_timestamp replaces the default value.
            longs.put(values.getKey(), fieldLong);
        }
        return longs;
    }

    /**
     * Same conversion for float lists, but with no default field added.
     */
    private Map<String, MetricProto.FieldFloat> buildFloatFields(Map<String, List<Float>> fieldFloatValues) {
        Map<String, MetricProto.FieldFloat> floats = new HashMap<>();
        if (MapUtils.isEmpty(fieldFloatValues)) {
            return floats;
        }

        for (Map.Entry<String, List<Float>> values : fieldFloatValues.entrySet()) {
            if (values.getKey() == null || values.getValue() == null) {
                Logger.verbose(TAG, "removeNullValuePair, (" + values.getKey() + "," + values.getValue() + ")");
                continue;
            }
            MetricProto.FieldFloat fieldFloat = MetricProto.FieldFloat.newBuilder().addAllValues(values.getValue()).build();
            floats.put(values.getKey(), fieldFloat);
        }
        return floats;
    }

    public String getUid() {
        return getCallback().getUid();
    }

    /**
     * The environment's app id string parsed as an int; newMetricBuilder uses it when no app id is
     * passed.
     */
    public int getAppIdHash() {
        return NumberUtils.parseIntOrZero(getCallback().getAppId());
    }

    /**
     * 计算CRC32
     */
    private long computeCrc32(long timeMs, int randomNum) {
        // A new CRC32 per call, so results do not depend on earlier calls.
        CRC32 crc32 = new CRC32();
        // The input is "timeMs-randomNum", for example "1000-1000000005". It is only digits, '-'
        // and possibly a leading minus, so the default charset does not change the bytes.
        String crcStr = timeMs + "-" + randomNum;
        crc32.update(crcStr.getBytes());
        return crc32.getValue();
    }

    /**
     * Derives a number from the time so that a given seed always gives the same result.
     */
    public int randomNum(long seed) {
        // The seed is the low 32 bits of the time, so two calls in the same millisecond return the
        // same number.
        Random random = new Random((int) seed);
        int ret = 0;
        ret = random.nextInt() % Integer.MAX_VALUE;
        // Results below 1000000000 are shifted up by 1000000000, so a draw of 5 becomes
        // 1000000005.
        return ret < 1000000000 ? (ret + 1000000000) : ret;
    }

    /**
     * Biz API reports get no extras. CUSTOM_REPORT gets log extras, category 5 gets error extras,
     * and everything else gets null, which sanitizeTags turns into an empty map.
     */
    @Nullable
    public Map<String, String> getExtras(ReportParams params) {
        if (params.isBizApi()) {
            return null;
        }

        if (params.getReportType() == PMMReportType.CUSTOM_REPORT) {
            return buildLogExtras();
        }

        if (params.getReportType().getCategory() == 5) {
            return buildErrorExtras();
        }

        return null;
    }

    public Map<String, String> buildLogExtras() {
        Map<String, String> extras = new HashMap<>();
        // A fresh UUID for each report, so every report carries its own logId. make*Data logs it
        // as part of the group id.
        String logId = UUID.randomUUID().toString();
        extras.put("logId", logId);
        // The callback fills after logId is set, so a logId written by the callback replaces the
        // UUID.
        getCallback().fillRuntimeTags(extras);
        return extras;
    }

    /**
     * Each call builds a new map filled by the environment; nothing is cached between reports.
     */
    public Map<String, String> getPageTags() {
        Map<String, String> tags = new HashMap<>();
        getCallback().fillPageTags(tags);
        return tags;
    }

    /**
     * Fresh map per call. doReport prefixes these keys with custom_ and merges them only for
     * CUSTOM_REPORT.
     */
    public Map<String, String> getCustomTags() {
        Map<String, String> tags = new HashMap<>();
        getCallback().fillCustomTags(tags);
        return tags;
    }

    /**
     * 填充公共info段
     */
    public void initCommonInfo() {
        // The fixed device and app fields are written only while the map is empty, so only the
        // first call fills them. If fillCommonTags throws, the entries already written stay, and
        // the block does not run again.
        if (baseInfo.isEmpty()) {
            baseInfo.put("m", Build.MODEL);
            baseInfo.put("d", DeviceInfoUtils.getDevice());
            baseInfo.put("osV", DeviceInfoUtils.getOsVersion());
            baseInfo.put("p", getCallback().getPlatform());
            baseInfo.put("runningAppId", getRunningAppId());
            try {
                getCallback().fillCommonTags(baseInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Process, user and device ids are rewritten on every call, so later changes in the
        // environment are picked up; null becomes an empty string.
        baseInfo.put("pid", StringUtils.nullToEmpty(getProcessId()));
        baseInfo.put("uid", StringUtils.nullToEmpty(getUid()));
        baseInfo.put("did", StringUtils.nullToEmpty(getDeviceId()));
    }

    /**
     * 构建error的tag
     */
    public Map<String, String> buildErrorExtras() {
        // Same shape as buildLogExtras, but filled through fillExtraTags.
        Map<String, String> errorTags = new HashMap<>();
        String logId = UUID.randomUUID().toString();
        errorTags.put("logId", logId);
        getCallback().fillExtraTags(errorTags);
        return errorTags;
    }

    /**
     * Extras for app-connect batches. The ids come straight from the environment, while the other
     * three fields are present only if fillCommonTags put them into baseInfo.
     */
    private Map<String, String> buildCommonExtras() {
        Map<String, String> params = new HashMap<>();
        params.put("uid", getUid());
        params.put("pid", getProcessId());
        params.put("deviceId", getDeviceId());
        params.put("cpu_arch", baseInfo.get("cpu_arch"));
        params.put("is64Bit", baseInfo.get("is64Bit"));
        params.put("process", baseInfo.get("process"));
        // Removes the nulls left by ids or baseInfo entries that are missing.
        return removeNullEntries(params);
    }

    /**
     * Returns whether the key is sampled in, plus the restore ratio. excludeServer is true for biz
     * API reports.
     */
    @NonNull
    private Pair<Boolean, Integer> sample(int type, String key, int defaultRatio, boolean excludeServer) {
        return PMMSamplingManager.getInstance().isPMMInSampling(String.valueOf(type), key, defaultRatio, excludeServer);
    }

    /**
     * Holder idiom: the JVM creates the instance safely when getInstance first touches this class.
     */
    private static class InstanceHolder {
        static final PMMReporter instance = new PMMReporter();
    }

    /**
     * Wraps serialized Thunder messages into one compressed ThunderArray. Returns null for empty
     * input, when no buffer parses, or on any error.
     */
    public Pair<Object, String> makeAppConnectData(ByteBuffer[] byteBuffers, String url) {
        if (byteBuffers == null || byteBuffers.length == 0) {
            Logger.warnFormat(TAG, "makeAppConnectReportData url:%s, byteBuffers empty", url);
            return null;
        }

        try {
            ThunderArrayData.ThunderArray.Builder arrayBuilder = ThunderArrayData.ThunderArray.newBuilder();
            initCommonInfo();

            arrayBuilder.putCommonTags("os_version", android.os.Build.VERSION.RELEASE);
            arrayBuilder.putCommonTags("model", android.os.Build.MODEL);
            arrayBuilder.putCommonTags("brand", android.os.Build.BRAND);

            String channelName = baseInfo.get("channel");

            if (channelName != null) {
                arrayBuilder.putCommonTags("channel", channelName);
            }

            arrayBuilder.putAllCommonExtras(buildCommonExtras());
            List<String> groupIds = new ArrayList<>();
            // Each buffer's whole backing array is parsed, ignoring position and limit. Each
            // buffer must therefore be array-backed and hold exactly one message.
            for (ByteBuffer byteBuffer : byteBuffers) {
                try {
                    // Group ids of the form "category##logId" are collected for the log and
                    // returned with the payload; "empty" marks a message that has no logId.
                    ThunderData.Thunder thunder = ThunderData.Thunder.parseFrom(byteBuffer.array());
                    groupIds.add(thunder.getCategoryName() + "##" + thunder.getExtrasOrDefault("logId", "empty"));
                    arrayBuilder.addData(thunder);
                } catch (InvalidProtocolBufferException e) {
                    Logger.errorFormat(TAG, "makeAppConnectReportData url:%s, buffer:%s", url, Arrays.toString(byteBuffer.array()));
                }
            }
            Logger.infoFormat(TAG, "makeAppConnectReportData, url:%s, byteBuffers.len:%d, groupIds:%s", url, byteBuffers.length, groupIds);

            // All buffers failed to parse, so nothing is returned instead of an empty array.
            if (arrayBuilder.getDataCount() == 0) {
                Logger.errorFormat(TAG, "makeAppConnectReportData url:%s, arrayBuilder.getDataCount() == 0", url);
                return null;
            }

            // First element: the compressed bytes. Second element: the group-id list as text.
            return Pair.create(ZipUtils.compress(arrayBuilder.build().toByteArray()), groupIds.toString());
        } catch (Throwable e) {
            Logger.errorFormat(TAG, "makeAppConnectReportData occur throwable:, stackInfo: %s", Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * Batches serialized Data messages into one compressed Metric for the given URL; scene URLs go
     * to the JSON path instead. Returns null for empty input, when no buffer parses, or on any
     * error.
     */
    public Pair<Object, String> makeReportData(String url, ByteBuffer[] byteBuffers, int appId, long timerNumber, String reportStrategy) {
        if (byteBuffers == null || byteBuffers.length == 0) {
            Logger.errorFormat(TAG, "makeReportData url:%s, byteBuffers empty", url);
            return null;
        }

        try {
            // The scene endpoint takes JSON text, so appId is not used on that path.
            if (url.contains("/api/pmm/scene")) {
                return makeJsonReportData(url, byteBuffers, timerNumber, reportStrategy);
            }

            // The URL's query can override app, biz side and platform in the common tags, the same
            // as in sendData's cache path.
            MetricProto.Metric.Builder arrayBuilder = newMetricBuilder(appId, url);
            if (reportStrategy != null) {
                arrayBuilder.putCommonTags("reportStrategy", reportStrategy);
            }
            List<String> groupIds = new ArrayList<>();
            // A set, so repeated ids appear once. Two buffers with the same id give a one-element
            // set.
            Set<String> idRawValues = new HashSet<>();
            for (ByteBuffer byteBuffer : byteBuffers) {
                try {
                    MetricProto.Data data = MetricProto.Data.parseFrom(byteBuffer.array());
                    groupIds.add(data.getIdRawValue() + "##" + data.getExtrasOrDefault("logId", "empty"));
                    // Parse failures are skipped and reported as DESERIALIZE_DATA_ERROR; the rest
                    // of the batch still goes out.
                    idRawValues.add(data.getIdRawValue());
                    arrayBuilder.addDatas(data);
                } catch (InvalidProtocolBufferException e) {
                    Logger.errorFormat(TAG, "makeReportData url:%s, e:%s", url, Log.getStackTraceString(e));
                    DowngradeReport.reportError(DowngradeError.DESERIALIZE_DATA_ERROR, e.toString());
                }
            }
            Logger.infoFormat(TAG, "makeReportData, url:%s, requestId:%d, reportStrategy:%s, byteBuffers.len:%d, groupIds:%s",
                    url, timerNumber, reportStrategy, byteBuffers.length, groupIds);

            if (arrayBuilder.getDatasCount() == 0) {
                Logger.error(TAG, "makeReportData url:" + url + ", arrayBuilder.getDataCount() == 0");
                return null;
            }

            byte[] retByteBuf = arrayBuilder.build().toByteArray();
            byte[] retByteBufZip = ZipUtils.compress(retByteBuf);
            Logger.debugFormat(TAG, "makeReportData url:%s, retByteBuf.len:%d, zip.len:%d",
                    url, retByteBuf == null? 0 : retByteBuf.length, retByteBufZip == null? 0 : retByteBufZip.length);
            // Unlike makeAppConnectData, the second element is the set of distinct ids rather than
            // the group-id list.
            return new Pair<>(retByteBufZip, idRawValues.toString());
        } catch (Throwable e) {
            Logger.errorFormat(TAG, "makeReportData occur Throwable: %s", e.toString());
        }
        return null;
    }

    /**
     * Each buffer's array is decoded as JSON text in the default charset; buffers that are not
     * valid JSON are logged and skipped.
     */
    public Pair<Object, String> makeJsonReportData(String url, ByteBuffer[] byteBuffers, long timerNumber, String reportStrategy) {
        JSONArray dataList = new JSONArray();
        for (ByteBuffer byteBuffer : byteBuffers) {
            try {
                JSONObject jsonObject = new JSONObject(new String(byteBuffer.array()));
                dataList.put(jsonObject);
            } catch (Throwable e) {
                Logger.errorThrowable(TAG, e);
            }
        }

        Logger.infoFormat(TAG, "makeReportData, url:%s, requestId:%d, reportStrategy:%s, byteBuffers.len:%d, dataList:%s",
                url, timerNumber, reportStrategy, byteBuffers.length, dataList);

        if (dataList.length() == 0) {
            return null;
        }

        // The payload is the JSON array as an uncompressed string, with no id summary.
        return new Pair<>(dataList.toString(), null);
    }

    /**
     * Hands compressed bytes to the multi-cloud request manager. sendData's fallback paths use
     * this instead of native collection.
     */
    public void cacheReport(@NonNull String url, @Nullable byte[] data, @NonNull String idRawValue) {
        MultiCloudRequestManager.getInstance().report(0L, url, data, idRawValue, true);
    }

    /**
     * reportApp, reportPmm and reportError all go through report, so none of them adds the
     * background tag.
     */
    public void reportApp(@NonNull AppReportParams params) {
        report(params);
    }

    @Override
    public void reportPmm(@NonNull PmmParams params) {
        report(params);
    }

    @Override
    public boolean shouldReport(PMMReportType type, long requestId) {
        // The request id is the sampling key, with a default ratio of 10000.
        return isSampled(type, String.valueOf(requestId));
    }

    @Override
    public void reportError(@NonNull ErrorReportParams params) {
        report(params);
    }

    public String getRunningAppId() {
        return getCallback().getAppName();
    }

    public String getBizSideName() {
        return getCallback().getBizSide();
    }

    private static final String TAG = "PMM.PMMReport";

    public String getDeviceId() {
        return getCallback().getAlternatePid();
    }

    public String getHost() {
        return getCallback().getHost();
    }

    /**
     * A callback set here also stops getCallback from trying reflective creation.
     */
    public void setCallback(PmmEnvironment cb) {
        callback = cb;
    }

    public String getProcessId() {
        return getCallback().getPid();
    }

    public boolean isBackgroundAllowed() {
        return getCallback().isBackgroundAllowed();
    }

    public boolean isDebugMode() {
        return getCallback().isDebuggable();
    }

    /**
     * Only the hit flag is returned; the restore ratio is discarded.
     */
    public boolean isSampled(PMMReportType type, String key) {
        Pair<Boolean, Integer> result = sample(type.getType(), key, 10000, false);
        return result.first;
    }

    /**
     * 是否在主进程
     *
     * @return true in main process, otherwise false
     */
    public boolean isOnMainProcess() {
        return getCallback().isMainProcess();
    }

    /**
     * 是否是ACGIF上报
     */
    public boolean isAcGifUrl(String urlPath) {
        return !TextUtils.isEmpty(urlPath) && urlPath.contains("/pnm/ac.gif");
    }

    /**
     * Plain substring test, so "/api/pmm" anywhere in the path counts; null or empty paths give
     * false.
     */
    public boolean isApiUrl(String urlPath) {
        return !TextUtils.isEmpty(urlPath) && urlPath.contains("/api/pmm");
    }

    public boolean isAllowedReport() {
        return getCallback().isAllowedReport();
    }

    /**
     * Null type or null interceptor is ignored. Whether an interceptor runs is decided per report
     * by ReportConfig, not at registration.
     */
    public void registerInterceptor(PMMInterceptorType type, PmmParamsCallback interceptor) {
        if (type == null || interceptor == null) {
            return;
        }

        // A second registration for the same type replaces the first.
        interceptors.put(type, interceptor);

        Logger.info(TAG, "registerPMMInterceptor, interceptorType:" + type);
    }

}
