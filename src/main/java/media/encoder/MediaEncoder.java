package media.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.nio.ByteBuffer;

import log.Logger;
import media.recorder2.MediaMuxerManager;
import xmg.mobilebase.media_core.XmgMCBase.Muxer;

/**
 * Base of the recorder's encoders. Each encoder registers with its muxer and runs its own drain
 * thread: every accepted frame (isFrameReady) wakes the thread, which moves the codec's output
 * into the muxer. stopRecording makes the thread signal end of stream, drain the rest and release.
 */
@TargetApi(21)
public abstract class MediaEncoder implements Runnable {
    private static final long DRAIN_TIMEOUT_US = 10_000;

    protected String tag = "MediaRecorder#MediaEncoder";

    /**
     * Whether frame times are rescaled for a recording speed other than 1.
     */
    protected volatile boolean speedAdjusted;
    protected int adjustedFrameRate;

    protected final EncoderListener listener;
    protected final MediaMuxerManager muxer;
    protected volatile MediaCodec mediaCodec;

    /**
     * The muxer track of this encoder's output, -1 until the codec reports its format.
     */
    protected int lastOutputIndex = -1;
    protected volatile boolean endOfStream;
    protected volatile boolean released;

    private final Object sync = new Object();
    private volatile boolean capturing;
    private boolean requestStop;
    private int requestDrain;
    private boolean muxerStarted;
    private MediaCodec.BufferInfo bufferInfo;

    protected MediaEncoder(@NonNull MediaMuxerManager muxer, @NonNull EncoderListener listener) {
        this.muxer = muxer;
        this.listener = listener;
        muxer.addVideoEncoder(this);
    }

    /**
     * Starts the drain thread and waits until it runs.
     */
    protected void initialize() {
        bufferInfo = new MediaCodec.BufferInfo();
        synchronized (sync) {
            new Thread(this, tag).start();
            try {
                sync.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Creates and starts the codec; true when the encoder can take frames.
     */
    public abstract boolean prepare() throws IOException;

    public abstract void signalEndOfStream();

    public void startRecording() {
        Logger.i(tag, "startRecording");
        synchronized (sync) {
            capturing = true;
            requestStop = false;
            sync.notifyAll();
        }
    }

    public void stopRecording() {
        Logger.i(tag, "stopRecording");
        synchronized (sync) {
            if (!capturing || requestStop) {
                return;
            }
            requestStop = true;
            sync.notifyAll();
        }
    }

    /**
     * Called for each new frame: true (and the drain thread is woken) while recording.
     */
    protected boolean isFrameReady() {
        synchronized (sync) {
            if (!capturing || requestStop) {
                return false;
            }
            requestDrain++;
            sync.notifyAll();
        }
        return true;
    }

    @Override
    public void run() {
        synchronized (sync) {
            requestStop = false;
            requestDrain = 0;
            sync.notifyAll();
        }
        boolean localRequestStop;
        boolean localRequestDrain;
        while (true) {
            synchronized (sync) {
                localRequestStop = requestStop;
                localRequestDrain = requestDrain > 0;
                if (localRequestDrain) {
                    requestDrain--;
                }
            }
            if (localRequestStop) {
                drain();
                signalEndOfStream();
                drain();
                release();
                break;
            }
            if (localRequestDrain) {
                drain();
            } else {
                synchronized (sync) {
                    try {
                        sync.wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }
        Logger.i(tag, "encoder thread exiting");
        synchronized (sync) {
            requestStop = true;
            capturing = false;
        }
    }

    /**
     * Moves all output the codec has ready into the muxer; the first format starts this track.
     */
    protected void drain() {
        MediaCodec codec = mediaCodec;
        if (codec == null) {
            return;
        }
        int tries = 0;
        while (capturing) {
            int index;
            try {
                index = codec.dequeueOutputBuffer(bufferInfo, DRAIN_TIMEOUT_US);
            } catch (IllegalStateException e) {
                Logger.e(tag, "dequeueOutputBuffer", e);
                break;
            }
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Until end of stream is signalled there is no more output to wait for.
                if (!endOfStream || ++tries > 5) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted) {
                    Logger.e(tag, "format changed twice");
                    continue;
                }
                MediaFormat format = codec.getOutputFormat();
                lastOutputIndex = muxer.addTrack(format);
                muxerStarted = true;
                if (!muxer.startMuxer()) {
                    // The muxer starts once every encoder has a track; wait for the others.
                    synchronized (muxer) {
                        while (!muxer.isStarted()) {
                            try {
                                muxer.wait(100);
                            } catch (InterruptedException e) {
                                break;
                            }
                        }
                    }
                }
            } else if (index >= 0) {
                ByteBuffer encodedData = codec.getOutputBuffer(index);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The config went to the muxer with the format.
                    bufferInfo.size = 0;
                }
                if (encodedData != null && bufferInfo.size != 0 && muxerStarted) {
                    Muxer.SampleInfo sampleInfo = new Muxer.SampleInfo();
                    sampleInfo.bufferInfo = bufferInfo;
                    muxer.writeSampleData(lastOutputIndex, encodedData, sampleInfo);
                }
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    capturing = false;
                    break;
                }
            }
        }
    }

    /**
     * Stops and releases the codec, tells the listener and leaves the muxer if this encoder had
     * started it.
     */
    public void release() {
        Logger.i(tag, "release encoder");
        if (listener != null) {
            try {
                listener.onEncoderReleased(this);
            } catch (Exception e) {
                Logger.e(tag, "onEncoderReleased", e);
            }
        }
        capturing = false;
        MediaCodec codec = mediaCodec;
        mediaCodec = null;
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                Logger.e(tag, "codec stop", e);
            }
            try {
                codec.release();
            } catch (Exception e) {
                Logger.e(tag, "codec release", e);
            }
        }
        if (muxerStarted) {
            muxerStarted = false;
            muxer.stopMuxer();
        }
        released = true;
    }
}
