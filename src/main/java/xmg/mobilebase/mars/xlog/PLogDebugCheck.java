package xmg.mobilebase.mars.xlog;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Tells the native appender whether debug output is on for this app; PLog.init hands it the
 * switch it was given.
 */
public class PLogDebugCheck {
    @NonNull
    private final Context context;
    private final boolean enable;

    public PLogDebugCheck(@NonNull Context context, boolean enable) {
        this.context = context;
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }
}
