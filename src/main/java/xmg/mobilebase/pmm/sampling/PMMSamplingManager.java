/*
 * Decides whether a metric item of a given type and id is sampled, and returns that decision
 * together with a factor for scaling what is reported. Two configurations come from remote config,
 * a native one and an H5 one chosen by isJsX, and each is parsed again when its key changes.
 * isPMMInSampling first checks the forced-off switch, then the results cached for cold-start-only
 * items, and only then runs sampling. sampling applies the global, custom and per-item rates, each
 * out of 10000, in that order. Cold-start results are computed only during the first parse in the
 * constructor, so later config updates never refresh them.
 */
package xmg.mobilebase.pmm.sampling;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.exp.ExpConfigManager;

import config.remote.ConfigListener;
import config.remote.ConfigManager;

import log.Logger;

import xmg.mobilebase.pmm.PMMReporter;
import xmg.mobilebase.putils.JsonUtils;
import xmg.mobilebase.putils.MapUtils;

public class PMMSamplingManager {
    private static class InstanceHolder {
        static final PMMSamplingManager INSTANCE = new PMMSamplingManager();
    }

    /**
     * The holder class creates the single instance on first use, and the static field only caches
     * that reference.
     */
    public static PMMSamplingManager getInstance() {
        if (instance == null) {
            instance = InstanceHolder.INSTANCE;
        }
        return instance;
    }


    /**
     * 配置中采样信息
     */
    private PMMSamplingConfig samplingConfig;

    /**
     * This is null until the H5 key parses into an object; while it is null, every isJsX item wins
     * with factor 1.
     */
    private PMMSamplingConfig h5SamplingConfig;

    /**
     * 是否关闭采样
     */
    private boolean closeSampling;

    /**
     * 静态引用
     */
    private static PMMSamplingManager instance;

    /**
     * 仅冷启动实例列表
     */
    private final Map<String, Pair<Boolean, Integer>> coldStartResults = new ConcurrentHashMap<>();

    /**
     * 私有构造方法，防止外面构造
     */
    private PMMSamplingManager() {
        // Runs inside the constructor, so the first getInstance call reads both configs,
        // subscribes the listeners and computes the cold-start results.
        init();
    }


    /**
     * Returns null for an unknown type or a missing config, and sampling treats null as an
     * automatic win with factor 1. Types 300, 301 and 302 share the static config.
     */
    private PMMModelConfig getModelConfig(String itemType, boolean isJsX) {
        PMMSamplingConfig config = isJsX ? h5SamplingConfig : samplingConfig;
        if (config == null) {
            return null;
        }
        PMMModelConfig modelConfig;
        switch (itemType) {
            case PMMSamplingManager.ITEM_TYPE_API:
                modelConfig = config.getApiConfig();
                break;
            case PMMSamplingManager.ITEM_TYPE_APP_PAGE:
                modelConfig = config.getAppPageConfig();
                break;
            case PMMSamplingManager.ITEM_TYPE_WEB_PAGE:
                modelConfig = config.getWebPageConfig();
                break;
            case PMMSamplingManager.ITEM_TYPE_STATIC:
            case PMMSamplingManager.ITEM_TYPE_STATIC_NORMAL:
            case PMMSamplingManager.ITEM_TYPE_STATIC_LIGHTWEIGHT:
                modelConfig = config.getStaticConfig();
                break;
            case PMMSamplingManager.ITEM_TYPE_DEFINED:
                modelConfig = config.getDefinedConfig();
                break;
            case PMMSamplingManager.ITEM_TYPE_API_ERROR:
                modelConfig = config.getApiErrorConfig();
                break;
            case PMMSamplingManager.ITEM_TYPE_RESOURCE_ERROR:
                modelConfig = config.getResourceErrorConfig();
                break;
            case PMMSamplingManager.ITEM_TYPE_CUSTOM_ERROR:
                modelConfig = config.getCustomErrorConfig();
                break;
            case PMMSamplingManager.ITEM_TYPE_FRONT_LOG:
                modelConfig = config.getFrontLogConfig();
                break;
            default:
                modelConfig = null;
        }
        return modelConfig;
    }

