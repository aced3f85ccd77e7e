/*
 * Supplies the logging setup for the AppRuntimeInfo contract, mostly by forwarding each getter to
 * an app-wide helper such as the debug flags, remote config, network status, foreground monitor or
 * channel lookup. The process-based names come from the running process: the main process gets the
 * base log name, and any other process gets that name plus the part after the colon. Nothing is
 * cached, so every call reads current values.
 */
package com.melvetor.bg.app.provider;

import android.os.Process;

import app.config6.AppContext;
import com.melvetor.bg.base.util.AppStateMonitor;
import xmg.mobilebase.arch.foundation.Foundation;
import app.debug.DebugFacade;
import app.debug.DebugHelper;
import app.transfer.AppRuntimeInfo;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.network.NetworkApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import remoteconfig.ProcessUtils;

public class TmsLogConfigProvider extends BaseProvider implements AppRuntimeInfo {

    private String getLogProcessName() {
        String processName = ProcessUtils.getProcessName(AppContext.getContext(), Process.myPid());
        // The main process has the same name as the package, so it keeps the plain base name.
        if (processName.equals(AppContext.getContext().getPackageName())) {
            return "pddtms";
        } else {
            // For a process named "<package>:push", split[1] is "push", giving "pddtms_push".
            String[] split = processName.split(":");
            return "pddtms_" + split[1];
        }
    }

    @Override
    public String getConfigValue(String subTag) {
        // "main" maps to the same base name that getLogProcessName gives the main process, so both
        // paths agree.
        if ("main".equals(subTag)) {
            return "pddtms";
        }
        return "pddtms_" + subTag;
    }

    @Override
    public int getPlatformType() {
        return DebugHelper.getLogLevel();
    }

    public boolean isNetworkConnected() {
        return ModuleApi.get(NetworkApi.class).netStatus().isConnected();
    }

    @Override
    public boolean isDebug() {
        return DebugFacade.isDebugEnv();
    }

    public int getUploadLimitCount() {

        // Falls back to 200 when the remote key has no value.
        return ModuleApi.get(RemoteConfigApi.class).getInt("log.upload_limit_counts", 200);
    }

    public String getTagPrefix() {
        return "TMS.";
    }

    @Override
    public boolean isEnabled() {
        // Logging is on in a debug environment, or elsewhere when the logcat flag is set.
        return isDebug() || DebugHelper.isLogcatEnabled();
    }

    @Override
    public String getSessionId() {
        // The result keeps a trailing separator, e.g. bgId "B1" and uid "42" give "B1_42_".
        return getBgId() + "_" + getUid() + "_";
    }

    @Override
    public int getPlatformCode() {
        return getFlavorCode();
    }

    @Override
    public String getBuildType() {
        // Despite the method name, this returns the log directory under the app's private files
        // folder.
        return AppContext.getContext().getFilesDir() + "/pddtms/xlog";
    }

    @Override
    public String getProcessName() {
        return getLogProcessName();
    }

    @Override
    public int getVersionCode() {
        return getVersionCode2();
    }

    @Override
    public String getChannel() {
        return Foundation.instance().appTools().channelV2().get();
    }

    @Override
    public boolean isForeground() {
        return AppStateMonitor.getInstance().isInForeground();
    }
}
