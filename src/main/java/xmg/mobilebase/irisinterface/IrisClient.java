package xmg.mobilebase.irisinterface;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Entry point of Iris downloads. The app registers its IrisManager class once; the manager is
 * created on first use and every call goes to it. Without a registered manager nothing is
 * downloaded: newCall gives null.
 */
public class IrisClient {
    private static final String TAG = "Iris.Client";
    private static volatile IrisClient instance;

    @Nullable
    private Class<? extends IrisManager<IrisRequest, IrisResult>> managerClass;
    @Nullable
    private volatile IrisManager<IrisRequest, IrisResult> manager;

    @NonNull
    public static IrisClient getInstance() {
        if (instance == null) {
            synchronized (IrisClient.class) {
                if (instance == null) {
                    instance = new IrisClient();
                }
            }
        }
        return instance;
    }

    /**
     * A class registered again replaces the first one; its manager is made on the next call.
     */
    public synchronized void register(@NonNull Class<? extends IrisManager<IrisRequest, IrisResult>> managerClass) {
        this.managerClass = managerClass;
        this.manager = null;
    }

    @Nullable
    private IrisManager<IrisRequest, IrisResult> getManager() {
        if (manager == null) {
            synchronized (this) {
                if (manager == null && managerClass != null) {
                    try {
                        manager = managerClass.newInstance();
                    } catch (Exception e) {
                        Log.e(TAG, "create manager failed: " + managerClass.getName(), e);
                    }
                } else if (managerClass == null) {
                    Log.w(TAG, "no IrisManager registered");
                }
            }
        }
        return manager;
    }

    @Nullable
    public IrisCallerHolder<IrisResult> newCall(@NonNull IrisRequest request) {
        IrisManager<IrisRequest, IrisResult> m = getManager();
        return m != null ? m.createCaller(request) : null;
    }

    /**
     * Stops the download of this id and drops its record and orphaned file.
     */
    public void cancel(@NonNull String id) {
        IrisManager<IrisRequest, IrisResult> m = getManager();
        if (m != null) {
            m.remove(id);
        }
    }
}
