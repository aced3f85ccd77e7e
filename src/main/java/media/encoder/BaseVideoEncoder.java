/*
 * Shared base for video encoders that take their input from a surface. A subclass builds the codec
 * and its input surface in initMediaCodec, and prepare runs that step either directly or on a pool
 * thread with a timeout. Each camera frame that arrives through onFrameAvailable is drawn by the
 * GlRenderer onto the codec's input surface. Before drawing, the frame timestamp is rescaled when
 * speed is adjusted, and the gaps between drawn frames are measured and reported to the listener
 * as blocks. The renderer is bound to the EGL context current on the calling thread at the first
 * frame that has one.
 */
package media.encoder;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.camera.RecordConfig;
import app.camera2.CameraSize;
import app.codec.SafeParser;
import media.recorder2.MediaMuxerManager;
import log.Logger;
import xmg.mobilebase.androidcamera.CameraPreviewController;
import xmg.mobilebase.media_core_api.ExpShell;
import xmg.mobilebase.media_core_api.FlowControlShell;
import xmg.mobilebase.threadpool.SubThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

/**
 *
 * the base class of (hard)Encoder, manipulate frame time for video and draw frame buffer when new frame available
 *
 */
@TargetApi(21)
public abstract class BaseVideoEncoder extends MediaEncoder implements FrameAvailableListener {
    protected Surface inputSurface;

    protected final CameraSize recordParams;

    protected GlRenderer glRenderer;

    protected RecordConfig encodeConfig;

    protected boolean contextSet;

    /**
     * used for speed adjusted
     */
    protected volatile long baseTimeNs;
    /**
     * presentationTimeNs is the timestamp passed to the renderer for the current frame.
     * baseInputTimestamp is the first frame's input timestamp, paired with the clock reading in
     * baseTimeNs; a baseTimeNs of 0 means neither has been taken yet.
     */
    protected volatile long presentationTimeNs;
    protected volatile long baseInputTimestamp;

    /**
     * Record the start time of each frame
     */
    protected long lastFrameTime;

    /**
     * Record the biggest frame drop interval
     */
    protected long maxFrameInterval;

    /**
     * Wait limit for the async prepare, read from the experiment config, with 500 ms as the
     * fallback.
     */
    private int prepareTimeoutMs = SafeParser.parseIntOrDefault(ExpShell.getInstance().getConfig("camera.record_prepare_async_time_out_mills", String.valueOf(500)), 500);

    /**
     * Selects the asynchronous path in prepare.
     */
    private boolean asyncPrepareEnabled = FlowControlShell.getInstance().isFlowControl("ab_record_prepare_async_5780", false);

    protected boolean prepared = false;


    /**
     * When speed is adjusted, adjustedFrameRate is the configured rate scaled by speed, e.g. 30
     * fps at speed 2.0 gives 60.
     */
    public BaseVideoEncoder(
            @NonNull MediaMuxerManager mMuxer,
            @NonNull EncoderListener listener,
            RecordConfig recordConfig,
            CameraSize recordParams) {
        super(mMuxer, listener);
        tag = "MediaRecorder#VideoEncoderRunnable";
        this.recordParams = recordParams;
        this.encodeConfig = recordConfig;
        if (speedAdjusted) {
            adjustedFrameRate = (int) (recordConfig.getFrameRate() * encodeConfig.getDefaultSpeed());
        }
        glRenderer = GlRenderer.create(tag);
        initialize();
    }

    protected abstract void initMediaCodec() throws IOException;

    /**
     * Returns false when the input surface is missing or invalid, or when isFrameReady declines
     * the frame. Only a ready frame is timed and drawn.
     */
    @Override
    public boolean onFrameAvailable(int texName, long timeStampNs) {
        if (inputSurface == null || !inputSurface.isValid()) {
            Logger.logFrame(tag, "frameAvailableSoon fail mEncoderInputSurface not valid");
            return false;
        }
        // The current context is read on the calling thread; if none is current, the attach is
        // tried again on the next frame.
        if (!contextSet) {
            EGLContext context = EGL14.eglGetCurrentContext();
            if (context != EGL14.EGL_NO_CONTEXT) {
                Logger.logFrame(tag, "frameAvailableSoon setEglContext");
                setEglContext(context, texName);
            }
        }
        updatePresentationTime(timeStampNs);
        boolean success = super.isFrameReady();
        if (success) {
            if (lastFrameTime == 0L) {
                lastFrameTime = SystemClock.elapsedRealtime();
            } else {
                long timeSpan = SystemClock.elapsedRealtime() - lastFrameTime;
                // A gap of 100 ms or more since the last drawn frame counts as one block; e.g.
                // frames at 0 and 130 ms report a block and set the maximum interval to 130.
                if (timeSpan >= 100L) {
                    // Record the count of record jam happened
                    Logger.i(tag, "happen block:" + timeSpan);
                    if (listener != null) {
                        listener.onBlockDetected(1);
                    }
                }
                // maxFrameInterval == 0 makes the first measured gap the maximum, and it is
                // reported even if that gap is 0.
                if (timeSpan > maxFrameInterval || maxFrameInterval == 0L) {
                    maxFrameInterval = timeSpan;
                    if (listener != null) {
                        listener.onBlockTimeUpdate(timeSpan);
                    }
                }
                lastFrameTime = SystemClock.elapsedRealtime();
            }
            //transform to glRenderer
            glRenderer.drawFrame(texName, presentationTimeNs);
        }
        return success;
    }

