/*
 * Coordinates one muxer with the encoders that feed it. The constructor picks the muxer
 * implementation and orientation. Encoders are then registered, which sets how many start requests
 * to expect, and are prepared and started. Each encoder adds its track and calls startMuxer, and
 * the muxer starts only once the start count reaches the expected count. Samples pass through
 * writeSampleData, and the stopMuxer call that brings the count to zero stops and releases the
 * muxer and reports completion. The counts, the flag and the muxer are shared between encoder
 * threads and are changed under this object's lock.
 */
package media.recorder2;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import log.Logger;
import media.encoder.BaseVideoEncoder;
import media.encoder.MediaEncoder;

import xmg.mobilebase.media_core.XmgMCBase.MediaMuxerWrapper;
import xmg.mobilebase.media_core.XmgMCBase.Muxer;
import xmg.mobilebase.media_core.XmgMCBase.TronMuxer;
import xmg.mobilebase.threadpool.HandlerWrapper;

/**
 * 多个编码器同步
 */
@TargetApi(21)
public class MediaMuxerManager {

    private MediaEncoder videoEncoder;
    private MediaEncoder audioEncoder;
    private boolean enabled = true;
    private String outputPath;
    private Muxer muxer;
    /**
     * Number of startMuxer calls minus stopMuxer calls, compared against encoderCount to decide
     * when to start and when to tear down.
     */
    private int startedCount;
    /**
     * Replaced with a new AtomicBoolean instead of being set in place; volatile makes the new
     * reference visible to isStarted, which reads it without the lock.
     */
    private volatile AtomicBoolean startedFlag;
    /**
     * Number of start requests expected before the muxer starts, including external ones counted
     * by addExternalEncoder.
     */
    private int encoderCount;
    /**
     * Keeps the caller's hint even when closeVideoOrientation makes the muxer use 90.
     */
    private int orientation;
    private HandlerWrapper threadPool;

    private MuxerCallback muxerCallback;

    private MuxerStopListener stopListener;

    public MediaMuxerManager(String videoFileName, int orientationHint, int playVersion, boolean closeVideoOrientation, HandlerWrapper handler, String trace) throws IOException {
        Logger.i("MediaRecorder#MediaMuxerManager", "MediaMuxerManager outputPath: " + videoFileName);
        this.outputPath = videoFileName;
        this.threadPool = handler;
        //Desc: 如果playVersion == 1采用TronMuxer库来实现MediaMuxer的功能
        if (playVersion == 1) {
            Logger.i("MediaRecorder#MediaMuxerManager", "new tronMuxer");
            muxer = new TronMuxer(this.outputPath, 0, trace);
        } else {
            Logger.i("MediaRecorder#MediaMuxerManager", "new AMediaMuxer");
            muxer = new MediaMuxerWrapper(this.outputPath, 0, trace);
        }
        orientation = orientationHint;
        // With a hint of 0 and this flag set, the muxer is told 90 while getOrientation still
        // returns 0.
        if (closeVideoOrientation) {
            muxer.setOrientationHint(90);
        } else {
            muxer.setOrientationHint(orientationHint);
        }
        startedCount = 0;
        encoderCount = 0;
        startedFlag = new AtomicBoolean(false);
    }

    private void notifyStopped() {
        if (muxerCallback != null) {
            Logger.i("MediaRecorder#MediaMuxerManager", "mMediaMuxerCallback.onFinishMediaMutex()");
            muxerCallback.onFinished();
        }
    }

    private void notifyStopFailed() {
        MuxerCallback callback = this.muxerCallback;
        if (callback != null) {
            callback.onFailed();
        }
    }


