/*
 * Routes Wi-Fi info requests through a lazily created provider. That provider is an instance of
 * providerClass when it is set and can be instantiated, or otherwise the built-in provider that
 * asks the system WifiManager for the current connection. The provider is created on the first
 * call and reused afterwards, so a providerClass set later has no effect.
 */
package app.network5;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import xmg.mobilebase.sa_annotation.SensitiveApiMethod;

public class WifiInfoUtils {

    private static WifiInfoProvider provider;
    private static Class<WifiInfoProvider> providerClass;

    @NonNull
    private static WifiInfoProvider getProvider() {
        if (provider == null) {

            if (providerClass != null) {
                try {
                    // newInstance needs an accessible no-argument constructor. On failure the
                    // error is printed and the default provider is used.
                    provider = providerClass.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (provider == null) {
                provider = new DefaultWifiInfoProvider();
            }

        }
        return provider;
    }

    @Nullable
    @SensitiveApiMethod
    public static WifiInfo getWifiInfo(@NonNull Context context, @NonNull String scene) {

        return getProvider().getWifiInfo(context, scene);
    }

    static class DefaultWifiInfoProvider implements WifiInfoProvider {
        @Nullable
        @Override
        public WifiInfo getWifiInfo(@NonNull Context context, @NonNull String scene) {
            try {
                // The lookup can return null, and any exception thrown in this block is printed
                // and turned into a null result.
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null) {
                    return null;
                }
                return wifiManager.getConnectionInfo();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