    /**
     * Returns the hit flag and the product of the factors of the steps passed. Each factor is
     * 10000 divided by that step's rate and rounded, and a step whose rate is 0 loses at once so
     * that nothing is divided by zero.
     */
    private Pair<Boolean, Integer> sampling(String itemType, String itemId, int itemSamplingRate, boolean isJsX) {
        PMMModelConfig modelConfig = getModelConfig(itemType, isJsX);

        int m = 1;    // 最终沉降因子

        // 如果未配置则直接win
        if (modelConfig == null) return new Pair<>(true, m);

        int globalSamplingFactor = 1;
        // 1，获取全局采样因子并采样（若 isIgnoreGlobalSampling = true 则忽略全局采样）
        if (!modelConfig.isIgnoreGlobalSampling(itemId)) {
            int globalSamplingRate = modelConfig.getGlobalSamplingRate();
            if (globalSamplingRate == 0) {   // 特殊：若 globalSamplingRate = 0 则直接 输 (为了沉降因子计算不除0)
                return new Pair<>(false, 0);
            }
            // For example, a rate of 2500 gives 4, and 3000 gives 3.33, which rounds to 3.
            globalSamplingFactor = Math.round(10000f / globalSamplingRate);
            if (!SamplingUtil.isGlobalHit(globalSamplingRate)) {  // 采样且未命中
                // A global miss still returns the global factor, whereas a custom miss returns 0.
                return new Pair<>(false, globalSamplingFactor);
            }
            m *= globalSamplingFactor;
        }

        // 2，获取自定义采样因子并采样（仅用于 ITEM_TYPE_DEFINED）
        if (ITEM_TYPE_DEFINED.equals(itemType) && itemSamplingRate >= 0 && itemSamplingRate <= SAMPLING_RATE_BASE) {
            // Only defined items (400) with a custom rate from 0 to 10000 enter this step; a rate
            // outside that range skips it.
            if (itemSamplingRate == 0) {  // 特殊：若 itemSamplingRate = 0 则直接 输 (为了沉降因子计算不除0)
                return new Pair<>(false, 0);
            }
            if (!SamplingUtil.isCustomHit(itemSamplingRate)) {  // 采样且未命中
                return new Pair<>(false, 0);
            }
            // This is computed only after a hit, because a miss has already returned.
            int customSamplingFactor = Math.round(10000f / itemSamplingRate);
            m *= customSamplingFactor;
        }

        // 3，获取指定项目采样因子并采样
        int itemCloudSamplingRate = modelConfig.getSamplingRate(itemId);
        if (itemCloudSamplingRate == 0) {  // 特殊：若 itemCloudSamplingRate = 0 则直接 输 (为了沉降因子计算不除0)
            // This returns the global factor, or 1 when global sampling was ignored for this item.
            return new Pair<>(false, globalSamplingFactor);
        }
        int itemCloudSamplingFactor;  // 最终沉降因子
        SamplingStrategyParams strategyParams = modelConfig.getSamplingStrategyParams(itemId);
        boolean isWin; // 是否命中
        // strategyParams 为 null 或者 strategyParams.algorithm 不等于 random，都使用一致性hash采样策略
        if (strategyParams == null) {
            // Without strategy params the hash uses the process identity and the day, with no
            // fixed salt.
            isWin = SamplingUtil.isDefaultHit(itemCloudSamplingRate);
        } else if ("random".equals(strategyParams.algorithm)) {
            isWin = SamplingUtil.isRandomHit(itemCloudSamplingRate);
        } else {
            // Any algorithm other than "random" takes its fixed salt, identity type and time
            // bucket from the params.
            isWin = SamplingUtil.isStrategyHit(itemCloudSamplingRate, strategyParams.fixedSalt, strategyParams.identity, strategyParams.variableSalt);
        }
        // The factor is multiplied in whether or not the item won. For example, global 5000
        // (factor 2) and item 1000 (factor 10) give m = 20.
        itemCloudSamplingFactor = Math.round(10000f / itemCloudSamplingRate);
        m *= itemCloudSamplingFactor;
        return new Pair<>(isWin, m);
    }

    /**
     * 获取是否命中采样
     */
    @NonNull
    public Pair<Boolean, Integer> isPMMInSampling(String itemType, String itemId, int itemSamplingRate, boolean isJsX) {
        try {
            // An empty id always loses, with factor 0, before any other check.
            if (TextUtils.isEmpty(itemId)) return new Pair<>(false, 0);
            // 1.如果配置强制关闭采样，返回命中
            if (closeSampling) {
                return new Pair<>(true, 1);
            }
            // 2.对冷启数据进行采样
            String coldStartKey = buildKey(itemType, itemId);
            // Only ids cached by cacheColdStart have an entry here, keyed as type#id. Such an id
            // keeps its startup result and never reaches sampling.
            Pair<Boolean, Integer> result = coldStartResults.get(coldStartKey);
            if (result != null) {
                return result;
            }
            // 3.对正常数据进行采样
            return sampling(itemType, itemId, itemSamplingRate, isJsX);
        } catch (Exception e) {
            Logger.errorFormat(TAG, "isPMMInSampling throw e, type: %s, id: %s", itemType, itemId);
            // Any exception is logged with the type and id, and the item counts as a hit with
            // factor 1.
            return new Pair<>(true, 1);
        }
    }