    /**
     * add video encoder
     */
    public void addVideoEncoder(final MediaEncoder encoder) {
        if (encoder instanceof BaseVideoEncoder) {
            Logger.i("MediaRecorder#MediaMuxerManager", "add video encoder");
            videoEncoder = encoder;
        } else
            throw new IllegalArgumentException("unsupported encoder");
        // Recounted from the fields instead of incremented, so adding a video encoder twice still
        // counts as one. Any earlier addExternalEncoder increment is replaced by this recount, so
        // external encoders are counted after this call.
        encoderCount = (videoEncoder != null ? 1 : 0) + (audioEncoder != null ? 1 : 0);
    }

    public void addExternalEncoder() {
        Logger.i("MediaRecorder#MediaMuxerManager", "addExternalEncoder");
        // Adds one more caller expected to call startMuxer and stopMuxer besides the encoders held
        // here.
        encoderCount++;
    }

    /**
     * add a track to the muxer
     *
     * @return the track index, or 0 when the muxer is already started, missing or fails
     */
    public synchronized int addTrack(final MediaFormat format) {
        Logger.i("MediaRecorder#MediaMuxerManager", "addTrack mStartedCount " + startedCount + " mEncoderCount " + encoderCount + "  isStart = " + startedFlag.get());
        // Tracks can only be added before the muxer starts; afterwards this returns 0 without
        // touching the muxer.
        if (startedFlag.get()) {
            Logger.d("MediaRecorder#MediaMuxerManager", "muxer already started");
            return 0;
        }
        if (muxer == null) {
            Logger.error("MediaRecorder#MediaMuxerManager", "addTrack fail mediaMuxer is null");
            return 0;
        }
        try {
            return muxer.addTrack(format);
        } catch (Exception e) {
            Logger.d("MediaRecorder#MediaMuxerManager", "addTrack fail: " + Log.getStackTraceString(e));
        }
        return 0;
    }

    /**
     * Returns false only when the video encoder fails to prepare; the audio encoder's result is
     * not checked.
     */
    public boolean prepareEncoders() throws IOException {
        if (videoEncoder != null) {
            Logger.i("MediaRecorder#MediaMuxerManager", "video encoder prepare");
            boolean encoderPrepared = videoEncoder.prepare();
            if (!encoderPrepared) {
                Logger.d("MediaRecorder#MediaMuxerManager", "video encoder prepare fail");
                return false;
            }
        }

        if (audioEncoder != null) {
            Logger.i("MediaRecorder#MediaMuxerManager", "audio encoder prepare");
            audioEncoder.prepare();
        }

        return true;
    }

    public void setMuxerCallback(MuxerCallback muxerCallback) {
        Logger.i("MediaRecorder#MediaMuxerManager", "setMediaMuxerCallback " + muxerCallback);
        this.muxerCallback = muxerCallback;
    }

    /**
     * request to start recording from encoder
     *
     * @return true when muxer is ready to write
     */
    public synchronized boolean startMuxer() {
        // With encoderCount 2, the first call makes the count 1 and returns false. The second
        // makes it 2, starts the muxer and returns true. If start throws, the flag stays false and
        // false is returned.
        startedCount++;
        if ((encoderCount > 0) && (startedCount == encoderCount)) {
            try {
                muxer.start();
                Logger.i("MediaRecorder#MediaMuxerManager", "start mStartedCount " + startedCount + " mEncoderCount " + encoderCount + "  isStart = " + startedFlag.get());
                startedFlag = new AtomicBoolean(true);
            } catch (Exception e) {
                Logger.error("MediaRecorder#MediaMuxerManager", Log.getStackTraceString(e));
            }
            // Wakes any thread waiting on this manager's monitor, even when start failed.
            notifyAll();
        }
        // Later calls past encoderCount do not restart the muxer and return the current flag.
        return startedFlag.get();
    }

    public void startEncoders() {
        if (videoEncoder != null) {
            Logger.i("MediaRecorder#MediaMuxerManager", "video encoder startRecording");
            videoEncoder.startRecording();
        }
        if (audioEncoder != null) {
            Logger.i("MediaRecorder#MediaMuxerManager", "audio encoder startRecording");
            audioEncoder.startRecording();
        }
    }

