/*
 * Resolves a host name for each DomainType from a string-keyed table, choosing by the current or a
 * given Env and Region, and keeps the current region in step through an app-local broadcast.
 * getDomain builds keys with the static key helpers and falls back from the most specific key to
 * the least specific one. init stores the Context and registers the receiver, so it must run
 * before setRegion or destroy can use mContext. setRegion updates the fields and then broadcasts;
 * the receiver then notifies the registered listeners.
 */
package com.melvetor.bg.mbasic.domain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.auto.service.AutoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import log.Logger;

@AutoService(DomainApi.class)
public class DomainApiImpl implements DomainApi {

    private final static String TAG = "domainAPi";
    private final static String ACTION_REGION_CHANGE = "com.ambg.action_region_change";
    private final static String KEY_CHANGE_REGION_NAME = "change_region_name";
    private final static String JOINER = "_";
    private final static String ALL = "all";
    private Context mContext;
    /**
     * Until init or setCurrentEnv runs, lookups use PROC and SHANG_HAI as their defaults.
     */
    Env mEnv = Env.PROC;
    Region mRegion = Region.SHANG_HAI;
    /**
     * Holds the region that was current before the latest change; listeners receive it as the
     * first argument of onRegionChanged.
     */
    Region mPreRegion = Region.SHANG_HAI;
    List<RegionChangeListener> mRegionListeners = new ArrayList<>();

    /**
     * Double-brace initialisation: an anonymous HashMap subclass whose instance initializer runs
     * these put calls during construction. Keys follow the type_env_region pattern, with "all"
     * standing for an unmatched part, so keyWithEnvAndRegion(API, TEST, SHANG_HAI) gives
     * "API_TEST_SHANG_HAI".
     */
    public HashMap<String, String> mAllDomains = new HashMap<String, String>() {
        {
            // api
            {
                put(keyWithEnvAndRegion(DomainType.API, Env.TEST, Region.SHANG_HAI), "api-test.example");
                put(keyWithEnvAndRegion(DomainType.API, Env.PROC, Region.SHANG_HAI), "api-prod.example");
            }
            // config
            {
                // ab
                put(keyOnlyRegion(DomainType.CONFIG_AB, Region.SHANG_HAI), "api-prod.example");
            }
            // exp
            {
                // The env-only key takes precedence over the region-only key for TEST, so
                // CONFIG_EXP resolves to the test host in TEST and to the prod host otherwise.
                put(keyOnlyEnv(DomainType.CONFIG_EXP, Env.TEST), "api-test.example");
                put(keyOnlyRegion(DomainType.CONFIG_EXP, Region.SHANG_HAI), "api-prod.example");
            }
            // cdn
            {
                put(keyOnlyRegion(DomainType.CONFIG_CDN, Region.SHANG_HAI), "config-cdn.example");
            }
            // check
            {
                put(keyOnlyRegion(DomainType.CONFIG_CHECK, Region.SHANG_HAI), "bundle-cdn.example");
            }
            // upgrade api
            {
                put(keyOnlyRegion(DomainType.UPGRADE_API, Region.SHANG_HAI), "api-prod.example");
            }
            // upgrade cdn
            {
                put(keyOnlyRegion(DomainType.UPGRADE_CDN, Region.SHANG_HAI), "bundle-cdn.example");
            }
            // pmm
            {
                put(keyWithEnvAndRegion(DomainType.PMM, Env.PROC, Region.SHANG_HAI),
                        "metrics-prod.example");
                put(keyWithEnvAndRegion(DomainType.PMM, Env.TEST, Region.SHANG_HAI),
                        "metrics-test.example");
            }
            // Galerie
            {
                put(keyWithEnvAndRegion(DomainType.GALERIE_UPLOAD, Env.PROC, Region.SHANG_HAI),
                        "file-prod.example");
                put(keyWithEnvAndRegion(DomainType.GALERIE_UPLOAD, Env.TEST, Region.SHANG_HAI),
                        "api-test.example");
                put(keyOnlyRegion(DomainType.GALERIE_NO_LOGIN, Region.SHANG_HAI),
                        "web-prod.example");
            }
            // yolo
            {
                put(keyWithEnvAndRegion(DomainType.YOLO_EVENT, Env.PROC, Region.SHANG_HAI),
                        "track-prod.example");
                put(keyWithEnvAndRegion(DomainType.YOLO_EVENT, Env.TEST, Region.SHANG_HAI),
                        "track-test.example");
                put(keyWithEnvAndRegion(DomainType.YOLO_EVENT, Env.PROC, Region.HONG_KONG),
                        "track-prod.example");
                put(keyWithEnvAndRegion(DomainType.YOLO_EVENT, Env.TEST, Region.HONG_KONG),
                        "track-test.example");
            }

            // IP
            {
                put(keyOnlyRegion(DomainType.HTTP_DNS_IP, Region.SHANG_HAI),
                        "203.0.113.10");
                put(keyOnlyRegion(DomainType.HTTP_DNS_IP, Region.HONG_KONG),
                        "203.0.113.10");
            }
        }
    };


