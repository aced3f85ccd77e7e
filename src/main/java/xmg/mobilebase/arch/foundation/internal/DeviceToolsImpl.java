/*
 * Answers device questions for DeviceTools. Brand, model and OS version come from android.os.Build
 * constants. Screen size, network and operator come from system services that are looked up
 * through the supplied AppTools on every call. Both network answers share activeNetwork(), which
 * reports no network when the connectivity service is missing or refuses access.
 */
package xmg.mobilebase.arch.foundation.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import xmg.mobilebase.arch.foundation.AppTools;
import xmg.mobilebase.arch.foundation.DeviceTools;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.function.Supplier;

/**
 * The device's facts, read from Build and the system services of the app.
 */
public class DeviceToolsImpl implements DeviceTools {

    /**
     * Supplier rather than instance: get() runs on each query, so nothing is fetched while this
     * object is constructed.
     */
    private final Supplier<AppTools> appTools;
    private final Foundation.InitProvider provider;

    public DeviceToolsImpl(Supplier<AppTools> appTools, Foundation.InitProvider provider) {
        this.appTools = appTools;
        this.provider = provider;
    }

    @Override
    public String brand() {
        return Build.BRAND;
    }

    @Override
    public String model() {
        return Build.MODEL;
    }

    @Override
    public String platform() {
        return PLATFORM;
    }

    @Override
    public String oSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * "<width>x<height>" of the default display in pixels.
     */
    @Override
    public String resolution() {
        // No window service means no size can be read, so UNKNOWN is returned instead of a partial
        // string.
        WindowManager wm = appTools.get().systemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return UNKNOWN;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics gives the whole display, including areas used by system bars. For
        // example, a 1080 by 2400 panel yields "1080x2400".
        wm.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * Type name of the active network ("WIFI", "MOBILE", ...), "NONE" when there is none.
     */
    @Override
    public String simpleNetworkString() {
        NetworkInfo info = activeNetwork();
        // No active network, including a missing service or a SecurityException in
        // activeNetwork(), gives "NONE".
        return info == null ? "NONE" : info.getTypeName();
    }

    @Override
    public boolean isConnectedOrConnecting() {
        NetworkInfo info = activeNetwork();
        // False both when no network is active and when one exists but is neither connected nor
        // connecting.
        return info != null && info.isConnectedOrConnecting();
    }

    @Override
    @Deprecated
    public String operator() {
        TelephonyManager tm = appTools.get().systemService(Context.TELEPHONY_SERVICE);
        String name = tm == null ? null : tm.getNetworkOperatorName();
        // A missing telephony service, a null name and an empty name (as on devices with no SIM)
        // all become UNKNOWN.
        return name == null || name.isEmpty() ? UNKNOWN : name;
    }

    /**
     * getActiveNetworkInfo requires the ACCESS_NETWORK_STATE permission. Without it the
     * SecurityException is caught here and treated as no network, so callers never see it.
     */
    private NetworkInfo activeNetwork() {
        try {
            ConnectivityManager cm = appTools.get().systemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (SecurityException e) {
            return null;
        }
    }
}
