/*
 * Uploads nearby Wi‑Fi scan results, paired with queued business parameters, to a server. A
 * Flutter "wifiReport" call, accepted only on a custom PDA ROM in the Shanghai or Hong Kong
 * region, calls report. report queues a WifiReportBizInfo in the static pendingBizInfos and starts
 * a scan. Results arrive through the WifiScanListener callbacks of the instance on the current
 * engine, or, when starting the scan fails, from the last scan if it is at most 10 s old.
 * reportScanResults drains the queue, drops requests older than 10 s relative to the scan time,
 * and sends one asynchronous POST per remaining request, updating the static lastReportTime when a
 * response succeeds.
 */
package com.melvetor.bg.flutterplugin.wifireport;

import android.net.wifi.ScanResult;
import android.os.Build;

import androidx.annotation.NonNull;

import com.melvetor.bg.api.common.CommonApi;
import com.melvetor.bg.flutterplugin.BaseFlutterPlugin;
import com.melvetor.bg.helper.network.DomainManager;
import com.melvetor.bg.mbasic.domain.DomainApi;
import com.melvetor.bg.mbasic.domain.Region;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.utils.MethodCallParser;
import com.google.gson.Gson;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.auth.AccountManager;
import app.wifi.WifiScanListener;
import app.wifi.WifiScanManager;

import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;

public class WifiReportPlugin extends BaseFlutterPlugin implements MethodCallHandler, WifiScanListener {
    /**
     * 最后上报wifi时间
     */
    public static long lastReportTime;

    /**
     * Static and shared by every plugin instance. Entries stay queued until a non-empty scan
     * arrives while the user is logged in, and are then taken out whether or not they are sent.
     */
    public static CopyOnWriteArrayList<WifiReportBizInfo> pendingBizInfos = new CopyOnWriteArrayList<>();
    public static class WifiReportBizInfo implements Serializable {
        private static final long serialVersionUID = 6173018283154909946L;
        public int bizType;
        public Map<String,String> bizParams;
        /**
         * Compared with the scan time in reportScanResults to decide whether a scan is still fresh
         * enough for this request.
         */
        public long requestTime;  // 请求时间

        @Override
        public String toString() {
            return "WifiReportBizInfo{" +
                    "bizType=" + bizType +
                    ", bizParams=" + bizParams +
                    ", requestTime=" + requestTime +
                    '}';
        }
    }

    /**
     * The request is queued before the scan starts, so results delivered later through
     * onScanResults can still find it.
     */
    public static void report(int bizType, Map<String,String> bizParams){
        Log.info("WifiReportPlugin", "report wifi %d,%s", bizType, bizParams);
        WifiReportBizInfo wifiReportBizInfo = new WifiReportBizInfo();
        wifiReportBizInfo.requestTime = System.currentTimeMillis();
        wifiReportBizInfo.bizParams = bizParams;
        wifiReportBizInfo.bizType = bizType;
        pendingBizInfos.add(wifiReportBizInfo);

        //先触发刷新
        boolean startResult = WifiScanManager.getInstance().startScan();
        if(!startResult){
            // For example, a last scan 7000 ms old satisfies the 10000 ms limit and its cached
            // results are reported with their original scan time. A last scan 12000 ms old is only
            // logged, and the entry stays queued for a later scan.
            long wifiTime = System.currentTimeMillis()-WifiScanManager.getInstance().getLastScanTime();
            if(wifiTime<=10000) {
                Log.info("WifiReportPlugin", "scan failed,use cache");
                reportScanResults(WifiScanManager.getInstance().getLastScanTime(), WifiScanManager.getInstance().getScanResults());
            }else{
                Log.error("WifiReportPlugin", "scan failed and cache timeout");
            }
        }else{
            Log.info("WifiReportPlugin", "scan success");
        }
    }

