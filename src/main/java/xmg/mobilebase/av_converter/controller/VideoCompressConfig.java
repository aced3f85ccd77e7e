package xmg.mobilebase.av_converter.controller;

/**
 * Target of a video compression: size, bitrate, rotation written into the output, and whether the
 * hardware encoder may use its high profile. VideoConvertManager adjusts it to the source.
 */
public class VideoCompressConfig {
    public int resultWidth;
    public int resultHeight;
    public int resultBitrate;
    public int resultRotation;
    public int resultFrameRate;
    public int resultIFrameInterval;
    public boolean hwEncodeHighProfile;

    /**
     * The defaults VideoMakerBuilder uses too: 720x1280 at 10240000 bps, 30 fps, a key frame
     * every second.
     */
    public static VideoCompressConfig init() {
        VideoCompressConfig config = new VideoCompressConfig();
        config.resultWidth = 720;
        config.resultHeight = 1280;
        config.resultBitrate = 10240000;
        config.resultRotation = 0;
        config.resultFrameRate = 30;
        config.resultIFrameInterval = 1;
        config.hwEncodeHighProfile = false;
        return config;
    }
}
