/*
 * Plain holder of per-video transcode facts, filled one setter at a time. There are no getters, so
 * in this file the values are read only by toString, as a single line for logs. Unset fields print
 * as 0, 0.0 or null.
 */
package xmg.mobilebase.av_converter.util;

import androidx.annotation.NonNull;

/**
 * Facts about one transcoded video: duration and size of the result, how long the transcode took,
 * and the codec settings used.
 */
public class VideoTranscodeInfo {
    private float transcodeProcessDuration;
    private String videoResolution;
    private int videoFps;
    private float videoDuration;
    /**
     * Flag-like fields such as this one, isHevc and hasBFrame are ints, and their setters store
     * any value given without checks.
     */
    private int decoderSizeChange;
    private int isHevc;
    private float videoBitrate;
    private float videoSize;
    private int hasBFrame;
    private int encodeType;
    private String profile;

    public void setTranscodeProcessDuration(float transcodeProcessDuration) {
        this.transcodeProcessDuration = transcodeProcessDuration;
    }

    public void setVideoResolution(String videoResolution) {
        this.videoResolution = videoResolution;
    }

    public void setVideoFps(int videoFps) {
        this.videoFps = videoFps;
    }

    public void setVideoDuration(float videoDuration) {
        this.videoDuration = videoDuration;
    }

    public void setDecoderSizeChange(int decoderSizeChange) {
        this.decoderSizeChange = decoderSizeChange;
    }

    public void setIsHevc(int isHevc) {
        this.isHevc = isHevc;
    }

    public void setVideoBitrate(float videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public void setVideoSize(float videoSize) {
        this.videoSize = videoSize;
    }

    public void setHasBFrame(int hasBFrame) {
        this.hasBFrame = hasBFrame;
    }

    public void setEncodeType(int encodeType) {
        this.encodeType = encodeType;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    @NonNull
    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null shows as 'null'; number fields use
        // Java's default int and float text, for example 1.5 for a float duration.
        return "VideoTranscodeInfo{" +
                "transcodeProcessDuration=" + transcodeProcessDuration +
                ", videoResolution='" + videoResolution + '\'' +
                ", videoFps=" + videoFps +
                ", videoDuration=" + videoDuration +
                ", decoderSizeChange=" + decoderSizeChange +
                ", isHevc=" + isHevc +
                ", videoBitrate=" + videoBitrate +
                ", videoSize=" + videoSize +
                ", hasBFrame=" + hasBFrame +
                ", encodeType=" + encodeType +
                ", profile='" + profile + '\'' +
                '}';
    }
}
