/*
 * Contract for starting Wi-Fi scans, reading cached results and timestamp, and registering scan
 * listeners.
 */
package app.wifi;

import android.net.wifi.ScanResult;

import java.util.List;

public interface WifiScanner {

    boolean startScan();

    List<ScanResult> getScanResults();

    void addListener(WifiScanListener listener);

    void removeListener(WifiScanListener listener);

    long getLastScanTime();

}
