/*
 * Maps an AB key to a supplier of its preset boolean value, taken from the tables in PresetAbMap.
 * The constructor only wraps two suppliers with Functions.cache. One picks the production or test
 * AB map by environment and, when that map has entries, also replaces the static uid and mall-id
 * key sets; the other reads the matching version number. apply reads the map through the first
 * supplier, so the key sets are filled by the same call that loads the map. It returns null for
 * unknown keys, and for uid-bound keys while no user id is set.
 */
package xmg.mobilebase.arch.config.internal.ab;

import android.app.Application;
import android.os.Looper;
import android.text.TextUtils;

import remoteconfig.ReportUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import app.config5.ConfigErrorReporter;

import log.Logger;

import xmg.mobilebase.apt.ab.PresetAbMap;
import xmg.mobilebase.arch.config.RemoteConfig;
import xmg.mobilebase.arch.config.base.exception.ErrorCode;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.function.Function;
import xmg.mobilebase.arch.foundation.function.Supplier;
import xmg.mobilebase.arch.foundation.util.Functions;

/**
 * 支持内置AB
 */
public class PresetAbFunction implements Function<String, Supplier<Boolean>> {
    private static final String TAG = "RemoteConfig.PresetABFunction";

    private Supplier<Map<String, Boolean>> abMapSupplier;

    private Supplier<Long> versionSupplier;

    private static Supplier<Boolean> alwaysTrue;

    /**
     * 该类型下的实验值，为boolean, 但该实验依赖于uid类型
     */
    private static Set<String> uidAbKeys = new HashSet<>();

    /**
     * Starts empty and is replaced by a set from PresetAbMap only when the loaded AB map has
     * entries; like uidAbKeys it is static and shared by every instance.
     */
    private static Set<String> mallIdAbKeys = new HashSet<>();

    /**
     * Counts apply calls so that only the first eleven reads, counts 0 through 10, are logged.
     */
    private final AtomicInteger callCount = new AtomicInteger(0);

    public PresetAbFunction(Application application) {
        abMapSupplier = Functions.cache(new Supplier<Map<String, Boolean>>() {
            @Override
            public Map<String, Boolean> get() {
                alwaysTrue = new Supplier<Boolean>() {
                    @Override
                    public Boolean get() {
                        return true;
                    }
                };

                long startTime = System.currentTimeMillis();
                try {
                    boolean prod = Foundation.instance().environment().isProd();
                    Map<String, Boolean> abMap = prod ? PresetAbMap.getAbMap() : PresetAbMap.getTestAbMap();
                    // An empty map leaves uidAbKeys and mallIdAbKeys as they were and falls
                    // through to the empty-map return, the same result as a failure.
                    if (!abMap.isEmpty()) {

                        // The uid key set follows the same environment choice as the map.
                        if (!prod) {
                            uidAbKeys = PresetAbMap.getTestUidAbKeys();
                            mallIdAbKeys = PresetAbMap.getMallIdAbKeys();
                        } else {
                            uidAbKeys = PresetAbMap.getUidAbKeys();
                            mallIdAbKeys = PresetAbMap.getTestMallIdAbKeys();
                        }

                        long costTime = System.currentTimeMillis() - startTime;
                        Logger.i(TAG, "preset ab get from map: " + costTime + " size: " + abMap.size() + " uidTypeSet size: " + uidAbKeys.size());
                        ReportUtils.reportCostTime("ab-buildin-new", costTime);
                        return abMap;
                    }
                } catch (Throwable throwable) {
                    Logger.e(TAG, "PresetABFunction supplier exception ", throwable);
                    ConfigErrorReporter.reportSimple(ErrorCode.PresetParseError.code, "PresetABFunction parse failed " + throwable.getMessage());
                }
                return Collections.emptyMap();
            }
        });

        versionSupplier = Functions.cache(new Supplier<Long>() {
            @Override
            public Long get() {
                long startTime = System.currentTimeMillis();
                // Production reads the online version and any other environment reads the test
                // version; the time taken is logged and reported under its own metric name.
                long ver = Foundation.instance().environment().isProd() ? PresetAbMap.getOnlineVersion() : PresetAbMap.getTestVersion();
                long costTime = System.currentTimeMillis() - startTime;
                Logger.i(TAG, "PresetABVer cost time: " + costTime);
                ReportUtils.reportCostTime("ab-ver-parse", costTime);
                return ver;
            }
        });
    }

    @Override
    public Supplier<Boolean> apply(String key) {
        // getAndIncrement returns the prior value, so the calls that see counts 0 to 10 log the
        // key and whether they run on the main thread, and the twelfth call onward logs nothing.
        int count = callCount.getAndIncrement();
        if (count <= 10) {
            Logger.infoFormat(TAG, "Read ab: %s. isMainThread: %s", key, Looper.getMainLooper() == Looper.myLooper());
        }
        // Reading the map first also runs the loader, which fills uidAbKeys before the uid check
        // below uses it.
        Boolean val = abMapSupplier.get().get(key);

        // 对于uid相关的实验值,当uid为空时，返回null
        if(uidAbKeys.contains(key) && TextUtils.isEmpty(RemoteConfig.getProvider().getUserId())) {
            return null;
        }

        // Null tells the caller the key has no preset value; a present value is wrapped with
        // Functions.just.
        if (val != null) {
            return Functions.just(val);
        } else {
            return null;
        }
    }

    public Supplier<Long> getVersionSupplier() {
        return versionSupplier;
    }

    /**
     * Returns the static set shared by all instances, which stays empty until an AB map with
     * entries has been loaded.
     */
    public Set<String> getUidAbKeys() {
        return uidAbKeys;
    }

    public Map<String, Boolean> getAbMap() {
        return abMapSupplier.get();
    }
}
