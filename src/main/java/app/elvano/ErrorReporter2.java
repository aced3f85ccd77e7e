/*
 * Sends process-trace error reports to the pmm tracker. Callers build a string payload,
 * reportProcessTraceError tags it with the scene, and reportError logs it and submits it under a
 * fixed group id. reportFtMessage adds the component name and the ft flag from FtStateHolder, but
 * only after isFtReportAllowed agrees.
 */
package app.elvano;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ftstate.FtStateHolder;
import track.EventTracker;
import xmg.mobilebase.core.track.api.pmm.params.PmmParams;
import xmg.mobilebase.mars.xlog.PLog;

public class ErrorReporter2 {

    private static void reportError(int groupId, @NonNull Map<String, String> payload) {
        PLog.i("ProcessTrace.ErrorTrackerUtil", "trackError:{ groupId:%d; payload:%s", groupId, payload.toString());
        PmmParams pmmParams = new PmmParams.PmmParamsBuilder().groupId(groupId).payload(payload).build();
        EventTracker.pmm().report(pmmParams);
    }

    public static void reportProcessTraceError(@NonNull Map<String, String> payload) {
        // The caller's map is changed in place, so it must be mutable, and any "scene" key already
        // in it is overwritten.
        payload.put("scene", "process_trace");
        reportError(38, payload);
    }

    public static void reportFtMessage(String componentName) {
        if (!isFtReportAllowed()) {
            PLog.i("ProcessTrace.ErrorTrackerUtil", "not allow report ft msg");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("component_name", componentName);
        // The flag is sent as the string "true" or "false".
        map.put("ft_happen", Boolean.toString(FtStateHolder.getInstance().isFtHappened()));
        reportProcessTraceError(map);
    }

    /**
     * As written this returns false, so reportFtMessage logs and returns before it builds any
     * payload.
     */
    public static boolean isFtReportAllowed() {
        return false;
    }
}
