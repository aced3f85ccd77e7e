/*
 * Supplies device-security data to a reporting layer: recent device locations serialized as JSON,
 * the device serial from MDM info, and a UUID kept in persistent key-value storage. getExtraParams
 * fetches a capped list of recent locations and flattens each one into a string map. On the first
 * mocked fix in the process, it notifies the device-feature layer. The static mockLocationReported
 * flag is shared by all instances, so that notification fires at most once per process. getUuid
 * creates its value lazily and writes it back, so later calls return the same string.
 */
package com.melvetor.bg.app.provider;

import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.channel.TmsChannel;
import com.melvetor.bg.api.location.LocationApi;
import com.melvetor.bg.app.TmsApplicationLike;
import com.melvetor.bg.devicefeatureapi.DeviceFeatureManager;
import com.melvetor.bg.mbasic.solratia_mdmcpgimpl.MdmInfo;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.secure.DeviceInfoProvider;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SecureInfoProvider extends BaseProvider implements DeviceInfoProvider {
    private static int typeId = 17;
    /**
     * Process-wide flag set on the first mocked location and never reset, so later mocked fixes
     * are still tagged in the output but not announced again.
     */
    static boolean mockLocationReported = false;

    @Override
    public String getName() {
        return "bgb";
    }

    @Override
    public int getEnvType() {
        return typeId;
    }


    @Override
    public Map<String, String> getExtraParams() {
        // The count limit and threshold come from remote config, defaulting to 5 and 30000; a null
        // result is treated as no locations.
        List<Location> lastedLocations = ModuleApi.get(LocationApi.class)
                .getLastedLocations(ModuleApi.get(RemoteConfigApi.class).getInt("location.secure_report_location_max_count", 5),
                        ModuleApi.get(RemoteConfigApi.class).getInt("location.secure_report_location_threshold", 30000));
        Map<String, String> params = new HashMap<>();
        List<Map<String, String>> detailList = new ArrayList<>();
        if (lastedLocations != null) {
            for (Location location : lastedLocations) {
                Map<String, String> detail = new HashMap<>();
                detail.put("provider", location.getProvider());
                detail.put("longitude", doubleToString(location.getLongitude()));
                detail.put("latitude", doubleToString(location.getLatitude()));
                detail.put("altitude", doubleToString(location.getAltitude()));
                detail.put("speed", floatToString(location.getSpeed()));
                detail.put("accracy", floatToString(location.getAccuracy()));
                detail.put("time", timeToString(location.getTime()));
                // Fixes from this named provider are always tagged as not mocked and never trigger
                // the mock callback, whatever isFromMockProvider would report.
                if ("pdd_network_provider".equals(location.getProvider())) {
                    detail.put("isFromMockProvider", String.valueOf(false));
                } else {
                    detail.put("isFromMockProvider", String.valueOf(location.isFromMockProvider()));
                    // report a mock location only once per process
                    if (location.isFromMockProvider() && !mockLocationReported) {
                        mockLocationReported = true;
                        DeviceFeatureManager.getInstance().getDeviceFeature().onLocationMock(location);
                    }
                }
                // The vertical and speed accuracy getters exist only from API 26, so older devices
                // omit these two keys.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    detail.put("vertical_accuracy_meters", floatToString(location.getVerticalAccuracyMeters()));
                    detail.put("speed_accuracy_meters_per_second", floatToString(location.getSpeedAccuracyMetersPerSecond()));
                }
                detailList.add(detail);
            }
        }
        // With no locations the value is the JSON of an empty list, "[]", so the key is always
        // present.
        params.put("location_detail_list ", new Gson().toJson(detailList));
        return params;
    }

    @NonNull
    @Override
    public Map<String, String> getCommonParams() {
        Map<String, String> commonParams = new HashMap<>();
        MdmInfo info = TmsApplicationLike.sMdmInfo;
        // Reads the static MDM info directly, so it must be populated before this runs; an empty
        // serial yields an empty map.
        if (!TextUtils.isEmpty(info.sn)) {
            commonParams.put("pda_sno", info.sn);
        }
        return commonParams;
    }
    @Override
    public String getUuid() {
        String uuid=  ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel()).getString("uuid", "");
        // The first call stores a random UUID; every later call finds it in the store and returns
        // the same value.
        if(TextUtils.isEmpty(uuid)){
            uuid=UUID.randomUUID().toString();
            ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel()).putString("uuid",uuid);
        }
        return uuid;
    }

    /**
     * Zero maps to null instead of "0.0": a speed of 0f stores null, while 1.5f stores "1.5". The
     * double and time helpers below follow the same rule.
     */
    private String floatToString(float value) {
        if (value == 0) {
            return null;
        }
        return String.valueOf(value);
    }

    private String doubleToString(double value) {
        if (value == 0) {
            return null;
        }
        return String.valueOf(value);

    }

    private String timeToString(long time) {
        if (time == 0) {
            return null;
        }
        return String.valueOf(time);

    }
}
