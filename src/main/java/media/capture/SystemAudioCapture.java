/*
 * Records 16-bit PCM from the microphone with AudioRecord and passes each block to the callback
 * given to start. start first stops any earlier run, then builds the recorder, starts recording,
 * and runs a reader loop. A flow-control flag picks whether the loop runs as a pool sub-thread or
 * a dedicated thread. The loop reads into one shared direct buffer and dispatches a heap copy with
 * a microsecond timestamp. stop clears the listener, ends and joins the loop, then releases the
 * recorder.
 */
package media.capture;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import app.camera.RecordConfig;
import log.Logger;
import xmg.mobilebase.androidcamera.CameraPreviewController;
import xmg.mobilebase.media_core.util.ThreadUtils;
import xmg.mobilebase.media_core_api.FlowControlShell;
import xmg.mobilebase.threadpool.SubThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class SystemAudioCapture extends CaptureSource {

    /**
     * Read once per instance. start and stop both branch on it, so they always take matching
     * paths.
     */
    private boolean useNewThread =
            FlowControlShell.getInstance().isFlowControl("ab_camera_use_new_thread_6110", false);

    /**
     * start sets this and stop clears it first; the reader thread reads it through a local copy.
     */
    private CaptureCallback listener;
    private RecordConfig config;
    private AudioRecord audioRecord = null;

    private CaptureRunnable callback;
    private Thread thread;

    private ByteBuffer buffer;

    public SystemAudioCapture(RecordConfig config) {
        this.config = config;
        Logger.i("SystemAudioRecord", "SystemAudioCapture mUseNewThreadPool:" + useNewThread);
    }

    /**
     * 初始化 AudioRecord
     * @param params 录音参数
     * @return 成功返回 frameSize，失败返回 -1
     */
    private int initRecord(RecordConfig params) {
        final int frameSize = 1024;
        // The buffer holds two bytes per 16-bit sample, times the channel count, times 1024
        // frames: stereo gives 2 * 2 * 1024 = 4096 bytes.
        buffer = ByteBuffer.allocateDirect(params.getChannels() * 2 * frameSize);
        int channelConfig = getChannelConfig(params.getChannels());
        int minBufSize = AudioRecord.getMinBufferSize(params.getSampleRate(), channelConfig,
                AudioFormat.ENCODING_PCM_16BIT);
        // Either error code leaves no usable size, so setup fails before any recorder is built.
        if (minBufSize == AudioRecord.ERROR_BAD_VALUE
                || minBufSize == AudioRecord.ERROR) {
            return -1;
        }
        Logger.trace("SystemAudioRecord", "AudioRecord.getMinBufferSize: " + minBufSize);

        // The record buffer is double the minimum but never smaller than one read block: a
        // 3584-byte minimum with a 4096-byte stereo block gives 7168.
        int recordBufSize = Math.max(minBufSize * 2, buffer.capacity());
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    params.getSampleRate(), channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                    recordBufSize);
        } catch (IllegalArgumentException e) {
            releaseRecord();
            return -1;
        } catch (SecurityException e) {
            releaseRecord();
            return -1;
        }

        // A recorder can be constructed yet still fail to initialize. It is released here so start
        // sees -1 and never calls startRecording.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            releaseRecord();
            return -1;
        }

        return frameSize;

    }

    private void dispatchBuffer(ByteBuffer buffer, int read) {
        // Reading the field once into a local means a concurrent stop that nulls it cannot cause a
        // null call after the check.
        CaptureCallback currentListener = listener;
        if (currentListener != null) {
            buffer.rewind();
            // The copy gives the listener its own bytes, because the next read overwrites the
            // direct buffer. The whole capacity is copied, and read tells how many bytes are
            // valid.
            ByteBuffer copy = ByteBuffer.allocate(buffer.capacity());
            copy.put(buffer);
            buffer.rewind();
            copy.rewind();
            long timestampUS;
            // Both branches yield microseconds: elapsedRealtime milliseconds times 1000, or
            // nanoTime divided by 1000.
            if (CameraPreviewController.fixRecordTimestamp) {
                timestampUS = SystemClock.elapsedRealtime() * 1000;
            } else {
                timestampUS = System.nanoTime() / 1000;
            }
            currentListener.onBuffer(copy, read, config.getSampleRate(), config.getChannels(),
                    AudioFormat.ENCODING_PCM_16BIT, timestampUS);
        }
    }

    private void releaseRecord() {
        Logger.trace("SystemAudioRecord", "releaseAudioResources");
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    @Override
    public void start(CaptureCallback listener) {
        Logger.i("SystemAudioRecord", "startCapture");
        // Calling stop first ends any earlier loop and releases its recorder, so a second start
        // cannot leave two readers on one buffer.
        stop();
        this.listener = listener;

        int frameSize = initRecord(config);
        if (frameSize > 0) {
            audioRecord.startRecording();

            if (useNewThread) {
                callback = new CaptureRunnable();
                thread = ThreadPool.getInstance().newSubThread(SubThreadBiz.SystemAudioCapture, callback);
            } else {
                thread = new CaptureThread("QUAVEFEN#SystemAudioRecord");
                thread.start();
            }
        }
    }

    @Override
    public void stop() {
        // The listener is cleared before joining, so buffers read during shutdown are dropped
        // instead of delivered.
        listener = null;
        if (useNewThread) {
            if (callback != null) {
                Logger.i("SystemAudioRecord", "stopCapture");
                callback.stop();
                // This waits up to 2000 ms for the loop to leave read and stop the recorder before
                // releaseRecord frees it.
                ThreadUtils.joinThread(thread, 2000);
                callback = null;
            }
        } else {
            if (thread != null) {
                Logger.i("SystemAudioRecord", "stopCapture");
                ((CaptureThread) thread).stopRunning();
                ThreadUtils.joinThread(thread, 2000);
                thread = null;
            }
        }
        releaseRecord();
    }

    private class CaptureThread extends Thread {
        /**
         * The flag is volatile so the loop sees stopRunning from another thread; the loop exits
         * once its current read returns.
         */
        private volatile boolean running = true;

        @SuppressLint("NewThread")
        public CaptureThread(String name) {
            super(name);
        }

        public void stopRunning() {
            Logger.trace("SystemAudioRecord", "stopThread");
            running = false;
        }

        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            while (running) {
                int read = audioRecord.read(buffer, buffer.capacity());
                if (read > 0) {
                    dispatchBuffer(buffer, read);
                }
            }

            // Stopping the recorder on the reader thread after the loop keeps it from racing a
            // read in progress. An IllegalStateException is only logged.
            try {
                if (audioRecord != null) {
                    audioRecord.stop();
                }
            } catch (IllegalStateException e) {
                Logger.d("SystemAudioRecord", "AudioRecord.stop failed: "
                        + e.getMessage());
            }
        }
    }

    private int getChannelConfig(int channels) {
        int channelConfig;
        // Only a count of 1 maps to mono; any other count, 0 included, records as stereo. For
        // example, 2 gives stereo.
        if (channels == 1) {
            channelConfig = AudioFormat.CHANNEL_IN_MONO;
        } else {
            channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        }
        return channelConfig;
    }

    /**
     * This runs the same read loop as CaptureThread, as a Runnable for the pool sub-thread. Its
     * stop only clears the flag, and the caller does the join.
     */
    private class CaptureRunnable implements Runnable {
        private volatile boolean running = true;

        public void stop() {
            Logger.trace("SystemAudioRecord", "stopThread");
            running = false;
        }

        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            while (running) {
                int read = audioRecord.read(buffer, buffer.capacity());
                if (read > 0) {
                    dispatchBuffer(buffer, read);
                }
            }

            try {
                if (audioRecord != null) {
                    audioRecord.stop();
                }
            } catch (IllegalStateException e) {
                Logger.d("SystemAudioRecord", "AudioRecord.stop failed: "
                        + e.getMessage());
            }
        }
    }
}
