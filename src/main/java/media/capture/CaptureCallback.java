package media.capture;

import java.nio.ByteBuffer;

/**
 * In SystemAudioCapture this runs on the capture thread once per positive read, and size is the
 * byte count read.
 */
public interface CaptureCallback {

    /**
     * @param buffer       buffer数据
     * @param size         buffer大小
     * @param sampleRate   采样率
     * @param channels     声道数
     * @param bytesPerChannel 单个声道的字节数
     * @param timestampUs  时间戳，微秒
     */
    void onBuffer(ByteBuffer buffer, int size, int sampleRate, int channels, int bytesPerChannel, long timestampUs);
}
