/*
 * Encodes a raw PCM file into an AAC stream framed with ADTS headers, using the platform
 * MediaCodec encoder. The constructor passes the source path to the base class and calls
 * setFormat, which fixes the sample format and the byte rate used to timestamp input. encode
 * builds and starts a codec from that format, feeds it the source file chunk by chunk, drains
 * encoded frames, prefixes each with a seven-byte header from writeAdtsHeader and appends them to
 * the destination. The header, the codec configuration and the channel mask all read the same
 * format field.
 */
package app.encode;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import log.Logger;
import app.media.AudioFormatInfo;
import config.remote.ConfigManager;
import xmg.mobilebase.putils.NumberUtils;

/**
 * MediaCodec needs API 16, the level named here; each encode call builds, starts and releases its
 * own codec, so one instance can encode several times.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AacEncoder extends AudioEncoder {
    /**
     * Byte rate of the PCM input, refreshed by setFormat; encode divides the running byte count by
     * it to get each input buffer's timestamp.
     */
    private long bytesPerSecond;
    /**
     * Read once per instance from remote config, with 128000 given as the default; createCodec
     * passes it as KEY_BIT_RATE.
     */
    private final int bitrate = NumberUtils.parseInt(ConfigManager.getInstance().getConfiguration("video_edit.aac_bit_rate", "128000"), 128 * 1000);
    private AudioFormatInfo format;

    public AacEncoder(String file, AudioFormatInfo formatInfo) {
        super(file);
        setFormat(formatInfo);
    }

    // 7-byte ADTS header; packetLen includes the header itself
    private void writeAdtsHeader(byte[] packet, int packetLen) {
        int profile = aacProfile();
        int samplingFreqIndex = sampleRateIndex(format.sampleRate);
        int chanCfg = format.channelCount;
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF9;
        // Byte 2 packs profile minus one into the top two bits, the sampling index into the next
        // four and bit 2 of the channel count at the bottom; for LC (2), 44100 Hz (index 4) and
        // stereo: 64 + 16 + 0 = 80.
        packet[2] = (byte) (((profile - 1) << 6) + (samplingFreqIndex << 2) + (chanCfg >> 2));
        // packetLen is spread over 13 bits, so it must stay at or below 8191: its top two bits go
        // here, eight middle bits into byte 4, the low three into byte 5. For a stereo packet of
        // 371: byte 3 is 128, byte 4 is 46, byte 5 is 96 + 31 = 127.
        packet[3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
        packet[4] = (byte) ((packetLen & 0x7FF) >> 3);
        packet[5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        packet[6] = (byte) 0xFC;
    }

    /**
     * Returns a configured but unstarted encoder, so the caller must start it; an IOException from
     * createEncoderByType reaches encode's catch.
     */
    private MediaCodec createCodec() throws IOException {
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, format.sampleRate, format.channelCount);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, channelMask());
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile());
        encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return encoder;
    }

    /**
     * Runs one non-blocking loop: each pass offers at most one chunk of the source to the codec,
     * then handles at most one output event, until an output buffer carries END_OF_STREAM.
     * Failures are logged and not rethrown, so the caller returns normally with whatever reached
     * destPath.
     */
    @Override
    public void encode(String destPath) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        MediaCodec codec = null;
        try {
            fis = new FileInputStream(filePath);
            fos = new FileOutputStream(destPath);
            long presentationTimeUs = 0;
            long lastOutputTimeUs = -1;
            int encodeCount = 0;
            codec = createCodec();
            codec.start();
            byte[] buffer = new byte[4096];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            boolean readRawAudioEOS = false;
            boolean sawInputEOS = false;
            boolean sawOutputEOS = false;
            int readCount = 0;
            int rawSize = 0;
            int inputCount = 0;
            int tryAgainLaterCount = 0;
            while (!sawOutputEOS) {
                if (!sawInputEOS && !readRawAudioEOS) {
                    // A zero timeout returns at once with a negative index when no buffer is free,
                    // so the loop spins instead of blocking.
                    int inputBufferIndex = codec.dequeueInputBuffer(0L);
                    if (inputBufferIndex >= 0) {
                        ByteBuffer buf = inputBuffers[inputBufferIndex];
                        buf.clear();
                        int capacity = buf.remaining();
                        // The scratch array is resized to the input buffer's capacity, so one read
                        // never holds more than buf.put can take.
                        if (capacity != buffer.length) {
                            buffer = new byte[capacity];
                        }
                        if (!readRawAudioEOS) {
                            readCount = fis.read(buffer);
                            ++inputCount;
                            if (readCount == -1) {
                                readRawAudioEOS = true;
                            }
                        }
                        Logger.debug("AACAudioEncoder", "readRawAudioEOS: " + readRawAudioEOS);
                        // End of file is signalled with an empty buffer flagged END_OF_STREAM;
                        // sawInputEOS then stops further input dequeues while output keeps
                        // draining.
                        if (readRawAudioEOS) {
                            codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            sawInputEOS = true;
                        } else {
                            buf.put(buffer, 0, readCount);
                            rawSize += readCount;
                            codec.queueInputBuffer(inputBufferIndex, 0, readCount, presentationTimeUs, 0);
                            // The time is advanced after queueing, so each buffer carries the
                            // duration of all bytes before it: the first goes at 0, and with a
                            // byte rate of 176400 the next, after 4096 bytes, goes at about 23219
                            // microseconds.
                            presentationTimeUs = (long) (rawSize * 1.0f / bytesPerSecond * 1000000.0f);
                            Logger.debug("AACAudioEncoder", "rawSize is " + rawSize + " " + "aac code time is " + presentationTimeUs * 1.0f / 1000000.0f);
                        }
                    }
                }
                int outputBufferIndex = codec.dequeueOutputBuffer(info, 0L);
                if (outputBufferIndex >= 0) {
                    // Codec-config buffers are dropped; each frame's header carries the profile,
                    // rate index and channel count instead.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Logger.debug("AACAudioEncoder", "audio encoder: codec config buffer");
                        codec.releaseOutputBuffer(outputBufferIndex, false);
                    } else {
                        if (info.size != 0) {
                            ByteBuffer outBuf = outputBuffers[outputBufferIndex];
                            outBuf.position(info.offset);
                            outBuf.limit(info.offset + info.size);
                            Logger.debug("AACAudioEncoder", String.format(" writing audio sample : size=%s , presentationTimeUs=%s", info.size, info.presentationTimeUs * 1.0f / 1000000.0f));
                            // Only frames with a timestamp strictly above the last written one are
                            // kept; the start value of -1 lets a first frame at 0 through, while
                            // repeated or earlier timestamps are skipped with a warning.
                            if (lastOutputTimeUs < info.presentationTimeUs) {
                                // Seven header bytes plus the encoded frame; the same total is
                                // written into the header's length field.
                                int outputBufIndex = info.size + 7;

                                outBuf.position(info.offset);
                                outBuf.limit(info.offset + info.size);

                                byte[] data = new byte[outputBufIndex];

                                writeAdtsHeader(data, outputBufIndex);
                                outBuf.get(data, 7, info.size);
                                fos.write(data, 0, data.length);

                                encodeCount++;
                                Logger.debug("AACAudioEncoder", data.length + " bytes written.");

                                lastOutputTimeUs = info.presentationTimeUs;
                            } else {
                                Logger.warn("AACAudioEncoder", "error sample! its presentationTimeUs should not lower than before.");
                            }
                        }
                        // Released for every non-config buffer, empty ones included; the end flag
                        // is checked afterwards because the final buffer may have size 0.
                        codec.releaseOutputBuffer(outputBufferIndex, false);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            sawOutputEOS = true;
                        }
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Output indexes refer to the new array after this event, so the cached one
                    // must be fetched again.
                    outputBuffers = codec.getOutputBuffers();
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = codec.getOutputFormat();
                    Logger.info("AACAudioEncoder", "format change : " + outFormat);
                } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Logger.info("AACAudioEncoder", "try Again Later: " + tryAgainLaterCount++);
                }
            }
            // Nulling the codec after release keeps the finally block from releasing it a second
            // time; that block releases only on the exception path.
            codec.stop();
            codec.release();
            codec = null;
            Logger.info("AACAudioEncoder", "acc encode done frameCount: " + encodeCount + " inputCount: " + inputCount);
        } catch (Exception e) {
            Logger.error("AACAudioEncoder", "error " + Log.getStackTraceString(e));
            e.printStackTrace();
        } finally {
            if (codec != null) {
                codec.release();
            }
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null argument yields 16-bit stereo at 44100 Hz; the byte rate is recomputed on every call,
     * so changing the format also changes later timestamps.
     */
    public void setFormat(AudioFormatInfo formatInfo) {
        if (formatInfo == null) {
            this.format = new AudioFormatInfo();
            this.format.bitWidth = 16;
            this.format.channelCount = 2;
            this.format.sampleRate = 44100;
        } else {
            this.format = formatInfo;
        }
        this.bytesPerSecond = this.format.getByteRate();
        Logger.debug("AACAudioEncoder", "AAC Encode Format is " + this.format);
    }

    private int channelMask() {
        // 12 for exactly two channels, 16 for any other count; used as KEY_CHANNEL_MASK in
        // createCodec.
        return format.channelCount != 2 ? 16 : 12;
    }

    // AAC LC
    private int aacProfile() {
        return 2;
    }

    /**
     * Maps a sample rate to the ADTS sampling index written into each header; any unlisted rate
     * returns 4, the same as 44100.
     */
    private int sampleRateIndex(int samplingFreq) {
        switch (samplingFreq) {
            case 48000:
                return 3;
            case 44100:
                return 4;
            case 32000:
                return 5;
            case 24000:
                return 6;
            case 22050:
                return 7;
            case 16000:
                return 8;
            case 12000:
                return 9;
            case 11025:
                return 10;
            case 8000:
                return 11;
            case 7350:
                return 12;
            default:
                return 4; // 44100
        }
    }
}
