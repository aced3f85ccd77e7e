/*
 * Static helpers that answer device, process and app questions. Hardware and locale answers come
 * from Build, Locale and the process id. Process-name and main-process checks go through the
 * Application held by ApmManager and DeviceInfoUtil. The rest return fixed defaults such as 0,
 * false, null or a constant channel name. No method keeps state.
 */
package app.monitor;

import android.app.Application;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.diagnostics2.DeviceInfoUtil;
import xmg.mobilebase.apm.common.ApmManager;

public final class DeviceInfoHelper {

    public static int getSdkLevel(final AppInfoProvider provider) {
        return 0;
    }

    public static boolean isDebuggable(final AppInfoProvider provider) {
        return false;
    }

    @NonNull
    public static String getOsInfo(final AppInfoProvider provider) {
        // Joins four parts with slashes: manufacturer Acme, model X1 and release 14 give
        // android/Acme/X1/14.
        return "android/" + Build.MANUFACTURER +
                "/" +
                Build.MODEL +
                "/" +
                Build.VERSION.RELEASE;
    }

    @Nullable
    public static String getUserId(final AppInfoProvider provider) {
        return "";
    }

    @Nullable
    public static String getSessionId(final AppInfoProvider provider) {
        return "";
    }

    public static int getProcessType(final AppInfoProvider provider) {
        return 0;
    }

    public static int getAppState(final AppInfoProvider provider) {
        return 0;
    }

    @NonNull
    public static String getModel(final AppInfoProvider provider) {
        return Build.MODEL;
    }


    @Nullable
    public static Map getHeaders(final AppInfoProvider provider) {
        return null;
    }

    @Nullable
    public static Map getExtras(final AppInfoProvider provider) {
        return null;
    }

    @NonNull
    public static String getChannel(final AppInfoProvider provider) {
        // Callers always get this fixed channel name and never null.
        return "UNKNOWN";
    }

    @NonNull
    public static String getProcessName(final AppInfoProvider provider) {
        // Until ApmManager holds an Application there is no context for the lookup, so a fixed
        // fallback string is returned instead.
        Application application = ApmManager.getInstance().getApplication();
        if (application != null) {
            return DeviceInfoUtil.getProcessName(application);
        }

        return "1000000000003";
    }

    public static boolean isForeground(final AppInfoProvider provider) {
        return false;
    }

    public static int getNetworkType(final AppInfoProvider provider) {
        return 0;
    }

    @NonNull
    public static String internalNo(final AppInfoProvider provider) {
        return "";
    }

    @NonNull
    public static String getManufacturer(final AppInfoProvider provider) {
        return Build.MANUFACTURER;
    }

    @NonNull
    public static String getBrand(final AppInfoProvider provider) {
        return Build.BRAND;
    }

    public static int getProcessId(final AppInfoProvider provider) {
        return android.os.Process.myPid();
    }

    /**
     * The main process is the one named as the package.
     */
    public static boolean isMainProcess(final AppInfoProvider provider) {
        Application application = ApmManager.getInstance().getApplication();
        // A null application makes this false without calling getProcessName. Otherwise the
        // package name must equal the looked-up process name exactly, so a process whose name adds
        // a suffix to the package name counts as not main.
        return application != null && application.getPackageName().equals(getProcessName(provider));
    }

    @NonNull
    public static String getDeviceId(final AppInfoProvider provider) {
        return "";
    }

    public static int getVersionCode(final AppInfoProvider provider) {
        return 0;
    }

    @NonNull
    public static String getLanguage(final AppInfoProvider provider) {
        // This is the language of the JVM default locale, such as en, so it follows any
        // Locale.setDefault change.
        return Locale.getDefault().getLanguage();
    }

    public static void log(final AppInfoProvider provider, @NonNull CharSequence msg) {
        // no op
    }

    @NonNull
    public static Process exec(final AppInfoProvider provider, @NonNull String[] cmd, @NonNull String label) throws IOException {
        // Runtime.exec starts the command at once. The caller owns the returned Process and must
        // drain its streams and wait for it or destroy it. This throws IOException if the command
        // cannot be started.
        return Runtime.getRuntime().exec(cmd);
    }

    @NonNull
    public static ProcessBuilder createProcessBuilder(final AppInfoProvider provider, @NonNull List cmd, @NonNull String label) {
        // This only builds the ProcessBuilder; nothing runs until the caller calls start on it.
        return new ProcessBuilder(cmd);
    }

    public static boolean isRooted(final AppInfoProvider provider) {
        return false;
    }
}
