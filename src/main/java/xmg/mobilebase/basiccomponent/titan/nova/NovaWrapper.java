/*
 * Static facade between Java callers and the native Nova logic in TitanLogic, which needs a loaded
 * native library and a one-time Init. Setters called before the library is loaded keep their
 * values in static fields, and Init replays them through supplementaryLogic and the stored GSLB
 * and HTTP DNS configs. Query methods take a forceInit flag that runs Init on demand through
 * forceInitLogic. If that fails they still call native code, and they stamp a non-null result's
 * gslbcache with -3. Init needs a delegate registered beforehand with setINovaDelegate or
 * setNovaDefalultDelegate.
 */
package xmg.mobilebase.basiccomponent.titan.nova;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import log.Logger;

import java.util.Arrays;
import java.util.List;

import xmg.mobilebase.basiccomponent.titan.Titan;
import xmg.mobilebase.basiccomponent.titan.connectivity.ConnectionReceiver;
import xmg.mobilebase.basiccomponent.titan.internal.TitanSoManager;
import xmg.mobilebase.basiccomponent.titan.jni.DataStructure.StBannerConfig;
import xmg.mobilebase.basiccomponent.titan.jni.DataStructure.StGslbConfig;
import xmg.mobilebase.basiccomponent.titan.jni.DataStructure.StHostByNameFromNovaResult;
import xmg.mobilebase.basiccomponent.titan.jni.DataStructure.StHostRedirectInfo;
import xmg.mobilebase.basiccomponent.titan.jni.DataStructure.StGaltaVelResult;
import xmg.mobilebase.basiccomponent.titan.jni.DataStructure.StHttpDnsConfig;
import xmg.mobilebase.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import xmg.mobilebase.basiccomponent.titan.jni.DataStructure.StShardInfo;
import xmg.mobilebase.basiccomponent.titan.jni.TitanLogic;
import xmg.mobilebase.basiccomponent.titan.thread.ThreadRegistry;

public class NovaWrapper {


    /**
     * Type codes for SetHostFilter. While the library is not loaded, any type other than
     * FILTER_FROM_GSLB is filed under the HTTP DNS slots.
     */
    public static final int FILTER_FROM_GSLB = 1;
    public static final int FILTER_FROM_HTTPDNS = 2;

    private static final String TAG = "NovaWrapper";
    /**
     * Volatile so the unlocked check at the top of Init sees a true written by another thread. It
     * is set only at the end of a full Init under initLock.
     */
    private static volatile boolean hasInitNovaWrapper = false;
    private static final Object initLock = new Object();

    @Nullable
    private static INovaDelegate novaDelegate;

    private static INovaDelegate novadefaultdelegate;
    private static NovaWrapper sInstance;

    /**
     * Last foreground flag received before the library loaded; -1 means nothing was recorded, so
     * supplementaryLogic skips it.
     */
    private static  int foreGroundRecord = -1;
    /**
     * These fields buffer values from calls made before the library loaded, and supplementaryLogic
     * replays them during Init. The regex slots start empty, and a pair is replayed only when at
     * least one of its two strings is non-empty.
     */
    private static  StShardInfo defaultShardInfo;
    private static  StShardInfo[] shardInfoArray;
    private static  String whiteRegex = "";
    private static  String blackRegex = "";
    private static  String whiteRegexHttpDns = "";
    private static  String blackRegexHttpDns = "";
    /**
     * Last GSLB and HTTP DNS configs. Every set call stores them, even when it also forwards them
     * at once, so Init can send them again after native setup.
     */
    private static  StGslbConfig stGslbConfig;
    private static  StHttpDnsConfig stHttpDnsConfig;

    private static final Object reflectLock = new Object();
    private static boolean hasReflect;
    /**
     * Only a change to an available network is passed to the native side; loss of connectivity is
     * not reported.
     */
    private static ConnectionReceiver.OnNetworkChangeListener onNetworkChangeListener =
            new ConnectionReceiver.OnNetworkChangeListener() {
                @Override
                public void onNetworkChange(boolean isNetWorkAvailable) {
                    if (isNetWorkAvailable) {
                        TitanLogic.OnNetWorkChangeForNova();
                    }
                }
            };

