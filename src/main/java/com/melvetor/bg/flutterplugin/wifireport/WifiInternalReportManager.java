/*
 * A lazily created singleton that drives a recurring Wi-Fi report on its own HandlerThread. Each
 * refreshReport call checks eligibility: custom PDA ROM, region SHANG_HAI or HONG_KONG, and the
 * "wifi_internal_report" flow-control switch. When eligible, it starts the thread once, derives a
 * delay from WifiReportPlugin.lastReportTime and schedules message 1, whose handler calls
 * refreshReport again, forming a loop. When ineligible, it quits the thread and drops queued
 * messages, and the loop stays stopped until refreshReport is called from outside.
 */
package com.melvetor.bg.flutterplugin.wifireport;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melvetor.bg.api.common.CommonApi;
import com.melvetor.bg.mbasic.domain.DomainApi;
import com.melvetor.bg.mbasic.domain.Region;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import java.util.HashMap;
import java.util.Map;

import log.Logger;

public class WifiInternalReportManager {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object.
     */
    public static volatile WifiInternalReportManager instance;
    private HandlerThread reportThread;
    private Handler reportHandler;
    /**
     * An anonymous HashMap subclass pre-filled with type=internal; this one map instance is passed
     * as bizParams to every report.
     */
    private Map<String, String> extraParams = new HashMap<String,String>(){
        {
            put("type", "internal");
        }
    };
    public static WifiInternalReportManager getInstance(){
        if(instance==null){
            synchronized (WifiInternalReportManager.class){
                if(instance==null){
                    instance = new WifiInternalReportManager();
                }
            }
        }
        return instance;
    }

    public void refreshReport(){
        boolean isCustomPdaRom = ModuleApi.get(CommonApi.class).isCustomPdaRom();
        Region region = ModuleApi.get(DomainApi.class).getRegion();
        boolean regionChina = region == Region.SHANG_HAI || region == Region.HONG_KONG;


        // The flow-control default of false means a missing switch counts as disabled.
        boolean result = isCustomPdaRom && regionChina && ModuleApi.get(RemoteConfigApi.class).isFlowControl("wifi_internal_report", false);
        if(result){
            Logger.i("WifiInternalReportManager", "refresh report true");
            if(reportThread==null){
                Logger.i("WifiInternalReportManager", "rht null,try init");
                reportThread = new HandlerThread("wifiReport");
                reportThread.start();
                reportHandler = new Handler(reportThread.getLooper()){
                    @Override
                    public void handleMessage(@NonNull Message msg) {
                        super.handleMessage(msg);
                        if(msg!=null && msg.what==1){
                            refreshReport();
                        }
                    }
                };
            }
            long now = System.currentTimeMillis();
            // Default 300000 ms; the remote string, in milliseconds, overrides it, and a parse
            // failure keeps the default.
            long interval = 5*60*1000; // 默认单次上报间隔5分钟
            String intervalStr = ModuleApi.get(RemoteConfigApi.class).get("common.wifi_report_internal", "");
            if(!TextUtils.isEmpty(intervalStr)){
                try{
                    interval = Long.parseLong(intervalStr);
                }catch(Throwable throwable){
                    Logger.d("WifiInternalReportManager", "parse internal exception:"+throwable.getMessage());
                }
            }
            // Example: last report at T, interval 300000 and now T+100000 gives delay 200000, so
            // the next check comes 205000 ms later. lastReportTime starts at 0, so the first
            // eligible call has a negative delay and reports at once.
            long delay = WifiReportPlugin.lastReportTime+interval-now;
            Logger.i("WifiInternalReportManager", "internal "+ interval +",delay " + delay);
            // Clears any earlier message so that only one loop message is pending, even when
            // refreshReport is also called from outside the handler.
            reportHandler.removeCallbacksAndMessages(null);
            if(delay<=0){
                WifiReportPlugin.report(-88, extraParams);
                // lastReportTime only moves when the HTTP response succeeds, so after a failed
                // report the next check, interval plus 5000 ms later, finds delay <= 0 and reports
                // again.
                reportHandler.sendEmptyMessageDelayed(1, interval+5000);  // 上报间隔增加5秒
            }else{
                reportHandler.sendEmptyMessageDelayed(1, delay+5000);
            }
        }else{
            Logger.i("WifiInternalReportManager", "refresh report false");
            if(reportThread!=null){
                Logger.i("WifiInternalReportManager", "rht not null,try quit");
                try{
                    // Quitting ends the loop; both the thread and the handler are nulled, so a
                    // later eligible call rebuilds them.
                    reportThread.quitSafely();
                }catch (Throwable throwable){
                    Logger.d("WifiInternalReportManager", "ht quit exception:"+throwable.getMessage());
                }
                reportThread = null;
            }
            if(reportHandler!=null){
                reportHandler.removeCallbacksAndMessages(null);
                reportHandler = null;
            }
        }
    }
}
