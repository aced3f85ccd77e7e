/*
 * Records the latest done and total byte counts from each progress call and passes them on to an
 * optional next listener, so a caller can read the last counts through the getters after the
 * upload ends.
 */
package upload;

import androidx.annotation.Nullable;

import xmg.mobilebase.common.factory.network.ProgressListener;

/**
 * Description: 进度传递统计
 **/
class ProgressTracker implements ProgressListener {
    private final ProgressListener next;
    private long bytesDone;
    private long totalBytes;

    public ProgressTracker(@Nullable ProgressListener next) {
        this.next = next;
    }

    @Override
    public void onProgress(long bytesDone, long totalBytes) {
        this.bytesDone = bytesDone;
        this.totalBytes = totalBytes;
        if (next != null) {
            next.onProgress(bytesDone, totalBytes);
        }
    }

    public long getBytesDone() {
        return bytesDone;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}
