package media.encoder;

/**
 * The audio a recording encodes: sample rate (Hz), channels, bits per sample, bit rate (bit/s).
 */
public final class AudioEncodeParams {
    private final int sampleRate;
    private final int channels;
    private final int bitDepth;
    private final int bitRate;

    public AudioEncodeParams(int sampleRate, int channels, int bitDepth, int bitRate) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitDepth = bitDepth;
        this.bitRate = bitRate;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getBitDepth() {
        return bitDepth;
    }

    public int getBitRate() {
        return bitRate;
    }
}
