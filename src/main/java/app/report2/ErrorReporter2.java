package app.report2;

import androidx.annotation.NonNull;

import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.report.ReportApi;

import java.util.HashMap;
import java.util.Map;

public class ErrorReporter2 {

    /**
     * A null stringExtras is replaced by a new map. A non-null one is modified in place and gains
     * an "errorMsg" entry.
     */
    public static void reportErrorWithExtras(String errorCode, String errorInfo,
                                             HashMap<String, String> stringExtras,
                                             HashMap<String, Long> longExtras) {
        if (stringExtras == null) {
            stringExtras = new HashMap<>();
        }

        // Overwrites any "errorMsg" entry the caller already put in the map.
        stringExtras.put("errorMsg", errorInfo);
        ModuleApi.get(ReportApi.class).reportCustomError(10003, 8, errorCode, null, stringExtras, null, longExtras);
    }

    public static void reportError(@NonNull String errorCode, String errorInfo) {
        reportErrorWithExtras(errorCode, errorInfo, new HashMap<String, String>(),
                new HashMap<String, Long>());
    }

    /**
     * Reports an error of the event/track SDK by its code (e.g. 103 trimmed events, 104 an event
     * that could not be dispatched), with its details as extras; the same error type as the SDK's
     * own error delegate.
     */
    public static void report(int errorCode, Map<String, String> extras) {
        ModuleApi.get(ReportApi.class).reportCustomError(100022, 12, String.valueOf(errorCode), null, extras, null, null);
    }
}
