package garrador;

import log.Logger;

/**
 * Every message goes to Logger under the single tag "TMS_LIVE_DETECT".
 */
public class GarraDorLog {
    public static void logInfo(String value) {
        Logger.i("TMS_LIVE_DETECT", value);
    }

    public static void logDebug(String value) {
        Logger.d("TMS_LIVE_DETECT", value);
    }
}