    /**
     * request to stop recording from encoder; stops and releases the muxer once no started encoder is left
     */
    public synchronized void stopMuxer() {
        Logger.i("MediaRecorder#MediaMuxerManager", "stop mStartedCount " + startedCount + " mEncoderCount " + encoderCount);
        // With encoderCount 2, the first stop leaves 1 and does nothing. The second leaves 0 and
        // tears down. Calls past zero enter the branch again: stop and release are skipped because
        // the muxer is null, but the listener and callback run again.
        startedCount--;
        if ((encoderCount > 0) && (startedCount <= 0)) {
            // Stop is attempted only if start succeeded, while release below runs either way.
            if (startedFlag.get() && (muxer != null)) {
                try {
                    Logger.i("MediaRecorder#MediaMuxerManager", "mMediaMuxer.stop()");
                    muxer.stop();
                } catch (final IllegalStateException e) {
                    Logger.error("MediaRecorder#MediaMuxerManager", "mediaMuxer stop failed: " + Log.getStackTraceString(e));
                }
            }
            if (muxer != null) {
                try {
                    Logger.i("MediaRecorder#MediaMuxerManager", "mMediaMuxer.release()");
                    muxer.release();
                    muxer = null;
                } catch (final Throwable e) {
                    // Nulled even when release throws, so later writes and stops skip the muxer.
                    muxer = null;
                    Logger.error("MediaRecorder#MediaMuxerManager", "mediaMuxer release failed: " + Log.getStackTraceString(e));
                }
            }
            // The listener runs synchronously while this lock is held.
            if (stopListener != null) {
                stopListener.onStopped();
            }
            Logger.i("MediaRecorder#MediaMuxerManager", "stop record in muxer time is " + System.currentTimeMillis());
            // Reset after teardown so isStarted reports false to readers outside the lock.
            startedFlag = new AtomicBoolean(false);
            // The finish callback is posted to the handler instead of running while this lock is
            // held; without a handler it runs here.
            if (threadPool != null) {
                threadPool.post("MediaRecorder#MediaMuxerManagerstop", () -> {
                    notifyStopped();
                });
            } else {
                notifyStopped();
            }
        }
    }

    /**
     * The listener is told synchronously. onFailed is only posted through the handler, so without
     * a handler the callback is not called.
     */
    public synchronized void handleStopFailure() {
        if (stopListener != null) {
            stopListener.onStopFailed();
        }
        if (threadPool != null) {
            threadPool.post("MediaRecorder#MediaMuxerManagerstopFailed", () -> {
                notifyStopFailed();
            });
        }
    }

    /**
     * Clears both references so later prepareEncoders and startEncoders calls skip them;
     * encoderCount is left unchanged.
     */
    public void stopEncoders() {
        if (videoEncoder != null) {
            Logger.i("MediaRecorder#MediaMuxerManager", "video encoder stopRecording");
            videoEncoder.stopRecording();
        }
        videoEncoder = null;
        if (audioEncoder != null) {
            Logger.i("MediaRecorder#MediaMuxerManager", "audio encoder stopRecording");
            audioEncoder.stopRecording();
        }
        audioEncoder = null;
    }

    /**
     * write encoded data to muxer
     */
    public synchronized void writeSampleData(final int trackIndex, final ByteBuffer byteBuf, @NonNull final Muxer.SampleInfo bufferInfo) {
        // Gated on startedCount, not startedFlag; samples arriving when no caller is counted, or
        // after the muxer is released, are dropped without error.
        if (startedCount > 0 && muxer != null)
            muxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isStarted() {
        return startedFlag.get();
    }

    /**
     * Called from stopMuxer and handleStopFailure while the manager's lock is held.
     */
    public interface MuxerStopListener {
        void onStopped();

        void onStopFailed();
    }

    /**
     * Called on the handler's thread when a handler was given. Otherwise onFinished runs on the
     * thread calling stopMuxer.
     */
    public interface MuxerCallback {
        void onFinished();

        void onFailed();
    }
}
