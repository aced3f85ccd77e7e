/*
 * Lazily chooses one strategy for the whole process on the first request. When the system property
 * ro.product.pda reads "true" it uses the no-op EmptySafeMode; otherwise it uses the counting
 * SafeModeManager.
 */
package app.safemode;

import com.melvetor.bg.base.util.RomUtil;
import com.melvetor.bg.mbasic.logger.Log;

public class SafeModeFactory {

    private static final String TAG = "SafeModeManager";
    private final static String MIUI_CUSTOM_PROP_KEY = "ro.product.pda";
    private static final String MIUI_CUSTOM_PROP_VALUE_TRUE = "true";

    /**
     * Volatile, so the double-checked locking in getInstance hands other threads a fully built
     * strategy. Once set, it is never replaced.
     */
    private static volatile SafeModeStrategy instance;

    public static SafeModeStrategy getInstance() {

        if (instance == null) {
            synchronized (SafeModeFactory.class) {
                if (instance == null) {
                    if (MIUI_CUSTOM_PROP_VALUE_TRUE.equals(RomUtil.getSystemProperty(MIUI_CUSTOM_PROP_KEY))) {
                        instance = new EmptySafeMode();
                        Log.info(TAG, "custom rom,use emptySafeMode");
                    } else {
                        instance = new SafeModeManager();
                        Log.info(TAG, "normal rom,use defaultSafeMode");
                    }

                }
            }
        }

        return instance;

    }

    private SafeModeFactory() {}
}