    @Override
    public void addRegionChangeListener(RegionChangeListener listener) {
        // The contains check uses equals and skips duplicates, so each listener is called at most
        // once per broadcast.
        if (!mRegionListeners.contains(listener)) {
            mRegionListeners.add(listener);
        }
    }

    @Override
    public void destroy() {
        // Listeners are cleared first, so none are notified even if unregistering fails. If init
        // never ran, mContext is null and the resulting exception is only logged.
        mRegionListeners.clear();
        try {
            mContext.unregisterReceiver(mRegionChangeReceiver);
        } catch (Throwable t) {
            Logger.e(TAG, "unreg exception", t);
        }
    }

    @Override
    public String getDomain(@NonNull DomainType domainType) {
        return getDomain(domainType, mEnv, mRegion);
    }

    @Override
    public void init(Context context, int envType) {
        // This overload converts the int through Env.getEnv and then delegates to the Env
        // overload, which does the registration.
        init(context, Env.getEnv(envType));
    }

    @Override
    public void setRegion(Region region) {
        // A region equal to the current one sends nothing, so listeners only hear about real
        // changes made through this method.
        if(region != mRegion) {
            Logger.log(TAG, "broadcast region change:" + region.name());

            // The fields are updated before the broadcast, so getDomain sees the new region at
            // once, before the receiver runs.
            mPreRegion = mRegion;
            mRegion = region;

            try {
                Intent intent = new Intent(ACTION_REGION_CHANGE);
                intent.putExtra(KEY_CHANGE_REGION_NAME, region.name());
                // Setting the package keeps the broadcast inside this app, matching the
                // not-exported receiver registered in init.
                intent.setPackage(mContext.getPackageName());

                mContext.sendBroadcast(intent);
            } catch (Throwable t) {
                Logger.e(TAG, "send broadcast exception", t);
            }
        }
    }

    @Override
    public String getDomain(@NonNull DomainType domainType, @NonNull Env env) {
        return getDomain(domainType, env, mRegion);
    }

    @Override
    public String getDomain(@NonNull DomainType domainType, @NonNull Region region) {
        return getDomain(domainType, mEnv, region);
    }

