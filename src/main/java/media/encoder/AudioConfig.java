/*
 * Holds sample rate, channel count and bit rate as fixed values; from copies them out of
 * AudioEncodeParams, leaving out its bit depth, and getChannelMask turns the count into an input
 * mask.
 */
package media.encoder;

import android.media.AudioFormat;

/**
 * The AAC encoder's settings, taken from a recording's audio params.
 */
public final class AudioConfig {
    private final int sampleRate;
    private final int channelCount;
    private final int bitrate;

    public AudioConfig(int sampleRate, int channelCount, int bitrate) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.bitrate = bitrate;
    }

    public static AudioConfig from(AudioEncodeParams params) {
        return new AudioConfig(params.getSampleRate(), params.getChannels(), params.getBitRate());
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    /**
     * Mono for one channel, stereo otherwise.
     */
    public int getChannelMask() {
        // A count of 0 or 6 also gives CHANNEL_IN_STEREO, so the mask matches the count only for 1
        // or 2.
        return channelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
    }

    public int getBitrate() {
        return bitrate;
    }
}
