package com.melvetor.bg.app;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import xmg.mobilebase.arch.foundation.Foundation;

/** Reads the remote "disable_check_app_upgrade_v2" switch; always false for builds with another internal number. */
public class UpgradeCheckGate {
    public static boolean isUpgradeCheckDisabled() {
        if (Foundation.instance().appTools().internalNo() != 1653485075808L) {
            return false;
        }
        // The remote config is only consulted after the build check passes.
        return ModuleApi.get(RemoteConfigApi.class).isFlowControl("disable_check_app_upgrade_v2", true);
    }
}
