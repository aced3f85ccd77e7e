/*
 * Host-side contract the monitoring code relies on: identity of the app, process and device;
 * foreground and network state; child-process creation; config and tag maps; event reporting; and
 * leveled logging. Every method except getCurrentPageInfo is abstract, so an implementor supplies
 * all of them. The @NonNull and @Nullable marks say which results callers may receive as null and
 * which arguments must be present.
 */
package app.monitor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface AppInfoProvider {

    @NonNull
    String getProcessName();

    @NonNull
    String getPackageName();

    @NonNull
    String getAppName();

    int getVersionCode();

    @NonNull
    String getVersionName();

    @NonNull
    String getChannel();

    @Nullable
    String getBrand();

    @Nullable
    String getDeviceId();

    @NonNull
    String getManufacturer();

    int getProcessId();

    @NonNull
    String getOsVersion();

    boolean isForeground();

    boolean isMainProcess();

    boolean isDebug();

    /**
     * Must return a running Process or throw IOException, never null; DeviceInfoHelper.exec2 shows
     * a fallback that hands cmd to Runtime.exec.
     */
    @NonNull
    Process exec(@NonNull String[] cmd, @NonNull String label) throws IOException;

    /**
     * Returns a builder that has not been started; the caller starts it.
     */
    @NonNull
    ProcessBuilder createProcessBuilder(@NonNull List<String> cmd, @NonNull String label);

    @Nullable
    Map<String, String> getConfigs();

    @Nullable
    Map<String, String> getTags();

    @NonNull
    Map<String, String> getExtraInfo();

    void reportEvent(long logId, @Nullable Map<String, String> strData, @Nullable Map<String, String> logType, @Nullable Map<String, Float> floatData, boolean normalReport);

    void print(@NonNull CharSequence text);

    int getNetworkType();

    void logTrace(@NonNull String tag, @NonNull String msg);

    void logDebug(@NonNull String tag, @NonNull String msg);

    void logInfo(@NonNull String tag, @NonNull String msg);

    /**
     * The warning, error and fatal levels require a non-null Throwable, while the trace, debug and
     * info levels take only a tag and a message.
     */
    void logWarning(@NonNull String tag, @NonNull String msg, @NonNull Throwable error);

    void logError(@NonNull String tag, @NonNull String msg, @NonNull Throwable error);

    void logFatal(@NonNull String tag, @NonNull String msg, @NonNull Throwable error);

    void logEvent(@NonNull String eventId, @NonNull String logId);

    @NonNull
    String getDetails(boolean extra, boolean extra2);

    @NonNull
    String getSummary(boolean extra, boolean extra2);

    @NonNull
    String internalNo();

    @NonNull
    String getLanguage();

    /**
     * Key-value facts about the page the user sees now (APM page info); null when the host gives
     * none.
     */
    @Nullable
    default Map<String, String> getCurrentPageInfo() {
        return null;
    }
}