    private NovaWrapper() {}

    public static boolean Init() {

        if (hasInitNovaWrapper) {
            return true;
        }

        // The library is loaded before taking initLock and outside it. If loading fails, Init
        // returns false and leaves the flag unset, so a later call tries again.
        long st1 = SystemClock.elapsedRealtime();
        if (!TitanSoManager.isSoLoadSucc()) {
            boolean succ = TitanSoManager.loadLibraryFromNova();
            if (!succ) {
                Logger.d(TAG, "loadLibraryForNova fail return");
                return false;
            }
            Logger.infoFormat(TAG, "NovaInit:loadso:%d",
                    SystemClock.elapsedRealtime() - st1);
        }


        // Second check under the lock: two threads can both pass the unlocked check, and only the
        // first to enter runs the native setup. A missing delegate makes Init return false without
        // setting the flag.
        synchronized (initLock) {
            INovaDelegate novaDelegate = getNovaDelegate();
            if (novaDelegate == null) {
                Logger.d(TAG, "must setNovaDelegateImpCls before Init");
                return false;
            }

            if (!hasInitNovaWrapper) {

                long st2 = SystemClock.elapsedRealtime();

                String libNvLog = "libnvlog.so";
                // Native log level is 0 in debug mode and 2 otherwise.
                TitanLogic.RegisterNativeNvLog(libNvLog,  Titan.getAppDelegate().getBizFuncDelegate().isDebugMode() ? 0 : 2 );
                Logger.infoFormat(TAG, "NovaInit:RegisterNativeNvLog:%d",
                        SystemClock.elapsedRealtime() - st2);

                st2 = SystemClock.elapsedRealtime();
                // 注册Nova API使用的 Titan_ab和Titan_config实现类
                TitanLogic.initAndRegisterTitanAbAndConfig();

                Logger.infoFormat(TAG, "NovaInit:initAndRegisterTitanAbAndConfig:%d",
                        SystemClock.elapsedRealtime() - st2);


                st2 = SystemClock.elapsedRealtime();

                // The network listener and TitanLogic.init both take the delegate's application
                // context. TitanLogic.init runs before any buffered state is replayed.
                ConnectionReceiver.getsIntance().
                        registerNetworkListener(novaDelegate.getApplicationContext(), onNetworkChangeListener);
                TitanLogic.init(novaDelegate.getApplicationContext(), ThreadRegistry.attachHandler(0));
                // Each replay goes through the public setter. The setter forwards to TitanLogic
                // only when TitanSoManager.isSoLoadSucc() is true, and otherwise stores the value
                // again.
                supplementaryLogic();
                // The delegate's current default shard is sent after the replay, so the native
                // side receives it after any buffered default shard.
                StShardInfo defaultSInfo = novaDelegate.getCurrentDefaultStShardInfo();
                StNovaSetupConfig setupConfig = novaDelegate.getNovaConfig();
                if (defaultSInfo != null) {
                    OnDefaultShardInfoChange(defaultSInfo);
                } else {
                    Logger.d(TAG, "currentDefaultStShardInfo null");
                }

                if (setupConfig != null) {
                    TitanLogic.Init(setupConfig);
                } else {
                    Logger.d(TAG, "novaConfig null");
                }

                // Re-sends the configs stored by SetGslbConfig and SetHttpDnsConfig, including
                // ones already forwarded before Init.
                if (stGslbConfig != null){
                    SetGslbConfig(stGslbConfig);
                }

                if (stHttpDnsConfig != null) {
                    SetHttpDnsConfig(stHttpDnsConfig);
                }

                hasInitNovaWrapper = true;
                Logger.infoFormat(TAG, "NovaInit Init Suc:%d",
                        SystemClock.elapsedRealtime() - st2);
            }
        }


        return true;
    }


