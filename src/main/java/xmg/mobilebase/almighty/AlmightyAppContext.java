package xmg.mobilebase.almighty;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The application context the Almighty host was set up with.
 */
public class AlmightyAppContext {
    @Nullable
    private static volatile Context context;

    public static void setContext(@NonNull Context ctx) {
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
    }

    @Nullable
    public static Context getContext() {
        return context;
    }
}
