/*
 * Bridges Java callers to the native layer reached through TitanLogic, and holds settings made
 * before the native library is loaded. Each setter forwards straight to TitanLogic once
 * TitanSoManager reports a successful load; otherwise it stores its argument in a static field.
 * init loads the library and sets up logging, config, network listening and the native core under
 * a lock. It then replays the stored fields through applyCachedState and pushes the delegate's
 * shard info and setup config. The delegate comes from getDelegate, which prefers an instance
 * built by reflection over the one passed to setDefaultDelegate.
 */
package nova.bridge;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

import log.Logger;
import xmg.mobilebase.basiccomponent.titan.connectivity.ConnectionReceiver;
import xmg.mobilebase.basiccomponent.titan.internal.TitanSoManager;
import xmg.mobilebase.basiccomponent.titan.jni.DataStructure.StGslbConfig;
import xmg.mobilebase.basiccomponent.titan.jni.DataStructure.StHttpDnsConfig;
import xmg.mobilebase.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import xmg.mobilebase.basiccomponent.titan.jni.DataStructure.StShardInfo;
import xmg.mobilebase.basiccomponent.titan.jni.TitanLogic;
import xmg.mobilebase.basiccomponent.titan.thread.ThreadRegistry;
import xmg.mobilebase.basiccomponent.titan.util.TitanUtil;

public class NovaWrapper {
    /**
     * -1 means no foreground state was recorded before the library loaded; updateForeground treats
     * 1 as foreground and any other value as background.
     */
    private static int foregroundState = -1;

    // State cached until the native library is loaded
    private static StShardInfo defaultShardInfo = null;
    private static StShardInfo[] shardInfoArray = null;
    /**
     * applyCachedState counts empty and null regexes alike as unset when it decides whether to
     * replay a host filter.
     */
    private static String type1WhiteRegex = "";
    private static String type2WhiteRegex = "";
    private static String type1BlackRegex = "";
    private static String type2BlackRegex = "";

    /**
     * Unlike the other cached fields, the GSLB and HTTP DNS configs are stored on every set,
     * whether or not the library is loaded, and init sends them again after the native core
     * starts.
     */
    private static StGslbConfig gslbConfig = null;
    private static StHttpDnsConfig httpDnsConfig = null;

    private static Class<? extends NovaDelegate> delegateClass = null;
    private static NovaDelegate delegate = null;
    private static NovaDelegate defaultDelegate;
    /**
     * Volatile so the unlocked check at the top of init sees a finished setup; the lock then lets
     * a single thread run the setup.
     */
    private static volatile boolean novaInited = false;
    private final static Object initLock = new Object();
    private final static Object delegateLock = new Object();

    /**
     * Only a change to an available network is passed to the native side; losing connectivity
     * triggers nothing.
     */
    private static ConnectionReceiver.OnNetworkChangeListener networkChangeListener = new ConnectionReceiver.OnNetworkChangeListener() {
        @Override
        public void onNetworkChange(boolean isAvailable) {
            if (isAvailable) {
                TitanLogic.OnNetWorkChangeForNova();
            }
        }
    };


