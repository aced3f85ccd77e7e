/*
 * Builds analytics maps and sends them through ReportApi.reportCustom, with a fixed numeric group
 * ID per report kind. Most methods fill a String map, often starting with
 * CommonReportParams.fillCommonParams and the current page path and name from the "tms_flutter"
 * key-value store, plus an optional Long map. reportStringAndLongMap and reportCommonType are
 * shared funnels that several public methods end in. Network timing reports are gated by a remote
 * flag and run on the thread pool. Two static timestamps throttle the move-task-back and
 * bg-id-empty reports; the class has no other state.
 */
package com.melvetor.bg.helper.report;

import android.annotation.SuppressLint;
import android.net.wifi.WifiInfo;
import android.os.Build;

import androidx.annotation.NonNull;

import com.melvetor.bg.base.util.NetStatusUtil;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.report.ReportApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;

import java.util.HashMap;
import java.util.Map;

import app.channel.TmsChannel;
import app.config6.AppContext;
import log.Logger;
import app.debug.KvStore;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

/**
 * 运输上报类
 */
public class CmtvReportUtils {

    /**
     * Time of the last move-task-back report, in System.currentTimeMillis units. Zero means none
     * has been sent yet, so the first check always passes. It is static, so one window is shared
     * by every caller, and only reportMoveTackBackFailed writes it.
     */
    private static long lastMoveTackBackReportMillis = 0;

    /**
     * Time of the last bg-id-empty report. It follows the same rules as the field above and is
     * written only by reportBgIdEmpty.
     */
    private static long lastBgIdEmptyReportMillis = 0;

    /**
     * 埋点 Action.click 点击事件
     *
     * @param action 点击的文字信息
     * @param pageName 当前页面名字
     */
    public static void reportClickAction(String action, String pageName, Map<String, String> strDataMap,
                                         Map<String, Long> longDataMap) {
        // Writes straight into the caller's map, replacing any values already stored under these
        // three keys, so the map must be mutable.
        strDataMap.put("action_type", "Action.click");
        strDataMap.put("action_name", action);
        strDataMap.put("page_name", pageName);

        // The funnel adds the common params, platform, device, uid and Flutter page fields before
        // sending to group 43.
        reportStringAndLongMap(43, strDataMap, longDataMap);
    }

    public static void scheduleNetworkEvaluate(long timeConsume) {
        boolean evaluate;
        try {
            // The flag defaults to false. If reading it throws, the method returns without
            // scheduling anything.
            evaluate = ModuleApi.get(RemoteConfigApi.class).isFlowControl("debug.network_evaluate", false);
        } catch (Exception exp) {
            Log.e("TmsCmtvReportUtils", "[network_evaluate] Check switch status exp: ", exp);
            return;
        }
        if (!evaluate) {
            return;
        }
        Log.d("TmsCmtvReportUtils", "[network_evaluate] Switch is on");
        // The report runs off the calling thread; the lambda captures timeConsume for the pooled
        // task.
        ThreadPool.getInstance().postTask(ThreadBiz.Papm, "report", () -> runNetworkEvaluate(timeConsume));
    }

