/*
 * Builds a new HorizonCompat by reflection from ShellImplRegistry.horizonImplClass on every call,
 * without caching. It returns null when no class is registered or when construction throws, and in
 * the second case logs the stack trace.
 */
package xmg.mobilebase.media_core_api;

import android.util.Log;

import log.Logger;

public class PnnManagerShell {

    public static HorizonCompat createHorizonCompat() {
        if (ShellImplRegistry.horizonImplClass != null) {
            try {
                return ShellImplRegistry.horizonImplClass.newInstance();
            } catch (Exception exception) {
                Logger.f("PnnManagerShell", "newInstance exception: ", Log.getStackTraceString(exception));
            }
        }
        Logger.d("PnnManagerShell", "sHorizonCompatCls is null");
        return null;
    }

}
