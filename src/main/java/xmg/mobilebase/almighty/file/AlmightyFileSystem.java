/*
 * Contract for downloading named model files, looking up their local path and version, checking
 * whether one is mid-update, and keeping a blacklist of file names. The methods marked @Keep keep
 * their names and stay present under code shrinking.
 */
package xmg.mobilebase.almighty.file;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import xmg.mobilebase.almighty.file.listener.AlmightyFileDownloadListener;

public interface AlmightyFileSystem {

    @Keep
    void addBlacklist(@NonNull List<String> fileNames);

    @Keep
    void download(@NonNull List<String> modelNames,
                  @Nullable AlmightyFileDownloadListener downloadListener,
                  boolean deleteUnuseFile,
                  @Nullable String requestId);

    void downloadBatch(@NonNull List<String> modelNames,
                       @Nullable AlmightyFileDownloadListener downloadListener,
                       boolean deleteUnuseFile,
                       @Nullable String requestId);

    void downloadSingle(@NonNull String modelName,
                        @Nullable AlmightyFileDownloadListener downloadListener);

    /**
     * The return is nullable, so callers must check for null before using the path.
     */
    @Nullable
    @Keep
    String getPath(@NonNull String modelName);

    @Nullable
    @Keep
    String getVersion(@NonNull String modelName);

    @Keep
    boolean isUpdating(@NonNull String modelName);

    @Keep
    void removeBlacklist(@NonNull List<String> fileNames);
}
