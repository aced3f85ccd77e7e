package download;

/**
 * Outcome of a file download: the saved file's path, or why it failed.
 */
public interface DownloadCallback {
    void onSuccess(String path);

    void onFailed(String errorMsg);
}
