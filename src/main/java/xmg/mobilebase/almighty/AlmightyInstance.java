package xmg.mobilebase.almighty;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import almighty.client.AlmightyClientManager;
import almighty.host.AlmightyHost;
import almighty.options.AlmightyOptions;
import log.Logger;
import xmg.mobilebase.almighty.service.AlmightyService;

/**
 * Entry to the Almighty AI container of this process: init sets the host up from the options,
 * start starts its modules (the AI plugin registers the AI service then), and getService finds a
 * registered service by its interface.
 */
public class AlmightyInstance {
    private static final String TAG = "Almighty.AlmightyInstance";

    private static volatile boolean started;
    @Nullable
    private static volatile Boolean firstInstall;

    public static void init(@NonNull Application application, @NonNull AlmightyOptions options) {
        AlmightyClientManager.setup(application, options);
    }

    /**
     * Starts the host once; a failed start can be tried again.
     */
    public static synchronized boolean start() {
        if (started) {
            return true;
        }
        started = AlmightyClientManager.start();
        Logger.info(TAG, "start:%b", started);
        return started;
    }

    public static boolean isStarted() {
        return started;
    }

    @Nullable
    public static AlmightyHost getHost() {
        return AlmightyClientManager.getClient();
    }

    @Nullable
    public static AlmightyHost getInstance() {
        return getHost();
    }

    /**
     * The service registered under the interface's name, or null while no module has registered
     * it.
     */
    @Nullable
    @WorkerThread
    public static <T extends AlmightyService> T getService(@Nullable Context context, @NonNull Class<T> serviceClass) {
        return AlmightyClientManager.getServiceByClass(context, serviceClass);
    }

    @Nullable
    public static Context getContext() {
        return AlmightyAppContext.getContext();
    }

    @Nullable
    public static String getProcessName() {
        return AlmightyClientManager.getProcessName();
    }

    @Nullable
    public static String getContainerProcessName() {
        return AlmightyClientManager.getContainerProcessName();
    }

    /**
     * elapsedRealtime at which the host was set up.
     */
    public static long getStartTime() {
        return AlmightyClientManager.getStartTimeMillis();
    }

    /**
     * Whether this is the first install of the app (never updated), sent along with start
     * reports.
     */
    public static boolean getReportExtra() {
        Boolean value = firstInstall;
        if (value != null) {
            return value;
        }
        Context context = getContext();
        if (context == null) {
            return false;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            value = info.firstInstallTime == info.lastUpdateTime;
        } catch (Exception e) {
            Logger.warn(TAG, "getReportExtra: " + e);
            value = false;
        }
        firstInstall = value;
        return value;
    }
}
