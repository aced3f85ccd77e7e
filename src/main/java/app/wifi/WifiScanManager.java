/*
 * Lazily created singleton that caches Wi-Fi scan results and passes them to listeners. Its
 * constructor registers a broadcast receiver for scan-result announcements on the app context.
 * Each broadcast either reports failure or copies the system's latest results into the cache,
 * stamps the time and notifies the listeners. startScan only asks the system to scan, so results
 * arrive later through the receiver. getScanResults returns whatever the last successful broadcast
 * stored.
 */
package app.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.MainThread;

import app.config6.AppContext;

import com.melvetor.bg.mbasic.logger.Log;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WifiScanManager implements WifiScanner {

    /**
     * Copy-on-write lists let listeners and readers iterate while a broadcast replaces the
     * contents, without a ConcurrentModificationException.
     */
    private final List<ScanResult> scanResults = new CopyOnWriteArrayList<>();
    private long lastScanTime = 0;
    private final List<WifiScanListener> listeners = new CopyOnWriteArrayList<>();
    private final WifiManager wifiManager;
    private static WifiScanner instance = null;

    private WifiScanManager(){
        this.wifiManager = (WifiManager) AppContext.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        IntentFilter wifiScanIntentFilter = new IntentFilter();
        wifiScanIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // From API 23 the broadcast says whether results were updated, and a false flag
                // counts as a failed scan. Older versions always treat the broadcast as success.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)) {
                    notifyScanFailure();
                }else{
                    notifyScanResults();
                }
            }
        };
        AppContext.getContext().registerReceiver(wifiScanReceiver, wifiScanIntentFilter);
    }


    /**
     * Creates the manager, and with it the receiver registration, on the first call.
     */
    public static WifiScanner getInstance() {
        if(instance == null){
            synchronized (WifiScanManager.class){
                if(instance == null){
                    instance = new WifiScanManager();
                }
            }
        }
        return instance;
    }

    private void notifyScanFailure(){
        Log.d("GPSORBIT_PddWifiManager","scan failure");
        for (WifiScanListener listener : listeners) {
            if(listener != null){
                listener.onScanFailure();
            }
        }
    }

    private void notifyScanResults(){
        try {
            List<ScanResult> scanResults = this.wifiManager.getScanResults();
            Log.d("GPSORBIT_PddWifiManager","scan success,scanResults.size() = %s", scanResults == null ? -1: scanResults.size());
            // A null result list leaves the previous cache and timestamp untouched and notifies
            // nobody.
            if(scanResults != null){
                this.scanResults.clear();
                this.scanResults.addAll(scanResults);
                lastScanTime = System.currentTimeMillis();
                for (WifiScanListener listener : listeners) {
                    if(listener != null){
                        // Listeners receive the shared cache list itself, not a copy.
                        listener.onScanResults(lastScanTime, this.scanResults);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("GPSORBIT_PddWifiManager","get scan results failed", e);
        }
    }

    @Override
    public boolean startScan(){
        boolean ok = false;
        try {
            // A thrown exception is logged and reported as false, the same as a refused scan.
            ok = this.wifiManager.startScan();
        } catch (Exception e) {
            Log.e("GPSORBIT_PddWifiManager","start scan failed", e);
        }
        return ok;
    }

    @Override
    public List<ScanResult> getScanResults() {
        // Readers get a read-only view that tracks later updates to the cache.
        return Collections.unmodifiableList(scanResults);
    }

    @Override
    @MainThread
    public void addListener(WifiScanListener listener) {
        if(listener != null){
            listeners.add(listener);
        }
    }

    @Override
    @MainThread
    public void removeListener(WifiScanListener listener) {
        if(listener != null){
            listeners.remove(listener);
        }
    }

    @Override
    public long getLastScanTime() {
        return lastScanTime;
    }
}
