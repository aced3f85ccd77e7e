package media.encoder;

import camera.frame.FramePacket;
import xmg.mobilebase.androidcamera.sdk.AudioRecordMode;

/**
 * An audio encoder: PCM frames in, encoded frames out to the listener.
 */
public interface AudioEncoderApi {

    /**
     * @return 0 when the encoder is ready
     */
    int initEncode(AudioConfig config);

    int encodeFrame(FramePacket framePacket);

    /**
     * @param waitEncoding whether to encode what is queued before stopping
     */
    void release(boolean waitEncoding);

    void setEncodedListener(EncodedDataListener listener);

    void setAudioMode(AudioRecordMode audioMode);
}
