/*
 * Keeps persistent boolean flags in the delegate store from ConfigInitializer: one records whether
 * the app is on its first launch, and three record whether the experiment, AB and config modules
 * have had a full update. initStatus runs the first-launch check and then the full-update checks.
 * The static helpers read and write the same store. A missing "is_first_launch" key reads as true,
 * and any other missing flag reads as false.
 */
package app.remoteconfig3;

import android.app.XmgActivityThread;
import android.text.TextUtils;

import app.config8.LocalConfigFile;

import log.Logger;

import remoteconfig.ProcessUtils;

import remoteconfig2.ConfigUtils;

import xmg.mobilebase.arch.config.internal.ConfigDelegate;
import xmg.mobilebase.arch.config.internal.ConfigInitializer;
import xmg.mobilebase.arch.config.internal.ab.ABWorker;
import xmg.mobilebase.arch.config.internal.abexp.ABExpWorker;

public class AppStatusHelper {
    private void setFirstLaunch(ConfigDelegate.ConfigContext ctx) {
        boolean isFirstLaunch;
        
        // 如果不是第一次运行，直接返回
        if (!isFirstLaunch()) {
            // A missing key also reads as true here, so a fresh install always goes on to the
            // process checks below.
            return;
        }

        Logger.i("RemoteConfig.AppStatusHelper", "setFirstLaunch process:" + ProcessUtils.isMainProcess() + "   " + ProcessUtils.getProcessName());
        
        // 检查主进程和Titan进程是否处于运行状态
        boolean isMainProcessRunning = ConfigUtils.isProcessRunning(XmgActivityThread.currentPackageName());
        // The Titan process name is the package name with ":titan" appended.
        boolean isTitanProcessRunning = ConfigUtils.isProcessRunning(XmgActivityThread.currentPackageName() + ":titan");
        
        // 当主进程或Titan进程中有一个已经运行时，不需要初始化其他进程
        if ((ProcessUtils.isMainProcess() && !isTitanProcessRunning) || (ProcessUtils.isTitanProcess() && !isMainProcessRunning)) {
            // 各模块本地均无版本数据时视为首次启动
            isFirstLaunch = ABWorker.getCurrentVersion() == 0
                    && ABExpWorker.getMonicaVersion(ctx) == 0
                    && TextUtils.isEmpty(LocalConfigFile.getInstance().getLocalVersion().cv);
            
            // The value is true only if the AB version and the monica version are both 0 and the
            // local config version is empty. It is written only by the main process while Titan is
            // not running, or by Titan while the main process is not running. In any other case,
            // such as both running, nothing is stored.
            Logger.i("RemoteConfig.AppStatusHelper", "setFirstLaunch isFirstLaunch: " + isFirstLaunch + " process: " + ProcessUtils.getProcessName());
            ConfigInitializer.getDelegateSupplier().putBoolean("is_first_launch", isFirstLaunch);
        }
    }

    /**
     * Each module's flag is re-checked only while it is still false, and it takes its value from
     * whether local data already exists. For example, if "ab_has_full_update" is false and the AB
     * policy has a bottom file, the flag is stored as true and is skipped on later runs.
     */
    private void setUpdateInitStatus(ConfigDelegate.ConfigContext ctx) {
        boolean hasAbExp = AppStatusHelper.hasFlag("exp_has_full_update");
        boolean hasAb = AppStatusHelper.hasFlag("ab_has_full_update");
        boolean hasConfig = AppStatusHelper.hasFlag("config_has_full_update");

        Logger.i("RemoteConfig.AppStatusHelper", "setUpdateInitStatus hasFullUpdateExp: " + hasAbExp +
                " hasFullUpdateAB: " + hasAb +
                " hasFullUpdateConfig: " + hasConfig);


        if (!hasAbExp) {
            boolean hasBottomFile = ctx.getAbExpManager().hasLocalData();
            Logger.i("RemoteConfig.AppStatusHelper", "setUpdateInitStatus hasFullUpdateExp hasBottomFile: " + hasBottomFile);
            AppStatusHelper.putFlag("exp_has_full_update", hasBottomFile);
        }

        if (!hasAb) {
            boolean hasBottomFile = ctx.getAbPolicy().hasBottomFile();
            Logger.i("RemoteConfig.AppStatusHelper", "setUpdateInitStatus hasFullUpdateAB hasBottomFile: " + hasBottomFile);
            AppStatusHelper.putFlag("ab_has_full_update", hasBottomFile);
        }

        if (!hasConfig) {
            boolean hasBottomFile = LocalConfigFile.getInstance().hasLocalConfig();
            Logger.i("RemoteConfig.AppStatusHelper", "setUpdateInitStatus hasFullUpdateConfig hasBottomFile: " + hasBottomFile);
            AppStatusHelper.putFlag("config_has_full_update", hasBottomFile);
        }
    }

    /**
     * Called from the MainTrigger constructor with that trigger as the context. The trigger's AB
     * policy and experiment manager suppliers have been set up by then.
     */
    protected void initStatus(ConfigDelegate.ConfigContext ctx) {
        // 检测是否首次启动app
        setFirstLaunch(ctx);
        // 首次初始化更新状态
        setUpdateInitStatus(ctx);
    }

    public static boolean hasFlag(final String key) {
        return ConfigInitializer.getDelegateSupplier().getBoolean(key, false);
    }

    public static boolean isFirstLaunch() {
        return ConfigInitializer.getDelegateSupplier().getBoolean("is_first_launch", true);
    }

    public static void putFlag(final String key, boolean value) {
        ConfigInitializer.getDelegateSupplier().putBoolean(key, value);
    }
}
