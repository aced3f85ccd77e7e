/*
 * Encodes PCM audio through a MediaCodecEncoder and hands each encoded frame to native code
 * through JNIOnEncodeData. create() stores the format, and start() builds two reusable output
 * frames, one for the codec config and one for data. It also writes a 2-byte AudioSpecificConfig
 * into the config frame, installs the output callback and configures the encoder. The first
 * encode() call sets mIsStartEncode, and from then on the callback sends the config frame whenever
 * mIsNeededSendConfig is set, then data frames. releaseEncoder() clears the flags, so the next
 * start() configures again and the next output sends the config again.
 */
package xmg.mobilebase.audioenginesdk.codec;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.RequiresApi;

import frame.FrameTiming;
import frame.PcmFrame;
import log.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class AEAudioMediaCodecEncoder {
    private final String TAG = "audio_engine_AudioMediaCodec";
    /**
     * Makes start() configure only once; it becomes true only when configure returns 0, and
     * releaseEncoder clears it.
     */
    private boolean mIsInited = false;
    private MediaCodecEncoder mMediaCodecAudioEncoder;
    private FrameBuffer mAVEncodedFrameListener;
    /**
     * Lock for changes to the start, config and init flags; each change inside it ends with
     * notifyAll.
     */
    private Object mSync = new Object();
    /**
     * When true, the config frame goes out before the next data frame. It is set at construction,
     * on release, and whenever the codec emits a config buffer.
     */
    private boolean mIsNeededSendConfig = true;
    /**
     * Codec output produced before the first encode call after a release is copied into the frames
     * but never sent.
     */
    private boolean mIsStartEncode = false;
    private AudioEncodeConfig mAudioEncodeConfig;

    /**
     * Native handle passed back with every encoded frame; while it is 0, no JNI call is made but
     * buffers are still rewound.
     */
    private long mCallbackHandler = 0;

    private int mInputCount = 0;
    private int mOutCount = 0;

    private native void JNIOnEncodeData(ByteBuffer datas, int length, long dts, boolean is_keyframe, long callback_handler);

    public AEAudioMediaCodecEncoder() {
        Logger.i(TAG, "create media codec constructor");
        mMediaCodecAudioEncoder = new MediaCodecEncoder();
    }

    public void setCallbackHandler(long handler) {
        mCallbackHandler = handler;
    }

    /**
     * Returns -1 if already initialized or if create() has not stored a config; otherwise it
     * returns the configure result.
     */
    public int start() {
        Logger.i(TAG, "start");
        if (!mIsInited && mAudioEncodeConfig != null) {
            final PcmFrame frame = new PcmFrame();
            frame.timing = new FrameTiming(new AsyncCallTarget());
            // 2048 bytes per channel, so stereo gives 4096 bytes; this one frame is reused for
            // every data output.
            frame.buffer = ByteBuffer.allocateDirect(2048 * mAudioEncodeConfig.getChannelCount());
            // Frame carrying the 2-byte AudioSpecificConfig, sent before encoded data
            final PcmFrame configFrame = new PcmFrame();
            configFrame.type = 3;
            configFrame.timing = new FrameTiming(new AsyncCallTarget());
            configFrame.timing.flags = 2;
            configFrame.buffer = ByteBuffer.allocateDirect(10);
            configFrame.size = 2;
            configFrame.timing.getInfo().encoding = 1;
            configFrame.timing.getInfo().sampleRate = mAudioEncodeConfig.getSampleRate();
            configFrame.timing.getInfo().channelCount = mAudioEncodeConfig.getChannelCount();

            // The config frame starts out holding the computed AudioSpecificConfig, so something
            // valid goes out even if the codec never emits its own config buffer.
            writeFirstAudioTag(configFrame.buffer, mAudioEncodeConfig.getSampleRate(), mAudioEncodeConfig.getChannelCount());
            Logger.i(TAG, "create asc sr:" + mAudioEncodeConfig.getSampleRate() + ",ch:" + mAudioEncodeConfig.getChannelCount());

            mMediaCodecAudioEncoder.setEncoderCallback(new EncoderCallback() {
                @Override
                public void onOutputFormatChanged(MediaFormat mediaFormat) {

                }

                @Override
                @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
                public void onEncodedOutput(EncodedOutput encodedOutput) {
                    MediaCodec.BufferInfo bufferInfo = (MediaCodec.BufferInfo) encodedOutput.getBufferInfo();
                    // A codec config buffer overwrites the computed config in configFrame and
                    // forces it to be sent again.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Logger.i(TAG, "is codec config");
                        __copyMCEncodedFrame2FrameBuffer(encodedOutput, bufferInfo, configFrame);
                        configFrame.type = 3;
                        configFrame.timing.flags = 2;
                        configFrame.timing.timestamp = SystemClock.elapsedRealtimeNanos();
                        configFrame.timing.sentTimestamp = configFrame.timing.timestamp;
                        mIsNeededSendConfig = true;
                    } else {
                        __copyMCEncodedFrame2FrameBuffer(encodedOutput, bufferInfo, frame);
                        frame.type = 3;
                    }

                    if (mIsStartEncode) {
                        if (mIsNeededSendConfig) {
                            Logger.i(TAG, "mIsNeededSendConfig");
                            mIsNeededSendConfig = false;
                            configFrame.timing.timestamp = SystemClock.elapsedRealtimeNanos();
                            configFrame.timing.sentTimestamp = configFrame.timing.timestamp;

                            if (mCallbackHandler != 0) {
                                JNIOnEncodeData(configFrame.buffer, configFrame.size, configFrame.timing.timestamp, true, mCallbackHandler);
                            }
                            ((Buffer) configFrame.buffer).rewind();

                            // If the buffer that triggered this was itself config, no data frame
                            // follows; otherwise the data just copied into frame goes out right
                            // after the config.
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                if (mCallbackHandler != 0) {
                                    JNIOnEncodeData(frame.buffer, frame.size, frame.timing.timestamp, false, mCallbackHandler);
                                }
                                ((Buffer) frame.buffer).rewind();
                            }
                        } else {
                            if (mCallbackHandler != 0) {
                                JNIOnEncodeData(frame.buffer, frame.size, frame.timing.timestamp, false, mCallbackHandler);
                            }
                            ((Buffer) frame.buffer).rewind();
                        }

                        // Counts only outputs that happened after encoding started.
                        ++mOutCount;
                        if (mOutCount % 1000 == 0) {
                            Logger.i(TAG, "mOutCount:" + mOutCount + ",start:" + mIsStartEncode + ",listener:" + mAVEncodedFrameListener);
                        }
                    }

                }
            });
            int result = mMediaCodecAudioEncoder.configure(mAudioEncodeConfig);
            if (result == 0) {
                mIsInited = true;
            }

            return result;
        }
        return -1;
    }

    public int stop() {
        Logger.i(TAG, "stop");
        return releaseEncoder();
    }

    public int setEncoderListener(FrameBuffer frameListener) {
        return 0;
    }

    public int create(int sr, int ch, int bitrate) {
        Logger.i(TAG, "create sr:" + sr + ", ch:" + ch + ",bitrate:" + bitrate);
        // Any count of 2 or more maps to the stereo layout, but the raw ch is still stored; for
        // example, ch 6 keeps channelCount 6.
        int channelConfig = (ch >= 2) ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        mAudioEncodeConfig = new AudioEncodeConfig(sr, ch, channelConfig, bitrate);

        return 0;
    }

    public int encode(byte[] data, long timestamp) {
        if (null == data) {
            return -1;
        }
        if (null != mMediaCodecAudioEncoder) {
            synchronized (mSync) {
                if (!mIsStartEncode) {
                    mIsStartEncode = true;
                    Logger.i(TAG, "start encoder");
                }

                mSync.notifyAll();
            }

            // Sample rate and channel count are passed as 0 here, unlike the PcmFrame overload,
            // which takes them from the frame.
            EncodeInput encodeInput = new EncodeInput(ByteBuffer.wrap(data), data.length, 0, 0, 2, timestamp);
            return mMediaCodecAudioEncoder.encodeInput(encodeInput);
        }
        return -1;
    }

    public int encode(PcmFrame pcmFrame) {
        // The input counter goes up even for frames that are rejected just below.
        ++mInputCount;
        if (mInputCount % 1000 == 0) {
            Logger.i(TAG, "mInputCount input count:" + mInputCount);
        }
        if (pcmFrame.size == 0 || pcmFrame.buffer == null || mMediaCodecAudioEncoder == null) {
            Logger.i(TAG, "error fb data size 0");
            return -1;
        }
        // The first frame that passes the checks switches output sending on.
        synchronized (mSync) {
            if (!mIsStartEncode) {
                mIsStartEncode = true;
                Logger.i(TAG, "start encoder");
            }

            mSync.notifyAll();
        }

        EncodeInput encodeInput = new EncodeInput(pcmFrame.buffer, pcmFrame.size, pcmFrame.timing.getInfo().sampleRate,
                pcmFrame.timing.getInfo().channelCount, 2, pcmFrame.timing.timestamp);
        return mMediaCodecAudioEncoder.encodeInput(encodeInput);
    }

    /**
     * Also used by stop, destroy and refreshEncoder. It returns 0 whether or not an encoder
     * exists.
     */
    public int releaseEncoder() {
        Logger.i(TAG, "release encoder");
        if (null != mMediaCodecAudioEncoder) {
            mMediaCodecAudioEncoder.release(false);
        }
        synchronized (mSync) {

            mIsStartEncode = false;
            mIsNeededSendConfig = true;
            mIsInited = false;
            mSync.notifyAll();
        }
        return 0;
    }

    public int flushEncoder() {
        return 0;
    }

    public int destroy() {
        Logger.i(TAG, "destory");
        releaseEncoder();
        mIsInited = false;
        return 0;
    }

    /**
     * Configures again with the config stored by create() and returns start()'s result, so it is
     * -1 if create() was never called.
     */
    public int refreshEncoder() {
        Logger.i(TAG, "refresh encoder");
        releaseEncoder();
        return start();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private void __copyMCEncodedFrame2FrameBuffer(EncodedOutput encodedOutput, MediaCodec.BufferInfo bufferInfo, PcmFrame frame) {
        ((Buffer) frame.buffer).rewind();
        ByteBuffer byteBuffer = encodedOutput.getBuffer();
        ((Buffer) frame.buffer).rewind();
        frame.buffer.put(byteBuffer.array(), bufferInfo.offset, bufferInfo.size);
        frame.size = bufferInfo.size;
        frame.timing.timestamp = encodedOutput.getTimestamp();
        frame.timing.sentTimestamp = encodedOutput.getSentTimestamp();
        frame.timing.getInfo().encoding = 1;
        frame.timing.getInfo().sampleRate = mAudioEncodeConfig.getSampleRate();
        frame.timing.getInfo().channelCount = mAudioEncodeConfig.getChannelCount();
    }

    /**
     * Maps a rate to the MPEG-4 sampling frequency index; 44100 gives 4 and 48000 gives 3, while
     * any unlisted rate, such as 50000, gives 15.
     */
    private int getAudioSampleRateIndex(int sampleRate) {

        switch (sampleRate) {
            case 96000:
                return 0;
            case 88200:
                return 1;
            case 64000:
                return 2;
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
        }

        return 15;
    }

    /**
     * Overwrites the first 2 bytes of buffer; for 44100 Hz stereo, index 4 gives bytes 0x12 and
     * 0x10.
     */
    private void writeFirstAudioTag(ByteBuffer buffer, int sampleRate, int channelCount) {
        final int freqIdx = getAudioSampleRateIndex(sampleRate);
        final byte[] audioSpecificConfig = new byte[2];

        // The top five bits 00010 hold audio object type 2, followed by the upper three bits of
        // the 4-bit frequency index, so index 4 becomes 0x10 | 2.
        audioSpecificConfig[0] = (byte) (0x10 | ((freqIdx >> 1) & 0x7));
        // The low bit of the index goes into bit 7, then the 4-bit channel count. The three low
        // bits stay 0, so index 4 with 2 channels gives 0x10.
        audioSpecificConfig[1] = (byte) (((freqIdx & 0x1) << 7) | ((channelCount & 0xF) << 3));

        ((Buffer) buffer).rewind();
        buffer.put(audioSpecificConfig);

    }
}
