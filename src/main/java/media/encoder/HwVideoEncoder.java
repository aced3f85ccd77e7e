/*
 * Supplies the hardware H.264 codec for the base encoder. The constructor decides whether speed
 * adjustment applies. initMediaCodec, run from prepare, builds an AVC format from the record size
 * and config, creates and configures the codec, takes its input surface for the renderer to draw
 * into, and starts it, logging the time each stage takes.
 */
package media.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;

import app.camera.RecordConfig;
import app.camera2.CameraSize;
import media.recorder2.MediaMuxerManager;
import log.Logger;
import xmg.mobilebase.media_core.util.MediaCodecHelper;

@TargetApi(21)
public class HwVideoEncoder extends BaseVideoEncoder {

    /**
     * A speed within 0.001 of 1.0 counts as normal speed; e.g. 1.0005 is not adjusted while 1.5
     * is.
     */
    final float scaleEpsilon = .001f;

    public HwVideoEncoder(@NonNull MediaMuxerManager mMuxer, @NonNull EncoderListener listener, RecordConfig recordConfig, CameraSize recordParams) {
        super(mMuxer, listener, recordConfig, recordParams);
        tag = "MediaRecorder#HWVideoEncoderRunnable";
        if (Math.abs(recordConfig.getDefaultSpeed() - 1.0f) < scaleEpsilon) {
            speedAdjusted = false;
        } else {
            speedAdjusted = true;
        }
    }

    @Override
    protected void initMediaCodec() throws IOException {
        long beginOfInit = SystemClock.elapsedRealtime();
        final int width = recordParams.getWidth();
        final int height = recordParams.getHeight();
        // Odd dimensions are rounded up to even, e.g. 721 becomes 722.
        MediaFormat outputFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                (width & 1) == 1 ? width + 1 : width, (height & 1) == 1 ? height + 1 : height);
        Logger.i(tag, "prepare record size " + recordParams);

        // set configs for MediaCodec
        outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        int bitRate = computeBitRate();
        Logger.i(tag, "set bitRate:" + bitRate);
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, encodeConfig.getFrameRate());
        outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, encodeConfig.getKeyframeInterval());

        // A profile is chosen by the helper only when the recording is muted; unmuted recordings
        // always take the fallback below.
        int[] profileLevels = null;
        if (encodeConfig.isMuted()) {
            profileLevels = MediaCodecHelper.chooseH264ProfileLevel(MediaFormat.MIMETYPE_VIDEO_AVC);
        }
        // The helper result is used only if it holds exactly a profile and a level. Otherwise
        // Baseline and Level 4.1 are used.
        if (profileLevels != null && profileLevels.length == 2) {
            Logger.logFormat(tag, "profile:%d level:%d: ", profileLevels[0], profileLevels[1]);
            outputFormat.setInteger(MediaFormat.KEY_PROFILE, profileLevels[0]);
            outputFormat.setInteger(MediaFormat.KEY_LEVEL, profileLevels[1]);
        } else {
            Logger.i(tag, "profile base level is empty");
            outputFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
            outputFormat.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel41);
        }

        Logger.i(tag, "stage1 cost: " + (SystemClock.elapsedRealtime() - beginOfInit));

        Logger.i(tag, "getVideoMediaCodec:" + outputFormat.toString());
        long beginOfCreate = SystemClock.elapsedRealtime();
        mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        Logger.i(tag, "stage2 cost: " + (SystemClock.elapsedRealtime() - beginOfCreate));

        long beginOfConfigure = SystemClock.elapsedRealtime();
        // configure must come before createInputSurface, and that before start, as MediaCodec
        // requires for surface input.
        mediaCodec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        Logger.i(tag, "stage3 cost: " + (SystemClock.elapsedRealtime() - beginOfConfigure));

        long beginOfSurface = SystemClock.elapsedRealtime();
        Logger.i(tag, "create mEncoderInputSurface");
        inputSurface = mediaCodec.createInputSurface();
        Logger.i(tag, "stage4 cost: " + (SystemClock.elapsedRealtime() - beginOfSurface));

        long beginOfStart = SystemClock.elapsedRealtime();
        try {
            // A start failure is rethrown as IOException, so prepare treats it like any other init
            // failure: false on the async path and a thrown exception on the sync path.
            mediaCodec.start();
        } catch (Exception e) {
            Logger.d(tag, "start fail: " + Log.getStackTraceString(e));
            throw new IOException("start fail", e);
        }
        Logger.i(tag, "stage5 cost: " + (SystemClock.elapsedRealtime() - beginOfStart));
        Logger.i(tag, "initMediaCodecWithFormat cost: " + (SystemClock.elapsedRealtime() - beginOfInit));
    }

    /**
     * Binds the renderer to the shared context, the texture and the encoder surface, then marks
     * the context as set, as the base version does.
     */
    @Override
    public void setEglContext(EGLContext sharedContext, int texId) {
        if (glRenderer != null) {
            glRenderer.attachContext(sharedContext, texId, inputSurface, RenderSettings.getDefault());
        }
        contextSet = true;
    }
}
