package xmg.mobilebase.volantis;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvetor.bg.mbasic.logger.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's upgrade SDK (app upgrades and patches; not served, and its upgrade
 * server can't be reached from here). It keeps the app's settings and answers every check as the
 * SDK does when the server offers nothing newer: the app-upgrade callback hears event 1 with no
 * upgrade info, no patch is offered, nothing is downloaded or shown.
 */
public class Volantis {
    private static final String TAG = "Volantis";
    private static volatile Volantis instance;

    private final Context context;
    private volatile VolantisConfig config;
    private final Map<String, Object> customParams = new HashMap<>();

    private Volantis(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Volantis getInstance(Context context) {
        if (instance == null) {
            synchronized (Volantis.class) {
                if (instance == null) {
                    instance = new Volantis(context);
                }
            }
        }
        return instance;
    }

    public void init(VolantisConfig config) {
        this.config = config;
        Log.info(TAG, "init");
    }

    public void setCustomParams(@Nullable Map<String, Object> params) {
        synchronized (customParams) {
            customParams.clear();
            if (params != null) {
                customParams.putAll(params);
            }
        }
    }

    public void checkUpgrade() {
        answerNoUpgrade("auto");
    }

    public void checkUpgradeManual(Activity activity) {
        answerNoUpgrade("manual");
    }

    public void checkUpgradeManual(Fragment fragment) {
        answerNoUpgrade("manual");
    }

    private void answerNoUpgrade(String mode) {
        VolantisConfig current = config;
        Log.info(TAG, "check upgrade (%s): nothing newer", mode);
        if (current != null && current.appUpgradeCallback != null) {
            Map<String, String> params = new HashMap<>();
            params.put("mode", mode);
            current.appUpgradeCallback.onEvent(1, null, params);
        }
    }

    /**
     * Shows a pending upgrade prompt; there is none.
     */
    public void checkAlert(Activity activity, @Nullable Map<String, String> extra) {
        Log.info(TAG, "checkAlert: no pending upgrade");
    }

    public void checkAlert(Fragment fragment, @Nullable Map<String, String> extra) {
        Log.info(TAG, "checkAlert: no pending upgrade");
    }

    /**
     * Asks for a patch of the running build; none is offered.
     */
    public void checkValroBex() {
        Log.info(TAG, "check patch: none");
    }

    public boolean hasDownloaded(@Nullable String md5) {
        return false;
    }

    public void releaseCheck() {
    }
}
