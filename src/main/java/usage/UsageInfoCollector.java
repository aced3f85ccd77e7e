/*
 * Builds two string maps for the cold-start usage report. getBaseInfo reads app version, internal
 * number and channel from CommonInfo, and brand, model and OS release from Build. getExtraInfo
 * reads process name, foreground state and elapsed time from ApmManager, and the session id from
 * CommonInfo. Each call returns a new HashMap.
 */
package usage;

import android.os.Build;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import apm.info.CommonInfo;

import xmg.mobilebase.apm.common.ApmManager;

/**
 * What the cold-start usage report says: the app and device (base) and the running process
 * (extra).
 */
public final class UsageInfoCollector {
    private UsageInfoCollector() {
    }

    @NonNull
    public static Map<String, String> getBaseInfo() {
        Map<String, String> info = new HashMap<>();
        CommonInfo common = CommonInfo.getInstance();
        // String.valueOf turns a null from CommonInfo into the text "null", so no map value is
        // null.
        info.put("appVersion", String.valueOf(common.getAppVersion()));
        info.put("internalNo", String.valueOf(common.getInternalNo()));
        info.put("channel", String.valueOf(common.getChannel()));
        info.put("brand", Build.BRAND);
        info.put("model", Build.MODEL);
        info.put("osVersion", Build.VERSION.RELEASE);
        return info;
    }

    @NonNull
    public static Map<String, String> getExtraInfo() {
        Map<String, String> info = new HashMap<>();
        ApmManager apm = ApmManager.getInstance();
        info.put("processName", String.valueOf(apm.getProcessName()));
        info.put("isForeground", String.valueOf(apm.isForeground()));
        info.put("elapsedMillis", String.valueOf(apm.getElapsedMillis()));
        info.put("sessionId", String.valueOf(CommonInfo.getInstance().getSessionId()));
        return info;
    }
}
