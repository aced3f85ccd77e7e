/*
 * Lazily builds a shared integer-to-integer table of wake lock limits from built-in defaults,
 * which a JSON experiment map replaces when it parses non-empty.
 */
package xmg.mobilebase.basiccomponent.titan;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;

import app.exp.ExpConfigManager;

import java.util.HashMap;

import json.GsonProvider;

import log.Logger;

public class TitanExperimentManager {
    public static final String TAG = "TitanExperimentManager";
    @NonNull
    private static volatile HashMap<Integer, Integer> wakeLockTimeMap = new HashMap<>();
    @NonNull
    public static synchronized HashMap<Integer, Integer> getWakelockMaxtimeMap() {
        // Filling runs only while the map is empty, and synchronization keeps concurrent first
        // calls from filling it twice.
        if (wakeLockTimeMap.isEmpty()) {
            wakeLockTimeMap.put(1, 1000);
            wakeLockTimeMap.put(2, 500);

            wakeLockTimeMap.put(3, 3000);
            wakeLockTimeMap.put(4, 30000);

            wakeLockTimeMap.put(5, 1000);
            wakeLockTimeMap.put(6, 1000);

            wakeLockTimeMap.put(7, 500);
            wakeLockTimeMap.put(8, 30000);

            // An empty default leaves the built-in table in place.
            String expValue = ExpConfigManager.getConfigProvider().getExpValue("exp_wakelock_time_map_6190", "");
            Logger.info(TAG, "getWakelockMaxtimeMap exp value:" + expValue);

            if(!TextUtils.isEmpty(expValue)) {
                try {
                    HashMap<Integer, Integer> map = GsonProvider.getGson().fromJson(expValue, new TypeToken<HashMap<Integer, Integer>>(){}.getType());
                    if(map != null && !map.isEmpty()) {
                        // Replaces rather than merges, so keys absent from the JSON are dropped;
                        // null, empty or unparsable values keep the defaults.
                        wakeLockTimeMap = map;
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "parse exp value error:" + e);
                }
            }

            Logger.info(TAG, "getWakelockMaxtimeMap init map:" + wakeLockTimeMap);
        }
        // Returns the live shared map, not a copy.
        return wakeLockTimeMap;
    }
}
