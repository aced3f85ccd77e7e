package xmg.mobilebase.media_core.XmgMCCodec;

/**
 * Stand-in for the audio codec description of the maker's prebuilt AV SDK
 * (xmg.mobilebase.media_core.XmgMCCodec.TronAudioCodec): a PCM layout (channels, sample format,
 * sample rate) and the byte/sample arithmetic on it. The enum orders follow the native side
 * (FFmpeg's sample formats), since ordinals cross to native code.
 */
public class TronAudioCodec {
    private final ChannelLayout channelLayout;
    private final SampleFormat sampleFormat;
    private final int sampleRate;

    public TronAudioCodec(int channelCount, int bytesPerSample, int sampleRate) {
        this.channelLayout = ChannelLayout.of(channelCount);
        this.sampleFormat = SampleFormat.ofBytes(bytesPerSample);
        this.sampleRate = sampleRate;
    }

    public ChannelLayout getChannelCount() {
        return channelLayout;
    }

    public SampleFormat getBytesPerSample() {
        return sampleFormat;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * The resampler takes mono or stereo input in one of the known sample formats.
     */
    public boolean isResampleSupport() {
        return channelLayout.getChannels() == 1 || channelLayout.getChannels() == 2;
    }

    public static int bytesToSamples(int bytes, SampleFormat format, ChannelLayout layout) {
        int frameSize = format.getBytes() * layout.getChannels();
        return frameSize == 0 ? 0 : bytes / frameSize;
    }

    public static int samplesToBytes(SampleFormat format, ChannelLayout layout, int samples) {
        return samples * format.getBytes() * layout.getChannels();
    }

    public enum AudioCodecType {
        MEDIA_CODEC_AAC
    }

    public enum SampleFormat {
        AV_SAMPLE_FMT_U8(1),
        AV_SAMPLE_FMT_S16(2),
        AV_SAMPLE_FMT_S32(4),
        AV_SAMPLE_FMT_FLT(4);

        private final int bytes;

        SampleFormat(int bytes) {
            this.bytes = bytes;
        }

        public int getBytes() {
            return bytes;
        }

        static SampleFormat ofBytes(int bytes) {
            switch (bytes) {
                case 1:
                    return AV_SAMPLE_FMT_U8;
                case 4:
                    return AV_SAMPLE_FMT_S32;
                default:
                    return AV_SAMPLE_FMT_S16;
            }
        }
    }

    public static class ChannelLayout {
        private final int channels;

        private ChannelLayout(int channels) {
            this.channels = channels;
        }

        static ChannelLayout of(int channels) {
            return new ChannelLayout(channels);
        }

        public int getChannels() {
            return channels;
        }

        public static boolean isChannelSame(ChannelLayout a, ChannelLayout b) {
            if (a == null || b == null) {
                return a == b;
            }
            return a.channels == b.channels;
        }
    }
}
