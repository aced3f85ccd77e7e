/*
 * Sends Tinker-related error codes and messages to the event tracker, tagged with the current
 * patch version, and logs any failure in doing so instead of passing it on.
 */
package app.tinker;

import com.tencent.tinker.entry.ApplicationLike;

import java.util.HashMap;
import java.util.Map;

import track.EventTracker;
import app.log.LogDispatcher;
import app.patch.PatchInfo;
import app.tinker.TinkerManager;

public class TinkerErrorReporter {

    /**
     * Returns the PatchInfo singleton only when Tinker's ApplicationLike and its application are
     * both present, and null otherwise.
     */
    private static PatchInfo getTinkerInfo() {
        PatchInfo patchInfo = null;
        ApplicationLike tinkerApplicationLike = TinkerManager.getApplicationLike();
        if (tinkerApplicationLike != null && tinkerApplicationLike.getApplication() != null) {
            patchInfo = PatchInfo.getInstance();
        }
        return patchInfo;
    }

    public static void reportError(int errorCode, String errorMsg) {
        try {
            PatchInfo patchInfo = getTinkerInfo();
            // Without patch info, the version is reported as the string 0.
            String patchVersion = patchInfo == null ? "0" : String.valueOf(patchInfo.getPatchVersion());
            Map<String, String> extra = new HashMap<>();
            extra.put("patchVersion", patchVersion);
            EventTracker.newBuilder().errorCode(errorCode).errorMsg(errorMsg).payload(extra).module(30079).track();
        } catch (Throwable tr) {
            // Any Throwable, including one thrown by tracking itself, is caught here, so a
            // reporting failure only reaches the error log.
            LogDispatcher
                    .logError("TinkerErrorTracker", tr.getMessage());
        }

    }

}
