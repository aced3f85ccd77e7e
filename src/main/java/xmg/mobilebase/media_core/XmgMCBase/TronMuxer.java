/*
 * Muxes encoded audio and video into a file through a native library, following the MediaMuxer
 * call sequence: construct, setOrientationHint, addTrack per stream, start, writeSampleData, stop,
 * release. The constructor loads the library and creates a native handle that is passed to every
 * native call, and mState holds 0 (no handle), 1 (created) or 2 (started). addTrack hands codec
 * parameters and codec-specific data to native code and returns fixed indices, 1 for audio and 2
 * for video, which the writes use to route samples. Samples are copied into byte arrays with
 * timestamps rebased per track, and mLock serializes track setup and writes.
 */
package xmg.mobilebase.media_core.XmgMCBase;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import log.Logger;
import xmg.mobilebase.media_core.XmgMCCodec.TronAudioCodec;

public class TronMuxer implements Muxer {
    private static final String CSD_0 = "csd-0";
    private static final String CSD_1 = "csd-1";
    private static final String TAG = "TronMuxer";
    private ByteBuffer mAudioCSD0;
    /**
     * Presentation times in microseconds of the first written sample per track; start resets them
     * to 0, and 0 also means no base yet, so the base is the first non-zero time seen.
     */
    private long mFirstAudioTimestamps;
    private long mFirstVideoTimestamps;
    /**
     * Rotation in degrees passed to native code when the video track is added, so it only takes
     * effect if set before addTrack.
     */
    private int mOrientationHint;
    /**
     * Handle returned by _init; it stays 0 when the library does not load, and only a positive
     * value moves mState to 1.
     */
    private long mNativeMuxerObject = 0;
    /**
     * Fixed indices returned by addTrack and matched in writeSampleData; the native add calls'
     * return values are not used.
     */
    private int mAudioTrackIndex = 1;
    private int mVideoTrackIndex = 2;
    /**
     * Serializes addTrack and both writeSampleData overloads; start, stop and release do not take
     * it.
     */
    private final Object mLock = new Object();
    /**
     * Sent to _start; empty unless the three-argument constructor supplied one.
     */
    private String mMetaData = "";
    // 1 = initialized, 2 = started
    private AtomicInteger mState = new AtomicInteger();

    /**
     * Uses container format 0 and empty metadata. If the library fails to load or _init returns a
     * non-positive handle, state stays 0: start, stop and the SampleInfo write then do nothing,
     * and the BufferInfo write throws.
     */
    public TronMuxer(String path) {
        TronApi.ensureLoaded();
        if (TronApi.isLoaded()) {
            long nativeObject = _init(path, 0);
            this.mNativeMuxerObject = nativeObject;
            if (nativeObject > 0) {
                this.mState.set(1);
            }
        }
    }

    public TronMuxer(String path, int format) {
        this(path, format, "");
    }

    /**
     * Treats the sample as prefixed when the buffer limit exceeds 4 and the bytes at absolute
     * indices 1 to 3 are zero; byte 0 is never read, and the buffer position and sample offset are
     * ignored.
     */
    private boolean hasStartCode(ByteBuffer byteBuffer) {
        if (byteBuffer.limit() <= 4) {
            return false;
        }
        int index = 4;
        // The pre-decrement from 4 visits indices 3, 2 and 1, then stops at 0.
        while (--index > 0) {
            if (byteBuffer.get(index) != 0) {
                return false;
            }
        }
        return true;
    }

    private native int _addAudioTrack(long nativeObject, int codecId, int sampleFormat, long bitrate, int channelCount, int sampleRate, byte[] extradata, int extradataSize);

    private native int _addVideoTrack(long nativeObject, int codecId, long bitrate, int width, int height, int frameRate, int iFrameInterval, int hasBFrame, int extraFlags, int orientation, byte[] extradata, int extradataSize);

    private native long _init(String path, int format);

