/*
 * Holds one audio buffer with its channel count, timestamp, duration, codec type and an opaque
 * tag, all set once in the constructor and never changed.
 */
package camera.frame;

import java.nio.ByteBuffer;

import xmg.mobilebase.media_core.XmgMCCodec.TronAudioCodec;

public class AudioFrame {
    private Object tag;
    private long timestamp;
    private long duration;
    private int channelCount;
    private ByteBuffer buffer;
    private TronAudioCodec.AudioCodecType codecType;

    /**
     * The buffer is kept by reference, so later changes by the caller show through getBuffer.
     */
    public AudioFrame(ByteBuffer buffer, int channelCount, long timestamp, long duration,
                      TronAudioCodec.AudioCodecType codecType, Object tag) {
        this.buffer = buffer;
        this.channelCount = channelCount;
        this.timestamp = timestamp;
        this.duration = duration;
        this.codecType = codecType;
        this.tag = tag;
    }

    public TronAudioCodec.AudioCodecType getCodecType() {
        return this.codecType;
    }

    public ByteBuffer getBuffer() {
        return this.buffer;
    }

    public Object getTag() {
        return this.tag;
    }
}
