/*
 * Static shortcuts to the app-wide context, the remote flow-control config and the device-feature
 * module. refreshPayToken passes the device feature a callback that calls SafeModeFactory reset
 * with ResetReason.SECURITY_CHECK_FAILED, along with the application context and the tester flag
 * from DebugHelper.
 */
package com.melvetor.bg.utils;

import android.content.Context;

import com.melvetor.bg.devicefeatureapi.DeviceFeatureManager;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.safemode.ResetReason;

import app.config6.AppContext;
import app.debug.DebugHelper;
import app.safemode.SafeModeFactory;

public class StaticUtil {

    public static void refreshPayToken() {
        DeviceFeatureManager.getInstance().getDeviceFeature().refreshPayToken(() -> {
            SafeModeFactory.getInstance().reset(ResetReason.SECURITY_CHECK_FAILED);
        }, getApplication(), DebugHelper.isAppTester());
    }

    public static boolean isBuildConfigDebug() {
        // Always false, whatever the build type.
        return false;
    }

    public static Context getApplication() {
        return AppContext.getContext();
    }

    public static boolean getFlowControl(String key, boolean defaultValue) {
        // The remote config module decides the result. defaultValue is passed through unchanged.
        return ModuleApi.get(RemoteConfigApi.class).isFlowControl(key, defaultValue);
    }

    public static boolean isCheck() {
        return DeviceFeatureManager.getInstance().getDeviceFeature().isSecurityCheck();
    }
}