    public static void OnDefaultShardInfoChange (
            @NonNull StShardInfo shardInfo
    ) {
        // Forwarded at once when the library is loaded. Otherwise only the latest shard is kept
        // for supplementaryLogic.
        if (TitanSoManager.isSoLoadSucc()) {
            TitanLogic.OnDefaultShardInfoChange(shardInfo);
        } else {
            defaultShardInfo = shardInfo;
            Logger.infoFormat(TAG, "so not load! OnDefaultShardInfoChange:%s", shardInfo);
        }
    }

    public static void OnForegroundForNova(int isForGround) {
        if (TitanSoManager.isSoLoadSucc()) {
            // Only 1 counts as foreground; any other value, such as 0, is sent as background.
            // Before the library loads, the raw int is kept, and a stored -1 looks the same as
            // nothing recorded.
            TitanLogic.OnForegroundForNova(isForGround == 1);
        } else {
            foreGroundRecord = isForGround;
            Logger.infoFormat(TAG, "so not load! OnForegroundForNova:%s", isForGround);
        }
    }

    public static void RefreshGslb (
            boolean forceInit,
            List < String > hosts,
            @NonNull String cip,
            @NonNull String vip,
            @NonNull String hcip
    ) {

        // The forced-init result is ignored, and the native refresh runs whether or not Init
        // succeeded.
        if (forceInit) forceInitLogic("RefreshGslb");

        TitanLogic.RefreshGslb(hosts, cip, vip, hcip);
    }

    @Nullable
    public static StGaltaVelResult ResolveHostByGslb(
            boolean forceInit,
            @NonNull String host,
            @NonNull String cip,
            @NonNull String vip,
            @NonNull String hcip,
            int needIpv6,
            boolean resursive,
            int subScene,
            boolean nocache
    ) {

        boolean isSuccess = true;
        if (forceInit) {
            isSuccess = forceInitLogic("ResolveHostByGslb");
        }

        StGaltaVelResult resolveResult = TitanLogic.ResolveHostByGslb(host, cip, vip, hcip,
                needIpv6, resursive, subScene, nocache);

        // isSuccess stays true when forceInit is false, so gslbcache is rewritten only when a
        // forced init was requested and failed. Example: with forceInit true and no delegate, Init
        // returns false; the native lookup still runs, and a returned result gets gslbcache -3. A
        // null result comes back as null.
        if (forceInit && !isSuccess && resolveResult != null) {
            resolveResult.gslbcache = -3;
        }

        return resolveResult;
    }

    @Nullable
    public static StHostByNameFromNovaResult GetHostByNameFromNova(
            boolean forceInit,
            String host,
            @NonNull String cip,
            @NonNull String vip,
            @NonNull String hcip,
            boolean needIpv6,
            boolean useGslb,
            int ipStrategyFromLocal,
            int failTrytime,
            boolean firstTryHttpDns,
            int traceRequester,
            int tryCnameTime,
            boolean forceRefresh,
            boolean cmccForCnameOptimization,
            boolean abtestCnameOptimization,
            int dynamicTimeOutFresh,
            int dynamicTimeOutSyn
    ) {

        boolean isSuccess = true;
        if (forceInit) {
            isSuccess = forceInitLogic("StHostByNameFromNovaResult");
        }

        StHostByNameFromNovaResult nameFromNovaResult = TitanLogic.GetHostByNameFromNova(host,
                cip, vip, hcip, needIpv6, useGslb, ipStrategyFromLocal, failTrytime,
                firstTryHttpDns, traceRequester, tryCnameTime, forceRefresh,
                cmccForCnameOptimization, abtestCnameOptimization, dynamicTimeOutFresh, dynamicTimeOutSyn);

        // Same pattern as ResolveHostByGslb: the native call is always made. When the forced init
        // failed, a non-null result also gets gslbcache -3 and a warning is logged.
        if (forceInit && !isSuccess && nameFromNovaResult != null) {
            nameFromNovaResult.gslbcache = -3;
            Logger.warn(TAG, "StHostByNameFromNovaResult forceInitNova fail");
        }

        return nameFromNovaResult;
    }

