package xmg.mobilebase.pmm;

import androidx.annotation.NonNull;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

import app.pmm.NativeLibLoader;

/**
 * Environment values that PMM reporting reads from the host app. Getters marked NonNull must not
 * return null; uid and pid may be null.
 */
public interface PmmEnvironment {

    boolean isNativeEnabled();

    boolean isMainProcess();

    /**
     * The device id of the reports (common info "did").
     */
    @Nullable
    String getAlternatePid();

    /**
     * The running app's id of the reports (common info "runningAppId", the metric's app).
     */
    @NonNull
    String getAppName();

    @NonNull
    String getChannel();

    @NonNull
    String getPlatform();

    @Nullable
    String getPid();

    @Nullable
    String getUid();

    boolean isDebuggable();

    boolean isUploadEnabled();

    @NonNull
    String getDeviceLevel();

    @NonNull
    String getBizSide();

    NativeLibLoader getSoLoader();

    void onTagsReady(@NonNull Map<String, String> baseTagsMap);

    /**
     * Fills the common info sent with every upload; the map is kept and read again per upload.
     */
    void fillCommonTags(@NonNull Map<String, String> baseTagsMap);

    /**
     * Extras of each custom report.
     */
    void fillRuntimeTags(@NonNull Map<String, String> runTimeTags);

    /**
     * Extras of each error report.
     */
    void fillExtraTags(@NonNull Map<String, String> extraTagsMap);

    void fillCustomTags(@NonNull Map<String, String> customLongTags);

    /**
     * Tags of the page shown when a report is made.
     */
    void fillPageTags(@NonNull Map<String, String> pageTags);

    /**
     * The report host, e.g. "pmm.example.com" (PMMReporter builds "https://" + host + path).
     */
    @NonNull
    String getHost();

    /**
     * The numeric app id as a string (the metric's version when none is given).
     */
    @NonNull
    String getAppId();

    /**
     * Whether reports made in background may go out (with "background_allow").
     */
    boolean isBackgroundAllowed();

    /**
     * True turns sampling off: every report is kept.
     */
    boolean isAllowedReport();
}
