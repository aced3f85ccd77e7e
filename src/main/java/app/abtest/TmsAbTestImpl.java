/*
 * Supplies the experiment service with two clients: a remote one built fresh on each getExpClient
 * call, and a local one taken from a new ExpServiceImpl. The remote client reads experiment values
 * as raw strings from the RemoteConfig singleton. It answers flow-control checks through the
 * module registry's RemoteConfigApi and falls back to the caller's default when that lookup fails.
 * The other flow-control variants answer false, and the async fetch and listener methods do
 * nothing.
 */
package app.abtest;

import androidx.annotation.NonNull;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import app.config2.AbTestBackend;
import app.config2.AbTestCallback;
import app.config2.AbTestClient;
import app.config2.AbTestListener;
import app.config2.AbTestSetting;

import exp.ExpService;
import exp.ExpServiceImpl;

import xmg.mobilebase.arch.config.RemoteConfig;

public class TmsAbTestImpl implements ExpService {
    @Override
    public AbTestClient getExpClient() {
        return new AbTestClient() {
            @Override
            public String getExpValue(String key, String defVal) {
                Log.debug("TmsAbTestImpl", "getExpValue key = %s, defVal = %s", key, defVal);
                return RemoteConfig.getInstance().getRawString(key, defVal);
            }

            @Override
            public boolean isFlowControl(String key, boolean defVal) {
                Log.debug("TmsAbTestImpl", "isFlowControl key = %s, defVal = %s", key, defVal);
                // Stays null if the module lookup throws, so the method returns defVal instead of
                // propagating the exception; e.g. isFlowControl("k", true) returns true when
                // RemoteConfigApi cannot be obtained.
                RemoteConfigApi remoteConfigApi = null;
                try {
                    remoteConfigApi = ModuleApi.get(RemoteConfigApi.class);
                } catch (Exception e) {
                    Log.e("TmsAbTestImpl", "getApi failed", e);
                }
                if (remoteConfigApi != null) {
                    return remoteConfigApi.isFlowControl(key, defVal);
                }
                return defVal;
            }

            @Override
            public boolean isFlowControlEnabled(@NonNull String flowControlKey, boolean defaultValue) {
                // Returns false for every key and default value.
                return false;
            }

            @Override
            public boolean isFlowControlAsync(@NonNull String key, boolean defVal, @NonNull AbTestSetting abTestSetting) {
                return false;
            }

            @Override
            public void fetchExpAsync(@NonNull String key, boolean defVal, @NonNull AbTestCallback abTestCallback) {

            }

            @Override
            public void addConfigListener(AbTestListener listener) {

            }
        };
    }

    @Override
    public AbTestBackend getLocalExpClient() {
        // Each call creates a new ExpServiceImpl, so every call returns the local client of a
        // separate instance.
        ExpServiceImpl service = new ExpServiceImpl();
        return service.getLocalExpClient();
    }
}