    /**
     * Returns false when the native library cannot be loaded or no delegate is available, and
     * returns true both after a successful setup and when the setup already ran.
     */
    public static boolean init() {
        if (!novaInited) {
            long start = SystemClock.elapsedRealtime();
            if (!TitanSoManager.isSoLoadSucc()) {
                if (!TitanSoManager.loadLibraryFromNova()) {
                    Logger.d("NovaWrapper", "loadLibraryForNova fail return");
                    return false;
                }
                long l = SystemClock.elapsedRealtime();
                Logger.logFormat("NovaWrapper", "NovaInit:loadso:%d", l - start);
            }

            // The second novaInited check inside the lock stops a thread that waited here from
            // repeating the setup after another thread has finished it.
            synchronized (initLock) {
                NovaDelegate delegate = getDelegate();
                if (delegate == null) {
                    Logger.d("NovaWrapper", "must setNovaDelegateImpCls before Init");
                    return false;
                }
                if (!novaInited) {
                    long t1 = SystemClock.elapsedRealtime();
                    // The native log level is 0 when the host context is a debug build and 2
                    // otherwise.
                    TitanLogic.RegisterNativeXlog("libmarsxlog.so", (TitanUtil.isDebugBuild(delegate.getApplicationContext())
                            ? 0 : 2));
                    Logger.logFormat("NovaWrapper", "NovaInit:RegisterNativeXlog:%d", SystemClock.elapsedRealtime() - t1);
                    long t2 = SystemClock.elapsedRealtime();
                    TitanLogic.initAndRegisterTitanAbAndConfig();
                    Logger.logFormat("NovaWrapper", "NovaInit:initAndRegisterTitanAbAndConfig:%d", SystemClock.elapsedRealtime() - t2);
                    long t3 = SystemClock.elapsedRealtime();
                    ConnectionReceiver.getsIntance().registerNetworkListener(delegate.getApplicationContext(), networkChangeListener);
                    TitanLogic.init(delegate.getApplicationContext(), ThreadRegistry.attachHandler(0));
                    // Runs after TitanLogic.init with the library loaded, so each replayed setter
                    // takes its forwarding branch instead of caching again.
                    applyCachedState();
                    StShardInfo currentDefaultStShardInfo = delegate.getCurrentDefaultStShardInfo();
                    StNovaSetupConfig novaConfig = delegate.getNovaConfig();
                    if (null != currentDefaultStShardInfo) {
                        updateDefaultShardInfo(currentDefaultStShardInfo);
                    } else {
                        Logger.d("NovaWrapper", "currentDefaultStShardInfo is null");
                    }
                    if (null != novaConfig) {
                        TitanLogic.Init(novaConfig);
                    } else {
                        Logger.d("NovaWrapper", "novaConfig is null");
                    }
                    // Re-sending the stored value reassigns the same field and forwards it to the
                    // core that has just started.
                    if (gslbConfig != null) {
                        setGslbConfig(gslbConfig);
                    }
                    if (httpDnsConfig != null) {
                        setHttpDnsConfig(httpDnsConfig);
                    }
                    // Set only after every step above, so isNovaInited and the fast path in init
                    // report true only for a completed setup.
                    novaInited = true;
                    Logger.logFormat("NovaWrapper", "NovaInit Init Suc:%d", SystemClock.elapsedRealtime() - t3);
                    return true;
                }
            }
        }
        return true;
    }

    public static void updateDefaultShardInfo(@NonNull StShardInfo shardInfo) {
        if (TitanSoManager.isSoLoadSucc()) {
            TitanLogic.OnDefaultShardInfoChange(shardInfo);
        } else {
            defaultShardInfo = shardInfo;
            Logger.logFormat("NovaWrapper", "so not load! OnDefaultShardInfoChange:%s", shardInfo);
        }
    }

    public static void updateForeground(int f) {
        if (TitanSoManager.isSoLoadSucc()) {
            TitanLogic.OnForegroundForNova(f == 1);
        } else {
            foregroundState = f;
            Logger.logFormat("NovaWrapper", "so not load! OnForegroundForNova:%s", f);
        }
    }

    public static void setGslbConfig(@NonNull StGslbConfig gslbConfig) {
        NovaWrapper.gslbConfig = gslbConfig;
        if (TitanSoManager.isSoLoadSucc()) {
            TitanLogic.SetGslbConfig(gslbConfig);
        } else {
            Logger.logFormat("NovaWrapper", "so not load SetGslbConfig:%s", gslbConfig);
        }
    }

