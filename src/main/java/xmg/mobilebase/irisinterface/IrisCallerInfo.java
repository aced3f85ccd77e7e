/*
 * Immutable snapshot of one download as returned to callers. All five fields are set once in the
 * constructor and only read afterwards, so a later change in the download does not show in an info
 * already handed out.
 */
package xmg.mobilebase.irisinterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What is known of a caller's download: id, url, file, status and the caller's own app data.
 */
public class IrisCallerInfo {
    @NonNull
    private final String id;
    @NonNull
    private final String url;
    @NonNull
    private final String filePath;
    /**
     * Stored exactly as the constructor was given it; nothing here maps it to a name.
     */
    private final int status;
    @Nullable
    private final String appData;

    public IrisCallerInfo(@NonNull String id, @NonNull String url, @NonNull String filePath, int status,
                          @Nullable String appData) {
        this.id = id;
        this.url = url;
        this.filePath = filePath;
        this.status = status;
        this.appData = appData;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    @NonNull
    public String getFilePath() {
        return filePath;
    }

    public int getStatus() {
        return status;
    }

    @Nullable
    public String getAppData() {
        return appData;
    }
}
