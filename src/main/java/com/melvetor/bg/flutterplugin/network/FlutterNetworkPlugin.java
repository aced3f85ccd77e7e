/*
 * Bridges a Flutter method channel to native networking by dispatching each call by method name to
 * JSON HTTP requests, file uploads, file and image downloads, or network-status queries. An HTTP
 * request is decoded from JSON into a request bean and resolved against the API domain unless it
 * is marked final. It is then sent asynchronously through QuickCall, and the reply is a map with
 * the body, the status code and, when switches allow, a timing breakdown. Failures are mostly sent
 * back through result.success as a map or JSON string with an error code, not through
 * result.error. Image downloads go through a CdnClient whose executor, OkHttpFetcher, borrows this
 * plugin's OkHttpClient, so buildHttpClient also sets their timeouts. Remote-config switches, read
 * at construction and on each call, control logging, cost reporting and network evaluation.
 */
package com.melvetor.bg.flutterplugin.network;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.debug.DebugHelper;

import com.melvetor.bg.api.common.CommonApi;
import com.melvetor.bg.api.download.DownloadFileApi;
import com.melvetor.bg.app.domain.BgDomainManager;
import com.melvetor.bg.app.provider.TmsNetworkInfoProvider;
import com.melvetor.bg.base.util.DirUtil;
import com.melvetor.bg.base.util.FlowLog;
import com.melvetor.bg.base.util.IntegerUtils;
import xmg.mobilebase.putils.JsonUtils;
import com.melvetor.bg.base.util.NetStatusUtil;
import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.debug.ApiRecorderApi;
import com.melvetor.bg.flutterplugin.BackgroundPluginHelper;
import com.melvetor.bg.flutterplugin.network.bean.FlutterBaseHttpReq;
import com.melvetor.bg.flutterplugin.network.bean.FlutterBaseHttpResp;
import com.melvetor.bg.helper.network.DomainManager;
import com.melvetor.bg.helper.report.CmtvReportUtils;
import com.melvetor.bg.helper.upload.UploadImageFileReq;
import com.melvetor.bg.helper.upload.UploadImageFileResp;
import com.melvetor.bg.helper.upload.UploadSmallFileReq;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.network.NetworkApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.report.ReportApi;
import com.melvetor.bg.pdascan.PdaScanManager;
import com.melvetor.bg.utils.HttpRecordUtils;
import com.melvetor.bg.utils.MethodCallParser;
import com.google.gson.Gson;

import app.scanheader.ScanHeaderPlugin;
import app.net.interceptor.LongLinkInterceptor;
import app.config6.AppContext;
import app.upload.UploadManager;
import app.upload.UploadService;
import cellular.CellularRequest;
import download.DownloadCallback;
import servertime.ServerTimeSync;
import com.melvetor.bg.utils.CollectionUtils;
import info.NetTypeUtil;
import app.thread.ThreadUtil2;
import net.jalvovia.CdnOptions;
import net.jalvovia.HttpExecutor;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;
import xmg.mobilebase.nova.dns.HttpDns;
import xmg.mobilebase.cdn.CdnClient;
import xmg.mobilebase.http.TrafficSocketFactory;

public class FlutterNetworkPlugin implements MethodChannel.MethodCallHandler {
    /**
     * Package-private so OkHttpFetcher can run image requests on it; its read timeout is also
     * copied into the CdnOptions of both image downloads.
     */
    final OkHttpClient httpClient;
    /**
     * Static and shared by every instance; filled from remote-config JSON during register and left
     * null until a non-empty value parses. Entries are compared with the request URL as Flutter
     * sent it, before any domain prefix.
     */
    private static List<String> logFilterUrlPaths;

    /**
     * Read once at construction; response flow logs are skipped only when both this and usePddLog
     * are true.
     */
    private final boolean moveNativeLogToFlutter;

    /**
     * Switch that decides whether the httpCost map is returned to Flutter; it defaults to on only
     * for app testers.
     */
    private final String costReportSwitchKey = "report_flutter_network_cost";
    /**
     * When off, response bodies are replaced by an empty string in the flow log.
     */
    final private boolean logFlutterResp = ModuleApi.get(RemoteConfigApi.class).isFlowControl("network.log_flutter_resp", true);
    /**
     * When off, request bodies are left out of the request flow log.
     */
    final private boolean logFlutterReq = ModuleApi.get(RemoteConfigApi.class).isFlowControl("network.log_flutter_req", true);
    final private boolean usePddLog = ModuleApi.get(RemoteConfigApi.class).isFlowControl("usePddLogSwitch", false);

    public FlutterNetworkPlugin() {
        moveNativeLogToFlutter = ModuleApi.get(RemoteConfigApi.class).isFlowControl("moveNativeNetLogToFlutter", false);
        // Built once per plugin; image fetches reach it later through OkHttpFetcher.plugin.
        httpClient = buildHttpClient();
        imageFetcher = buildImageFetcher();
    }

