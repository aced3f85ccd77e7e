package upgrade.util;

import log.Logger;

/**
 *  Logging helper that prefixes tags with "CommonLog."
 */
public class CommonLog {
    /**
     * A tag of "Upgrade.CommonReadConfig" is logged as "CommonLog.Upgrade.CommonReadConfig".
     */
    public static void info(String TAG, String log) {
        Logger.i("CommonLog." + TAG,  log);
    }
}
