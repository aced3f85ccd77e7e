/*
 * isSupported returns true for every source and getTimeline returns null, and neither one reads
 * its argument.
 */
package player.util;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;

public final class MediaSourceUtils {

    public static boolean isSupported(MediaSource mediaSource) {
        return true;
    }

    @Nullable
    public static Timeline getTimeline(MediaSource mediaSource) {
        return null;
    }
}
