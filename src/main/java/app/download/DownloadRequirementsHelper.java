/*
 * Offers a static hook that takes a download listener, its manager, requirements and not-met
 * flags, and does nothing with them.
 */
package app.download;

import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.scheduler.Requirements;

public final class DownloadRequirementsHelper {
    public static void notifyRequirementsChanged(DownloadManager.Listener listener, DownloadManager downloadManager,
            final Requirements requirements, final int notMetRequirements) {
    }
}
