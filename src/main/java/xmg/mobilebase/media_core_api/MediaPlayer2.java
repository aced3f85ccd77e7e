/*
 * Player queries that MediaShell forwards to an implementation named in ShellImplRegistry.
 */
package xmg.mobilebase.media_core_api;

import androidx.annotation.NonNull;

public interface MediaPlayer2 {
    class MediaInfo {
    }

    @NonNull
    MediaInfo getInfo();

    boolean isActive();

    boolean isPlaying();
}
