/*
 * Answers questions about the running app, taking version and channel from the InitProvider when
 * it has them and otherwise from PackageManager or the APK file. Package info is looked up on
 * first need and cached, while the channel is read once, lazily, from the APK's zip entries.
 * Visibility comes from a count of started activities kept by lifecycle callbacks registered in
 * the constructor. Listeners hear only when the foreground flag flips. Failed system calls are
 * passed to the InitCallback and give a fallback value instead of throwing.
 */
package xmg.mobilebase.arch.foundation.internal;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Enumeration;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import xmg.mobilebase.arch.foundation.AppTools;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.concurrent.Valuable;
import xmg.mobilebase.putils.AppUtils;

/**
 * The running app's facts: package, version, process, channel (from a META-INF/channel_<name>
 * entry of the installed APK), metadata, device id from the provider, and whether an activity of
 * the app is started.
 */
public class AppToolsImpl implements AppTools {

    private final Foundation.InitCallback callback;
    private final Application app;
    private final Foundation.InitProvider provider;
    private final CopyOnWriteArrayList<AppStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Computed on the first channelV2().get(), or on the first channelComposite() call without an
     * app id. It is kept after that, even when a failed read left it UNKNOWN.
     */
    private final Valuable<String> channel = new LazyValue<String>() {
        @Override
        String compute() {
            return readChannel();
        }
    };
    /**
     * Packaging info is set by a repackaging step; an APK built as is carries none.
     */
    private final Valuable<String> dynamicPackagingInfo = new LazyValue<String>() {
        @Override
        String compute() {
            return null;
        }
    };
    /**
     * Filled by packageInfo(). After a failed lookup it stays null, so the next call tries again.
     */
    private volatile PackageInfo packageInfo;
    /**
     * Changed only under the lock in onStartedCountChanged. foreground is also written there, but
     * isForeground reads it without the lock, which is why it is volatile.
     */
    private int startedActivities;
    private volatile boolean foreground;

    public AppToolsImpl(Foundation.InitCallback callback, Application app, Foundation.InitProvider provider) {
        this.callback = callback;
        this.app = app;
        this.provider = provider;
        // Seeds the flag before any callback arrives, because activities started before
        // registration never reach onActivityStarted. The counter still starts at 0.
        this.foreground = AppUtils.isForeground(app);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                onStartedCountChanged(1);
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                onStartedCountChanged(-1);
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }

    private void onStartedCountChanged(int delta) {
        boolean now;
        synchronized (this) {
            // Clamped at 0 because an activity started before registration can stop later. With
            // foreground seeded true and the count at 0, that stop gives max(0, -1) = 0, so
            // foreground turns false and listeners are told once.
            startedActivities = Math.max(0, startedActivities + delta);
            now = startedActivities > 0;
            // Only a flip passes this check. For example, a second started activity takes the
            // count from 1 to 2, now stays true, and nothing is dispatched.
            if (now == foreground) {
                return;
            }
            foreground = now;
        }
        // Listeners run outside the lock, so one may call back into this object. The copy-on-write
        // list also lets listeners be added or removed during the loop.
        for (AppStateListener listener : listeners) {
            listener.onVisibleChange(now);
        }
    }

    @Nullable
    private PackageInfo packageInfo() {
        if (packageInfo == null) {
            try {
                packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            } catch (Exception e) {
                callback.onException("getPackageInfo", e);
            }
        }
        return packageInfo;
    }

    @Override
    public String packageName() {
        return app.getPackageName();
    }

    @Override
    public String versionName() {
        // Any non-null provider value wins, even an empty one. Only null falls back to the package
        // info, and then to UNKNOWN.
        String name = provider.versionName();
        if (name != null) {
            return name;
        }
        PackageInfo info = packageInfo();
        return info != null && info.versionName != null ? info.versionName : UNKNOWN;
    }

    @Override
    public int versionCode() {
        // A value of -1 means the provider has none. The package info's versionCode is used
        // instead, and -1 comes back again when that lookup failed.
        int code = provider.versionCode();
        if (code != -1) {
            return code;
        }
        PackageInfo info = packageInfo();
        return info != null ? info.versionCode : -1;
    }

    @Override
    public String processName() {
        // The package name is the default process name of an app's main process.
        String name = AppUtils.getProcessName(app);
        return TextUtils.isEmpty(name) ? packageName() : name;
    }

    @Override
    @Deprecated
    public Valuable<String> channelV2() {
        return channel;
    }

    /**
     * The InitProvider has no subtype to give, so it is empty.
     */
    @Override
    public String subtype() {
        return "";
    }

    @Override
    public Valuable<String> dynamicPackagingInfo() {
        return dynamicPackagingInfo;
    }

    /**
     * The app id as a number (see InitProvider.appId), 0 when there is none.
     */
    @Override
    @Deprecated
    public long internalNo() {
        // For example, an app id of "123" gives 123. An empty id gives 0, and "abc" or a number
        // beyond long range throws NumberFormatException, which also gives 0.
        String appId = provider.appId();
        if (TextUtils.isEmpty(appId)) {
            return 0;
        }
        try {
            return Long.parseLong(appId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public Bundle metaData() {
        try {
            // Looked up on every call, not cached. A missing metaData or a failed lookup gives a
            // new empty Bundle, so callers never get null.
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData;
            }
        } catch (Exception e) {
            callback.onException("getApplicationInfo", e);
        }
        return new Bundle();
    }

    @Override
    public String deviceId() {
        return provider.deviceId();
    }

    /**
     * The app id when the provider gives one, else the APK channel.
     */
    @Override
    public String channelComposite() {
        String appId = provider.appId();
        // The APK is opened for the channel only when the provider has no app id.
        return TextUtils.isEmpty(appId) ? channel.get() : appId;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T systemService(String name) {
        // Unchecked cast: the caller's T must match the service registered under name, or a
        // ClassCastException appears where the result is used.
        return (T) app.getSystemService(name);
    }

    @Override
    public void addAppStateListener(AppStateListener listener) {
        // addIfAbsent keeps a single registration per listener, so adding the same one twice does
        // not double its notifications.
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeAppStateListener(AppStateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean isForeground() {
        return foreground;
    }

    private String readChannel() {
        // sourceDir is the path of the installed base APK.
        String apk = app.getApplicationInfo().sourceDir;
        if (apk == null) {
            return UNKNOWN;
        }
        // try-with-resources closes the zip on every path, including the early return. Any error
        // while opening or reading is reported and gives UNKNOWN.
        try (ZipFile zip = new ZipFile(apk)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                // The first matching entry in zip order wins. For an entry named the prefix plus
                // "x", the result is "x". The length check skips an entry named exactly the
                // prefix, which would otherwise give an empty channel.
                if (name.startsWith(CHANNEL_PREFIX) && name.length() > CHANNEL_PREFIX.length()) {
                    return name.substring(CHANNEL_PREFIX.length());
                }
            }
        } catch (Exception e) {
            callback.onException("readChannel", e);
        }
        return UNKNOWN;
    }

    /**
     * Double-checked locking: done is volatile and is written after value. A thread that sees done
     * as true therefore also sees the value, even when compute returned null, and compute runs at
     * most once.
     */
    private abstract static class LazyValue<T> implements Valuable<T> {
        private volatile T value;
        private volatile boolean done;

        abstract T compute();

        @Override
        public T get() {
            if (!done) {
                synchronized (this) {
                    if (!done) {
                        value = compute();
                        done = true;
                    }
                }
            }
            return value;
        }
    }
}