    @SuppressLint("MissingPermission")
    private static void reportNetworkTimeConsume(long timeConsume) {
        Log.d("TmsCmtvReportUtils", "[network_evaluate] doReportNetworkTimeConsume: " + timeConsume);
        Map<String, String> dataMap = new HashMap<>();
        CommonReportParams.fillCommonParams(dataMap);

        Map<String, Long> longDataMap = new HashMap<>();

        // When no Wi-Fi info is available, the report carries only the common params and
        // time_consume.
        WifiInfo wifiInfo = NetStatusUtil.getWifiInfo(AppContext.getContext());
        if (wifiInfo != null) {
            // The int frequency is widened to long so it fits the Long map.
            longDataMap.put("wifi_band", (long) wifiInfo.getFrequency());
            dataMap.put("ssid", wifiInfo.getSSID());
            dataMap.put("bssid", wifiInfo.getBSSID());
            dataMap.put("mac", wifiInfo.getMacAddress());
            dataMap.put("rssi", wifiInfo.getRssi() + "");
            dataMap.put("link_speed", wifiInfo.getLinkSpeed() + "");
            // The Tx/Rx link speed getters exist only from API 29, so older devices skip these
            // keys.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                dataMap.put("tx_link_speed", wifiInfo.getTxLinkSpeedMbps() + "");
                dataMap.put("rx_link_speed", wifiInfo.getRxLinkSpeedMbps() + "");
            }
            // The max-supported speed and standard getters need API 30.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                dataMap.put("mtx_link_speed", wifiInfo.getMaxSupportedTxLinkSpeedMbps() + "");
                dataMap.put("mrx_link_speed", wifiInfo.getMaxSupportedRxLinkSpeedMbps() + "");
                dataMap.put("standard", wifiInfo.getWifiStandard() + "");
            }
        }
        longDataMap.put("time_consume", timeConsume);

        // reportCommonType stamps report_type as "network_evaluate" and sends with no tags map.
        reportCommonType(87, "network_evaluate", dataMap, longDataMap, null);
    }

    /**
     * 冷启动埋点上报
     */
    public static void reportColdStart() {
        // No common params are added here; reportStringAndLongMap fills them in.
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("action_type", "Action.pv");
        dataMap.put("action_name", "pv");
        dataMap.put("page_name", "冷启动");
        dataMap.put("track_url", "cold_start");
        reportStringAndLongMap(43, dataMap, null);
    }

    public static void reportClick(String action, String pageName) {
        // Fresh maps mean reportClickAction's writes change no state held by the caller.
        reportClickAction(action, pageName, new HashMap<String, String>(), new HashMap<String, Long>());
    }

    public static void reportManualNetworkError(String apiName, int errorCode, int netErrorCode, String errorMessage, boolean isMainURL) {
        // Same as reportNetworkError, with the scene fixed to "manual".
        reportNetworkError(apiName, errorCode, netErrorCode, errorMessage, isMainURL, "manual");
    }

    public static void reportNetworkError(String apiName, int errorCode, int netErrorCode, String errorMessage, boolean isMainURL, String scene) {
        HashMap<String, String> dataMap = new HashMap<>();
        HashMap<String, Long> longDataMap = new HashMap<>();
        HashMap<String, String> kvMap = new HashMap<>();
        try {
            // The "tms_flutter" store supplies the current page path and name used in both the
            // data and the tags.
            KvStore kvStore = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel("tms_flutter"));
            CommonReportParams.fillCommonParams(dataMap);
            dataMap.put("url", apiName);
            dataMap.put("page_url", kvStore.getString("apm_info_page_path"));
            dataMap.put("page_name", kvStore.getString("apm_info_page_name"));
            dataMap.put("error_msg", errorMessage);
            dataMap.put("source", "native");
            dataMap.put("scene", scene);
            // 错误码拆分为自定义错误码和error_metric_id
            longDataMap.put("error_metric_id", (long) ErrorCodeMapper.mapErrorMetricId(errorCode, netErrorCode));
            longDataMap.put("error_code", (long) netErrorCode);
            longDataMap.put("http_code", (long) errorCode);
            // true becomes 1 and false becomes 0.
            longDataMap.put("connect_type", isMainURL ? 1L : 0);
            // kvMap 作为Tags上报
            kvMap.put("url", apiName);
            // The tag values are read back from the maps just filled, so the tag copies and the
            // data copies always match.
            kvMap.put("page_url", dataMap.get("page_url"));
            kvMap.put("error_code", String.valueOf(longDataMap.get("error_code")));
            kvMap.put("error_metric_id", String.valueOf(longDataMap.get("error_metric_id")));

            // kvMap goes in the tags position and the float map is null.
            ModuleApi.get(ReportApi.class).reportCustom(87, kvMap, dataMap, null, longDataMap);
            Log.d("TmsCmtvReportUtils", "reportNetworkError tagsMap=%s, strDataMap=%s, longDataMap=%s", kvMap, dataMap, longDataMap);
        } catch (Exception exp) {
            Log.e("TmsCmtvReportUtils", "reportNetworkError cause exception: ", exp);
        }
    }

    public static void reportApiCostMuch(String apiName, long apiCostTime, long titanCostTime) {
        HashMap<String, String> dataMap = new HashMap<>();
        HashMap<String, Long> longDataMap = new HashMap<>();
        HashMap<String, String> kvMap = new HashMap<>();
        try {
            KvStore kvStore = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel("tms_flutter"));
            CommonReportParams.fillCommonParams(dataMap);
            dataMap.put("url", apiName);
            dataMap.put("page_url", kvStore.getString("apm_info_page_path"));
            dataMap.put("page_name", kvStore.getString("apm_info_page_name"));
            dataMap.put("report_type", "api_cost_much");

            longDataMap.put("api_cost", apiCostTime);
            longDataMap.put("titan_cost", titanCostTime);

            kvMap.put("page_url", dataMap.get("page_url"));
            kvMap.put("url", apiName);
            // This follows the network-error path; the constant "api_cost_much" in the error_code
            // tag marks these reports apart.
            kvMap.put("error_code", "api_cost_much");

            ModuleApi.get(ReportApi.class).reportCustom(87, kvMap, dataMap, null, longDataMap);
        } catch (Throwable exp) {
            Log.e("TmsCmtvReportUtils","reportApiCostMuch exception: ", exp);
        }
    }

    public static void reportCustomType(String reportType, Map<String, String> customDataMap) {
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("report_type", reportType);
        // When reportType is null or the custom map is empty, only report_type is sent, and that
        // value may be null. customDataMap must not be null, because size() is called on it.
        if (reportType == null || customDataMap.size() <= 0) {
            reportStringAndLongMap(43, dataMap, null);
            return;
        }
        // Entries are copied after report_type is set, so a "report_type" key in customDataMap
        // replaces the argument. The funnel later overwrites platform, deviceId, uid and the
        // sourceFlutterPage keys.
        for (Map.Entry<String, String> entry : customDataMap.entrySet()) {
            dataMap.put(entry.getKey(), entry.getValue());
        }
        reportStringAndLongMap(43, dataMap, null);
    }
    /**
     * 上报【屏幕固定尺寸】
     * @param oldScreenWidthDp 修改前屏幕
     * @param newScreenWidthDp 修改后
     */
    public static void reportScreenDensity(float oldScreenWidthDp, float newScreenWidthDp) {
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("module", "screenCustomDensity");
        Map<String, Long> longDataMap = new HashMap<>();
        // The cast truncates toward zero, so 411.7 is sent as 411.
        longDataMap.put("oldScreenWidthDp", (long)oldScreenWidthDp);
        longDataMap.put("newScreenWidthDp", (long)newScreenWidthDp);
        reportStringAndLongMap(84, dataMap, longDataMap);
    }

    private static void reportCommonType(long groupID, @NonNull String reportType, @NonNull Map<String, String> strDataMap,
                                        Map<String, Long> longDataMap, Map<String, Float> floatDataMap){
         // Overwrites any report_type the caller put in the map, so strDataMap must be mutable.
         strDataMap.put("report_type", reportType);
        Log.d("TmsCmtvReportUtils", "reportCommonType of groupID %s, strMap: %s, longMap: %s, floatMap: %s", groupID,
                strDataMap, longDataMap, floatDataMap);
        try {
            ReportApi api = ModuleApi.get(ReportApi.class);
            // The tags argument is null for every report that goes through this funnel.
            api.reportCustom(groupID, null, strDataMap, floatDataMap, longDataMap);
        } catch (Exception exp) {
            Log.e("TmsCmtvReportUtils",
                    String.format("reportCommonType of groupID %s and reportType %s, exp: ", groupID, reportType), exp);
        }
    }

    public static void reportStringAndLongMap(long groupID, Map<String, String> strDataMap,
                                              Map<String, Long> longDataMap) {
        try {
            // A null string map is replaced so the common fields can still be sent. longDataMap is
            // passed through as is, even when null.
            if (strDataMap == null) {
                strDataMap = new HashMap<>();
            }
            KvStore kvStore = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel("tms_flutter"));
            // fillCommonParams runs before the puts below, so the "uid" it adds is replaced by
            // "user_id" from the default-channel store. The other common keys keep any value the
            // caller already set.
            CommonReportParams.fillCommonParams(strDataMap);
            strDataMap.put("platform", "android");
            // deviceId and uid come from the default TmsChannel store, while the page fields come
            // from "tms_flutter".
            strDataMap.put("deviceId", ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel()).getString("pdd_id"));
            strDataMap.put("uid", ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel()).getString("user_id"));
            strDataMap.put("sourceFlutterPageName", kvStore.getString("apm_info_page_name"));
            strDataMap.put("sourceFlutterPageUrl", kvStore.getString("apm_info_page_path"));
            ReportApi api = ModuleApi.get(ReportApi.class);
            api.reportCustom(groupID, null, strDataMap, null, longDataMap);
            Log.d("TmsCmtvReportUtils", "customReport: groupId = %s, strMap = %s, longMap = %s", groupID,
                    strDataMap, longDataMap);
        } catch (Exception exp) {
            // Failures are printed and logged, never rethrown.
            exp.printStackTrace();
            Log.error("TmsCmtvReportUtils", "reportStringAndLongMap cause exception: ", exp.toString());
        }
    }

    /**
     * 图片转换上报
     */
    public static void reportImageTransform(String requestModel,String url,long fileLengthKB, long cost,String imgCode){
        try{
            Map<String, String> dataMap = new HashMap<>();
            CommonReportParams.fillCommonParams(dataMap);
            dataMap.put("url",url);
            dataMap.put("module",requestModel);
            dataMap.put("code_type",imgCode);
            // Records the current state of the "webImageTransformWebp" flag as "true" or "false".
            dataMap.put("result2",String.valueOf(ModuleApi.get(RemoteConfigApi.class).isFlowControl("webImageTransformWebp",false)));
            Map<String, Long> longDataMap = new HashMap<>();
            // Integer division: 3000 becomes 2, and any value under 1024 becomes 0.
            longDataMap.put("fileLengthKB", fileLengthKB/1024 );
            longDataMap.put("cost", cost );
            ModuleApi.get(ReportApi.class).reportCustom(85,null,dataMap,null, longDataMap);
        }catch (Throwable e){
            //ignored
        }
    }

    /**
     * moveTaskBack 失败上报
     */
    public static void reportMoveTackBackFailed(){
        long currentTime = System.currentTimeMillis();
        // 5分钟 300000毫秒报一次
        if(currentTime - lastMoveTackBackReportMillis > 5 * 60 * 1000){
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("type", "move_tack_back_failed");
            // dataMap goes in the tags position; the string, float and long maps are null.
            ModuleApi.get(ReportApi.class).reportCustom(100360, dataMap, null,null, null);
            lastMoveTackBackReportMillis = currentTime;
        }
    }

    /**
     * bgid为空时上报
     */
    public static void reportBgIdEmpty(){
        long currentTime = System.currentTimeMillis();
        // 60分钟 3600000毫秒报一次
        if(currentTime - lastBgIdEmptyReportMillis > 60 * 60 * 1000){
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("type", "bg_id_empty");
            ModuleApi.get(ReportApi.class).reportCustom(100360, dataMap, null,null, null);
            lastBgIdEmptyReportMillis = currentTime;
        }
    }

    /**
     * 上报 multi_main 异常
     */
    public static void reportMultiMain(){
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("type", "multi_main");
        // Not throttled, so every call sends a report.
        ModuleApi.get(ReportApi.class).reportCustom(100360, dataMap, null,null, null);
    }

    /**
     * 文件不是目录时上报
     */
    public static void reportFilesNotDir(){
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("type", "files_not_dir");
        // Not throttled either; each call sends.
        ModuleApi.get(ReportApi.class).reportCustom(100360, dataMap, null,null, null);
    }

    private static void runNetworkEvaluate(long timeConsume) {
        // Entry point for the pooled task posted by scheduleNetworkEvaluate.
        reportNetworkTimeConsume(timeConsume);
    }

    public static void reportEnableScanFailed(boolean expectState) {
        try {
            Map<String, String> dataMap = new HashMap<>();
            KvStore kvStore = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel("tms_flutter"));
            CommonReportParams.fillCommonParams(dataMap);
            dataMap.put("page_url", kvStore.getString("apm_info_page_path"));
            dataMap.put("page_name", kvStore.getString("apm_info_page_name"));
            dataMap.put("type", "enable_scan_error");
            dataMap.put("expect", String.valueOf(expectState));

            // A Throwable from the store or the send is logged at debug level and dropped.
            ModuleApi.get(ReportApi.class).reportCustom(88, null, dataMap, null, null);
        } catch (Throwable e) {
            Logger.d("TmsCmtvReportUtils", "reportEnableScanFailed exception:" + e.getMessage());
        }
    }

    public static void reportK3EnableScanError(boolean expectState, boolean currentState, boolean correctFailed, String retryCount) {
        try {
            Map<String, String> dataMap = new HashMap<>();
            KvStore kvStore = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel("tms_flutter"));
            CommonReportParams.fillCommonParams(dataMap);
            dataMap.put("page_url", kvStore.getString("apm_info_page_path"));
            dataMap.put("page_name", kvStore.getString("apm_info_page_name"));
            dataMap.put("type", "k3_enable_scan_error");
            dataMap.put("expect", String.valueOf(expectState));
            dataMap.put("cur_enable", String.valueOf(currentState));
            dataMap.put("correct_failed", String.valueOf(correctFailed));
            // retryCount is passed through as the caller's string, unparsed.
            dataMap.put("retry_count", retryCount);

            ModuleApi.get(ReportApi.class).reportCustom(88, null, dataMap, null, null);
        } catch (Throwable e) {
            Logger.d("TmsCmtvReportUtils", "reportK3EnableScanError exception:" + e.getMessage());
        }
    }

    public static void reportScanBizError(boolean decodeSelf, String imgPath, String traceId) {
        Map<String, String> dataMap = new HashMap<>();
        // There is no try block, so a failure in fillCommonParams or reportCustom reaches the
        // caller.
        CommonReportParams.fillCommonParams(dataMap);
        dataMap.put("decode_self", "" + decodeSelf);
        dataMap.put("img_path", imgPath);
        dataMap.put("report_type", "scanBizError");
        dataMap.put("trace_id", traceId);
        ModuleApi.get(ReportApi.class).reportCustom(88, null, dataMap, null, null);

    }

    /**
     * 上报扫码解码失败
     */
    public static void reportScanFailed(boolean decodeSelf, String imgPath, long scanDur) {
        Map<String, String> dataMap = new HashMap<>();
        CommonReportParams.fillCommonParams(dataMap);
        dataMap.put("decode_self", "" + decodeSelf);
        dataMap.put("img_path", imgPath);
        dataMap.put("report_type", "scanFailed");
        Map<String, Long> longDataMap = new HashMap<>();
        longDataMap.put("scan_dur", scanDur);
        // Same as reportScanBizError but adds scan_dur to a Long map; it also has no try block.
        ModuleApi.get(ReportApi.class).reportCustom(88, null, dataMap, null, longDataMap);

    }

    public static void reportScanCostLong(long[] scanTimeArray, String scanCode, String traceId) {
        // A null array or one whose length is not 3 is only logged; nothing is sent.
        if (scanTimeArray == null || scanTimeArray.length != 3) {
            Logger.d("TmsCmtvReportUtils", "scan time array must contain start_time, getResult_time, finish_time");
        } else {
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("report_type", "scan_cost_long");

            Map<String, String> kvMap = new HashMap<>();
            // The common params go in kvMap, which is passed in the string-data position. dataMap,
            // holding report_type, is passed in the tags position.
            CommonReportParams.fillCommonParams(kvMap);
            kvMap.put("scan_code", scanCode);
            kvMap.put("trace_id", traceId);

            Map<String, Long> longDataMap = new HashMap<>();
            // Indexes 0 and 2 are the start and finish times. For example, [1000, 1400, 1650]
            // gives a scan_cost of 650.
            longDataMap.put("scan_cost", scanTimeArray[2] - scanTimeArray[0]);
            longDataMap.put("start_scan_time", scanTimeArray[0]);
            longDataMap.put("getResult_scan_time", scanTimeArray[1]);
            longDataMap.put("finish_scan_time", scanTimeArray[2]);
            ModuleApi.get(ReportApi.class).reportCustom(88, dataMap, kvMap, null, longDataMap);
        }
    }
}
