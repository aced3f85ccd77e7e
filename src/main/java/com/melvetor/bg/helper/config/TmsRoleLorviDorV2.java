/*
 * Chooses one configuration value of type T for the current device in priority order. A stored
 * "pdd_id" found in a pddIdsInfo entry wins first. Otherwise a role check against the account's
 * current roles decides whether to go on or return the caller's default. After that, the first
 * manu key that prefixes the device brand or manufacturer is used, then commonManu, then the
 * default. The result is cached with the default it was computed from, and any exception returns
 * the default.
 */
package com.melvetor.bg.helper.config;

import android.os.Build;
import android.text.TextUtils;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.auth.AccountManager;
import app.channel.TmsChannel;

public class TmsRoleLorviDorV2<T extends Serializable> implements Serializable {
    public static final String TAG = "GPSORBIT_RoleLorviDorV2";

    /**
     * A null list lets every account pass the role check; an empty list lets none pass, so the
     * default is returned unless a pdd id matched first.
     */
    public List<String> roles;
    /**
     * Keys are brand or manufacturer prefixes compared case-insensitively; when several keys
     * match, the map's iteration order decides which one wins.
     */
    public Map<String, T> manu;
    public T commonManu;
    public List<PddIdInfo<T>> pddIdsInfo;
    /**
     * Compared by reference, so passing an equal but different default object triggers a fresh
     * lookup.
     */
    private T lastDefaultConfig;

    private T reallyConfig = null;
    private boolean alreadyParse = false;

    public TmsRoleLorviDorV2(List<String> roles, Map<String, T> manu, T commonManu, List<PddIdInfo<T>> pddIdsInfo) {
        this.roles = roles;
        this.manu = manu;
        this.commonManu = commonManu;
        this.pddIdsInfo = pddIdsInfo;
    }

    public T get(T defaultConfig) {
        return get(defaultConfig, false);
    }

    /**
     * Passes a null default, so every fallback path yields null.
     */
    public T get(boolean force) {
        return get(null, force);
    }

    public T get(T defaultConfig, boolean force) {
        // The cache is reused only when a lookup already ran, force is false, the same default
        // object is passed and the cached result is non-null; a null result is therefore
        // recomputed on each call.
        if (!alreadyParse || force ||
                (this.lastDefaultConfig != defaultConfig)
                || reallyConfig == null) {
        } else {
            Log.info(TAG, "already parse,use cache " + reallyConfig);
            return this.reallyConfig;
        }
        try {
            this.lastDefaultConfig = defaultConfig;
            // match by pdd id first
            String pddId = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel()).getString("pdd_id");
            boolean pddIdMatched = false;
            if (!TextUtils.isEmpty(pddId) && this.pddIdsInfo != null && this.pddIdsInfo.size() > 0) {
                for (PddIdInfo<T> one : this.pddIdsInfo) {
                    if (one != null && one.pddIds != null && one.pddIds.size() > 0) {
                        if (one.pddIds.contains(pddId)) {
                            pddIdMatched = true;
                            // The first entry in list order that contains the id wins; an entry
                            // whose info is null yields the default.
                            reallyConfig = (one.info == null ? defaultConfig : one.info);
                            Log.info(TAG, "pddId " + pddId + " match " + reallyConfig);
                            break;
                        }
                    }
                }
            }
            // A pdd id match skips the role check and the manufacturer lookup entirely.
            if (pddIdMatched) {
                alreadyParse = true;
                return this.reallyConfig;
            }
            boolean roleMatched = false;
            if (this.roles == null) {
                roleMatched = true;
                Log.info(TAG, "roles null,all match");
            } else {
                if (this.roles != null && this.roles.size() == 0) {
                    roleMatched = false;
                    Log.info(TAG, "roles size 0,all not match");
                } else {
                    List<String> everyRole = AccountManager.getInstance().getCurRoleList();
                    if (everyRole != null && everyRole.size() > 0) {
                        // Any shared role is enough, e.g. roles ["a","b"] against current roles
                        // ["b"] gives a match.
                        roleMatched = !Collections.disjoint(this.roles, everyRole);
                        Log.info(TAG, "roles size >0," + (roleMatched ? "current match" : "not match"));
                    } else {
                        Log.info(TAG, "roles size >0,not match");
                    }
                }
            }
            if (!roleMatched) {
                reallyConfig = defaultConfig;
                Log.info(TAG, "role not match,use default " + reallyConfig);
                alreadyParse = true;
                return this.reallyConfig;
            }

            String brand = Build.BRAND == null ? "" : Build.BRAND;
            String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;

            if (this.manu != null && this.manu.size() > 0) {
                for (String key : this.manu.keySet()) {
                    if (key != null && key.length() > 0) {
                        // E.g. key "Sam" matches brand "samsung" because both sides are lowercased
                        // before the prefix test.
                        if (brand.toLowerCase().startsWith(key.toLowerCase()) || manufacturer.toLowerCase().startsWith(key.toLowerCase())) {
                            T config = this.manu.get(key);
                            reallyConfig = config == null ? defaultConfig : config;
                            Log.info(TAG, "manu " + key + " match " + reallyConfig);
                            alreadyParse = true;
                            return this.reallyConfig;
                        }
                    }
                }
            }
            // Reached only when no manu key matched the device.
            if (this.commonManu != null) {
                reallyConfig = commonManu == null ? defaultConfig : commonManu;
                Log.info(TAG, "manu common match " + reallyConfig);
                alreadyParse = true;
                return this.reallyConfig;
            }
            reallyConfig = defaultConfig;
            Log.info(TAG, "all not match,use default " + reallyConfig);
            alreadyParse = true;
            return this.reallyConfig;
        } catch (Throwable e) {
            // Also covers failures from the key-value store or the account lookup, and the result
            // is cached like any other.
            reallyConfig = defaultConfig;
            Log.error(TAG, "get config exception:" + e + ",use default " + reallyConfig);
            alreadyParse = true;
            return this.reallyConfig;
        }
    }



    /**
     * Groups several pdd ids that share one config; entries that are null or have a null or empty
     * id list are skipped.
     */
    public static class PddIdInfo<T extends Serializable> implements Serializable {
        public List<String> pddIds;
        public T info;
    }
}
