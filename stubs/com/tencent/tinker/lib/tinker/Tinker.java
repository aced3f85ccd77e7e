package com.tencent.tinker.lib.tinker;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Tinker's Tinker singleton (Tinker hot patching is not served): keeps the load result
 * intent the loader application made, which here always says "no patch".
 */
public class Tinker {
    private static volatile Tinker sInstance;
    private static volatile Intent sResultIntent;

    private final Context context;

    private Tinker(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Tinker with(Context context) {
        if (sInstance == null) {
            synchronized (Tinker.class) {
                if (sInstance == null) {
                    sInstance = new Tinker(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Called by the loader application with its load result.
     */
    public static void setTinkerResultIntent(Intent intent) {
        sResultIntent = intent;
    }

    public Intent getTinkerResultIntent() {
        return sResultIntent;
    }

    public Context getContext() {
        return context;
    }
}
