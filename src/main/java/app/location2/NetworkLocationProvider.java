package app.location2;

import android.location.Location;
import android.location.LocationListener;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvetor.bg.base.util.NetStatusUtil;
import com.melvetor.bg.helper.network.DomainManager;
import com.melvetor.bg.location.LocationUtil;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.auth.AccountManager;
import app.config6.AppContext;
import app.wifi.WifiScanListener;
import app.wifi.WifiScanManager;

import app.thread.ThreadUtil2;

import xmg.mobilebase.arch.quickcall.QuickCall;
import xmg.mobilebase.arch.quickcall.QuickHttpResult;

/**
 * Gets a location from a server using nearby Wi-Fi access points and cell stations. Adding a
 * listener starts a Wi-Fi scan. The scan results, or a recent cached scan when the scan fails,
 * lead to one HTTP request. A valid reply becomes lastLocation and is passed to every listener.
 */
public class NetworkLocationProvider implements LocationProvider, WifiScanListener {

    public String fastLocateUrl;

    private static final LocationProvider NO_OP_PROVIDER = new NoOpLocationProvider();

    private static NetworkLocationProvider instance = null;

    /**
     * scanInProgress and requestInProgress stop startWifiScan from starting while a scan runs or a
     * request is pending. Every path after requestInProgress is set must clear it again, or no new
     * scan will ever start.
     */
    private volatile boolean scanInProgress = false;

    private volatile boolean requestInProgress = false;

    private final List<LocationListener> listeners = new CopyOnWriteArrayList<>();


    private long lastRequestTime;

    private Location lastLocation;

    /**
     * Returns a no-op provider unless group network location is enabled by remote config.
     */
    public static LocationProvider getInstance() {
        // The flag is checked on every call, so callers can get the no-op provider again after the
        // real one was built. The built instance stays registered with the scan manager.
        if (!ModuleApi.get(RemoteConfigApi.class).isFlowControl("enable_group_network_location", false)) {
            return NO_OP_PROVIDER;
        }

        // Built lazily, with the second check made under the class lock.
        if (instance == null) {
            synchronized (NetworkLocationProvider.class) {
                if (instance == null) {
                    instance = new NetworkLocationProvider();
                }
            }
        }
        return instance;
    }

    private NetworkLocationProvider() {
        // Stays registered for scan callbacks for the rest of the process. The URL is fixed from
        // the API domain at construction.
        WifiScanManager.getInstance().addListener(this);
        fastLocateUrl = DomainManager.getInstance().getApiDomain() + "/wiseman/pub/api/app/location/fastLocate";
    }

    private void requestLocation(List<ScanResult> scanResults) {
        // Requires login unless the remote flag is turned off; the flag defaults to on.
        if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("pdd_location_only_login", true) && !AccountManager.getInstance().isLoggedIn()) {
            Log.info("GPSORBIT_PddLocationManager", "request cancelled,not login");
            return;
        }

        if (listeners.size() == 0) {
            Log.info("GPSORBIT_PddLocationManager", "request cancelled, no listener");
            return;
        }

        // Throttle: a request within limitDelay ms of the previous one is dropped. With the
        // default 5000 and a previous request at t=1000, one at t=5900 is dropped (4900 ≤ 5000)
        // and one at t=6001 goes out. The check and the update share one lock so two threads
        // cannot both pass.
        long limitDelay = ModuleApi.get(RemoteConfigApi.class).getInt("location.plocation_req_interval", 5000);
        synchronized (this) {
            if (System.currentTimeMillis() - lastRequestTime <= limitDelay) {
                Log.info("GPSORBIT_PddLocationManager", "request cancelled, request so fast");
                return;
            }
            lastRequestTime = System.currentTimeMillis();
        }

        // Set only after the throttle passes; each outcome below clears it.
        requestInProgress = true;

