package xmg.mobilebase.secure;

import android.content.Context;

/**
 * Stand-in for the secure-info SDK (device fingerprint and encryption in a native library of the maker, not served).
 * The SDK's process-wide settings: the app context and the server environment (1 = test).
 */
public final class SecureGlobals {
    private static volatile Context context;
    private static volatile int envType;

    private SecureGlobals() {
    }

    public static void init(Context appContext, int env) {
        context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
        envType = env;
    }

    public static Context getContext() {
        return context;
    }

    public static int getEnvType() {
        return envType;
    }
}
