/*
 * Opens a microphone AudioRecord on start, reads 16-bit PCM from it into the caller's buffer, and
 * stops and frees it on stop or on a failed start. start and stop share the object lock. read
 * takes no lock, so it copies the recorder into a local and checks the volatile capturing flag
 * first.
 */
package xmg.mobilebase.audioenginesdk.recorder;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.annotation.NonNull;

import log.Logger;

/**
 * Captures 16-bit PCM from the microphone with AudioRecord, at the config's rate and channel
 * count.
 */
class DefaultAudioCapture extends AudioCapture {
    private static final String TAG = "DefaultAudioCapture";

    private final CaptureConfig config;
    private AudioRecord audioRecord;
    /**
     * Volatile so that read, which runs outside the lock, sees the changes made by start and stop.
     */
    private volatile boolean capturing;

    DefaultAudioCapture(@NonNull CaptureConfig config) {
        this.config = config;
    }

    @Override
    public CaptureMode getCaptureMode() {
        return CaptureMode.SYSTEM_AUDIO_CAPTURE;
    }

    @Override
    public boolean isCapturing() {
        return capturing;
    }

    /**
     * Returns the number of samples read per channel, or a negative AudioRecord error.
     */
    @Override
    public int read(@NonNull byte[] output, int sampleCount, int channelCount) {
        AudioRecord record = audioRecord;
        if (record == null || !capturing) {
            return AudioRecord.ERROR_INVALID_OPERATION;
        }
        // Two bytes per sample per channel, capped at the buffer size: 1024 stereo samples ask for
        // 4096 bytes.
        int bytes = Math.min(output.length, sampleCount * channelCount * 2);
        int read = record.read(output, 0, bytes);
        // Converts bytes back to samples per channel, so 4096 stereo bytes give 1024; negative
        // errors pass through unchanged.
        return read < 0 ? read : read / (channelCount * 2);
    }

    @SuppressLint("MissingPermission")
    @Override
    public synchronized void start() {
        if (capturing) {
            return;
        }
        int channelMask = config.getChannelCount() == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int minBuffer = AudioRecord.getMinBufferSize(config.getSampleRate(), channelMask, AudioFormat.ENCODING_PCM_16BIT);
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, config.getSampleRate(), channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 4096));
            audioRecord.startRecording();
            capturing = true;
        } catch (Exception e) {
            Logger.error(TAG, "start failed: " + e);
            // After a failed constructor or startRecording, capturing stays false and any recorder
            // already made is freed.
            release();
        }
    }

    @Override
    public synchronized void stop() {
        capturing = false;
        release();
    }

    private void release() {
        if (audioRecord != null) {
            try {
                // Caught so that release still runs when the recorder never started recording.
                audioRecord.stop();
            } catch (Exception e) {
                Logger.warn(TAG, "stop: " + e);
            }
            audioRecord.release();
            audioRecord = null;
        }
    }
}
