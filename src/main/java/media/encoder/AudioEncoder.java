/*
 * Encodes raw audio packets into AAC with MediaCodec. initEncode configures and starts the codec
 * and launches an output thread. encodeFrame copies each packet into a codec input buffer on the
 * caller's thread, while the output thread calls drainOutput in a loop as long as running is true
 * and hands format changes and copied encoded frames to the listener. The two threads share the
 * running flag and the codec reference, and the output thread releases the codec once its loop
 * ends. release either queues an end-of-stream buffer so the thread drains pending output first,
 * or clears running to stop at once, and then waits for the thread. The listener must be set
 * before initEncode, since drainOutput calls it without a null check.
 */
package media.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.nio.ByteBuffer;

import camera.frame.AudioFrame;
import camera.frame.FramePacket;
import log.Logger;
import xmg.mobilebase.androidcamera.CameraPreviewController;
import xmg.mobilebase.androidcamera.sdk.AudioRecordMode;
import xmg.mobilebase.media_core.XmgMCCodec.TronAudioCodec;
import xmg.mobilebase.media_core.util.ThreadUtils;
import xmg.mobilebase.media_core_api.FlowControlShell;
import xmg.mobilebase.threadpool.SubThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class AudioEncoder implements AudioEncoderApi {
    private String tag = "QUAVEFEN#MediaCodecAudioEncoder";
    private EncodedDataListener listener;
    /**
     * Written by initEncode and release on the caller's thread, and read and cleared by the output
     * thread, hence volatile.
     */
    private volatile MediaCodec codec;
    /**
     * Loop condition for the output thread. It is cleared by release(false), by a failed
     * end-of-stream signal, by an end-of-stream output buffer, or by any exception in drainOutput.
     */
    private volatile boolean running = false;
    private Thread outputThread;
    /**
     * These are buffer arrays indexed by the indices that the dequeue calls return. inputBuffers
     * is fetched again on each encodeFrame; outputBuffers is fetched at thread start and on
     * INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private AudioRecordMode audioMode;
    /**
     * Chooses between a thread-pool thread and a plain named Thread for the drain loop; both run
     * the same loop.
     */
    protected boolean useNewThread = FlowControlShell.getInstance().isFlowControl("ab_camera_use_new_thread_6110", false);
    @Override
    public int initEncode(AudioConfig config) {
        Logger.i("MediaCodecAudioEncoder", "initEncode start");
        MediaFormat outputFormat = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, config.getSampleRate(), config.getChannelCount());
        outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        outputFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, config.getChannelMask());
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, config.getBitrate());
        // Requests input buffers of 64 * 1024 = 65536 bytes. encodeFrame copies a whole packet
        // into one buffer, so a packet too large for it makes put throw; the error is logged and
        // the packet is dropped.
        outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64 * 1024);

        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // running must be true before the drain thread starts, or its loop would exit at once
            // and release the codec.
            running = true;
            if (useNewThread) {
                // newSubThread returns the thread already started.
                outputThread = ThreadPool.getInstance().newSubThread(SubThreadBiz.MediaCodecAudioEncoder, new Runnable() {
                    @Override
                    public void run() {
                        if (codec != null) {
                            outputBuffers = codec.getOutputBuffers();
                        }
                        while (running) {
                            drainOutput();
                        }
                        releaseCodec();
                    }
                });
            } else {
                outputThread = createOutputThread("QUAVEFEN#OutputThread");
                outputThread.start();
            }

            Logger.i("MediaCodecAudioEncoder", "initEncode finish " + codec);
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            Logger.e("MediaCodecAudioEncoder", "initEncode error = ", e);
            return -1;
        }
    }

    /**
     * Returns 0 without encoding when there is no codec, and -1 when no input buffer frees up
     * within 100 ms. Otherwise it returns 0, even when copying or queueing throws, which is only
     * logged.
     */
    @Override
    public int encodeFrame(FramePacket framePacket) {
        if (codec == null) {
            return 0;
        }
        try {
            int inputBufferIndex = codec.dequeueInputBuffer(100000);
            if (inputBufferIndex < 0) {
                return -1;
            }
            // The packet is rewound before the copy so that all of it, from 0 to its limit, is
            // copied. It is rewound again afterwards because put advances its position and
            // remaining() is then used as the queued size.
            framePacket.getBuffer().rewind();
            inputBuffers = codec.getInputBuffers();
            ByteBuffer buffer = inputBuffers[inputBufferIndex];
            buffer.rewind();
            buffer.put(framePacket.getBuffer());
            framePacket.getBuffer().rewind();

            // queueInputBuffer takes microseconds, so the packet timestamp is divided by 1000,
            // e.g. 40,000,000 becomes 40,000. Outside file-play mode, emitEncodedBuffer later
            // replaces it with the clock.
            codec.queueInputBuffer(inputBufferIndex, 0, framePacket.getBuffer().remaining(), (framePacket.getTimestamp())/1000, 0);
        } catch (Exception e) {
            Logger.e("MediaCodecAudioEncoder", "encode frame error", e);
        }

        return 0;
    }

    /**
     * Both branches give microseconds: elapsed milliseconds times 1000 when fixRecordTimestamp is
     * on, otherwise nanoTime divided by 1000.
     */
    protected long getPresentationTimeUs() {
        if (CameraPreviewController.fixRecordTimestamp) {
            return SystemClock.elapsedRealtime() * 1000;
        }
        return System.nanoTime() / 1000;
    }

    /**
     * With waitEncoding, the codec gets an end-of-stream input, so the drain thread flushes
     * pending frames before stopping. Without it, the loop stops after its current dequeue, which
     * can wait up to 100 ms.
     */
    @Override
    public void release(boolean waitEncoding){
        Logger.i("MediaCodecAudioEncoder", "release " + codec);
        if (waitEncoding) {
            signalEndOfStream();
        } else {
            running = false;
        }

        if (outputThread != null) {
            // Waits at most 5 seconds, then nulls codec whether or not the thread has ended. The
            // codec itself is stopped and released on the output thread.
            ThreadUtils.joinThread(outputThread, 5000);
            codec = null;
            outputThread = null;
        }
    }

    /**
     * Each call waits up to 100 ms for one output buffer; a timeout index falls through and
     * nothing is done. Any exception, including one from a null listener, ends the loop.
     */
    private void drainOutput() {
        try {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int outputBufferIndex = codec.dequeueOutputBuffer(info, 100000);
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = codec.getOutputBuffers();
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                listener.onEncodedReady(codec.getOutputFormat());
            } else {
                if (outputBufferIndex >= 0) {
                    ByteBuffer encodedData = outputBuffers[outputBufferIndex];
                    // This end-of-stream buffer is still emitted and released below; clearing
                    // running only makes this the last pass.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        running = false;
                    }
                    // The comparison is exact, so only a buffer whose flags equal the codec-config
                    // flag alone is skipped.
                    if (info.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        emitEncodedBuffer(encodedData, info);
                    } else {
                        // codec config buffers are not emitted
                    }
                    // Every dequeued buffer is given back to the codec, emitted or not, so the
                    // codec keeps free output buffers.
                    codec.releaseOutputBuffer(outputBufferIndex, false);
                }
            }
        } catch (Exception e) {
            Logger.e("MediaCodecAudioEncoder", "drainEncoder failed", e);
            running = false;
        }
    }

    /**
     * Outside file-play mode, the codec timestamp is replaced by the current clock in
     * microseconds. In file-play mode, the codec timestamp is kept and a frame stamped 0 is
     * dropped.
     */
    private void emitEncodedBuffer(ByteBuffer encodedData, MediaCodec.BufferInfo info) {
        if (audioMode != AudioRecordMode.AUDIO_FILE_PLAY_RECORD_MODE) {
            info.presentationTimeUs = getPresentationTimeUs();
        }
        if (audioMode == AudioRecordMode.AUDIO_FILE_PLAY_RECORD_MODE) {
            if (info.presentationTimeUs == 0) { // first frame
                return;
            }
        }

        // Rewinding makes put copy the codec buffer from 0 to its limit into a new heap buffer, so
        // the frame stays valid after the codec buffer is released.
        encodedData.rewind();

        ByteBuffer byteBuffer = ByteBuffer.allocate(encodedData.capacity());
        byteBuffer.put(encodedData);

        // Both buffers are narrowed to the encoded payload; e.g. offset 0 and size 371 give
        // position 0 and limit 371.
        encodedData.position(info.offset);
        encodedData.limit(info.offset + info.size);
        byteBuffer.position(info.offset);
        byteBuffer.limit(info.offset + info.size);
        MediaCodec.BufferInfo outInfo = new MediaCodec.BufferInfo();
        outInfo.set(info.offset, info.size, info.presentationTimeUs, info.flags);

        // The frame length is the whole copied capacity, while the payload range is carried by
        // outInfo and by the buffer's position and limit.
        AudioFrame audioFrame = new AudioFrame(byteBuffer, byteBuffer.capacity(), info.presentationTimeUs, info.presentationTimeUs, TronAudioCodec.AudioCodecType.MEDIA_CODEC_AAC, outInfo);
        listener.onEncodedData(audioFrame);
    }

    /**
     * Runs on the output thread after its loop ends. A failing stop is only logged, so release
     * still runs.
     */
    private void releaseCodec() {
        Logger.i("MediaCodecAudioEncoder", "releaseMediaCodec start " + codec);
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                Logger.d("MediaCodecAudioEncoder", "releaseMediaCodec stop fail: " + Log.getStackTraceString(e));
            }
            codec.release();
            codec = null;
        }
        Logger.i("MediaCodecAudioEncoder", "releaseMediaCodec finish " + codec);
    }

    /**
     * Waits up to 5 seconds for an input buffer, then queues an empty buffer flagged as end of
     * stream. If no buffer frees up or the codec is in an illegal state, running is cleared so the
     * drain loop ends without waiting for that flag.
     */
    private void signalEndOfStream() {
        Logger.i("MediaCodecAudioEncoder", "signalEndOfStream " + codec);
        if (codec == null) {
            return;
        }
        try {
            int inputBufferIndex = codec.dequeueInputBuffer(5000000);
            if (inputBufferIndex < 0) {
                Logger.d("MediaCodecAudioEncoder", "can not get in put buffer dequeueInputBuffer = " + inputBufferIndex);
                running = false;
                return;
            }
            codec.queueInputBuffer(inputBufferIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } catch (IllegalStateException ex) {
            Logger.e("MediaCodecAudioEncoder", "signalEndOfStream", ex);
            running = false;
        }
    }

    /**
     * Runs the same drain loop as the thread-pool branch of initEncode: fetch the output buffers,
     * drain while running, then release the codec.
     */
    private Thread createOutputThread(final String name) {
        return new Thread(name) {
            @Override
            public void run() {
                if (codec != null) {
                    outputBuffers = codec.getOutputBuffers();
                }
                while (running) {
                    drainOutput();
                }

                releaseCodec();
            }
        };
    }

    @Override
    public void setEncodedListener(EncodedDataListener listener) {
        this.listener = listener;
    }

    @Override
    public void setAudioMode(AudioRecordMode audioMode) {
        Logger.i("MediaCodecAudioEncoder", "setAudioMode: " + audioMode);
        this.audioMode = audioMode;
    }
}
