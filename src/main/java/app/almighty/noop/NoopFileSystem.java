/*
 * Implements the file system interface without doing any work. Download requests and blacklist
 * changes are ignored, and the listener passed to the download methods is never called, so a
 * caller waiting on it gets neither completion nor failure.
 */
package app.almighty.noop;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import xmg.mobilebase.almighty.file.AlmightyFileSystem;
import xmg.mobilebase.almighty.file.listener.AlmightyFileDownloadListener;

public class NoopFileSystem implements AlmightyFileSystem {
    @Override
    public void downloadSingle(@NonNull String modelName, @Nullable AlmightyFileDownloadListener almightyFileDownloadListener) {

    }

    @Override
    public void addBlacklist(@NonNull List<String> list) {

    }

    @Override
    public void downloadBatch(@NonNull List<String> list, @Nullable AlmightyFileDownloadListener almightyFileDownloadListener, boolean deleteUnuseFile, @Nullable String requestId) {

    }

    @Override
    public void download(@NonNull List<String> list, @Nullable AlmightyFileDownloadListener almightyFileDownloadListener, boolean deleteUnuseFile, @Nullable String requestId) {

    }

    @Override
    public @Nullable String getPath(@NonNull String modelName) {
        // Null path and version tell callers that no model file is available, whatever name they
        // ask about.
        return null;
    }

    @Override
    public @Nullable String getVersion(@NonNull String modelName) {
        return null;
    }

    @Override
    public boolean isUpdating(@NonNull String modelName) {
        // Nothing is ever downloaded, so no model is reported as updating.
        return false;
    }

    @Override
    public void removeBlacklist(@NonNull List<String> list) {

    }
}