    /**
     * Creates the channel and handler, then sets the process-wide URL log filter and weak-signal
     * threshold; a null messenger does nothing.
     */
    public static void register(BinaryMessenger binaryMessenger) {
        if (binaryMessenger == null)
            return;
        MethodChannel channel;
        if(BackgroundPluginHelper.isBackgroundPlugin("com.xunmeng.tms/flutter_network")){
            Log.info("FlutterNetWorkPlugin", "network use background task queue");
            BinaryMessenger.TaskQueueOptions options = new BinaryMessenger.TaskQueueOptions();
            // A non-serial queue lets several calls be handled at the same time on background
            // threads, so handler code here may run concurrently.
            options.setIsSerial(false);
            channel = new MethodChannel(
                    binaryMessenger,
                    "com.xunmeng.tms/flutter_network", StandardMethodCodec.INSTANCE, binaryMessenger.makeBackgroundTaskQueue(options));
        }else{
            Log.info("FlutterNetWorkPlugin", "network use platform queue");
            channel = new MethodChannel(binaryMessenger, "com.xunmeng.tms/flutter_network");
        }
        // Each registration gets a new plugin, but the filter list and the threshold set below are
        // global, so the last registration's values apply.
        channel.setMethodCallHandler(new FlutterNetworkPlugin());
        String logFilterUrl = ModuleApi.get(RemoteConfigApi.class).get("common.logFilterUrlPaths", "");
        if (!StringUtil.isEmpty(logFilterUrl)) {
            // A value that fails to parse is ignored and leaves the earlier list, or null, in
            // place.
            try {
                logFilterUrlPaths = JsonUtils.fromJson(logFilterUrl, List.class);
            } catch (Exception ignored) {
            }
        }

        // Defaults to level 2 when no remote value is set.
        int levelThreshold = ModuleApi.get(RemoteConfigApi.class).getInt("network.weak_signal_strength_level", 2);
        NetStatusUtil.setWeakLevelThreshold(levelThreshold);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Monotonic start, reported later as native_plugin_start_ts; the wall-clock times below
        // are used only for differences.
        long handlingStartTime = SystemClock.elapsedRealtime();
        if ("http_request".equalsIgnoreCase(call.method)) {
            // Wall-clock start of handling; startHttpTime minus this gives plugin_pre_handle_cost.
            long startHandleTime = System.currentTimeMillis();
            // Runs before the API domain is read for URL resolution below.
            BgDomainManager.getInstance().checkUseTmDomainIfNeeded();

            @SuppressWarnings("ConstantConditions") Object arguments = call.arguments;
            if (arguments == null) {
                Log.error("FlutterNetWorkPlugin", "http_request arguments == null");
                // Argument errors are replied as a success map with httpCode -1, built by
                // handleError.
                replyError(result, -1, "arguments is null", "");
                return;
            }
            // The arguments are turned into text and parsed by Gson; a missing or empty url
            // rejects the call.
            FlutterBaseHttpReq httpReq = new Gson().fromJson(arguments.toString(), FlutterBaseHttpReq.class);
            if (httpReq == null || TextUtils.isEmpty(httpReq.getUrl())) {
                Log.error("FlutterNetWorkPlugin", "http_request invalid arguments,arguments=" + arguments);
                replyError(result, -1, "invalid arguments", "");
                return;
            }

            // Cellular requests skip domain resolution, headers, httpConfig and evaluation; only
            // the raw URL is passed on.
            if(httpReq.isForceCellular()) {
                forceCellularRequest(result, httpReq);
                return;
            }

            String url;
            if (httpReq.isFinalUrl()) {
                url = httpReq.getUrl();
            } else {
                String prefixUrl = DomainManager.getInstance().getApiDomain();
                String prefixDomain = DomainManager.getInstance().getApiDomain();
                if (!httpReq.getUrl().startsWith("/") && prefixUrl != null && !prefixDomain.endsWith("/")) {
                    prefixDomain += "/";
                }
                url = prefixDomain + httpReq.getUrl();
            }

            final QuickCall.Builder requestBuilder;
            // Only a method of "post" in any case sends a body, and a null body is sent as an
            // empty JSON string; any other method, null included, becomes GET.
            if ("post".equalsIgnoreCase(httpReq.getMethod())) {
                requestBuilder = QuickCall.newBuilderWithDefaults(url).setJsonBody(httpReq.getData() != null ? httpReq.getData() : "");
            } else {
                requestBuilder = QuickCall.newBuilderWithDefaults(url).useGet();
            }
            Map<String, Object> httpConfig = httpReq.getHttpConfig();
            if (httpConfig != null) {
                if (httpConfig.containsKey("enableLonglink")) {
                    // enableLonglink must hold a Boolean: true gives a retry count of 2 and false
                    // gives 1.
                    int retryCount = ((Boolean) httpConfig.get("enableLonglink")).booleanValue() ? 2 : 1;
                    requestBuilder.setRetryCount(retryCount);
                }
                if (httpConfig.containsKey("connectTimeOut")) {
                    // Timeout values are passed on as text, in whatever form the JSON number was
                    // decoded to.
                    requestBuilder.putOption("connect_time_out", String.valueOf(httpConfig.get("connectTimeOut")));
                }
                if (httpConfig.containsKey("readTimeOut")) {
                    requestBuilder.putOption("read_time_out", String.valueOf(httpConfig.get("readTimeOut")));
                }
                if (httpConfig.containsKey("writeTimeOut")) {
                    requestBuilder.putOption("write_time_out", String.valueOf(httpConfig.get("writeTimeOut")));
                }
            }
            if (httpReq.getHeaders() != null) {
                for (Map.Entry<String, Object> entry : httpReq.getHeaders().entrySet()) {
                    // Null entries and null values are skipped; every other value is sent as its
                    // toString.
                    if (entry == null || entry.getValue() == null) {
                        continue;
                    }
                    requestBuilder.addHeader(entry.getKey(), entry.getValue().toString());
                }
            }
            String logData = "";
            if (logFlutterReq) {
                if (httpReq.getData() != null) {
                    logData = httpReq.getData();
                }
            }
            // The networkType header is always added: it comes from NetworkApi when the switch is
            // on, which is the default, and from NetTypeUtil otherwise.
            if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("flutter_network_plugin_net_type_api_v2", true)) {
                requestBuilder.addHeader("networkType", String.valueOf(ModuleApi.get(NetworkApi.class).netStatus().getNetworkType()));
            } else {
                requestBuilder.addHeader("networkType", String.valueOf(NetTypeUtil.getNetworkType()));
            }
            FlowLog.log("FlutterNetWorkPlugin", "http_request url=%s, reqLog=%s, header=%s", url, logData, httpReq.getHeaders());

            // Evaluation needs four things: the debug switch on, a custom PDA ROM, Wi-Fi, and a
            // resolved URL ending with a configured API path. Each remote lookup is wrapped, so a
            // failure only turns evaluation off for this call.
            boolean hitEvaluate = false;
            if (!TextUtils.isEmpty(url)) {
                boolean isSwitchOn = false;
                try {
                    isSwitchOn = ModuleApi.get(RemoteConfigApi.class).isFlowControl("debug.network_evaluate", false);
                } catch (Exception e) {
                    Log.warn("FlutterNetWorkPlugin", "[network_evaluate] Check switch exp: " + e.getMessage());
                }
                boolean isPdaPhone = false;
                if (isSwitchOn) {
                    try {
                        isPdaPhone = ModuleApi.get(CommonApi.class).isCustomPdaRom();
                    } catch (Exception e) {
                        Log.warn("FlutterNetWorkPlugin", "[network_evaluate] Check isCustomPdaRom exp: " + e.getMessage());
                    }
                    if (isPdaPhone && NetStatusUtil.isWifi(AppContext.getContext())) {
                        List<String> apiConfig = null;
                        try {
                            apiConfig = (List<String>) ModuleApi.get(RemoteConfigApi.class).getObject("network.network_evaluate_api", List.class);
                        } catch (Exception e) {
                            Log.warn("FlutterNetWorkPlugin", "[network_evaluate] get apiConfig exp: " + e.getMessage());
                        }
                        if (apiConfig==null){
                            apiConfig = new ArrayList<>();
                        }
                        boolean isMatch = false;
                        if (apiConfig.isEmpty()) apiConfig.add("/api/lollipop/cpwork/batchQuery"); // 预设 API
                        // Suffix match on the full resolved URL, so a query string after the path
                        // prevents a match.
                        for (int i=0; i<apiConfig.size(); ++i) {
                            if (url.endsWith(apiConfig.get(i))) {
                                isMatch = true;
                                break;
                            }
                        }
                        if (isMatch) {
                            Log.info("FlutterNetWorkPlugin", "[network_evaluate] It's a match api");
                            hitEvaluate = true;
                        }
                    }
                }
            }

            // -1 marks a request that is not being evaluated; both callbacks test for it.
            final long startEvaluateTime = hitEvaluate ? SystemClock.elapsedRealtime() : -1;
            long startHttpTime = System.currentTimeMillis();
            final QuickCall quickCall = requestBuilder.build();

            // Replies are sent from QuickCall's callback thread; the callbacks capture result, url
            // and httpReq from this call.
            quickCall.enqueue(new QuickCall.QuickCallback<String>() {
                @Override
                public void onFailure(IOException e) {
                    long cost = System.currentTimeMillis() - startHttpTime;

                    // An evaluated failure is reported, with -1, only for a connect timeout while
                    // the device still reports a connection.
                    if (startEvaluateTime != -1) {
                        try {
                            if (ModuleApi.get(NetworkApi.class).netStatus().isConnected() && e instanceof ConnectTimeoutException) {
                                Log.info("FlutterNetWorkPlugin", "[network_evaluate] onFailure, hit");
                                CmtvReportUtils.scheduleNetworkEvaluate(-1);
                            }
                        } catch (Exception e1) {
                            Log.warn("FlutterNetWorkPlugin", "[network_evaluate] onFailure, exp: " + e1.getMessage());
                        }
                    }

                    int errorCode = NetStatusUtil.getErrorCode(e);
                    String errorMsg = e.toString();
                    // Keeps the first 200 characters; a 350-character message is cut to 200.
                    if (errorMsg.length() > 200) {
                        errorMsg = errorMsg.substring(0, 200);

                    }
                    // The failure is replied as a success map with the derived code, then reported
                    // with http code 1.
                    handleError(result, errorCode, errorMsg, url, cost, startHttpTime - startHandleTime, handlingStartTime);
                    reportError(url, 1, errorCode, errorMsg, "", "");
                }

                @Override
                public void onResponse(QuickHttpResult<String> httpResult) {
                    long responseTime = System.currentTimeMillis();
                    long cost = 0;
                    // Cost stays 0 if the wall clock moved backwards or the start is not positive.
                    // A zero cost skips the cost detail block here and the httpCost map in
                    // handleError.
                    if (responseTime > startHttpTime && startHttpTime > 0) {
                        cost = responseTime - startHttpTime;
                    }

                    if (startEvaluateTime != -1) {
                        Log.info("FlutterNetWorkPlugin", "[network_evaluate] onResponse hit");
                        // Evaluated successes report monotonic elapsed time; a negative value is
                        // dropped.
                        long eventuateCost = SystemClock.elapsedRealtime() - startEvaluateTime;
                        if (eventuateCost >= 0) {
                            CmtvReportUtils.scheduleNetworkEvaluate(eventuateCost);
                        }
                    }

                    // A null result gets a -1 error reply and no error report.
                    if (httpResult == null) {
                        handleError(result, -1, "response is null", url, cost, startHttpTime - startHandleTime, handlingStartTime);
                        return;
                    }

                    ServerTimeSync.getInstance().syncFromResponse(httpResult);
                    // For unsuccessful responses the message is used instead of the body; the
                    // error parsing after the reply reads this value as JSON.
                    String bodyString = httpResult.isSuccessful() ? httpResult.getBody() : httpResult.getMessage();

                    // Stays -1 when the cost header is missing or not a number.
                    long titanCost = -1L;
                    try {
                        String totalCostStr = LongLinkInterceptor.getCostHeader(httpResult.getRawResponse());
                        if (!TextUtils.isEmpty(totalCostStr)) {
                            try {
                                titanCost = Long.parseLong(totalCostStr);
                            } catch (NumberFormatException numberFormatException) {
                            }
                        }
                        // Requests slower than the threshold, 1500 ms by default, are logged and
                        // reported. bodyHandle measures the time spent here since the response
                        // arrived.
                        if (cost > ModuleApi.get(RemoteConfigApi.class).getLong("network.api_cost_threshold", 1500)) {
                            long bodyHandle = System.currentTimeMillis() - responseTime;
                            Log.info("FlutterNetWorkPlugin", "api cost much,url %s,cost %d,titan cost %d,bodyCost %d", url, cost, titanCost, bodyHandle);
                            CmtvReportUtils.reportApiCostMuch(url, cost, titanCost);
                        }

                        String logData = logFlutterResp ? bodyString : "";
                        if (!usePddLog || !moveNativeLogToFlutter) {
                            // URLs in the filter list are still logged, but with an empty body.
                            if (shouldLogResponse(httpReq.getUrl())) {
                                FlowLog.log("FlutterNetWorkPlugin", "http_request url=%s, cost=%d,titan cost=%d,httpCode=%s,respLog=%s", url, cost, titanCost, httpResult.getCode(), logData);
                            }else {
                                FlowLog.log("FlutterNetWorkPlugin", "http_request url=%s, cost=%d,titan cost=%d,httpCode=%s,respLog=%s", url, cost, titanCost, httpResult.getCode(), "");


                            }
                        }
                        // The reply keys are bodyString and httpCode, plus content_length and
                        // isTitanLongLink when a raw response exists. OkHttp gives -1 as the
                        // length when it is unknown.
                        Map<String, Object> map = new HashMap<>();
                        map.put("bodyString", bodyString);
                        map.put("httpCode", httpResult.getCode());

                        Response originResp = httpResult.getRawResponse();
                        if (originResp != null) {
                            ResponseBody body = originResp.body();
                            if (body != null) {
                                map.put("content_length", body.contentLength());
                            }
                            map.put("isTitanLongLink", "titan".equals(originResp.message()));
                        }

                        // The cost breakdown needs a positive request cost and start time.
                        if (cost > 0 && startHandleTime > 0) {
                            final RemoteConfigApi remoteConfigApi = ModuleApi.get(RemoteConfigApi.class);
                            Map<String, Long> costDetailMap = null;
                            // Details are collected and logged by default, but returned to Flutter
                            // only when costReportSwitchKey is on.
                            if (remoteConfigApi.isFlowControl("metric_native_network_cost", true)) {
                                // A request over 60 s is logged as an error but still measured.
                                if (responseTime - startHttpTime > 60 * 1000) {
                                    Log.error("FlutterNetWorkPlugin", "http_request collectCostDetailMap error, startHttpTime=%s responseTime=%s startHandleTime=%s", startHttpTime, responseTime, startHandleTime);
                                }
                                costDetailMap = collectCostDetail(httpResult, startHandleTime, startHttpTime, responseTime, handlingStartTime);
                                if (titanCost > 0) costDetailMap.put("titan_cost", titanCost);
                                Log.info("FlutterNetWorkPlugin", "http_request url=%s, httpCost=%s", url, costDetailMap);
                                if (remoteConfigApi.isFlowControl(costReportSwitchKey, DebugHelper.isAppTester())) {
                                    map.put("httpCost", costDetailMap);
                                }
                            }
                            if (remoteConfigApi.isFlowControl("report_scan_result_network_cost", false)) {
                                // The match check returns a flag and a start time. The cost is
                                // handlingStartTime minus that time, so a start of 1200 and
                                // handling at 1500 gives 300, and a negative result is dropped.
                                Pair<Boolean, Long> scanResult = ScanHeaderPlugin.matchPendingScan(httpReq.getData());
                                if (scanResult.first) {
                                    Log.info("FlutterNetWorkPlugin", "It's a HTTP for scan result.");
                                    long scanResultCost = handlingStartTime - scanResult.second;
                                    if (scanResultCost >= 0) {
                                        Log.info("FlutterNetWorkPlugin", "It's a valid HTTP for scan result.");
                                        // The detail map is reused when it was built above and
                                        // built now otherwise. It is attached to the reply whether
                                        // or not costReportSwitchKey is on.
                                        if (costDetailMap == null) {
                                            costDetailMap = collectCostDetail(httpResult, startHandleTime, startHttpTime, responseTime, handlingStartTime);
                                        }
                                        costDetailMap.put("is_scan_result", 1L);
                                        costDetailMap.put("response_scan_time", scanResultCost);
                                        map.put("httpCost", costDetailMap);
                                    }
                                }
                            }
                        }
                        // Any throwable while building the map turns into a -1 error reply
                        // instead.
                        result.success(map);
                    } catch (Throwable e) {
                        String exceptionMsg = e.getMessage();
                        handleError(result, -1, exceptionMsg, url, cost, startHttpTime - startHandleTime, handlingStartTime);
                        Log.errorWithThrowable("FlutterNetWorkPlugin", "httpRequest onResp", e);
                    }

                    // Error reporting runs after the reply and cannot change it. Every exception,
                    // including JSON parse failures of non-JSON bodies, is swallowed.
                    try {
                        String typeHeader = LongLinkInterceptor.getTypeHeader(httpResult.getRawResponse());
                        String errorCodeHeader = LongLinkInterceptor.getErrorCodeHeader(httpResult.getRawResponse());
                        if (httpResult.isSuccessful()) {
                            // A successful response is reported only when the type header is
                            // present and differs from "titan_success".
                            if (!TextUtils.isEmpty(typeHeader) && !TextUtils.equals(typeHeader, "titan_success")) {
                                reportError(url, httpResult.getCode(), -1, typeHeader, typeHeader, errorCodeHeader);
                            }
                        } else {
                            if (bodyString != null) {
                                // Snake-case keys are read before camel-case ones. The message
                                // defaults to empty and the code to -1.
                                JSONObject bodyJson = new JSONObject(bodyString);
                                String errorMsg = "";
                                if (bodyJson.has("error_msg")) {
                                    errorMsg = bodyJson.optString("error_msg");
                                } else if (bodyJson.has("errorMsg")) {
                                    errorMsg = bodyJson.optString("errorMsg");
                                }
                                int errorCode = -1;
                                if (bodyJson.has("error_code")) {
                                    errorCode = bodyJson.optInt("error_code");
                                } else if (bodyJson.has("errorCode")) {
                                    errorCode = bodyJson.optInt("errorCode");
                                }

                                reportError(url, httpResult.getCode(), errorCode, errorMsg, typeHeader, errorCodeHeader);
                            }
                        }
                    } catch (Throwable ignored) {

                    }
                }
            });

        } else if (call.method.equalsIgnoreCase("upload_file")) {
            // fileType 1 takes the small-file path; 0, the default, and any other value take the
            // image path.
            int fileType = MethodCallParser.getIntArgument(call, "fileType", 0);
            if (fileType == 1) {
                uploadSmallFile(call, result);
                return;
            }
            UploadImageFileReq req;
            String filePath;
            try {
                filePath = call.argument("filePath");
                byte[] fileBytes = (byte[]) call.argument("fileBytes");
                String bucketTag = call.argument("bucketTag");
                String uploadSign = call.argument("uploadSign");
                // A missing limit becomes 0 through intOrZero.
                Integer limitSizeMB = call.argument("limitSizeMB");
                Boolean signPrivate = call.argument("signPrivate");
                req = UploadManager.newRequestBuilder().setFilePath(filePath).setFileBytes(fileBytes)
                        .setBucketTag(bucketTag).setUploadSign(uploadSign).setSignPrivate(signPrivate)
                        .setLimitSizeMB(IntegerUtils.intOrZero(limitSizeMB)).buildImageRequest();
            } catch (ClassCastException e) {
                Log.errorWithThrowable("FlutterNetWorkPlugin", "upload argument error", e);
                handleUploadFileError(result, "upload argument error");
                UploadService.reportUploadError("/api/galerie/v3/store_image", 1007, "argument error");
                return;
            }
            long startUploadTime = System.currentTimeMillis();
            // The PDA upload state is set before uploading and cleared only after a success with a
            // non-empty URL, so failed uploads keep it set.
            PdaScanManager.getInstance().updateUploadState(filePath, true); // PDA 更新上传状态
            new UploadManager().uploadImageAsync(req, new UploadManager.UploadCallback() {
                @Override
                public void onResponse(QuickHttpResult<UploadImageFileResp> httpResult) {
                    UploadImageFileResp body = httpResult.getBody();
                    Log.info("FlutterNetWorkPlugin", "uploadImage onResponse body=%s,errBody=%s,cost=%s", body, httpResult.getMessage(), System.currentTimeMillis() - startUploadTime);
                    if (body != null) {
                        FlutterBaseHttpResp response = new FlutterBaseHttpResp();
                        // The reply is a JSON string. String.valueOf turns a null error message
                        // into the text "null".
                        response.isSuccess = !TextUtils.isEmpty(body.getUrl());
                        response.data = new Gson().toJson(httpResult.getBody());
                        response.errorCode = String.valueOf(body.getErrorCode());
                        response.errorMsg = String.valueOf(body.getErrorMsg());
                        result.success(new Gson().toJson(response));
                        if (response.isSuccess){
                            PdaScanManager.getInstance().updateUploadState(filePath, false);
                        }
                    } else {
                        // A null body replies with the HTTP message through handleUploadFileError.
                        handleUploadFileError(result, httpResult.getMessage());
                    }
                }
            });
        } else if (call.method.equalsIgnoreCase("is_weak_network")) {
            boolean isWeakNetwork = NetStatusUtil.isWeakNetwork();
            // The reply is sent first; a weak result is then reported with the current signal
            // level.
            result.success(isWeakNetwork);
            if (isWeakNetwork) {
                ModuleApi.get(ReportApi.class).newMarmot().groupId(11000).module("network").errorCode(1).errorMsg("SignStrengthLevel=" + NetStatusUtil.getSignalLevel()).report();
            }
        } else if (call.method.equalsIgnoreCase("get_network_status")) {
            int status = NetStatusUtil.getDefaultWeakNetworkStatus();
            result.success(status);
            // The signal-level report is sent only when the status equals 2.
            if (status == 2){
                ModuleApi.get(ReportApi.class).newMarmot().groupId(11000).module("network").errorCode(1).errorMsg("SignStrengthLevel=" + NetStatusUtil.getSignalLevel()).report();
            }
        } else if (call.method.equalsIgnoreCase("download_file")) {
            String fileUrl = call.argument("url");
            String fileType = call.argument("fileType");
            boolean isExternalStorage = MethodCallParser.getBooleanArgument(call, "isExternalStorage", false);
            String fileName = call.argument("fileName");
            // A new map is made for each call; exactly one of the two callbacks fills it and
            // replies on the main thread.
            final Map<String, Object> resultMap = new HashMap<>();
            // An empty URL replies success:false without starting a download.
            if (TextUtils.isEmpty(fileUrl)) {
                resultMap.put("success", false);
                resultMap.put("errorMsg", "fileUrl is null");
                result.success(resultMap);
                return;
            }
            ModuleApi.get(DownloadFileApi.class).downloadFile(fileUrl, fileType, isExternalStorage, fileName, new DownloadCallback() {
                @Override
                public void onFailed(String errorMsg) {
                    ThreadUtil2.runOnMainThread(() -> replyFailed(resultMap, errorMsg, result));
                }

                @Override
                public void onSuccess(final String path) {
                    ThreadUtil2.runOnMainThread(() -> replySucceeded(resultMap,path,result));
                }

            });
        } else if (call.method.equalsIgnoreCase("download_image_by_native")) {
            final String url = call.argument("url");
            Log.info("FlutterNetWorkPlugin", "onMethodCall download_image_by_native url：" + url);
            // Only null is rejected here; the fetch runs on a background thread and the reply is
            // posted to the main thread.
            if (url == null) {
                result.success(null);
                return;
            }
            ThreadUtil2.runInBackground(() -> downloadImageByNative(url, result));
        } else if (call.method.equalsIgnoreCase("get_user_agent")) {
            result.success(TmsNetworkInfoProvider.getUserAgent());
        } else if (call.method.equalsIgnoreCase("get_network_type")) {
            result.success(NetTypeUtil.getNetworkType());
        } else if (call.method.equalsIgnoreCase("download_image")) {
            final String url = call.argument("url");
            Log.info("FlutterNetWorkPlugin", "onMethodCall download_image url：" + url);
            // Null or empty URLs get an httpCode -1 map, the same shape downloadImage uses for
            // failures.
            if (StringUtil.isEmpty(url)) {
                Map<String, Object> replyInfo = new HashMap<>();
                replyInfo.put("httpCode", -1);
                replyInfo.put("errMsg", "empty url");
                result.success(replyInfo);
                return;
            }
            ThreadUtil2.runInBackground(() -> downloadImage(url,result));
        } else {
            // Unknown methods get a -1 error map with "notImplemented", not
            // result.notImplemented().
            replyError(result, -1, "notImplemented", "");
        }
    }

    /**
     * Fills the caller's map with the failure and replies success:false.
     */
    private static void replyFailed(Map<String, Object> map, String errorMsg, MethodChannel.Result result) {
        map.put("errorMsg", errorMsg);
        map.put("success", false);
        result.success(map);
    }

    /**
     * Fills the caller's map with the downloaded path and replies success:true.
     */
    private static void replySucceeded(Map<String, Object> map, String path, MethodChannel.Result result) {
        map.put("path", path);
        map.put("success", true);
        result.success(map);
    }

    /**
     * Built in the constructor; its executor is an OkHttpFetcher over httpClient, created by
     * createFetcher.
     */
    private final CdnClient imageFetcher;

    /**
     * Runs on a background thread with a timeout equal to the client read timeout, 3000 ms. A
     * successful fetch replies the bytes, length and status code; any exception replies httpCode
     * -1 with the message.
     */
    private void downloadImage(final String url,final MethodChannel.Result result) {
        CdnOptions options = new CdnOptions();
        options.timeoutMs = (long) httpClient.readTimeoutMillis();
        long startTime = System.currentTimeMillis();
        try {
            Response resp = imageFetcher.createTask(url, options).fetchResponse();
            Map<String, Object> replyInfo = new HashMap<>();
            replyInfo.put("content", resp.body().bytes());
            replyInfo.put("contentLength", resp.body().contentLength());
            replyInfo.put("httpCode", resp.code());
            // The reply is posted to the main thread; reporting and logging follow it.
            ThreadUtil2.runOnMainThread(() -> replyMap(result,replyInfo));
            CmtvReportUtils.reportImageTransform("download_image", url, resp.body().contentLength(), System.currentTimeMillis() - startTime,"phone");
            Log.debug("FlutterNetWorkPlugin", "image download success，url = %s,size = %s", url, resp.body().contentLength());
            // App-tester builds record the exchange through ApiRecorderApi.
            if (DebugHelper.isAppTester()) ModuleApi.get(ApiRecorderApi.class).recordApi(resp,resp.message(),false);
        } catch (Exception exception) {
            Log.errorWithThrowable("FlutterNetWorkPlugin", "image download failed,url = " + url, exception);
            Map<String, Object> replyInfo = new HashMap<>();
            replyInfo.put("httpCode", -1);
            replyInfo.put("errMsg", exception.getMessage());
            ThreadUtil2.runOnMainThread(() -> replyErrorMap(result,replyInfo));
            if (DebugHelper.isAppTester()) {
                ModuleApi.get(ApiRecorderApi.class).recordApi(HttpRecordUtils.buildRecordApiInfo(url,exception,startTime), false);
            }
        }
    }

    /**
     * Used from main-thread lambdas. replyMap and replyErrorMap both reply through success, so
     * Flutter tells a failure by httpCode -1.
     */
    private static void replyMap(MethodChannel.Result result, Map<String, Object> replyInfo) {
        result.success(replyInfo);
    }

    private static void replyErrorMap(MethodChannel.Result result, Map<String, Object> replyInfo) {
        result.success(replyInfo);
    }

    private static void replyFilePath(MethodChannel.Result result, File file) {
        result.success(file.getPath());
    }

    /**
     * Failed native downloads reply null instead of a path.
     */
    private static void replySuccessNull(MethodChannel.Result result) {
        result.success(null);
    }

    /**
     * Writes the fetched bytes to a file in the cache directory, named after the current
     * milliseconds, and replies its path. Any failure replies null.
     */
    private void downloadImageByNative(final String url, final MethodChannel.Result result) {
        CdnOptions options = new CdnOptions();
            options.timeoutMs = (long) httpClient.readTimeoutMillis();

        long startTime = System.currentTimeMillis();
        FileOutputStream fos = null;
        try {
            Response resp = imageFetcher.createTask(url, options).fetchResponse();
            byte[] bytes = resp.body().bytes();
            String diskDirPath = DirUtil.getDirPath("cache", false);
            File file = new File(diskDirPath, String.valueOf(System.currentTimeMillis()));
            fos = new FileOutputStream(file);
            fos.write(bytes, 0, bytes.length);
            fos.flush();
            fos.close();
            ThreadUtil2.runOnMainThread(() -> replyFilePath(result,file));
            CmtvReportUtils.reportImageTransform("download_image_by_native", url, resp.body().contentLength(), System.currentTimeMillis() - startTime,"phone");
            Log.info("FlutterNetWorkPlugin", "image download by native success，path = %s", file.getPath());
            if (DebugHelper.isAppTester()) ModuleApi.get(ApiRecorderApi.class).recordApi(resp,resp.message(),false);
        } catch (Exception e) {
            Log.errorWithThrowable("FlutterNetWorkPlugin", "image download failed,url = " + url, e);
            ThreadUtil2.runOnMainThread(() -> replySuccessNull(result));
            if (DebugHelper.isAppTester()) {
                ModuleApi.get(ApiRecorderApi.class).recordApi(HttpRecordUtils.buildRecordApiInfo(url,e,startTime), false);
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.errorWithThrowable("FlutterNetWorkPlugin", "fos close failed", e);
                }
            }
        }

    }

    /**
     * Returns false only for an exact match in the filter list; a null or empty list logs
     * everything.
     */
    private boolean shouldLogResponse(String url) {
        if (!CollectionUtils.isEmpty(logFilterUrlPaths)) {
            if (logFilterUrlPaths.contains(url)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Always logs, but sends the report only when the switch reads false, and it defaults to true.
     * netErrCode is sent both as the error type and as titan_type, and netErrDetail as
     * titan_error_code.
     */
    private void reportError(String url, int httpCode, int errCode, String errMsg, String netErrCode, String netErrDetail) {
        Log.info("FlutterNetWorkPlugin", "reportError url=%s,httpCode=%s,errorCode=%s,msg=%s,titanType=%s,titanErrorCode=%s", url, httpCode, errCode, errMsg, netErrCode, netErrDetail);
        boolean isCloseNetwork = ModuleApi.get(RemoteConfigApi.class).isFlowControl("pmmNetworkErrorReport", true);
        if (!isCloseNetwork) {
            Map<String, String> extMap = new HashMap<>();
            extMap.put("titan_error_code", netErrDetail);
            extMap.put("titan_type", netErrCode);
            ModuleApi.get(ReportApi.class).newMarmot().groupId(11000).url(url).module("network").httpCode(httpCode).errorCode(errCode).errorMsg(errMsg).pageUrl("pageUrl").errorType(netErrCode).extra(extMap).report();
        }
    }

    /**
     * Same flow as the image upload, but without a size limit or private signing, with its own
     * report path, and with no PDA state update.
     */
    private void uploadSmallFile(MethodCall call, MethodChannel.Result result) {
        UploadSmallFileReq req;
        try {
            String filePath = call.argument("filePath");
            byte[] fileBytes = (byte[]) call.argument("fileBytes");
            String bucketTag = call.argument("bucketTag");
            String uploadSign = call.argument("uploadSign");
            req = UploadManager.newRequestBuilder().setFilePath(filePath).setFileBytes(fileBytes)
                    .setBucketTag(bucketTag).setUploadSign(uploadSign).buildSmallFileRequest();
        } catch (ClassCastException e) {
            Log.errorWithThrowable("FlutterNetWorkPlugin", "uploadSmallFile argument error", e);
            handleUploadFileError(result, "uploadSmallFile argument error");
            UploadService.reportUploadError("/api/galerie/general_file", 1007, "argument error");
            return;
        }
        UploadManager manager = new UploadManager();
        manager.uploadSmallFileAsync(req, new UploadManager.UploadCallback() {
            @Override
            public void onResponse(QuickHttpResult<UploadImageFileResp> httpResult) {
                UploadImageFileResp body = httpResult.getBody();
                Log.info("FlutterNetWorkPlugin", "uploadSmallFile onResponse body=%s,errBody=%s", body, httpResult.getMessage());
                if (body != null) {
                    FlutterBaseHttpResp response = new FlutterBaseHttpResp();
                    response.isSuccess = !TextUtils.isEmpty(body.getUrl());
                    response.data = new Gson().toJson(httpResult.getBody());
                    response.errorCode = String.valueOf(body.getErrorCode());
                    response.errorMsg = String.valueOf(body.getErrorMsg());
                    result.success(new Gson().toJson(response));
                } else {
                    handleUploadFileError(result, httpResult.getMessage());
                }
            }
        });
    }

    /**
     * Starts from the collector's map for the raw response, or an empty map, then adds plugin
     * timings. Example: handle at 1000, request at 1020, response at 1500 and now 1510 give a
     * pre-handle cost of 20, a response cost of 10 and a native cost of 510.
     */
    private Map<String, Long> collectCostDetail(QuickHttpResult<String> httpResult, long startHandleTime, long startRequestTime, long endRequestTime, long nativeHandlingStartTime) {
        Map<String, Long> costDetailMap;
        if (httpResult == null) {
            costDetailMap = new HashMap<>();
        } else {
            costDetailMap = NetworkCostCollector.collectCostDetails(httpResult.getRawResponse(), startRequestTime, endRequestTime);
        }
        costDetailMap.put("plugin_pre_handle_cost", startRequestTime - startHandleTime);
        costDetailMap.put("plugin_handle_resp_cost", System.currentTimeMillis() - endRequestTime);
        costDetailMap.put("native_plugin_cost", System.currentTimeMillis() - startHandleTime);
        costDetailMap.put("native_plugin_start_ts", nativeHandlingStartTime);
        costDetailMap.put("native_plugin_end_ts", SystemClock.elapsedRealtime());
        return costDetailMap;
    }

    /**
     * Only the URL is passed on; method, headers and body are not. Results are wrapped as httpCode
     * 200 with a JSON bodyString whose success flag tells the outcome.
     */
    private void forceCellularRequest(@NonNull MethodChannel.Result result, FlutterBaseHttpReq httpReq) {
        final CellularRequest cellularRequest = new CellularRequest(httpReq.getUrl(), new QuickCall.QuickCallback<String>() {
            @Override
            public void onFailure(@Nullable IOException e) {
                Map<String, Object> replyInfo = new HashMap<>();
                Map<String, Object> bodyInfo = new HashMap<>();
                replyInfo.put("httpCode", 200);
                bodyInfo.put("success", false);
                bodyInfo.put("errorCode", -1);
                bodyInfo.put("errorMsg", e != null ? e.getMessage() : "");
                replyInfo.put("bodyString", new Gson().toJson(bodyInfo));
                try {
                    // A reply that throws is only logged.
                    result.success(replyInfo);
                }catch (Exception e2){
                    Log.errorWithThrowable("FlutterNetWorkPlugin", "ForceCellularRequest result fail", e2);
                }
            }

            @Override
            public void onResponse(@Nullable QuickHttpResult<String> httpResult) {
                // A null result replies an empty string, not a map.
                if (httpResult == null) {
                    result.success("");
                    return;
                }
                if (!usePddLog || !moveNativeLogToFlutter) {
                    FlowLog.log("FlutterNetWorkPlugin", "http_request url=%s,respLog=%s", httpReq.getUrl(), httpResult.getBody());
                }

                // sync servertime
                ServerTimeSync.getInstance().syncFromResponse(httpResult);

                Map<String, Object> replyInfo = new HashMap<>();
                Map<String, Object> bodyInfo = new HashMap<>();
                replyInfo.put("httpCode",200);
                bodyInfo.put("success",true);
                // Successful cellular replies use errorCode 1000000 and put the raw body under
                // result.
                bodyInfo.put("errorCode",1000000);
                bodyInfo.put("result",httpResult.getBody());
                replyInfo.put("bodyString", new Gson().toJson(bodyInfo));
                try {
                    result.success(replyInfo);
                }catch (Exception e2){
                    Log.errorWithThrowable("FlutterNetWorkPlugin", "ForceCellularRequest result fail", e2);
                }
            }
        });
        // Nothing is sent until start is called.
        cellularRequest.start();
    }

    /**
     * Replies a map whose httpCode is the error code. A cost breakdown is added only when the
     * switch is on and cost is positive; with no response, total and native cost both equal the
     * request cost and response handling counts as 0.
     */
    private void handleError(MethodChannel.Result result, int errorCode, String exceptionMsg, String url, long cost, long preHandleCost, long startTs) {
        if (result == null) {
            Log.warn("FlutterNetWorkPlugin", "result is null");
            return;
        }
        Log.warn("FlutterNetWorkPlugin", "http_request url=%s, handleError cost=%s, errorCode = %s,errorMsg = %s", url, cost, errorCode, exceptionMsg);
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("httpCode", errorCode);
        resultMap.put("exceptionMsg", exceptionMsg);
        final RemoteConfigApi remoteConfigApi = ModuleApi.get(RemoteConfigApi.class);
        if (remoteConfigApi.isFlowControl(costReportSwitchKey, DebugHelper.isAppTester())) {
            if (cost > 0) {
                Map<String, Long> costDetailMap = new HashMap<>();
                costDetailMap.put("total_cost", cost);
                costDetailMap.put("native_plugin_cost", cost);
                costDetailMap.put("plugin_pre_handle_cost", preHandleCost);
                costDetailMap.put("plugin_handle_resp_cost", 0L);
                costDetailMap.put("native_plugin_start_ts", startTs);
                costDetailMap.put("native_plugin_end_ts", SystemClock.elapsedRealtime());
                resultMap.put("httpCost", costDetailMap);
            }
        }
        result.success(resultMap);
    }

    private void replyError(MethodChannel.Result result, int errorCode, String exceptionMsg, String url) {
        // Cost 0 means no httpCost map is added; the start timestamp is the current monotonic
        // time.
        handleError(result, errorCode, exceptionMsg, url, 0, 0, SystemClock.elapsedRealtime());
    }

    /**
     * Replies a JSON FlutterBaseHttpResp with isSuccess false; a serialization failure replies an
     * empty string.
     */
    private void handleUploadFileError(MethodChannel.Result result, String errorMsg) {
        if (result == null) {
            Log.warn("FlutterNetWorkPlugin", "result is null");
            return;
        }
        Log.warn("FlutterNetWorkPlugin", "handleUploadFileError errorMsg = %s", errorMsg);
        FlutterBaseHttpResp response = new FlutterBaseHttpResp();
        response.isSuccess = false;
        response.errorMsg = errorMsg;
        String jsonResp = "";
        try {
            jsonResp = new Gson().toJson(response);
        } catch (Exception ignored) {
        }
        result.success(jsonResp);
    }

    /**
     * Requests from this client go through fetchers from createFetcher, and reports use the app
     * package name as id.
     */
    private CdnClient buildImageFetcher(){
        return new CdnClient.CdnClientBuilder()
                .setRequestBuilder(this::createFetcher)
                .setBusinessType("image")
                .setReportId(AppContext.getContext().getPackageName())
                .setDebug(false)
                .build();
    }

    /**
     * Each call returns a new fetcher; a fetcher keeps the call and body of its latest request in
     * fields.
     */
    private HttpExecutor createFetcher() {
        return new OkHttpFetcher(this);
    }

    private OkHttpClient buildHttpClient() {
        final OkHttpClient.Builder okHttpClient = new OkHttpClient()
                .newBuilder()
                .dns(new HttpDns());
        // Requests are not retried after a connection failure. The served OkHttp has no options to
        // drop the Host header on redirect or to cap route retries (isRedirectRemoveHostHeader,
        // isLimitRetryRouteTimes(true).retryRouteTimes(2) of the forked client): its defaults apply.
        okHttpClient.retryOnConnectionFailure(false);
        // 3000 ms for each phase. The read timeout is also reused as the image download timeout.
        okHttpClient
                .readTimeout(3 * 1000, TimeUnit.MILLISECONDS)
                .connectTimeout(3 * 1000, TimeUnit.MILLISECONDS)
                .writeTimeout(3 * 1000, TimeUnit.MILLISECONDS);
        // Only on API level 26 and above, since N_MR1 is 25.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            okHttpClient.socketFactory(new TrafficSocketFactory());
        }
        return okHttpClient.build();
    }
}
