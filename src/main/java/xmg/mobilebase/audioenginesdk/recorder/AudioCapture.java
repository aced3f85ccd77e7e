/*
 * Defines an abstract audio capture source with a factory and a small config holder. create builds
 * a DefaultAudioCapture from the given config, and callers then drive it through start, read and
 * stop.
 */
package xmg.mobilebase.audioenginesdk.recorder;

import androidx.annotation.NonNull;

public abstract class AudioCapture {

    public static class CaptureConfig {
        private int sampleRate;
        private int channelCount;
        private int bitDepth;
        private boolean muted;

        public CaptureConfig(int sampleRate, int channelCount, int bitDepth, boolean muted) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.bitDepth = bitDepth;
            this.muted = muted;
        }

        public int getChannelCount() {
            return this.channelCount;
        }

        public int getSampleRate() {
            return this.sampleRate;
        }
    }

    public enum CaptureMode {
        SYSTEM_AUDIO_CAPTURE,
        MUTE_AUDIO_MORK_CAPTURE
    }

    public static AudioCapture create(CaptureMode mode, CaptureConfig config) {
        return new DefaultAudioCapture(config);
    }

    public abstract CaptureMode getCaptureMode();

    public abstract boolean isCapturing();

    /**
     * Reads captured data into output for the given sample and channel counts; what the returned
     * int means is left to the subclass.
     */
    public abstract int read(@NonNull byte[] output, int sampleCount, int channelCount);

    public abstract void start();

    public abstract void stop();


}