    @Override
    public void init(Context context, Env env) {
        mContext = context;
        mEnv = env;

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REGION_CHANGE);
        // The receiver is registered as not exported on every Android version (below 13 through
        // the app's own signature permission), so other apps cannot deliver region changes to it.
        ContextCompat.registerReceiver(mContext, mRegionChangeReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public String getDomain(@NonNull DomainType domainType, @NonNull Env env, @NonNull Region region) {
        Logger.logFormat(TAG, "get domain with %s,%s,%s",
                domainType.name(), env.name(), region.name());
        // bg.server.host (set for local runs and tests) points every domain at that host.
        String serverHost = System.getProperty("bg.server.host");
        if (serverHost != null) return serverHost;
        String key = intercept(domainType, env, region);
        if (mAllDomains.containsKey(key)) {
            String domain = mAllDomains.get(key);
            Logger.logFormat(TAG, "find domain with env and region:%s", domainType);
            return domain;
        } else {
            // 尝试查找只match环境的，不匹配地区
            String onlyEnvKey = keyOnlyEnv(domainType, env);
            if (mAllDomains.containsKey(onlyEnvKey)) {
                String domain = mAllDomains.get(onlyEnvKey);
                Logger.logFormat(TAG, "find domain only env:%s", domainType);
                return domain;
            } else {
                String onlyRegionKey = keyOnlyRegion(domainType, region);
                if (mAllDomains.containsKey(onlyRegionKey)) {
                    String domain = mAllDomains.get(onlyRegionKey);
                    Logger.logFormat(TAG, "find domain only region:%s", domainType);
                    return domain;
                } else {
                    // 这种只匹配一种域名类型的，优先级最低
                    String allKey = keyALL(domainType);
                    if (mAllDomains.containsKey(allKey)) {
                        String domain = mAllDomains.get(allKey);
                        Logger.logFormat(TAG, "find domain all:%s", domainType);
                        return domain;
                    }
                    Logger.warnFormat(TAG, "not found domain %s,%s,%s",
                            domainType.name(), env.name(), region.name());
                    // Callers receive the literal string "notFound" rather than null when no key
                    // matches, so a missing entry has to be detected by comparing against it.
                    return "notFound";
                }
            }
        }
    }

    /**
     * Gives a key that matches one DomainType for every env and region, for example "PMM_all_all".
     * getDomain checks it only after the other three keys miss.
     */
    public static String keyALL(@NonNull DomainType domainType) {
        return domainType.name() + JOINER + ALL + JOINER + ALL;
    }

    public static String keyOnlyEnv(@NonNull DomainType domainType, @NonNull Env env) {
        return domainType.name() + JOINER + env.name() + JOINER + ALL;
    }

    public static String keyOnlyRegion(@NonNull DomainType domainType, @NonNull Region region) {
        return domainType.name() + JOINER + ALL + JOINER + region.name();
    }

    public static String keyWithEnvAndRegion(@NonNull DomainType domainType, @NonNull Env env, @NonNull Region region) {
        return domainType.name() + JOINER + env.name() + JOINER + region.name();
    }

    @Override
    public void appendDomains(Map<String, String> targets) {
        // Entries whose keys already exist replace the built-in hosts, while every other key is
        // kept.
        mAllDomains.putAll(targets);
    }

    @Override
    public Env getCurrentEnv() {
        return mEnv;
    }

    @Override
    public Region getRegion() {
        return mRegion;
    }

    @Override
    public String intercept(@NonNull DomainType domainType, @NonNull Env env, @NonNull Region region) {
        // Only the first, most specific lookup in getDomain goes through this method, so an
        // override can change that step without touching the fallback order.
        return keyWithEnvAndRegion(domainType, env, region);
    }

    @Override
    public void removeRegionChangeListener(RegionChangeListener listener) {
        mRegionListeners.remove(listener);
    }

    @Override
    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public void setCurrentEnv(@NonNull Env env) {
        mEnv = env;
    }

    @Override
    public void setDomains(Map<String, String> domains) {
        // Replaces the whole table with a copy of the given map, so none of the built-in entries
        // remain unless the map contains them.
        mAllDomains = new HashMap<>(domains);
    }


    /**
     * 地区更新广播
     */
    private BroadcastReceiver mRegionChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.i(TAG, "receive region change");
            try {
                if (intent != null) {
                    String updateRegion = intent.getStringExtra(KEY_CHANGE_REGION_NAME);
                    if (!TextUtils.isEmpty(updateRegion)) {
                        // Region.valueOf throws for a name that is not a Region constant; the
                        // outer catch logs the exception and skips notifying listeners.
                        Region updateRegionObj = Region.valueOf(updateRegion);
                        if (updateRegionObj != null) {
                            if (updateRegionObj != mRegion) {
                                Logger.i(TAG, "change," + mRegion.name() + "=>" + updateRegionObj.name());
                                mPreRegion = mRegion;
                                mRegion = updateRegionObj;
                            } else {
                                Logger.i(TAG, "!change " + mRegion.name());
                            }
                            // Listeners are notified whether or not the region actually changed
                            // here, each time with the current mPreRegion and mRegion pair.
                            if (mRegionListeners.size() > 0) {
                                // Iterating over a copy lets a listener add or remove listeners
                                // from inside onRegionChanged without a
                                // ConcurrentModificationException on the live list.
                                for (RegionChangeListener listener : new ArrayList<>(mRegionListeners)) {
                                    if (listener != null) {
                                        listener.onRegionChanged(mPreRegion, mRegion);
                                    }
                                }
                            }
                        }
                    }

                }
            } catch (Throwable t) {
                Logger.e(TAG, "receive exception", t);
            }
        }
    };




}