    /**
     * 初始化
     */
    private void init() {
        // Only this parse passes "init", so only this one fills the cold-start cache.
        parseSamplingConfig(ConfigManager.getInstance().getConfiguration(KEY_SAMPLING_CONFIG, ""), "init");
        ConfigManager.getInstance().subscribe(KEY_SAMPLING_CONFIG, new ConfigListener() {
            @Override
            public void onConfigChanged(@Nullable String key, @Nullable String oldValue, @Nullable String newValue) {
                if (KEY_SAMPLING_CONFIG.equals(key)) {
                    // The listener parses again without "init", so the cold-start results stay as
                    // computed at startup.
                    parseSamplingConfig(ConfigManager.getInstance().getConfiguration(KEY_SAMPLING_CONFIG, ""), "onConfigChanged");
                }
            }
        });

        parseH5Config();
        ConfigManager.getInstance().subscribe(KEY_SAMPLING_CONFIG_H5, new ConfigListener() {
            @Override
            public void onConfigChanged(@Nullable String key, @Nullable String oldValue, @Nullable String newValue) {
                if (KEY_SAMPLING_CONFIG_H5.equals(key)) {
                    // An H5 change replaces the H5 config, even with null, and cold-start results
                    // are never computed for H5.
                    parseH5Config();
                }
            }
        });

        // Sampling is switched off when reporting is allowed, or when the AB flag is on.
        closeSampling = PMMReporter.getInstance().isAllowedReport();
        if (closeSampling || ExpConfigManager.getExpProvider().isFlowControl("ab_pmm_ignore_sampling_1680", false)) {
            closeSampling = true;
        }
        Logger.infoFormat(TAG, "init, isCloseSampling: %b", closeSampling);
    }

    /**
     * 解析冷启动配置
     */
    private void parseColdStartOnlyConfig() {
        // Only these four types are cached; items of other types always go through normal
        // sampling.
        cacheColdStart(PMMSamplingManager.ITEM_TYPE_API);
        cacheColdStart(PMMSamplingManager.ITEM_TYPE_APP_PAGE);
        cacheColdStart(PMMSamplingManager.ITEM_TYPE_WEB_PAGE);
        cacheColdStart(PMMSamplingManager.ITEM_TYPE_DEFINED);
        Logger.info(TAG, "parseColdStartOnlyConfig: " + coldStartResults);
    }

    private void cacheColdStart(String itemType) {
        PMMModelConfig modelConfig = getModelConfig(itemType, false);
        if (modelConfig == null) {
            return;
        }
        List<String> coldStartOnlyList = modelConfig.getColdStartOnlyList();
        if (MapUtils.isEmpty(coldStartOnlyList)) {
            return;
        }
        for (String itemId : coldStartOnlyList) {
            // The rate of 10000 passes the custom step for defined items every time, because the
            // hash value is at most 9999, and adds a factor of 1.
            Pair<Boolean, Integer> result = sampling(itemType, itemId, 10000, false);
            String key = buildKey(itemType, itemId);
            coldStartResults.put(key, result);
        }
    }

    /**
     * For example, type "100" and id "a" give "100#a".
     */
    private String buildKey(String type, String id) {
        return type + "#" + id;
    }


    /**
     * 解析配置数据
     */
    private void parseSamplingConfig(String samplingConfigStr, String opportunity) {
        try {
            Logger.infoFormat(TAG, "parsePMMSamplingConfig, samplingConfigStr: %s, opportunity: %s", samplingConfigStr, opportunity);
            PMMSamplingConfig newSamplingConfig = JsonUtils.fromJson(samplingConfigStr, PMMSamplingConfig.class);
            // A null parse result keeps the previous native config instead of clearing it.
            if (newSamplingConfig == null) return;
            samplingConfig = newSamplingConfig;
            if ("init".equals(opportunity)) {
                parseColdStartOnlyConfig();
            }
        } catch (Throwable e) {
            Logger.error(TAG, "parsePMMSamplingConfig throw " + e);
        }
    }

    private void parseH5Config() {
        String configJson = ConfigManager.getInstance().getConfiguration(KEY_SAMPLING_CONFIG_H5, "");
        // This is assigned without a null check, unlike the native config, so an unreadable update
        // clears the H5 config.
        h5SamplingConfig = JsonUtils.fromJson(configJson, PMMSamplingConfig.class);
    }

    static final String KEY_SAMPLING_CONFIG = "pmm.pmm-metric-sampling";
    static final String KEY_SAMPLING_CONFIG_H5 = "pmm.pmm-metric-sampling-h5";

    private static final String TAG = "PMM.PMMSamplingManager";

    // item 数据类型
    static final String ITEM_TYPE_API = "100";
    static final String ITEM_TYPE_APP_PAGE = "200";
    static final String ITEM_TYPE_WEB_PAGE = "201";
    static final String ITEM_TYPE_STATIC = "300";
    static final String ITEM_TYPE_DEFINED = "400";
    static final String ITEM_TYPE_API_ERROR = "500";
    static final String ITEM_TYPE_RESOURCE_ERROR = "501";
    static final String ITEM_TYPE_CUSTOM_ERROR = "502";
    static final String ITEM_TYPE_FRONT_LOG = "600";
    static final String ITEM_TYPE_STATIC_NORMAL = "301";
    static final String ITEM_TYPE_STATIC_LIGHTWEIGHT = "302";

    /**
     * Rates are in ten-thousandths, so 10000 means every item is kept.
     */
    static final int SAMPLING_RATE_BASE = 10000;     // 采样率基础
}