        Map<String, String> extraInfo = new HashMap<>();
        extraInfo.put("scene", "kuajing_cpg");
        List<Map<String, Object>> wifiList = LocationUtil.getWifiList(scanResults);
        LocationUtil.collectBaseStations(AppContext.getContext(), new LocationUtil.StationCallback() {
            @Override
            public void onStationInfo(@NonNull List<Map<String, Object>> stationList) {
                if (!NetStatusUtil.isConnected(AppContext.getContext())) {
                    Log.warn("GPSORBIT_PddLocationManager", "No network connected, won't request !");
                    requestInProgress = false;
                    return;
                }
                Map<String, Object> body = new HashMap<>();
                body.put("baseStationList", stationList);
                body.put("wifiList", wifiList);
                body.put("extraInfo", extraInfo);

                String reqBody = new Gson().toJson(body);
                QuickCall.Builder builder = QuickCall.newBuilder(fastLocateUrl).setJsonBody(reqBody);

                builder.putOption("connect_time_out", String.valueOf(5));

                builder.putOption("read_time_out", String.valueOf(5));

                builder.putOption("write_time_out", String.valueOf(5));
                QuickCall call = builder.build();
                call.enqueue(new QuickCall.ResponseCallback<String>() {
                    @Override
                    public void onFailure(IOException e) {
                        Log.errorWithThrowable("GPSORBIT_PddLocationManager", "parse location resp failed", e);
                        requestInProgress = false;
                    }

                    @Override
                    public void onResponse(QuickHttpResult<String> quickHttpResult) {

                        String body = quickHttpResult.getBody();

                        Log.debug("GPSORBIT_PddLocationManager", "pdd location response:" + quickHttpResult.getRawResponse() + ",body:" + body);

                        // When the HTTP call fails or the body is null, nothing is delivered and
                        // control falls through to clear the flag.
                        if (quickHttpResult.isSuccessful() && body != null) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(body);
                            } catch (JSONException e) {
                                Log.warn("GPSORBIT_PddLocationManager", "parse location resp failed,%s,%s,%s", body, e.toString(), reqBody);
                            }
                            if (jsonObject == null) {
                                requestInProgress = false;
                                return;
                            }
                            boolean success = jsonObject.optBoolean("success");

                            JSONObject result = jsonObject.optJSONObject("result");

                            if (!success || result == null) {
                                Log.warn("GPSORBIT_PddLocationManager", "location resp is failed , %s,%s", body, reqBody);
                                requestInProgress = false;
                                return;
                            }

                            JSONObject locationJson = result.optJSONObject("location");
                            if (locationJson == null) {
                                Log.warn("GPSORBIT_PddLocationManager", "location param is null,%s,%s", body, reqBody);
                                requestInProgress = false;
                                return;
                            }

                            double lng = locationJson.optDouble("lng");
                            double lat = locationJson.optDouble("lat");
                            int accuracy = locationJson.optInt("accuracy");

                            // Only positive latitude and longitude are accepted. A missing field
                            // reads as NaN, and NaN fails this test.
                            if (lng > 0 && lat > 0) {
                                Location location = new Location("pdd_network_provider");
                                location.setLatitude(lat);
                                location.setLongitude(lng);
                                location.setAccuracy(accuracy);
                                // The fix time is when the request was sent, not when the reply
                                // arrived.
                                location.setTime(quickHttpResult.getRawResponse().sentRequestAtMillis());

                                JSONObject fingerPrintInfo = result.optJSONObject("ext");
                                // Both extras default to "unknown" when ext is absent. An empty
                                // fingerprint_type, which optString gives for a missing key, also
                                // becomes "unknown".
                                String fingerPrintType = "unknown";
                                String validApSize = "unknown";
                                if (fingerPrintInfo != null) {
                                    fingerPrintType = fingerPrintInfo.optString("fingerprint_type");
                                    validApSize = fingerPrintInfo.optString("validApSize", "unknown");
                                    if (TextUtils.isEmpty(fingerPrintType)) {
                                        fingerPrintType = "unknown";
                                    }
                                }
                                Bundle bundle = new Bundle();
                                bundle.putString("finger_print_type", fingerPrintType);
                                bundle.putString("validApSize", validApSize);
                                location.setExtras(bundle);


                                Log.info("GPSORBIT_PddLocationManager", "successLocation = %s", location.toString());

                                lastLocation = location;

                                // Listeners are called on the HTTP callback thread. The
                                // copy-on-write list allows listeners to be removed while this
                                // loop runs.
                                for (LocationListener listener : listeners) {
                                    listener.onLocationChanged(location);
                                }

                            } else {
                                Log.warn("GPSORBIT_PddLocationManager", "lng = %s,lat = %s,%s", lng, lat, reqBody);
                            }
                        }
                        requestInProgress = false;
                    }
                });

            }
        });
    }

    /**
     * Despite the name, a call made on the main thread is moved to a worker thread; calls from any
     * other thread run requestLocation inline.
     */
    private void requestLocationOnMainThread(final List<ScanResult> scanResults) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            ThreadUtil2.runOnWorkerThread(new Runnable() {
                @Override
                public void run() {
                    requestLocation(scanResults);
                }
            });
        } else {
            requestLocation(scanResults);
        }
    }

    private void startWifiScan() {
        if (scanInProgress) {
            Log.info("GPSORBIT_PddLocationManager", "no start , wifi scanning");
            return;
        }

        if (requestInProgress) {
            Log.info("GPSORBIT_PddLocationManager", "no start, network requesting");
            return;
        }

        boolean success = WifiScanManager.getInstance().startScan();
        // Set whatever startScan returned; only onScanResults or onScanFailure clear it.
        scanInProgress = true;
        if (success) {
            Log.info("GPSORBIT_PddLocationManager", "start scan success");
        } else {
            Log.info("GPSORBIT_PddLocationManager", "start scan failed");
        }

    }

    @Override
    public void addLocationListener(@NonNull LocationListener locationListener) {
        // A listener already present is not added twice, but every call still tries to start a
        // scan.
        if (!listeners.contains(locationListener)) {
            listeners.add(locationListener);
        }
        startWifiScan();
    }

    @Override
    public void removeLocationListener(@NonNull LocationListener locationListener) {
        // Removal does not stop a scan or request already in flight. With no listeners left, the
        // next requestLocation returns early.
        listeners.remove(locationListener);
    }

    @Nullable
    @Override
    public Location getLocation() {
        return lastLocation;
    }

    @Override
    public void onScanResults(long timestampMs, List<ScanResult> scanResults) {
        Log.info("GPSORBIT_PddLocationManager", "onScanSuccess");
        scanInProgress = false;
        requestLocationOnMainThread(scanResults);
    }

    @Override
    public void onScanFailure() {
        Log.info("GPSORBIT_PddLocationManager", "onScanFailed");
        scanInProgress = false;
        // 如果是近10s内的扫描,允许去拿这个缓存
        if (System.currentTimeMillis() - WifiScanManager.getInstance().getLastScanTime() <= 10 * 1000) {
            // Cached results go through the same login, listener and throttle checks as fresh
            // ones.
            List<ScanResult> last = WifiScanManager.getInstance().getScanResults();
            Log.info("GPSORBIT_PddLocationManager", "hit wifi cache ,do request");
            requestLocationOnMainThread(last);
        } else {
            Log.info("GPSORBIT_PddLocationManager", "not hit wifi cache");
        }
    }
}
