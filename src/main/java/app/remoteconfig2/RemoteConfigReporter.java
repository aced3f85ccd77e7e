/*
 * Samples remote config reads and sends them as stats in one of three modes: main, AB and debug.
 * Each mode is a singleton with its own sample rate and stats id. A read must first pass a random
 * draw. A background task then builds the tag, version and length maps and hands them to the
 * config provider. In reportGetValue, a further config or experiment report follows. Sample rates
 * are read from the switches once, when the class is initialized.
 */
package app.remoteconfig2;

import app.config5.ConfigSource;

import log.Logger;

import remoteconfig.MapBuilder;
import remoteconfig.ReportUtils;

import remoteconfig2.RemoteConfigSwitches;

import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class RemoteConfigReporter {

    private static final int MODE_MAIN = 0;
    private static final int MODE_AB = 1;
    private static final int MODE_DEBUG = 2;

    private static final RemoteConfigReporter mainInstance = new RemoteConfigReporter(
            MODE_MAIN, new Random(), RemoteConfigSwitches.getReportConfigFrequency(), 70109);

    private static final RemoteConfigReporter grayInstance = new RemoteConfigReporter(
            MODE_AB, new Random(), RemoteConfigSwitches.getReportAbFrequency(), 70108);

    private static final RemoteConfigReporter debugInstance = new RemoteConfigReporter(
            MODE_DEBUG, new Random(), RemoteConfigSwitches.getReportExpFrequency(), 70110);

    private final int mode;
    private final Random random;
    /**
     * Counts reports per 10000 reads: 0 drops every read, and 10000 or more keeps all of them.
     */
    private final int sampleRate;
    private final long configId;

    private RemoteConfigReporter(int mode, Random random, int sampleRate, long configId) {
        this.mode = mode;
        this.random = random;
        this.sampleRate = sampleRate;
        this.configId = configId;
    }

    private Map<String, String> buildVersionMap() {
        Map<String, String> strMap = new HashMap<>();
        // The version field depends on the mode: the last update time for AB, the cache time for
        // debug, and for main the uid plus a separate deployVersion.
        if (mode == MODE_AB) {
            strMap.put("version", "" + RemoteConfig.getInstance().getLastUpdateTime());
        } else if (mode == MODE_DEBUG) {
            strMap.put("version", "" + RemoteConfig.getInstance().getCacheTime());
        } else {
            String xcVersion = RemoteConfig.getInstance().getUid();
            String yzVersion = RemoteConfig.getInstance().getVersion();
            strMap.put("version", xcVersion);
            strMap.put("deployVersion", yzVersion);
        }
        return strMap;
    }

    public void reportGetValue(final String key, final String value, final boolean isDefault, final boolean isBuildin) {
        // nextInt(10000) yields 0 to 9999, so with sampleRate 25 about 25 of every 10000 calls, or
        // 0.25%, go on.
        if (random.nextInt(10000) >= sampleRate) {
            return;
        }
        ThreadPool.getInstance().runTask(ThreadBiz.BS, "RemoteConfig#reportGetValue", new Runnable() {
            @Override
            public void run() {
                // Nulls are checked inside the task, after sampling, so a sampled call with a null
                // key or value is dropped silently.
                if (key == null || value == null) {
                    return;
                }
                Map<String, String> strMap = buildVersionMap();
                Map<String, String> tagMap = buildTagMap(key, value, isDefault, isBuildin);
                Map<String, Long> longMap = buildLongMap(value);
                Logger.i("RemoteConfig.ReportGetValue", "reportGetValue strMap: " + strMap + " tagMap: " + tagMap + " longMap: " + longMap);
                ConfigSource configSource = RemoteConfig.getProvider();
                // Without a provider, the maps are only logged and nothing is sent.
                if (configSource == null) {
                    return;
                }

                configSource.reportStats(configId, tagMap, strMap, longMap);
                if (mode == MODE_MAIN) {
                    ReportUtils.reportConfig(key, value);
                } else {
                    // parseBoolean gives true only for the text true, in any letter case, so a
                    // value such as 1 is reported as false.
                    ReportUtils.reportAbExp(value, key, Boolean.parseBoolean(value), mode == MODE_AB);
                }
            }
        });
    }

    public void reportMergePreset(final String key, final String value, final boolean isDefault, final boolean isBuildin, final String presetCvv, final String deployVersion) {
        if (random.nextInt(10000) >= sampleRate) {
            return;
        }
        // Runs after a 10 second delay and sends only the stats, with the preset cvv and deploy
        // version in place of the version map.
        ThreadPool.getInstance().scheduleTask(ThreadBiz.BS, "RemoteConfig#reportMergePreset", new Runnable() {
            @Override
            public void run() {
                if (key == null || value == null) {
                    return;
                }
                Map<String, String> tagMap = buildTagMap(key, value, isDefault, isBuildin);
                Map<String, String> strMap = new HashMap<>();
                strMap.put("presetCvv", presetCvv);
                strMap.put("deployVersion", deployVersion);
                Map<String, Long> longMap = buildLongMap(value);
                Logger.i("RemoteConfig.ReportGetValue", "reportMergePreset strMap: " + strMap + " tagMap: " + tagMap + " longMap: " + longMap);
                ConfigSource configSource = RemoteConfig.getProvider();
                if (configSource == null) {
                    return;
                }

                configSource.reportStats(configId, tagMap, strMap, longMap);
            }
        }, 10, TimeUnit.SECONDS);
    }

    private Map<String, Long> buildLongMap(String value) {
        // The long map carries only the length of the value in characters, for example 5 for the
        // text hello.
        return MapBuilder.of("valueLength", (long) value.length()).getMap();
    }

    private Map<String, String> buildTagMap(final String key, final String value, final boolean isDefault, final boolean isBuildin) {
        Map<String, String> map = MapBuilder.of("keyName", key).getMap();
        // Only AB mode puts the raw value in the tags; the other modes send just the key.
        if (mode == MODE_AB) {
            map.put("value", value);
        }
        // isDefault wins over isBuildin: both true gives default, and neither gives local.
        if (isDefault) {
            map.put("valueType", "default");
        } else if (isBuildin) {
            map.put("valueType", "buildin");
        } else {
            map.put("valueType", "local");
        }
        return map;
    }

    public static RemoteConfigReporter getGrayInstance() {
        return grayInstance;
    }

    public static RemoteConfigReporter getMainInstance() {
        return mainInstance;
    }

    public static RemoteConfigReporter getDebugInstance() {
        return debugInstance;
    }
}