    public static void BannerUpdateIp(
            boolean forceInit,
            @Nullable String host,
            boolean needBackup
    ) {

        if (forceInit) forceInitLogic("BannerUpdateIp");

        TitanLogic.BannerUpdateIp(host, needBackup);
    }

    @Nullable
    public static StHostRedirectInfo GetGslbRedirectInfo(
            boolean forceInit,
            @NonNull String host,
            @NonNull String cip,
            @NonNull String vip,
            @NonNull String hcip,
            int subScene,
            boolean nocache
    ) {
        // Follows ResolveHostByGslb: after a failed forced init the native result is still
        // returned, with gslbcache set to -3 when the result is non-null.
        boolean isSuccess = true;
        if (forceInit) {
            isSuccess = forceInitLogic("GetGslbRedirectInfo");
        }

        StHostRedirectInfo redirectInfo = TitanLogic.GetGslbRedirectInfo(host, cip, vip,
                hcip, subScene, nocache);


        if (forceInit && !isSuccess && redirectInfo != null) {
            redirectInfo.gslbcache = -3;
        }
        return redirectInfo;
    }

    /**
     * Returns true without any work when Nova is already initialized. Otherwise it runs Init, logs
     * the elapsed time tagged with the caller's name, and returns Init's result.
     */
    private static boolean forceInitLogic(String methodName) {
        if (!NovaWrapper.isHasInitNova()) {
            Logger.warn(TAG, "forceInit Nova");
            long st = SystemClock.elapsedRealtime();
            boolean isSuccess = NovaWrapper.Init();
            Logger.v(TAG, "scene:%s forceInit Nova cost:%d suc:%s",
                    methodName,
                    SystemClock.elapsedRealtime() - st,
                    isSuccess);
            return isSuccess;
        }

        return true;
    }

    public static void SetGslbConfig(@NonNull StGslbConfig stGslbConfig) {

        // Stored before the load check so Init can apply it later, whether or not it is forwarded
        // now.
        NovaWrapper.stGslbConfig = stGslbConfig;

        if (TitanSoManager.isSoLoadSucc()) {
            TitanLogic.SetGslbConfig(stGslbConfig);
        } else {
            Logger.infoFormat(TAG, "so not load SetGslbConfig:%s", stGslbConfig);
        }
    }


    public static void SetGslbIp (
            boolean forceInit,
            String[] gslbIps) {
        if (forceInit) {
            forceInitLogic("SetGslbIp");
        }
        TitanLogic.SetGslbIps(gslbIps);
    }

    public static void SetHostFilter(int type, @Nullable String whiteRegex, @Nullable String blackRegex) {
        if (TitanSoManager.isSoLoadSucc()) {
            TitanLogic.SetHostFilter(type, whiteRegex, blackRegex);
        } else {
            // Buffers by type: FILTER_FROM_GSLB fills the GSLB pair, and every other type fills
            // the HTTP DNS pair. For example, type 2 and type 7 both land in whiteRegexHttpDns and
            // blackRegexHttpDns. A later call of the same kind replaces both strings, null
            // included.
            if (type == FILTER_FROM_GSLB) {
                NovaWrapper.whiteRegex = whiteRegex;
                NovaWrapper.blackRegex = blackRegex;
            } else {
                NovaWrapper.whiteRegexHttpDns = whiteRegex;
                NovaWrapper.blackRegexHttpDns = blackRegex;
            }
            Logger.infoFormat(TAG, "so not load type:%d, whiteRegex:%s ,blackRegex:%s", type, whiteRegex, blackRegex);
        }
    }

    public static void SetHttpDnsConfig(@NonNull StHttpDnsConfig stHttpDnsConfig) {
        NovaWrapper.stHttpDnsConfig = stHttpDnsConfig;
        if (TitanSoManager.isSoLoadSucc()) {
            TitanLogic.SetHttpDnsConfig(stHttpDnsConfig);
        } else {
            Logger.infoFormat(TAG, "so not load SetHttpDnsConfig:%s", stHttpDnsConfig);
        }
    }

