/*
 * Callbacks for a transfer: start, progress in MiB, and lists of failed or completed file keys.
 */
package app.transfer;

import java.util.List;

public interface TransferListener {
    void onStart();

    void onFilesFailed(List<String> fileKeys);

    void onProgress(long totalInMiB, long spentInMiB);

    void onFilesCompleted(List<String> fileKeys);
}
