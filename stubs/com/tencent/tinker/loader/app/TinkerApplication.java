/*
 * Builds the named ApplicationLike by reflection in attachBaseContext, after publishing a
 * LOAD_NO_PATCH result intent, and forwards each later lifecycle callback to it.
 */
package com.tencent.tinker.loader.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;

import com.tencent.tinker.entry.ApplicationLike;
import com.tencent.tinker.lib.tinker.Tinker;
import com.tencent.tinker.loader.shareutil.ShareIntentUtil;

import java.lang.reflect.Constructor;

/**
 * Stand-in for Tinker's loader application (Tinker hot patching is not served). It creates the
 * ApplicationLike named by string and forwards the application lifecycle to it. No patch is ever
 * loaded: the result intent says "no patch", and the app runs its shipped classes.
 */
public abstract class TinkerApplication extends Application {
    private final int tinkerFlags;
    private final String delegateClassName;
    private final boolean tinkerLoadVerifyFlag;

    private ApplicationLike applicationLike;

    /**
     * Unlike Tinker's own application, which runs the loader class named by loaderClassName to try
     * a patch, this stub ignores that name and the two class-loader flags.
     */
    protected TinkerApplication(int tinkerFlags, String delegateClassName, String loaderClassName,
                                boolean tinkerLoadVerifyFlag, boolean useDelegateLastClassLoader,
                                boolean useInterpretModeOnSupported32BitSystem) {
        this.tinkerFlags = tinkerFlags;
        this.delegateClassName = delegateClassName;
        this.tinkerLoadVerifyFlag = tinkerLoadVerifyFlag;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        long elapsed = SystemClock.elapsedRealtime();
        long millis = System.currentTimeMillis();
        Intent resultIntent = new Intent();
        ShareIntentUtil.setIntentReturnCode(resultIntent, ShareIntentUtil.LOAD_NO_PATCH);
        Tinker.setTinkerResultIntent(resultIntent);
        applicationLike = createDelegate(elapsed, millis, resultIntent);
        applicationLike.onBaseContextAttached(base);
    }

    private ApplicationLike createDelegate(long elapsed, long millis, Intent resultIntent) {
        try {
            Class<?> clazz = Class.forName(delegateClassName, false, getClassLoader());
            Constructor<?> constructor = clazz.getConstructor(Application.class, int.class, boolean.class,
                    long.class, long.class, Intent.class);
            return (ApplicationLike) constructor.newInstance(this, tinkerFlags, tinkerLoadVerifyFlag,
                    elapsed, millis, resultIntent);
        } catch (Throwable e) {
            throw new IllegalStateException("createDelegate failed: " + delegateClassName, e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        applicationLike.onCreate();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        applicationLike.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        applicationLike.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        applicationLike.onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applicationLike.onConfigurationChanged(newConfig);
    }
}
