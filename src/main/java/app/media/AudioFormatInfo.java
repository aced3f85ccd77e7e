/*
 * Describes an audio track's PCM layout: sample rate, channel count and bit width, plus mime,
 * duration and maximum input size. It is read from a MediaFormat. On Android N and later, the bit
 * width comes from the "pcm-encoding" constant; on older versions it comes from the "bit-width"
 * key. Equality uses only the three layout fields, and the byte helpers derive sizes from them.
 */
package app.media;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.MediaFormat;
import android.os.Build;

import androidx.annotation.Nullable;

import log.Logger;

public class AudioFormatInfo {

    private static String TAG = "XmgAudioFormat";
    public int sampleRate;
    public int channelCount;
    /**
     * 位深
     */
    public int bitWidth;
    //extra
    public String mime;
    public long durationUs;
    public int maxInputSize;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static AudioFormatInfo fromMediaFormat(MediaFormat mediaFormat) {
        AudioFormatInfo audioFormat = new AudioFormatInfo();
        audioFormat.sampleRate = mediaFormat.getInteger("sample-rate");
        int encoding = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            encoding = mediaFormat.containsKey("pcm-encoding") ? mediaFormat.getInteger("pcm-encoding") : 0;
            switch (encoding) {
                case AudioFormat.ENCODING_PCM_16BIT:
                    audioFormat.bitWidth = 16;
                    break;
                case AudioFormat.ENCODING_PCM_8BIT:
                    audioFormat.bitWidth = 8;
                    break;
                case AudioFormat.ENCODING_PCM_FLOAT:
                    audioFormat.bitWidth = 32;
                    break;
            }
        } else {
            audioFormat.bitWidth = mediaFormat.containsKey("bit-width") ? mediaFormat.getInteger("bit-width") : 0;
        }
        audioFormat.channelCount = mediaFormat.getInteger("channel-count");
        audioFormat.mime = mediaFormat.containsKey("mime") ? mediaFormat.getString("mime") : "";
        audioFormat.durationUs = mediaFormat.containsKey("durationUs") ? mediaFormat.getLong("durationUs") : 0l;
        audioFormat.maxInputSize = mediaFormat.containsKey("max-input-size") ? mediaFormat.getInteger("max-input-size") : 65536;
        Logger.info(TAG, "AudioFormat is " + audioFormat);
        return audioFormat;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static int getBitWidth(MediaFormat mediaFormat, int defaultBitWidth) {
        int bitWidth = defaultBitWidth;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int encoding = mediaFormat.containsKey("pcm-encoding") ? mediaFormat.getInteger("pcm-encoding") : 0;
            switch (encoding) {
                case AudioFormat.ENCODING_PCM_16BIT:
                    bitWidth = 16;
                    break;
                case AudioFormat.ENCODING_PCM_8BIT:
                    bitWidth = 8;
                    break;
                case AudioFormat.ENCODING_PCM_FLOAT:
                    bitWidth = 32;
                    break;
            }
        } else {
            bitWidth = mediaFormat.containsKey("bit-width") ? mediaFormat.getInteger("bit-width") : bitWidth;
        }
        return bitWidth;
    }

    /**
     * Leaves channelCount, mime, duration and maxInputSize unchanged.
     */
    public void resetToDefaults() {
        sampleRate = 44100;
        bitWidth = 16;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof AudioFormatInfo)) {
            return false;
        }

        AudioFormatInfo info = (AudioFormatInfo) obj;
        return sampleRate == info.sampleRate && channelCount == info.channelCount && bitWidth == info.bitWidth;
    }

    @Override
    public int hashCode() {
        // A constant hash stays consistent with equals, since equal objects always share it.
        return 0;
    }

    @Override
    public String toString() {
        return "AudioFormat is {\n" +
                "sampleRate: " + sampleRate + "\n" +
                "channelCount: " + channelCount + "\n" +
                "bitWidth: " + bitWidth + "\n" +
                "byteNum: " + getBytesPerSample() + "\n" +
                "mime: " + mime + "\n" +
                "duration: " + durationUs + "\n" +
                "maxInputSize: " + maxInputSize + "\n" +
                "}";
    }

    /**
     * For example, 44100 Hz × 2 channels × 16 bits / 8 gives 176400 bytes per second.
     */
    public int getByteRate() {

        return sampleRate * channelCount * bitWidth / 8;
    }

    /**
     * Integer division: 16 bits gives 2 bytes, and a bitWidth of 0 gives 0.
     */
    public int getBytesPerSample() {
        return bitWidth / 8;
    }
}
