package info;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import app.config6.AppContext;

/**
 * The device's own HTTP user agent, to which the app appends its version and channel.
 */
public final class NetTypeUtil {
    private NetTypeUtil() {
    }

    /**
     * The system's default agent (the "http.agent" property, e.g. "Dalvik/2.1.0 (Linux; U;
     * Android 15; ...)"); empty when the system sets none.
     */
    public static String getBaseUserAgent() {
        String agent = System.getProperty("http.agent");
        return TextUtils.isEmpty(agent) ? "" : agent;
    }

    /**
     * The active network's type (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE, ...); -1 when there is
     * none.
     */
    @SuppressWarnings("deprecation")
    public static int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getType() : -1;
    }
}