    /**
     * Resets the output index and the end-of-stream and released flags so the encoder can be
     * prepared again after a previous run.
     */
    @Override
    public boolean prepare() throws IOException {
        Logger.i(tag, "---prepare---");

        lastOutputIndex = -1;
        endOfStream = false;
        released = false;

        long beginOfPrepare = SystemClock.elapsedRealtime();

        if (asyncPrepareEnabled) {
            Logger.i(tag, "prepare async start");
            // Set back to false if the task fails or the wait times out or is interrupted.
            prepared = true; // assume true
            final CountDownLatch latch = new CountDownLatch(1);
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    try {
                        initMediaCodec();
                    } catch (IOException e) {
                        Logger.d(tag, "async initMediaCodecWithFormat exception: " + Log.getStackTraceString(e));
                        prepared = false;
                    }
                    // always countdown latch
                    latch.countDown();
                }
            };
            ThreadPool.getInstance().runNonBlockTask(SubThreadBiz.PlayerSdk, "QUAVEFEN#VideoEncoder", task);
            try {
                // On timeout prepare returns false and does not notify the listener; the task is
                // not cancelled and can still run initMediaCodec to completion afterwards.
                if (!latch.await(prepareTimeoutMs, TimeUnit.MILLISECONDS)) {
                    Logger.d(tag, "async initMediaCodecWithFormat fail timeout");
                    prepared = false;
                }
            } catch (InterruptedException e) {
                Logger.d(tag, "async initMediaCodecWithFormat exception: " + Log.getStackTraceString(e));
                prepared = false;
            }

            long finishOfPrepare = SystemClock.elapsedRealtime();
            Logger.i(tag, "prepare async end result:" + prepared + " cost:" + (finishOfPrepare - beginOfPrepare));
            // fast return, avoid invoke final log
            if (!prepared) {
                return false;
            }
        } else {
            Logger.i(tag, "prepare sync start");
            // On this path an IOException from initMediaCodec propagates to the caller instead of
            // producing false.
            initMediaCodec();
            long finishOfPrepare = SystemClock.elapsedRealtime();
            Logger.i(tag, "prepare sync end cost: " + (finishOfPrepare - beginOfPrepare));
        }
        Logger.i(tag, "prepare finishing");
        if (listener != null) {
            try {
                // A listener exception is logged and does not make prepare fail.
                listener.onEncoderPrepared(this);
            } catch (final Exception e) {
                Logger.e(tag, "prepare:", e);
            }
        }
        return true;
    }

    @Override
    public void release() {
        Logger.i(tag, "release");
        // Clearing these makes the next recording restart block tracking and take a fresh base for
        // speed-adjusted timestamps.
        lastFrameTime = 0;
        maxFrameInterval = 0;
        baseTimeNs = 0;
        if (inputSurface != null) {
            Logger.i(tag, "release mEncoderInputSurface");
            inputSurface.release();
            inputSurface = null;
        }
        if (glRenderer != null) {
            glRenderer.release();
            glRenderer = null;
        }
        super.release();
    }

    @Override
    public void signalEndOfStream() {
        Logger.trace(tag, "sending EOS to encoder");
        if (mediaCodec != null) {
            try {
                mediaCodec.signalEndOfInputStream(); // only valid for surface input
            } catch (IllegalStateException e) {
                Logger.d(tag, "signalEndOfInputStream " + Log.getStackTraceString(e));
            }
        }
        // Set even when the codec is missing or the call throws.
        endOfStream = true;
    }

    protected int computeBitRate() {
        // A positive getRotation value is returned directly as the bit rate. Otherwise the rate is
        // threshold x frame rate x width x height, e.g. 0.25 x 30 x 1280 x 720 = 6,912,000.
        if (encodeConfig.getRotation() > 0) {
            return encodeConfig.getRotation();
        }
        return (int) (encodeConfig.getThreshold() * encodeConfig.getFrameRate() * recordParams.getWidth() * recordParams.getHeight());
    }

    /**
     * With speed adjustment, elapsed input time is divided by speed and added to a clock reading
     * taken at the first frame. E.g. speed 2.0, first input 1,000,000,000 ns, base 5,000,000,000
     * ns and input 1,500,000,000 give 5,250,000,000. Without it, the input timestamp is used as
     * is.
     */
    protected void updatePresentationTime(long timeStampNs) {
        if (speedAdjusted) {
            if (baseTimeNs == 0) {
                if (CameraPreviewController.fixRecordTimestamp) {
                    baseTimeNs = SystemClock.elapsedRealtimeNanos();
                } else {
                    baseTimeNs = System.nanoTime();
                }
                baseInputTimestamp = timeStampNs;
            }
            presentationTimeNs = (long) ((timeStampNs - baseInputTimestamp) / encodeConfig.getDefaultSpeed()) + baseTimeNs;
        } else {
            presentationTimeNs = timeStampNs;
        }
    }

    /**
     * contextSet becomes true even when there is no renderer, so onFrameAvailable stops trying to
     * attach.
     */
    public void setEglContext(EGLContext sharedContext, int texId) {
        if (glRenderer != null) {
            glRenderer.attachContext(sharedContext, texId, inputSurface, RenderSettings.getDefault());
        }
        contextSet = true;
    }

}
