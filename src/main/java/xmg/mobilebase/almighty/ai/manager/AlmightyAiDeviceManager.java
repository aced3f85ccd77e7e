/*
 * Reads the host's "device_config" string, parses its "gpu" object into one GpuConfig per key, and
 * keeps them in a static map together with the CPU hardware string. loadDeviceConfig must run
 * before anything reads socModel or gpuConfigs. It sets socModel first, so the hardware string is
 * recorded even when the config is missing or malformed. Entries build up across calls, and a
 * repeated key overwrites the earlier entry.
 */
package xmg.mobilebase.almighty.ai.manager;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import almighty.util.CpuUtils;
import almighty.util.JsonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import almighty.host.AlmightyHost;

import log.Logger;

public class AlmightyAiDeviceManager {

    /**
     * One entry under "gpu": exp comes from the entry's "exp" string, and socs comes from its
     * "soc" array. socs stays null when that array is absent.
     */
    private static class GpuConfig {
        String exp;
        Set<String> socs;

        @Override
        public String toString() {
            return "{" +
                    "exp='" + exp + '\'' +
                    ", socs=" + socs +
                    '}';
        }
    }

    @NonNull
    private static String socModel = "";
    /**
     * Keyed by the JSON key under "gpu". The map is never cleared, so a second load keeps keys
     * that the new config drops.
     */
    private static final Map<String, GpuConfig> gpuConfigs = new HashMap<>();


    public static void loadDeviceConfig(@NonNull AlmightyHost host) {
        socModel = CpuUtils.getHardware();
        String cfg = host.getConfigSystem().getString("device_config", null);
        if (TextUtils.isEmpty(cfg)) {
            Logger.warn("Almighty.AlmightyAiDeviceManager", "can't get device config");
            return;
        }

        try {
            JSONObject obj = new JSONObject(cfg);
            JSONObject gpuConfig = obj.optJSONObject("gpu");
            if (gpuConfig != null) {
                Iterator<String> keys = gpuConfig.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Values that are not objects are skipped; for example, "gpu": {"a": 1} adds
                    // nothing.
                    JSONObject item = gpuConfig.optJSONObject(key);
                    if (item == null) {
                        continue;
                    }

                    GpuConfig gc = new GpuConfig();
                    gc.exp = item.optString("exp");
                    JSONArray socs = item.optJSONArray("soc");
                    if (socs != null) {
                        gc.socs = JsonUtils.toSet(socs);
                    }
                    gpuConfigs.put(key, gc);
                }
            }

            Logger.info("Almighty.AlmightyAiDeviceManager", "device config, gpu:%s", gpuConfigs);
        } catch (JSONException e) {
            Logger.exception("Almighty.AlmightyAiDeviceManager", "parse device config error", e);
        }
    }
}
