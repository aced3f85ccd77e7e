/*
 * Groups static hooks that take an ExoTrackSelection; the start, update and end hooks have empty
 * bodies.
 */
package app.player;

import com.google.android.exoplayer2.source.chunk.Chunk;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;

import java.util.List;

/**
 * No-op track selection hooks.
 */
public final class TrackSelectionUtils {

    public static void onSelectionStart(ExoTrackSelection selection) {
        // no-op
    }

    public static void onSelectionUpdate(ExoTrackSelection selection, boolean chunkDisabled) {
        // no-op
    }

    public static void onSelectionEnd(ExoTrackSelection selection) {
        // no-op
    }

    /**
     * Always returns false, so a caller that consults it keeps loading whatever the position,
     * chunk or queue.
     */
    public static boolean shouldCancelChunkLoad(
            ExoTrackSelection selection, long playbackPositionUs, Chunk loadingChunk, List queue) {
        // no-op
        return false;
    }
}
