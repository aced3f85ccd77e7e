/*
 * Decides whether the API domain comes from a tm domain config or from the ORIGINAL_DOMAINS map,
 * and pushes that choice into the shared domain API and the "tms_flutter" key-value store. init
 * records whether the current API domain differs from the original Shanghai domain, subscribes to
 * a remote boolean config and registers a domain-change broadcast receiver. The three check
 * methods return early until init has run. checkConfigUpdate rebuilds the config through the
 * factory and saves it. checkUseTmDomain compares the local flag with the remote flow-control
 * value and, when they differ, stores the result and swaps the domain map. updateDomainApiFromKV
 * restores domains from what was stored.
 */
package com.melvetor.bg.app.domain;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import app.channel.TmsChannel;
import app.debug.DebugFacade;
import com.melvetor.bg.app.domain.model.TmDomainConfig;
import xmg.mobilebase.putils.JsonUtils;
import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.mbasic.domain.DomainApi;
import com.melvetor.bg.mbasic.domain.DomainApiImpl;
import com.melvetor.bg.mbasic.domain.DomainType;
import com.melvetor.bg.mbasic.domain.Env;
import com.melvetor.bg.mbasic.domain.Region;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;

import config.remote.ConfigListener;
import config.remote.ConfigManager;
import log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BgDomainManager implements DomainManagerApi, ConfigListener {
    private static final String TAG = "BgDomainManager";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private volatile static BgDomainManager sInstance;

    private BgDomainManager() {
    }

    public static BgDomainManager getInstance() {
        if (sInstance == null) {
            synchronized (BgDomainManager.class) {
                if (sInstance == null) {
                    sInstance = new BgDomainManager();
                }
            }
        }
        return sInstance;
    }

    private Context context;
    /**
     * Set as the last step of init, so once a check method sees true, context and localUseTmDomain
     * are already assigned.
     */
    private volatile boolean initialized;
    /**
     * Becomes true on the first checkUseTmDomain call and gates checkUseTmDomainIfNeeded.
     */
    private volatile boolean hadCheckTmDomain;

    /**
     * 是否使用 tm 域名
     */
    private boolean localUseTmDomain;
    /**
     * 当前 api 域名
     */
    private String apiDomain;

    /**
     * 域名切换同步监听
     */
    public interface DomainChangeListener {
        void onDomainChanged(String oldApiDomain, String newApiDomain);
    }

    /**
     * Null until the first checkConfigUpdate, and again whenever the factory returns null.
     */
    volatile TmDomainConfig tmDomainConfig;

    /**
     * Time in elapsedRealtime milliseconds; the initial 0 never throttles because tmDomainConfig
     * is still null at that point.
     */
    volatile long lastCheckTime = 0;
    List<DomainChangeListener> listeners = new ArrayList<>();

    TmDomainConfig.ConfigFactory configFactory = new DefaultTmDomainConfigFactory();

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public void init(Context context) {
        this.context = context;
        // The lookup key combines the API domain type, TEST in debug builds or PROC otherwise, and
        // the Shanghai region.
        String originalApiDomain = ORIGINAL_DOMAINS.get(DomainApiImpl.keyWithEnvAndRegion(DomainType.API,
                DebugFacade.isDebugEnv() ? Env.TEST : Env.PROC, Region.SHANG_HAI));
        Logger.infoFormat(TAG, "init xmgApiDomain=%s", originalApiDomain);
        // 是否使用原始域名
        boolean useOriginalDomain = ModuleApi.get(DomainApi.class).getDomain(DomainType.API).equals(originalApiDomain);
        // 如果不使用原始域名，则使用 tm 的域名
        localUseTmDomain = !useOriginalDomain;

        // ab 配置变更同步监听
        ConfigManager.getBooleanConfig("network.domainTransConfig", false, this);

        // 监听域名变更广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ts.action_domain_change");
        // Broadcasts on this action fan out to the registered DomainChangeListener instances.
        this.context.registerReceiver(mDomainChangeReceiver, filter);

        initialized = true;
    }

    /**
     * 域名切换广播接受机制
     */
    private BroadcastReceiver mDomainChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.i(TAG, "mDomainChangeReceiver onReceive");
            // 同步域名切换消息
            for (DomainChangeListener listener : listeners) {
                if (listener != null) {
                    // The old value is the apiDomain captured in checkUseTmDomain just before
                    // setDomains ran; the new value is whatever the domain API reports now.
                    listener.onDomainChanged(apiDomain, ModuleApi.get(DomainApi.class).getDomain(DomainType.API));
                }
            }
        }
    };

    /**
     * 域名配置变更同步更新
     */
    @Override
    public void onConfigChanged(String configSet, String configItem, String newValue) {
        // All three arguments are ignored; any change triggers a non-forced check, so it stays
        // subject to the three-minute window.
        checkConfigUpdate(false);
    }

    private void saveConfigToKv() {
        // When tm domains are off, an empty string is stored, which sends updateDomainApiFromKV
        // down its fallback branch.
        if (localUseTmDomain) {
            ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel("tms_flutter"))
                    .putString("kvKeyTmMaihuoDomainConfig", JsonUtils.toJson(tmDomainConfig));
        } else {
            ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel("tms_flutter"))
                    .putString("kvKeyTmMaihuoDomainConfig", "");
        }
    }

    /**
     * 检查域名配置更新
     *
     * @param reload true 则不走缓存
     */
    public void checkConfigUpdate(boolean reload) {
        if (context == null || !initialized) {
            return;
        }
        long currentTime = SystemClock.elapsedRealtime();
        // Example: last check at 100000 ms and now 250000 gives 150000 < 180000, so it returns; at
        // 290000 the gap of 190000 triggers a rebuild.
        if (!reload && tmDomainConfig != null && currentTime - lastCheckTime < 180 * 1000) {
            //在3分钟内直接返回
            return;
        }
        tmDomainConfig = configFactory.create();
        Logger.infoFormat(TAG, "checkConfigUpdate tmDomainConfig=%s current=%s", tmDomainConfig, currentTime);
        // The timestamp is updated even for a null config, but the throttle needs a non-null
        // config, so the next call retries at once.
        lastCheckTime = currentTime;
        if (tmDomainConfig == null) {
            return;
        }
        saveConfigToKv();
    }

    /**
     * 检查是否可以使用切换到 tm 域名, 同时支持关闭使用 tm 域名。
     */
    public void checkUseTmDomain() {
        if (context == null || !initialized) {
            return;
        }
        hadCheckTmDomain = true;
        checkConfigUpdate(false);
        // The stored flag defaults to true and only serves as the default for the flow-control
        // lookup.
        boolean kvUseTmDomain = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel("tms_flutter")).getBoolean("kvUseTmDomain", true);
        boolean abUseTmDomain = ModuleApi.get(RemoteConfigApi.class).isFlowControl("domain_trans_enabled", kvUseTmDomain);
        Logger.infoFormat(TAG, "checkUseTmDomain localUseTmDomain=%s abUseTmDomain=%s", localUseTmDomain, abUseTmDomain);
        // Work happens only on a change, e.g. local false with remote true switches to tm domains.
        if (localUseTmDomain != abUseTmDomain) {
            // ab 值有变化，将最终映射结果存入 kv
            localUseTmDomain = abUseTmDomain;
            ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel("tms_flutter")).putBoolean("kvUseTmDomain", abUseTmDomain);
            // Captured before setDomains so broadcast listeners receive the pre-switch domain as
            // the old value.
            apiDomain = ModuleApi.get(DomainApi.class).getDomain(DomainType.API);
            saveConfigToKv();
            // The stored flag and KV config are updated regardless; only the actual domain swap
            // depends on this second flag, which defaults to true.
            if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("checkTmAbWithSetDomain", true)) {
                if (abUseTmDomain) {
                    ModuleApi.get(DomainApi.class).setDomains(TmDomainConfig.getDomainMapFromConfig(tmDomainConfig));
                } else {
                    ModuleApi.get(DomainApi.class).setDomains(ORIGINAL_DOMAINS);
                }
            }
        }
    }

    /**
     * 已检查过 tm 域名后，按配置再次检查
     */
    public void checkUseTmDomainIfNeeded() {
        if (context == null || !initialized) {
            return;
        }
        if (!isTmDomainChecked()) {
            return;
        }
        // Lets the remote config turn off the repeated per-request recheck while keeping the first
        // check.
        if (!ModuleApi.get(RemoteConfigApi.class).isFlowControl("checkUseTmDomainPerRequest", true)) {
            return;
        }
        checkUseTmDomain();
    }

    public void updateDomainApiFromKV() {
        try {
            String cacheDomainKV = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel("tms_flutter")).getString("kvKeyTmMaihuoDomainConfig", "");
            Logger.debugFormat(TAG, "updateDomainApiFromKV cacheDomainKV=%s", cacheDomainKV);
            // Non-empty JSON means tm domains were saved; an empty value falls back to the stored
            // flag.
            if (StringUtil.isNotEmpty(cacheDomainKV)) {
                // 将 tm 域名设置到域名中心
                TmDomainConfig domainConfig = JsonUtils.fromJson(cacheDomainKV, TmDomainConfig.class);
                Map<String, String> configMap = TmDomainConfig.getDomainMapFromConfig(domainConfig);
                // An empty or null map leaves the domain center unchanged rather than clearing it.
                if (configMap != null && !configMap.isEmpty()) {
                    ModuleApi.get(DomainApi.class).setDomains(configMap);
                    Logger.debugFormat(TAG, "updateDomainApiFromKV setDomains ok", cacheDomainKV);
                }
            } else {
                boolean localUseTmDomain = ModuleApi.get(KvStoreProvider.class).custom(new TmsChannel("tms_flutter")).getBoolean("kvUseTmDomain", true);
                // The flag defaults to true, so the original domains are set only when false was
                // explicitly stored.
                if (!localUseTmDomain) {
                    ModuleApi.get(DomainApi.class).setDomains(ORIGINAL_DOMAINS);
                }
            }
        } catch (Exception e) {
            // Parse or store failures are logged and swallowed, leaving the current domains in
            // place.
            Logger.e(TAG, "updateDomainApiFromKV exception", e);
        }
    }

    /**
     * 是否进行过 Tm 域名检测
     */
    public boolean isTmDomainChecked() {
        // Read without locking; the field is volatile, so a value set on another thread is visible
        // here.
        return hadCheckTmDomain;
    }
}
