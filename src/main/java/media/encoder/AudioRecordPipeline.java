package media.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import androidx.annotation.NonNull;

import app.listener.Listener;
import camera.frame.AudioFrame;
import camera.frame.FramePacket;
import log.Logger;
import media.recorder2.MediaMuxerManager;
import xmg.mobilebase.androidcamera.sdk.AudioRecordMode;
import xmg.mobilebase.media_core.XmgMCBase.Muxer;

/**
 * The recording's audio path: captured PCM frames go to an AAC encoder, whose output becomes the
 * muxer's audio track. The muxer counts it as an external encoder, so it starts once both the
 * video and the audio track are there.
 */
public class AudioRecordPipeline implements Listener<FramePacket> {
    private static final String TAG = "MediaRecorder#AudioRecordPipeline";

    private volatile AudioEncoderApi encoder;
    private volatile MediaMuxerManager muxer;
    private volatile int trackIndex = -1;
    private volatile boolean muxerStarted;

    /**
     * Creates the encoder for the mode and params and joins the muxer.
     *
     * @param speed the recording speed; audio keeps its own clock, so it does not change here
     * @return false when the encoder can't be set up
     */
    public boolean prepare(AudioRecordMode mode, @NonNull AudioEncodeParams params, float speed,
                           @NonNull MediaMuxerManager muxer) {
        Logger.i(TAG, "prepare mode:" + mode + " speed:" + speed);
        AudioEncoder audioEncoder = new AudioEncoder();
        audioEncoder.setAudioMode(mode);
        audioEncoder.setEncodedListener(new EncodedDataListener() {
            @Override
            public void onEncodedReady(MediaFormat outputFormat) {
                MediaMuxerManager current = AudioRecordPipeline.this.muxer;
                if (current == null) {
                    return;
                }
                trackIndex = current.addTrack(outputFormat);
                muxerStarted = true;
                current.startMuxer();
            }

            @Override
            public void onEncodedData(AudioFrame audioFrame) {
                MediaMuxerManager current = AudioRecordPipeline.this.muxer;
                if (current == null || trackIndex < 0 || !current.isStarted()) {
                    return;
                }
                Muxer.SampleInfo sampleInfo = new Muxer.SampleInfo();
                sampleInfo.bufferInfo = (MediaCodec.BufferInfo) audioFrame.getTag();
                current.writeSampleData(trackIndex, audioFrame.getBuffer(), sampleInfo);
            }
        });
        this.muxer = muxer;
        if (audioEncoder.initEncode(AudioConfig.from(params)) != 0) {
            Logger.e(TAG, "audio encoder init failed");
            this.muxer = null;
            return false;
        }
        muxer.addExternalEncoder();
        encoder = audioEncoder;
        return true;
    }

    @Override
    public void onEvent(FramePacket packet) {
        AudioEncoderApi current = encoder;
        if (current != null) {
            current.encodeFrame(packet);
        }
    }

    /**
     * Encodes what is queued, stops the encoder and leaves the muxer.
     */
    public void release() {
        AudioEncoderApi current = encoder;
        encoder = null;
        if (current != null) {
            current.release(true);
        }
        MediaMuxerManager currentMuxer = muxer;
        muxer = null;
        if (currentMuxer != null && muxerStarted) {
            muxerStarted = false;
            currentMuxer.stopMuxer();
        }
        trackIndex = -1;
    }
}