    private native int _release(long nativeObject);

    private native int _start(long nativeObject, String metaData);

    private native int _stop(long nativeObject);

    private native int _writeAudioData(long nativeObject, byte[] data, int size, long pts, int flags);

    private native int _writeVideoData(long nativeObject, byte[] data, int size, long pts, int keyFrame, long dts);

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public int addTrack(MediaFormat mediaFormat) {
        synchronized (this.mLock) {
            int csdLength = 0;
            byte[] csdData = null;
            if (isAudioMIME(mediaFormat)) {
                if (mediaFormat.containsKey(CSD_0)) {
                    // array() needs a heap buffer with an accessible backing array; the whole
                    // array is sent, regardless of position and limit.
                    this.mAudioCSD0 = mediaFormat.getByteBuffer(CSD_0);
                    Logger.info("TronMuxer", "get audio csd-0: " + this.mAudioCSD0);
                    byte[] arrayData = this.mAudioCSD0.array();
                    // Audio is always declared with codec id 0 and signed 16-bit samples; bitrate,
                    // channel-count and sample-rate are required, since getInteger throws when a
                    // key is missing.
                    _addAudioTrack(this.mNativeMuxerObject, 0, TronAudioCodec.SampleFormat.AV_SAMPLE_FMT_S16.ordinal(), mediaFormat.getInteger("bitrate"), mediaFormat.getInteger("channel-count"), mediaFormat.getInteger("sample-rate"), arrayData, arrayData.length);
                } else {
                    _addAudioTrack(this.mNativeMuxerObject, 0, TronAudioCodec.SampleFormat.AV_SAMPLE_FMT_S16.ordinal(), mediaFormat.getInteger("bitrate"), mediaFormat.getInteger("channel-count"), mediaFormat.getInteger("sample-rate"), null, 0);
                }
                return this.mAudioTrackIndex;
            }
            // Video codec-specific data is sent only when both csd-0 and csd-1 are present. They
            // are joined in that order; for example, capacities 20 and 8 give a 28-byte array. The
            // put calls advance both source buffers' positions.
            if (mediaFormat.containsKey(CSD_0) && mediaFormat.containsKey(CSD_1)) {
                ByteBuffer csd0 = mediaFormat.getByteBuffer(CSD_0);
                ByteBuffer csd1 = mediaFormat.getByteBuffer(CSD_1);
                if (csd0 != null && csd1 != null) {
                    ByteBuffer combined = ByteBuffer.allocate(csd0.capacity() + csd1.capacity());
                    combined.put(csd0).put(csd1);
                    csdData = combined.array();
                    csdLength = csdData.length;
                }
            }
            // Width and height are required; a missing bitrate, i-frame-interval or has-b-frame
            // defaults to 0, and a missing frame-rate defaults to 30.
            _addVideoTrack(this.mNativeMuxerObject, 0, getIntegerFromFormat(mediaFormat, "bitrate", 0), mediaFormat.getInteger("width"), mediaFormat.getInteger("height"), getIntegerFromFormat(mediaFormat, "frame-rate", 30), getIntegerFromFormat(mediaFormat, "i-frame-interval", 0), getIntegerFromFormat(mediaFormat, "has-b-frame", 0), 0, this.mOrientationHint, csdData, csdLength);
            return this.mVideoTrackIndex;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private int getIntegerFromFormat(MediaFormat mediaFormat, String key, int defaultValue) {
        try {
            return mediaFormat.getInteger(key);
        } catch (Throwable unused) {
            return defaultValue;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private boolean isAudioMIME(MediaFormat mediaFormat) {
        // A null or empty mime counts as video.
        String mime = mediaFormat.getString("mime");
        return !TextUtils.isEmpty(mime) && mime.startsWith("audio/");
    }

    /**
     * The result depends only on whether the native library loads; format is not read.
     */
    public boolean isSupportedFormat(int format) {
        TronApi.ensureLoaded();
        return TronApi.isLoaded();
    }

    @Override
    public void release() {
        // Called with whatever handle is stored, including 0 after a failed init; mState is left
        // as it is.
        _release(this.mNativeMuxerObject);
    }

    @Override
    public void setOrientationHint(int degrees) {
        // Only right angles are accepted; any other value, such as 45 or -90, throws and keeps the
        // previous hint.
        if (degrees == 0 || degrees == 90 || degrees == 180 || degrees == 270) {
            this.mOrientationHint = degrees;
            return;
        }
        throw new IllegalArgumentException("Unsupported angle: " + degrees);
    }

    @Override
    public void start() {
        // Only state 1 can start, so a repeat call or a failed init returns silently. A negative
        // native result throws and leaves state 1, so start can be retried.
        if (this.mState.get() != 1) {
            return;
        }
        int startResult = _start(this.mNativeMuxerObject, this.mMetaData);
        if (startResult < 0) {
            throw new IllegalStateException("TronMuxer start ret: " + startResult);
        }
        this.mState.set(2);
        // Clearing the bases makes the first sample of each track after start land at time 0.
        this.mFirstVideoTimestamps = 0L;
        this.mFirstAudioTimestamps = 0L;
    }

    @Override
    public void stop() {
        // Stop runs from state 1 or 2 and does not change mState, so writes made after stop still
        // pass the state check and reach the native handle.
        if (this.mState.get() != 1 && this.mState.get() != 2) {
            return;
        }
        int stopResult = _stop(this.mNativeMuxerObject);
        if (stopResult < 0) {
            throw new IllegalStateException("TronMuxer stop ret: " + stopResult);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void writeSampleData(int trackIndex, @NonNull ByteBuffer byteBuffer, @NonNull MediaCodec.BufferInfo bufferInfo) {
        if (this.mState.get() != 2) {
            throw new IllegalStateException("Wrong State: " + this.mState.get());
        }
        synchronized (this.mLock) {
            int size = bufferInfo.size;
            // A detected prefix is skipped by adding 4 to the caller's bufferInfo.offset in place;
            // for example, offset 0 and size 100 become offset 4 with 96 bytes copied. The same
            // BufferInfo carries that change into any later use.
            if (hasStartCode(byteBuffer)) {
                bufferInfo.offset += 4;
                size -= 4;
            }
            byte[] data = new byte[size];
            // A direct buffer is read after its position is moved to the offset, which changes the
            // caller's buffer. A heap buffer is copied from its backing array at the offset,
            // without adding arrayOffset.
            if (byteBuffer.isDirect()) {
                ((Buffer) byteBuffer).position(bufferInfo.offset);
                byteBuffer.get(data, 0, size);
            } else {
                System.arraycopy(byteBuffer.array(), bufferInfo.offset, data, 0, size);
            }
            // Samples on any index other than the two fixed ones are dropped.
            if (trackIndex == this.mVideoTrackIndex) {
                if (this.mFirstVideoTimestamps == 0) {
                    Logger.info(TAG, "mFirstVideoTimestamps:" + bufferInfo.presentationTimeUs);
                    this.mFirstVideoTimestamps = bufferInfo.presentationTimeUs;
                }
                long nativeObject = this.mNativeMuxerObject;
                long presentationTimeUs = bufferInfo.presentationTimeUs;
                // pts and dts are both the rebased time; for example, a first pts of 1,000,000 and
                // a later one of 1,033,333 are written as 0 and 33,333. Any positive flags value,
                // not only the key-frame bit, marks a key frame.
                _writeVideoData(nativeObject, data, size, presentationTimeUs - this.mFirstVideoTimestamps, bufferInfo.flags <= 0 ? 0 : 1, presentationTimeUs - this.mFirstVideoTimestamps);
            } else if (trackIndex == this.mAudioTrackIndex) {
                if (this.mFirstAudioTimestamps == 0) {
                    Logger.info(TAG, "mFirstAudioTimestamps:" + bufferInfo.presentationTimeUs);
                    this.mFirstAudioTimestamps = bufferInfo.presentationTimeUs;
                }
                long nativeObject = this.mNativeMuxerObject;
                long presentationTimeUs = bufferInfo.presentationTimeUs;
                // Audio flags are passed to native code unchanged.
                _writeAudioData(nativeObject, data, size, presentationTimeUs - this.mFirstAudioTimestamps, bufferInfo.flags);
            }
        }
    }

    /**
     * Keeps metaData for _start and passes format to _init; the handle and state rules match the
     * one-argument constructor.
     */
    public TronMuxer(String path, int format, String metaData) {
        this.mMetaData = metaData;
        TronApi.ensureLoaded();
        if (TronApi.isLoaded()) {
            long nativeObject = _init(path, format);
            this.mNativeMuxerObject = nativeObject;
            if (nativeObject > 0) {
                this.mState.set(1);
            }
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void writeSampleData(int trackIndex, ByteBuffer byteBuffer, @NonNull Muxer.SampleInfo sampleInfo) {
        // Unlike the BufferInfo overload, a wrong state or a null buffer or bufferInfo drops the
        // sample silently.
        if (this.mState.get() != 2 || byteBuffer == null || sampleInfo.bufferInfo == null) {
            return;
        }
        synchronized (this.mLock) {
            int size = sampleInfo.bufferInfo.size;
            if (hasStartCode(byteBuffer)) {
                sampleInfo.bufferInfo.offset += 4;
                size -= 4;
            }
            // Logs the original bufferInfo.size; the four-byte reduction applies only to the local
            // copy size.
            Logger.debug(TAG, "offset %d size %d ", Integer.valueOf(byteBuffer.position()), Integer.valueOf(sampleInfo.bufferInfo.size));
            byte[] data = new byte[size];
            if (byteBuffer.isDirect()) {
                ((Buffer) byteBuffer).position(sampleInfo.bufferInfo.offset);
                byteBuffer.get(data, 0, size);
            } else {
                System.arraycopy(byteBuffer.array(), sampleInfo.bufferInfo.offset, data, 0, size);
            }
            if (trackIndex == this.mVideoTrackIndex) {
                // Zero marks an unset base, so the video base is the first non-zero presentation
                // time after start.
                if (this.mFirstVideoTimestamps == 0) {
                    Logger.info(TAG, "mFirstVideoTimestamps:" + sampleInfo.bufferInfo.presentationTimeUs);
                    this.mFirstVideoTimestamps = sampleInfo.bufferInfo.presentationTimeUs;
                }
                long nativeObject = this.mNativeMuxerObject;
                MediaCodec.BufferInfo bufferInfo = sampleInfo.bufferInfo;
                _writeVideoData(nativeObject, data, size, bufferInfo.presentationTimeUs - this.mFirstVideoTimestamps, bufferInfo.flags <= 0 ? 0 : 1, bufferInfo.presentationTimeUs - this.mFirstVideoTimestamps);
            } else if (trackIndex == this.mAudioTrackIndex) {
                // Audio keeps its own base, separate from video, so each track starts near 0.
                if (this.mFirstAudioTimestamps == 0) {
                    Logger.info(TAG, "mFirstAudioTimestamps:" + sampleInfo.bufferInfo.presentationTimeUs);
                    this.mFirstAudioTimestamps = sampleInfo.bufferInfo.presentationTimeUs;
                }
                long nativeObject = this.mNativeMuxerObject;
                MediaCodec.BufferInfo bufferInfo = sampleInfo.bufferInfo;
                _writeAudioData(nativeObject, data, size, bufferInfo.presentationTimeUs - this.mFirstAudioTimestamps, bufferInfo.flags);
            }
        }
    }
}
