/*
 * Runs a rate-limited Wi-Fi scan through the shared scan manager and reports the outcome, with
 * counts of nearby Wi-Fi networks and base stations and the phone's network type. startScan stores
 * the caller's extras and registers this object as a listener. onScanResults or onScanFailure then
 * sends a report and calls stopScan, which unregisters the listener and clears the extras.
 * dispatchReport copies the extras before any thread change and moves report building off the main
 * thread.
 */
package app.location3;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import com.melvetor.bg.location.LocationUtil;
import com.melvetor.bg.location.report.LocationReporter;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.config6.AppContext;
import app.thread.ThreadUtil2;
import app.wifi.WifiScanListener;
import app.wifi.WifiScanManager;

public class CheckWifiStatusTask implements WifiScanListener {
    /**
     * Set only after the manager accepts a scan, and cleared by both callbacks and stopScan; while
     * it is true, startScan refuses to start another scan.
     */
    private volatile boolean scanning = false;
    private volatile boolean waiting = false;
    /**
     * Holds the elapsedRealtime of the last start attempt, whether or not it succeeded. The value
     * 0 lets the first call through once the device has been up for more than a minute.
     */
    private long lastScanTime = 0L;
    Map<String, String> extras;

    void reportResult(boolean success, List<ScanResult> list) {
        reportResult(success, list, extras);
    }

    private void reportResult(final boolean success, List<ScanResult> list,
            final Map<String, String> currentExtras) {
        // Measured from the start attempt. For example, a scan started at 120000 ms whose results
        // arrive at 123500 ms reports 3500.
        long useTime = SystemClock.elapsedRealtime() - lastScanTime;
        Map<String, Float> infoFloat = new HashMap<>();
        infoFloat.put("useTime", (float)useTime);
        // Converted before the asynchronous station lookup, so the callback reads a Wi-Fi list
        // that is already fixed.
        final List<Map<String, Object>> wifiList = LocationUtil.getWifiList(list);
        LocationUtil.collectBaseStations(AppContext.getContext(), new LocationUtil.StationCallback() {
            @Override
            public void onStationInfo(@NonNull List<Map<String, Object>> list) {
                Map<String, String> extra = new HashMap<>();
                // The caller's extras are captured when the report is dispatched, because stopScan
                // sets the field to null and can run before this callback does. They may be null.
                if (currentExtras != null) {
                    extra.putAll(currentExtras);
                }
                extra.put("success", String.valueOf(success));
                extra.put("near_stations", String.valueOf(list.size()));
                extra.put("near_wifis", String.valueOf(wifiList.size()));
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                    // A failure to read the network type is reported as "exception" and does not
                    // drop the whole report.
                    int type = telephonyManager.getNetworkType();
                    extra.put("connected_station_type", String.valueOf(type));
                } catch (Throwable e) {
                    extra.put("connected_station_type", "exception");
                }
                LocationReporter.reportCheckWifiStatus(extra, infoFloat);
            }
        });
    }

    void dispatchReport(final boolean success, final List<ScanResult> list) {
        // Compares against the main looper's thread, so only calls made on the main thread are
        // moved to the background.
        Thread thread = Looper.getMainLooper().getThread();
        Thread currentThread = Thread.currentThread();
        final Map<String, String> currentExtras = extras;
        if (thread == currentThread) {
            ThreadUtil2.runInBackground(new Runnable() {
                @Override
                public void run() {
                    reportResult(success, list, currentExtras);
                }
            });
        } else {
            reportResult(success, list, currentExtras);
        }
    }

    @Override
    public void onScanResults(long timeStamp, List<ScanResult> list) {
        this.scanning = false;
        dispatchReport(true, list);
        stopScan();
    }

    @Override
    public void onScanFailure() {
        Log.d("CheckWifiStatusTask", "onScanFailed");
        this.scanning = false;
        // Uses wall-clock time from the manager. If its last scan was 8000 ms ago, the cached
        // results are reported with success=false; at 12000 ms nothing is reported.
        if (System.currentTimeMillis() - WifiScanManager.getInstance().getLastScanTime() <=
                10 * 1000L) {
            Log.d("CheckWifiStatusTask", "hit wifi cache ,do request");
            dispatchReport(false, WifiScanManager.getInstance().getScanResults());
        } else {
            Log.d("CheckWifiStatusTask", "not hit wifi cache");
        }
        stopScan();
    }

    public void startScan(Map<String, String> extra) {
        RemoteConfigApi remoteConfigApi = ModuleApi.get(RemoteConfigApi.class);
        boolean disable = remoteConfigApi.isFlowControl("disable_retry_get_wifi", false);
        if (disable) {
            Log.d("CheckWifiStatusTask", "no start , ab disable");
            return;
        }
        if(this.scanning) {
            Log.d("CheckWifiStatusTask", "no start , wifi scanning");
            return;
        }
        long curTime = SystemClock.elapsedRealtime();
        // For example, a previous attempt at 100000 ms blocks any start before 160000 ms.
        if (curTime - this.lastScanTime < 60 * 1000L) {
            Log.d("CheckWifiStatusTask", "no start , time limit");
            return;
        }
        // Set before the listener is added, so the callbacks can capture these extras.
        this.extras = extra;
        WifiScanManager.getInstance().addListener(this);
        boolean success = WifiScanManager.getInstance().startScan();
        // Recorded even when the start fails, so a refused start also counts toward the 60-second
        // limit.
        this.lastScanTime = SystemClock.elapsedRealtime();
        if (success) {
            this.scanning = true;
            Log.d("CheckWifiStatusTask", "start scan success");
        } else {
            // A refused start is handled like a failed scan, so cached results from the last 10
            // seconds are still reported with the extras set above.
            onScanFailure();
            stopScan();
            Log.d("CheckWifiStatusTask", "start scan failed");
        }
    }

    public void stopScan() {
        WifiScanManager.getInstance().removeListener(this);
        this.scanning = false;
        // Because the extras are cleared here, dispatchReport has to copy them before it reports.
        this.extras = null;
    }
}
