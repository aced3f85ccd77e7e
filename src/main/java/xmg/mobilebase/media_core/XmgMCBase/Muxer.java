/*
 * Abstracts a container writer: add tracks, start, write samples by the returned track index,
 * stop, then release; SampleInfo carries a MediaCodec.BufferInfo.
 */
package xmg.mobilebase.media_core.XmgMCBase;

import android.media.MediaCodec;
import android.media.MediaFormat;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

public interface Muxer {

    public static class SampleInfo {
        public MediaCodec.BufferInfo bufferInfo;
    }

    int addTrack(@NonNull MediaFormat mediaFormat);

    void release();

    void setOrientationHint(int degrees);

    void start();

    void stop();

    void writeSampleData(int trackIndex, ByteBuffer byteBuffer, @NonNull SampleInfo sampleInfo);
}
