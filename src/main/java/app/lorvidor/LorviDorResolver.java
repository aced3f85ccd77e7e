/*
 * Chooses a configuration object of type cls for the current account and device. It reads the
 * current role list from AccountManager, and Build.BRAND and Build.MANUFACTURER from the platform.
 * It then parses the chosen JSON string with Gson.
 */
package app.lorvidor;

import android.os.Build;

import com.melvetor.bg.helper.config.TmsRoleLorviDor;
import com.melvetor.bg.mbasic.logger.Log;
import com.google.gson.Gson;

import app.auth.AccountManager;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LorviDorResolver {
    /**
     * Role match comes first, then a manufacturer-specific JSON, then the common JSON. Otherwise
     * the given default is returned, as it is for a null lorviDor.
     */
    public static <T extends Serializable> T resolve(TmsRoleLorviDor lorviDor, Class cls, T defaultBackupConfig) {
        if (lorviDor == null) {
            return defaultBackupConfig;
        }
        // The roles rules are as follows. A null list matches everyone. An empty list matches no
        // one. Otherwise the config matches when at least one current role is in the list. For
        // example, roles [a, b] with current roles [b] match.
        boolean roleMatch = false;
        List<String> roleList = AccountManager.getInstance().getCurRoleList();
        if (lorviDor.roles == null) {
            roleMatch = true;
            Log.info("GPSORBIT_tmsRoleLorviDor", "roles null,all match");
        } else if (lorviDor.roles != null && lorviDor.roles.size() == 0) {
            Log.info("GPSORBIT_tmsRoleLorviDor", "roles size 0,all not match");
        } else if (roleList != null && roleList.size() > 0 && !Collections.disjoint(lorviDor.roles, roleList)) {
            Log.info("GPSORBIT_tmsRoleLorviDor", "roles size >0,current match");
            roleMatch = true;
        } else {
            Log.info("GPSORBIT_tmsRoleLorviDor", "roles size >0,not match");
        }
        if (roleMatch) {
            Map<String, String> manuConfigs = lorviDor.manu;
            if (manuConfigs != null && manuConfigs.size() > 0) {
                // A null brand or manufacturer becomes "", so the prefix tests below cannot throw.
                // An empty key is skipped, so "" never matches.
                String brand = Build.BRAND;
                if (brand == null) {
                    brand = "";
                }
                String manu = Build.MANUFACTURER;
                if (manu == null) {
                    manu = "";
                }
                // The first key that prefixes the brand or manufacturer wins
                for (String key : lorviDor.manu.keySet()) {
                    // The prefix test ignores case. For example, the key "sam" matches the brand
                    // "Samsung". Once any key matches, the method returns from inside this loop,
                    // either with the parsed config or with the default. It never goes on to
                    // commonManu.
                    if (key != null && key.length() > 0 &&
                            (brand.toLowerCase().startsWith(key.toLowerCase()) || manu.toLowerCase().startsWith(key.toLowerCase()))) {
                        Log.info("GPSORBIT_tmsRoleLorviDor", "manu " + key + " match");
                        try {
                            // The JSON is parsed into cls and then cast to T without a check. A
                            // null result, which Gson gives for null or empty input, yields the
                            // default.
                            Serializable config = (Serializable) new Gson().fromJson((lorviDor.manu.get(key)), cls);

                            if (config != null) {
                                return (T) config;
                            } else {
                                return defaultBackupConfig;
                            }
                        } catch (Throwable e) {
                            Log.error("GPSORBIT_tmsRoleLorviDor", "parse manu " + key + " exception:" + e);
                        }
                        return defaultBackupConfig;
                    }
                }
            }
            // The common JSON is reached only when the roles matched and no manu key matched. A
            // parse failure here falls through to the default at the end.
            if (lorviDor.commonManu != null) {
                try {
                    Log.info("GPSORBIT_tmsRoleLorviDor", "manu common match");
                    Serializable config = (Serializable) new Gson().fromJson((lorviDor.commonManu), cls);
                    if (config != null) {
                        return (T) config;
                    } else {
                        return defaultBackupConfig;
                    }
                } catch (Throwable e) {
                    Log.error("GPSORBIT_tmsRoleLorviDor", "parse common exception:" + e);
                }
            }
        }
        return defaultBackupConfig;
    }
}
