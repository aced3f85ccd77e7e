package app.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowScanResult;

import app.config6.AppContext;

/**
 * The Wi-Fi scanner the location and Wi-Fi report jobs use: a scan broadcast with fresh results
 * stores them and hands them to the listeners; a broadcast without fresh results is a failure and
 * keeps the last results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WifiScanManagerTest {

    @Test
    public void scanResultsReachListenersAndStayCached() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        // one per process: an earlier test's manager listens on that test's application
        org.robolectric.util.ReflectionHelpers.setStaticField(WifiScanManager.class, "instance", null);
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> found = Arrays.asList(
                ShadowScanResult.newInstance("store-1", "00:11:22:33:44:55", "", -40, 2412),
                ShadowScanResult.newInstance("store-2", "00:11:22:33:44:66", "", -70, 5180));
        shadowOf(wifiManager).setScanResults(found);

        final List<String> events = new ArrayList<>();
        WifiScanner scanner = WifiScanManager.getInstance();
        scanner.addListener(new WifiScanListener() {
            @Override
            public void onScanResults(long lastScanTime, List<ScanResult> result) {
                events.add("results:" + result.size());
            }

            @Override
            public void onScanFailure() {
                events.add("failure");
            }
        });

        assertTrue(scanner.startScan());
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, scanner.getScanResults().size());
        assertEquals("store-1", scanner.getScanResults().get(0).SSID);
        assertTrue(scanner.getLastScanTime() > 0);

        shadowOf(wifiManager).setScanResults(new ArrayList<ScanResult>());
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, scanner.getScanResults().size());
        assertTrue(events.contains("results:2"));
        assertEquals("failure", events.get(events.size() - 1));
    }
}