    public static void UpdateBannerConfig(
            @NonNull StBannerConfig defaultConfig,
            @NonNull StBannerConfig backupConfig,
            @NonNull StBannerConfig dataChannelConfig
    ){
        if (TitanSoManager.isSoLoadSucc()) {
            TitanLogic.UpdateBannerConfig(defaultConfig, backupConfig, dataChannelConfig);

        } else {
            // Unlike the other setters, this one keeps no banner configs when the library is not
            // loaded. The call is logged and dropped.
            Logger.i(TAG, "UpdateBannerConfig falied so not load");
        }
    }

    public static void UpdateShardInfoList(
            @NonNull StShardInfo[] shardInfoList
    ){
        if (TitanSoManager.isSoLoadSucc()) {
            TitanLogic.UpdateShardInfoList(shardInfoList);
        } else {
            // Only the latest array is kept, and supplementaryLogic sends it during Init.
            shardInfoArray = shardInfoList;
        }
    }



    public static boolean isHasInitNova() {
        return hasInitNovaWrapper;
    }

    @Nullable
    public static INovaDelegate getNovaDelegate() {
        // Tries newNovaDelegateInstance only while no delegate is set, then falls back to the
        // default delegate. A delegate from setINovaDelegate therefore takes priority over the
        // default. Both may be null, and then Init returns false.
        if (novaDelegate == null) {
            novaDelegate = newNovaDelegateInstance();
        }

        if (novaDelegate == null) {
            return novadefaultdelegate;
        }

        return novaDelegate;
    }

    public static void setINovaDelegate(@NonNull INovaDelegate delegate) {
        novaDelegate = delegate;
        Logger.i(TAG, "setINovaConfigProvider");
    }

    public static void setNovaDefalultDelegate(@NonNull INovaDelegate delegate) {
        novadefaultdelegate = delegate;
        Logger.i(TAG, "setNovaDefalultDelegate");
    }

    /**
     * A value is replayed only when something was buffered: a foreground flag other than -1,
     * non-null shard data, or a regex pair with at least one non-empty string. The buffered fields
     * are not cleared, so calling this again sends the same values again.
     */
    public static void supplementaryLogic() {
        if (foreGroundRecord != -1) {
            Logger.infoFormat(TAG, "supplementaryLogic:foreGroundRecord:%d", foreGroundRecord);
            OnForegroundForNova(foreGroundRecord);
        }
        if (defaultShardInfo != null) {
            Logger.infoFormat(TAG, "supplementaryLogic:StShardInfo:%s", defaultShardInfo);
            OnDefaultShardInfoChange(defaultShardInfo);
        }
        if (shardInfoArray != null) {
            Logger.infoFormat(TAG, "supplementaryLogic:shardInfoArray:%s", Arrays.toString(shardInfoArray));
            UpdateShardInfoList(shardInfoArray);
        }
        if (!TextUtils.isEmpty(whiteRegex) || !TextUtils.isEmpty(blackRegex)) {
            Logger.infoFormat(TAG, "supplementaryLogic:type:%d, whiteRegex:%s blackRegex:%s",FILTER_FROM_GSLB,whiteRegex,blackRegex);
            SetHostFilter(FILTER_FROM_GSLB, whiteRegex,blackRegex);
        }
        if (!TextUtils.isEmpty(whiteRegexHttpDns) || !TextUtils.isEmpty(blackRegexHttpDns)) {
            Logger.infoFormat(TAG, "supplementaryLogic:type:%d, whiteRegex:%s blackRegex:%s",FILTER_FROM_HTTPDNS,whiteRegexHttpDns, blackRegexHttpDns);
            SetHostFilter(FILTER_FROM_HTTPDNS, whiteRegexHttpDns,blackRegexHttpDns);
        }

    }

    /**
     * Returns null, so getNovaDelegate falls back to the default delegate unless setINovaDelegate
     * was called.
     */
    @Nullable
    private static INovaDelegate newNovaDelegateInstance() {
        return null;
    }

}