    public static void setHostFilter(int type,
                                     @Nullable String whiteRegex,
                                     @Nullable String blackRegex) {
        // Type 1 goes to the type1 fields and any other type value is cached in the type2 fields;
        // a later call for the same slot overwrites the earlier pair.
        if (TitanSoManager.isSoLoadSucc()) {
            TitanLogic.SetHostFilter(type, whiteRegex, blackRegex);
        } else {
            if (type == 1) {
                type1WhiteRegex = whiteRegex;
                type1BlackRegex = blackRegex;
            } else {
                type2WhiteRegex = whiteRegex;
                type2BlackRegex = blackRegex;
            }
            Logger.logFormat("NovaWrapper", "so not load type:%d, whiteRegex:%s ,blackRegex:%s", type, whiteRegex, blackRegex);
        }
    }

    public static void setHttpDnsConfig(@NonNull StHttpDnsConfig httpDnsConfig) {
        NovaWrapper.httpDnsConfig = httpDnsConfig;
        if (TitanSoManager.isSoLoadSucc()) {
            TitanLogic.SetHttpDnsConfig(httpDnsConfig);
        } else {
            Logger.logFormat("NovaWrapper", "so not load SetHttpDnsConfig:%s", httpDnsConfig);
        }
    }

    public static void updateShardInfoList(@NonNull StShardInfo[] shardInfoArray) {
        if (TitanSoManager.isSoLoadSucc()) {
            TitanLogic.UpdateShardInfoList(shardInfoArray);
        } else {
            NovaWrapper.shardInfoArray = shardInfoArray;
        }
    }

    @Nullable
    public static NovaDelegate getDelegate() {
        // Reads the field once into a local so the null check and the returned value agree. With
        // no instance yet, one is built from delegateClass; if that yields null, the field stays
        // null, the next call tries again, and defaultDelegate is returned in the meantime.
        NovaDelegate novaDelegate = delegate;
        if (novaDelegate == null) {
            novaDelegate = delegate = createDelegate();
        }
        return novaDelegate == null ? defaultDelegate : novaDelegate;
    }

    @Nullable
    private static NovaDelegate createDelegate() {
        // Builds the instance through the class's no-argument constructor; any Throwable is logged
        // by its message and becomes null.
        if (null != delegateClass) {
            try {
                return delegateClass.newInstance();
            } catch (Throwable e) {
                Logger.logFormat("NovaWrapper", "newInstance :%s", e.getMessage());
            }
        }
        return null;
    }

    public static void setDefaultDelegate(@NonNull NovaDelegate delegate) {
        defaultDelegate = delegate;
        Logger.i("NovaWrapper", "setNovaDefalultDelegate");
    }

    /**
     * Replays the values cached before the library loaded. The cached fields are not cleared
     * afterwards, so a second call sends them again.
     */
    public static void applyCachedState() {
        if (foregroundState != -1) {
            Logger.logFormat("NovaWrapper", "supplementaryLogic:foreGroundRecord:%d", foregroundState);
            updateForeground(foregroundState);
        }
        if (defaultShardInfo != null) {
            Logger.logFormat("NovaWrapper", "supplementaryLogic:StShardInfo:%s", defaultShardInfo);
            updateDefaultShardInfo(defaultShardInfo);
        }
        if (shardInfoArray != null) {
            Logger.logFormat("NovaWrapper", "supplementaryLogic:shardInfoArray:%s", Arrays.toString(shardInfoArray));
            updateShardInfoList(shardInfoArray);
        }
        if (!TextUtils.isEmpty(type1WhiteRegex) || !TextUtils.isEmpty(type1BlackRegex)) {
            Logger.logFormat("NovaWrapper", "supplementaryLogic:type:1, whiteRegex:%s blackRegex:%s", type1WhiteRegex, type1BlackRegex);
            setHostFilter(1, type1WhiteRegex, type1BlackRegex);
        }
        if (!TextUtils.isEmpty(type2WhiteRegex) || !TextUtils.isEmpty(type2BlackRegex)) {
            Logger.logFormat("NovaWrapper", "supplementaryLogic:type:2, whiteRegex:%s blackRegex:%s", type2WhiteRegex, type2BlackRegex);
            setHostFilter(2, type2WhiteRegex, type2BlackRegex);
        }
    }

    public static boolean isNovaInited() {
        return novaInited;
    }
}
