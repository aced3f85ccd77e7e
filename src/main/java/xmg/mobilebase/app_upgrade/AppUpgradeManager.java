/*
 * Keeps one process-wide holder of the application context, created lazily by getInstance with
 * double-checked locking on the volatile field.
 */
package xmg.mobilebase.app_upgrade;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * The app-upgrade side handed to the upgrade config (AppUpgradeApiImpl); one per process.
 */
public class AppUpgradeManager {
    private static volatile AppUpgradeManager instance;

    private final Context context;

    private AppUpgradeManager(Context context) {
        this.context = context;
    }

    @NonNull
    public static AppUpgradeManager getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (AppUpgradeManager.class) {
                if (instance == null) {
                    // The context from the first call wins, and later calls ignore their argument.
                    // Storing the application context keeps an activity from being held.
                    instance = new AppUpgradeManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @NonNull
    public Context getContext() {
        return context;
    }
}
