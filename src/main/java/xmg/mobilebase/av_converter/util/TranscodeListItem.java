/*
 * Wraps one VideoTranscodeInfo for the transcode callback; the field starts null, and toString
 * prints it through VideoTranscodeInfo's own toString.
 */
package xmg.mobilebase.av_converter.util;

import androidx.annotation.NonNull;

/**
 * One transcoded video as handed to the transcode callback.
 */
public class TranscodeListItem {
    private VideoTranscodeInfo videoTranscodeInfo;

    public VideoTranscodeInfo getVideoTranscodeInfo() {
        return videoTranscodeInfo;
    }

    public void setVideoTranscodeInfo(VideoTranscodeInfo videoTranscodeInfo) {
        this.videoTranscodeInfo = videoTranscodeInfo;
    }

    @NonNull
    @Override
    public String toString() {
        // A null info prints as "null".
        return "TranscodeListItem{videoTranscodeInfo=" + videoTranscodeInfo + '}';
    }
}
