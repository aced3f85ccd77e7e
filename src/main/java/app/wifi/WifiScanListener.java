/*
 * Callbacks for Wi-Fi scan outcomes: fresh results with their timestamp, or failure.
 */
package app.wifi;

import android.net.wifi.ScanResult;

import java.util.List;

public interface WifiScanListener {

    void onScanResults(long lastScanTime, List<ScanResult> result);

    void onScanFailure();

}
