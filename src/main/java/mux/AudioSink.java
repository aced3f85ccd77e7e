package mux;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

import log.Logger;

/**
 * The MP4 muxer one conversion writes into, shared by its video task and its audio task. A muxer
 * can only start once every track is added, so start() waits until the video track is added and
 * the audio track is added or reported missing (onNoAudio). Once a task fails the sink is marked
 * failed, and the other task stops writing (isCancelled).
 */
public class AudioSink {
    private static final String TAG = "AudioSink";

    private final MediaMuxer muxer;
    private final Object lock = new Object();
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean noAudio;
    private boolean started;
    private volatile boolean failed;

    public AudioSink(String path, int orientationHint) throws IOException {
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        muxer.setOrientationHint(orientationHint);
    }

    /**
     * Only before any track is added.
     */
    public void setOrientationHint(int degrees) {
        synchronized (lock) {
            muxer.setOrientationHint(degrees);
        }
    }

    public int addTrack(MediaFormat format, boolean isAudio) {
        synchronized (lock) {
            int index = muxer.addTrack(format);
            if (isAudio) {
                audioTrack = index;
            } else {
                videoTrack = index;
            }
            Logger.info(TAG, "addTrack audio:" + isAudio + " index:" + index);
            lock.notifyAll();
            return index;
        }
    }

    /**
     * The source has no audio, so the muxer starts with the video track alone.
     */
    public void onNoAudio() {
        synchronized (lock) {
            noAudio = true;
            lock.notifyAll();
        }
    }

    public boolean isStarted() {
        synchronized (lock) {
            return started;
        }
    }

    /**
     * Waits until every track is known, then starts the muxer once. Returns without starting when
     * the sink failed meanwhile.
     */
    public void start() throws InterruptedException {
        synchronized (lock) {
            while (!started && !failed && (videoTrack < 0 || (audioTrack < 0 && !noAudio))) {
                lock.wait(100);
            }
            if (!started && !failed) {
                muxer.start();
                started = true;
                Logger.info(TAG, "muxer started");
            }
            lock.notifyAll();
        }
    }

    public boolean isCancelled() {
        return failed;
    }

    public void writeSampleData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        synchronized (lock) {
            if (started && !failed) {
                muxer.writeSampleData(trackIndex, buffer, info);
            }
        }
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Stops the muxer if it started, then releases it; a failing stop is thrown to the caller.
     */
    public void release() {
        synchronized (lock) {
            try {
                if (started) {
                    started = false;
                    muxer.stop();
                }
            } finally {
                muxer.release();
            }
        }
    }
}
