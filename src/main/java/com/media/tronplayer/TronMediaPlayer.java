/*
 * Exposes a media player whose position, duration, playing-state, seek and volume calls are all
 * native methods. Both constructors end in attachListener, whose body is empty, so the listener
 * passed in, including the shared default, is not stored on the Java side.
 */
package com.media.tronplayer;

import java.util.concurrent.ConcurrentHashMap;

import player.MediaListener;

public final class TronMediaPlayer {
    /**
     * One anonymous listener shared by every instance built with the no-argument constructor; it
     * overrides nothing, so it carries only MediaListener's own defaults.
     */
    private static final MediaListener defaultListener = new MediaListener() {};

    private static volatile boolean libraryLoaded = false;
    private static volatile int initState = 0;
    private static ConcurrentHashMap<Integer, String> errorMessages = new ConcurrentHashMap<>(2);
    private static volatile boolean debugEnabled = false;

    private volatile String dataSourceUrl = "";
    private ConcurrentHashMap<String, Long[]> positionCache = new ConcurrentHashMap<>();

    public TronMediaPlayer() {
        this(defaultListener);
    }

    private void attachListener(MediaListener listener) {
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public TronMediaPlayer(MediaListener listener) {
        this.attachListener(listener);
    }

    public native long getCurrentPosition(boolean queryBySystemApi);

    public native long getDuration();

    public native boolean isPlaying();

    public native int seekTo(long positionMs);

    public native void setVolume(float leftVolume, float rightVolume);
}