    /**
     * 上报wifi扫描结果
     */
    private static void reportScanResults(long scanTime, List<ScanResult> results){
        // With null or empty results, or when the user is not logged in, the queue is left
        // untouched so pending requests wait for the next scan.
        if(results!=null && results.size()>0){
            if(AccountManager.getInstance().isLoggedIn()){
                // Snapshot, then remove the snapshot's entries, so each queued request is sent at most once.
                List<WifiReportBizInfo> localBizInfos = new ArrayList<>(pendingBizInfos);
                pendingBizInfos.removeAll(localBizInfos);
                if(localBizInfos.size()>0){
                    for(WifiReportBizInfo bizInfo: localBizInfos){
                        if(bizInfo!=null){
                            // For example, requestTime 1000 and scanTime 12500 differ by 11500, so
                            // the request is dropped. A cached scan taken before the request gives
                            // a negative difference and is accepted.
                            if(scanTime-bizInfo.requestTime>10000){  // 10秒内有效
                                Log.error("WifiReportPlugin", "success timeout,ignore %s", bizInfo);
                            }else{
                                WifiReportBean wifiBean = new WifiReportBean();
                                wifiBean.model = Build.MODEL;
                                wifiBean.bizType = bizInfo.bizType;
                                wifiBean.bizParams = bizInfo.bizParams;
                                List<WifiReportBean.WifiInfo> wifiInfoList = new ArrayList<>();
                                // Every accepted request carries the full result list; only null
                                // entries are skipped.
                                for(ScanResult result: results){
                                    if(result==null){
                                        continue;
                                    }
                                    WifiReportBean.WifiInfo wifiInfo = new WifiReportBean.WifiInfo();
                                    wifiInfo.bssid = result.BSSID;
                                    wifiInfo.ssid = result.SSID;
                                    wifiInfo.level = result.level;
                                    wifiInfoList.add(wifiInfo);
                                }
                                wifiBean.wifiInfoList = wifiInfoList;
                                QuickCall.Builder builder = QuickCall.newBuilder(DomainManager.getInstance().getApiDomain() + "/bg-adorn/app/api/wms/position/report");
                                Map<String,String> header = new HashMap<>();
                                // The current organization id and type travel as request headers
                                // rather than in the JSON body.
                                long curOrgId = AccountManager.getInstance().getCurOrgId();
                                long curOrgtype = AccountManager.getInstance().getCurOrgType();
                                header.put("orgId",""+curOrgId);
                                header.put("orgType",""+curOrgtype);
                                builder.setHeaders(header);
                                QuickCall.ResponseCallback<String> wmsCallback = new QuickCall.ResponseCallback<String>() {
                                    @Override
                                    public void onResponse(final QuickHttpResult<String> quickHttpResult) {
                                        // Only a successful response updates lastReportTime.
                                        // Unsuccessful responses and transport failures are just
                                        // logged, and their requests are not queued again.
                                        if (!quickHttpResult.isSuccessful()){
                                            String msg = quickHttpResult.getBody();
                                            Log.error("WifiReportPlugin", "report wifi failed:"+msg + "=>" + quickHttpResult.getError());
                                        }else{
                                            lastReportTime = System.currentTimeMillis();
                                            Log.info("WifiReportPlugin", "report wifi success");
                                        }
                                    }
                                    @Override
                                    public void onFailure(IOException exception) {
                                        Log.errorWithThrowable("WifiReportPlugin", "report wifi failed", exception);
                                    }
                                };
                                // The bean is serialized with Gson, and the call is enqueued, so
                                // the loop sends one request per accepted entry without waiting
                                // for responses.
                                builder.setJsonBody(new Gson().toJson(wifiBean)).build().enqueue(wmsCallback);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onScanResults(long scanTime, List<ScanResult> results) {
        // Every attached instance registers as a scan listener, so only the current engine's
        // instance reports; otherwise one scan would drain and send the shared queue once per
        // engine.
        if(isCurrentEngine()){
            Log.debug("FlutterEngineManager_WifiReportPlugin", "onScanSuccess cur engine,report:"+this.engineHash);
            reportScanResults(scanTime, results);
        }else{
            Log.debug("FlutterEngineManager_WifiReportPlugin", "not cur engine,ignore:"+this.engineHash);
        }
    }

    @Override
    public void onScanFailure() {
        if(isCurrentEngine()){
            Log.debug("FlutterEngineManager_WifiReportPlugin", "onScanFailed cur engine,report");
            // Uses the same 10000 ms cache window as report, measured against the manager's last
            // scan time.
            long wifiTime = System.currentTimeMillis()-WifiScanManager.getInstance().getLastScanTime();
            if(wifiTime<=10000) {
                Log.info("WifiReportPlugin", "hit wifi cache ,do request");
                reportScanResults(WifiScanManager.getInstance().getLastScanTime(), WifiScanManager.getInstance().getScanResults());
            }else{
                Log.info("WifiReportPlugin", "not hit wifi cache");
            }
        }else{
            Log.debug("FlutterEngineManager_WifiReportPlugin", "not cur engine,ignore:"+this.engineHash);
        }
    }

    /**
     * Created in onEngineAttached and cleared in onEngineDetached; it is only valid between those
     * two calls.
     */
    private MethodChannel channel;

    @Override
    public void onEngineAttached(@NonNull FlutterPlugin.FlutterPluginBinding binding, boolean fromFlutterEngine) {
        Log.info("WifiReportPlugin", "onAttachedToEngine:"+engineHash);
        channel = new MethodChannel(binding.getBinaryMessenger(), "com.melvetor.bg/wifi_report_plugin");
        channel.setMethodCallHandler(this);
        // Pairs with removeListener in onEngineDetached so a detached instance stops receiving
        // scan callbacks.
        WifiScanManager.getInstance().addListener(this);
    }

    @Override
    public void onEngineDetached(@NonNull FlutterPlugin.FlutterPluginBinding binding, boolean fromFlutterEngine) {
        Log.info("WifiReportPlugin", "onAttachedToEngine:"+engineHash);
        WifiScanManager.getInstance().removeListener(this);
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        String method = call.method;
        if (method == null) {
            return;
        }
        switch (method){
            case "wifiReport": {
                boolean isCustomPdaRom = ModuleApi.get(CommonApi.class).isCustomPdaRom();
                Region region = ModuleApi.get(DomainApi.class).getRegion();
                // Only the Shanghai and Hong Kong regions count here; any other region, together
                // with the ROM check, makes the call a logged no-op.
                boolean regionChina = region == Region.SHANG_HAI || region == Region.HONG_KONG;
                if(isCustomPdaRom && regionChina){
                    // A missing bizType defaults to 0.
                    int bizType = MethodCallParser.getIntArgument(call, "bizType", 0);
                    Map<String, String> bizParams = MethodCallParser.getStringMapArgument(call, "bizParams");
                    report(bizType, bizParams);
                }else{
                    Log.info("WifiReportPlugin","report ignore for customPdaRom %s,regionChina %s", isCustomPdaRom, regionChina);
                }
                // Replies true whether the report was queued or ignored; the scan and the upload
                // finish later and their outcome is never returned over the channel.
                result.success(true);
                break;
            }
            default:
                result.notImplemented();
        }
    }

}
