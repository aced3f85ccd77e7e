/*
 * Builds and runs one video conversion, choosing between the Sargeras composition transcoder and
 * the VideoConvertManager path. makeVideo first checks the experiment flag for the business id and
 * whether Sargeras is available. When both allow it, it probes the source as an XMSegment and
 * returns the source unchanged if no re-encode is called for. Otherwise it assembles an
 * XMComposition with an optional background-music track, the video track and its effects, starts
 * XMVideoTranscoder and blocks on a one-count latch released by onSaveDone or onSaveError. An
 * invalid segment, a transcoder error or a disabled path all go to fallbackConvert, which runs
 * VideoConvertManager with the same encode settings.
 */
package xmg.mobilebase.av_converter.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import media.audio.AudioMakeParams;
import log.Logger;
import xmg.mobilebase.av_converter.controller.ResultCallback;
import render.RenderSurface;
import track.EventTracker;
import app.exp.ExpConfigManager;
import xmg.mobilebase.av_converter.util.TranscodeListItem;
import xmg.mobilebase.av_converter.util.VideoTranscodeInfo;
import xmg.mobilebase.core.track.api.pmm.params.PmmParams;
import xmg.mobilebase.sargeras.SargerasChecker;
import xmg.mobilebase.sargeras.XMComposition;
import xmg.mobilebase.sargeras.XMEffect;
import xmg.mobilebase.sargeras.XMSegment;
import xmg.mobilebase.sargeras.XMTrack;
import xmg.mobilebase.sargeras.XMVideoTranscoder;
import xmg.mobilebase.sargeras.inh.ILiteTuple;

/**
 * @description: video maker builder
 */
public class VideoMakerBuilder {
    private Context context;
    private String outputPath;
    private String sourcePath;
    private String businessId;
    private long bitrate = 0;
    private String filterPath;
    private String stickerPath;
    private int stickerWidth;
    private int stickerHeight;

    private long startTime;
    private long duration;

    private ProgressListener progressListener;

    // 编码相关参数
    private int bitrateLimit = 10240000;
    /**
     * Default output size of 720x1280. It goes both to the transcoder's encode parameters and to
     * the fallback result size.
     */
    private int encodeWidth = 720;
    private int encodeHeight = 1280;
    private boolean hwHighProfile;
    private int encodeProfile;

    private AudioMakeParams audioParam;
    /**
     * Forces a re-encode on both paths: it blocks the early return in makeVideo and is passed as
     * needEncode to the fallback.
     */
    private boolean needCodec;

    // valritra
    @Nullable
    private XMComposition composition;
    @Nullable
    private XMVideoTranscoder transcoder;
    @Nullable
    private ILiteTuple effectTuple;
    private boolean outputFmp4;
    /**
     * Turned into a scale effect only when it differs from 1 by more than 0.01, so 1.005 adds
     * nothing.
     */
    private float scale = 1.0f;

    private RenderSurface trackListener;
    private ResultCallback resultCallback;
    private Fmp4SegmentCallback fmp4Callback;
    private TranscodeCallback transcodeCallback;
    /**
     * One count, released by onSaveDone or onSaveError. A latch cannot be reset, so each builder
     * runs at most one composition transcode.
     */
    private CountDownLatch doneLatch = new CountDownLatch(1);
    private long startTimestamp;
    
    /**
     * Read once when the builder is created. isValritraEnabled picks one of these three flags by
     * businessId.
     */
    private boolean abValritraFlag =
            ExpConfigManager.getExpProvider().isFlowControl("ab_use_valritra_transcoder_586", true);
    private boolean abCommentFlag =
            ExpConfigManager.getExpProvider().isFlowControl("ab_comment_use_valritra_transcoder_604", true);
    private boolean abChatFlag =
            ExpConfigManager.getExpProvider().isFlowControl("ab_chat_use_valritra_transcoder_604", true);

    private VideoMakerBuilder(Context context, String businessId) {
        this.context = context;
        this.businessId = businessId;
    }

    public static VideoMakerBuilder create(Context context, String businessId) {
        return new VideoMakerBuilder(context, businessId);
    }

    public VideoMakerBuilder setNeedCodec(boolean needCodec) {
        this.needCodec = needCodec;
        return this;
    }

    public VideoMakerBuilder setTranscodeCallback(TranscodeCallback transcodeCallback) {
        this.transcodeCallback = transcodeCallback;
        return this;
    }

    public VideoMakerBuilder setOutputSize(int width, int height) {
        encodeWidth = width;
        encodeHeight = height;
        return this;
    }

    public VideoMakerBuilder setBitrateLimit(int limit) {
        bitrateLimit = limit;
        return this;
    }

    public VideoMakerBuilder setEncodeProfile(int profile) {
        encodeProfile = profile;
        return this;
    }

    public VideoMakerBuilder setHwHighProfile(boolean hwHighProfile) {
        this.hwHighProfile = hwHighProfile;
        return this;
    }

    public VideoMakerBuilder setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
        return this;
    }

    /**
     * Returns an empty string for an empty source or destination. It returns the source itself
     * when nothing needs re-encoding and a path or null from the chosen engine otherwise, and it
     * is null when the wait for the transcoder is interrupted.
     */
    public String makeVideo(String src, String dst) {
        Logger.info("VideoMakerBuilder", "makeVideo, source = " + src + ", dst = " + dst);
        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(dst)) {
            return "";
        }
        sourcePath = src;
        outputPath = dst;
        if (isValritraEnabled() && SargerasChecker.isAvailable()) {
            // startTime and duration are divided by 1000 to give float bounds. For example,
            // startTime 1500 and duration 3000 give 1.5 to 4.5.
            XMSegment xmSegment = new XMSegment(0, XMSegment.XMSegmentType.XMSegmentTypeAV, src, startTime / 1000.0f, (startTime + duration) / 1000.0f);
            bitrate = xmSegment.getBitrate();
            boolean isHevc = xmSegment.isHevc(); //视频编码类型，是否hevc
            Logger.info("VideoMakerBuilder", "needCodec: " + needCodec + ", bitrate: " + bitrate + ", bitrateLimit: " + bitrateLimit + ", isHevc: " + isHevc);
            // The source is returned as is only when all four hold: no forced codec, no audio
            // mixing, a bitrate below bitrateLimit plus 500000, and not HEVC. With the default
            // limit, 10739999 passes and 10740000 triggers a transcode.
            if (!needCodec && (audioParam == null || !audioParam.needsMixing()) && !(bitrate >= bitrateLimit + 500000) && !isHevc) {
                releaseResources();
                Logger.info("VideoMakerBuilder", "return source path");
                return src;
            }

            // An invalid main segment skips the composition entirely, reports error 2048 and falls
            // back.
            if (xmSegment.isValid()) {
                Logger.info("VideoMakerBuilder", "need valritra transcoder, use composition");
                if (audioParam != null && audioParam.needsMixing()) {
                   // The background-music track enters the composition before the video track. An
                   // invalid music file reports 2049 and abandons the composition for
                   // fallbackConvert.
                   if (audioParam.hasSecondaryTrack()) {
                       Logger.info("VideoMakerBuilder", "mXmgAudioMakerParam.bgmAAcFilePath = " + audioParam.sourceUrl);
                       XMSegment bgmSegment = new XMSegment(1, XMSegment.XMSegmentType.XMSegmentTypeAudio, audioParam.sourceUrl, startTime / 1000.0f, (startTime + duration) / 1000.0f);
                       if (!bgmSegment.isValid()) {
                           Logger.error("VideoMakerBuilder", "bgmAAcFile invalid!");
                           reportSegmentError(audioParam.sourceUrl, 2049, "invalid bgm");
                           return fallbackConvert(src, dst);
                       }
                       bgmSegment.setVolume(audioParam.secondaryVolume);
                       XMTrack bgmTrack = new XMTrack(XMTrack.XMTrackType.XMTrackTypeAudio, 1);
                       bgmTrack.addSegment(bgmSegment);
                       composition = new XMComposition();
                       composition.addTrack(bgmTrack);
                   }
                    // The main segment's volume is set whenever mixing is requested, even without
                    // a secondary track.
                    xmSegment.setVolume(audioParam.volume);
                }
                XMTrack track = new XMTrack(XMTrack.XMTrackType.XMTrackTypeVideo, 0);
                track.addSegment(xmSegment);
                // index counts the effects added to this track in the order lyric, filter,
                // sticker, scale, so each effect takes the next position. With only a filter and a
                // sticker, they get 0 and 1.
                int index = 0;
                if (effectTuple != null) {
                    String lrcPath = effectTuple.getString("music_lrc");
                    Logger.info("VideoMakerBuilder", "lyric path: " + lrcPath);
                    // The int cast applies to startTime before the integer division, so 2500 gives
                    // 2. The end offset is cast as a sum, then divided the same way.
                    effectTuple.setInt32("start_offset", (int) startTime / 1000);
                    effectTuple.setInt32("end_offset", (int) (startTime + duration) / 1000);
                    //无论lrc是否为空，都必须传入lyric effect
                    track.addEffect(new XMEffect(lrcPath, 0, XMEffect.XMEffectType.XMEffectTypeLyric, effectTuple));
                    ++index;
                }
                if (!TextUtils.isEmpty(filterPath)) {
                    Logger.info("VideoMakerBuilder", "filter path: " + filterPath);
                    track.addEffect(new XMEffect(filterPath, index));
                    ++index;
                }

                if (!TextUtils.isEmpty(stickerPath)) {
                    Logger.info("VideoMakerBuilder", "sticker path: " + stickerPath +
                            ", width: " + stickerWidth + ", height: " + stickerHeight);
                    track.addEffect(new XMEffect(stickerPath, stickerWidth, stickerHeight, index));
                    ++index;
                }
                if (Math.abs(scale - 1f) > 0.01) {
                    Logger.info("VideoMakerBuilder", "scale value: " + scale);
                    track.addEffect(new XMEffect(scale, index));
                }
                // When no music track created a composition above, a new one is made here, so the
                // video track is always the last one added.
                if (composition == null) {
                    composition = new XMComposition();
                }
                composition.addTrack(track);

                // The listener, clip range, encode settings and fmp4 flag are all set before
                // startTranscode. The clip bounds use long division, truncating any remainder
                // below 1000.
                transcoder = new XMVideoTranscoder(composition, dst);
                transcoder.setProcessListener(transcodeListener, businessId);
                transcoder.setClipRange(startTime / 1000, (startTime + duration) / 1000);
                // Taken just before the transcode starts, so onSaveDone can measure the elapsed
                // time against elapsedRealtime.
                startTimestamp = SystemClock.elapsedRealtime();
                transcoder.setEncodeParams(encodeProfile, hwHighProfile, bitrateLimit, encodeWidth, encodeHeight);
                transcoder.setOutputFmp4(outputFmp4);
                Logger.info("VideoMakerBuilder", "makeVideo: start transcode " + startTimestamp);
                transcoder.startTranscode();
                try {
                    // Blocks until the listener counts down. On a transcoder error the listener
                    // itself runs fallbackConvert and stores its result in outputPath before
                    // counting down, so the path returned below may come from either engine or be
                    // null.
                    doneLatch.await();
                } catch (InterruptedException e) {
                    Logger.error("VideoMakerBuilder", "makeVideo: " + e);
                    // Restores the interrupt flag, then releases resources and stops the
                    // transcoder before returning null.
                    Thread.currentThread().interrupt();
                    releaseResources();
                    transcoder.stopTranscode();
                    transcoder = null;
                    return null;
                }
                Logger.info("VideoMakerBuilder", "makeVideo: finish transcode, save path: " + outputPath + ", ts: " + SystemClock.elapsedRealtime());
                // releaseResources clears context, so any fallback conversion has to happen before
                // this point, as the listener's error path does.
                releaseResources();
                transcoder.stopTranscode();
                transcoder = null;
                return outputPath;
            } else {
                Logger.error("VideoMakerBuilder", "segment invalid!");
                reportSegmentError(src, 2048, "invalid segment");
                return fallbackConvert(src, dst);
            }
        }
        return fallbackConvert(src, dst);
    }

    public interface Fmp4SegmentCallback {
        void onSegment(@NonNull ILiteTuple tuple, @Nullable byte[] segment);
    }

    public interface TranscodeCallback {
        void onTranscoded(TranscodeListItem item);
    }

    /**
     * Maps businessId to its experiment flag: live_video_edit, comment_video_edit or comment, and
     * chat_over_4710. An empty or any other id disables the composition path.
     */
    private boolean isValritraEnabled() {
        if (businessId.isEmpty()) {
            return false;
        } else if (businessId.equals("live_video_edit")) {
            return abValritraFlag;
        }else if (businessId.equals("comment_video_edit") || businessId.equals("comment")) {
            return abCommentFlag;
        }else if (businessId.equals("chat_over_4710")) {
            return abChatFlag;
        }
        return false;
    }

    /**
     * Runs VideoConvertManager with this builder's settings. encodeProfile becomes the biz mode,
     * the encode size and bitrateLimit become the result size and bitrate, needCodec forces a
     * re-encode, and startTime and duration are passed as the clip arguments. outputFmp4 is
     * cleared first, and resources are released afterwards, so context must still be set when this
     * is called.
     */
    private String fallbackConvert(String src, String dst) {
        outputFmp4 = false;
        String result = new VideoConvertManager(context)
                .setBizId(businessId)
                .setClipRange(needCodec, startTime, duration)
                .setAudioMakerParam(audioParam)
                .setBizMode(encodeProfile)
                .setResultSize(new Size(encodeWidth, encodeHeight))
                .setResultBitrate(bitrateLimit)
                .setHwEncodeHighProfile(hwHighProfile)
                .setResultCallback(resultCallback)
                .setTranscodeCallback(transcodeCallback)
                .convertVideo(src, dst, trackListener, progressListener);
        releaseResources();
        return result;
    }

    private void releaseResources() {
        context = null;
        if (trackListener != null) {
            trackListener.release();
        }
    }

    /**
     * Receives XMVideoTranscoder events. onSaveDone and onSaveError each count the latch down
     * once, which is what lets makeVideo return.
     */
    private final XMVideoTranscoder.VideoTranscodeProcessListener transcodeListener = new XMVideoTranscoder.VideoTranscodeProcessListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onFmp4SegmentReceived(@NonNull ILiteTuple tuple, @Nullable byte[] segment) {
            Logger.info("VideoMakerBuilder", "onFmp4SegmentReceived->currentThread().getId():" + Thread.currentThread().getId());
            if (fmp4Callback != null) {
                fmp4Callback.onSegment(tuple, segment);
            }
        }

        @Override
        public void onProgress(float progress) {
            if (progressListener != null) {
                // The transcoder reports a fraction, scaled here to a percentage, so 0.42 becomes
                // 42.
                progressListener.onProgress(progress * 100);
            }
        }

        @Override
        public void onSaveDone(@NonNull ILiteTuple tuple) {
            Logger.info("VideoMakerBuilder", "onSaveDone: ");
            if (transcodeCallback != null) {
                TranscodeListItem item = new TranscodeListItem();
                VideoTranscodeInfo videoTranscodeInfo = new VideoTranscodeInfo();
                // Elapsed milliseconds become seconds with two decimals, for example 12345 gives
                // 12.35.
                videoTranscodeInfo.setTranscodeProcessDuration(Math.round((SystemClock.elapsedRealtime() - startTimestamp) / 10f) / 100f);
                videoTranscodeInfo.setVideoResolution(tuple.getInt32("video_width") + "X" + tuple.getInt32("video_height"));
                videoTranscodeInfo.setVideoFps(tuple.getInt32("video_fps"));
                // Divided by 1000, keeping two decimals.
                videoTranscodeInfo.setVideoDuration(Math.round(tuple.getInt64("duration") / 10f) / 100f);
                videoTranscodeInfo.setDecoderSizeChange(tuple.getInt32("decoder_size_change"));
                videoTranscodeInfo.setIsHevc(tuple.getInt32("video_is_hevc"));
                // Divided by 1024, keeping two decimals, for example 2048000 becomes 2000.0.
                videoTranscodeInfo.setVideoBitrate(Math.round(tuple.getInt64("bitrate") / 10.24f) / 100f);
                videoTranscodeInfo.setVideoSize(Float.parseFloat(FileSizeUtil.getSize(outputPath)));
                // These three fields are fixed values, not read from the tuple.
                videoTranscodeInfo.setHasBFrame(0);
                videoTranscodeInfo.setEncodeType(0);
                videoTranscodeInfo.setProfile("1-Baseline");
                item.setVideoTranscodeInfo(videoTranscodeInfo);
                Logger.info("VideoMakerBuilder", "onSaveDone, save file info: " + videoTranscodeInfo.toString());
                transcodeCallback.onTranscoded(item);

            }
            // Marks success and use of the composition path, and forwards timestamp, compo_id and
            // fmp4_status from the tuple.
            if (resultCallback != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_success", true);
                bundle.putBoolean("used_valritra", true);
                bundle.putLong("timestamp", tuple.getInt64("timestamp"));
                bundle.putString("compo_id", tuple.getString("compo_id"));
                bundle.putBoolean("fmp4_status", tuple.getBool("fmp4_status"));
                Logger.info("VideoMakerBuilder", "onSaveDone: " + bundle);
                resultCallback.onResult(bundle);
            }
            doneLatch.countDown();
        }

        @Override
        public void onSaveError(int code, @NonNull String msg) {
            Logger.error("VideoMakerBuilder", "onSaveError: " + msg);
            if (resultCallback != null) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("is_success", false);
                bundle.putBoolean("used_valritra", true);
                bundle.putLong("timestamp", SystemClock.elapsedRealtime());
                bundle.putInt("error_code", code);
                bundle.putString("error_message", msg);
                Logger.error("VideoMakerBuilder", "onSaveError: " + bundle);
                resultCallback.onResult(bundle);
            }
            // The fallback runs synchronously on the listener's thread before the latch is
            // released. Its result replaces outputPath, which makeVideo then returns.
            outputPath = fallbackConvert(sourcePath, outputPath);
            doneLatch.countDown(); // 不要break流程，使用视频编辑的方式继续流转
        }
    };

    /**
     * Sends one tracking event with id 10633. It carries business id, message and file path as
     * strings, and a zero success value plus the error code as floats.
     */
    private void reportSegmentError(String src, int errorCode, String errorMsg) {
        HashMap<String, String> strParams = new HashMap<>();
        HashMap<String, Float> floatParams = new HashMap<>();
        floatParams.put("transcode_success", 0.0f);
        floatParams.put("error_code", (float)errorCode);
        strParams.put("business_id", businessId);
        strParams.put("error_msg", errorMsg);
        strParams.put("file_path", src);
        EventTracker.getInstance().track(new PmmParams.PmmParamsBuilder().
                setId(10633L).
                setStrParams(strParams).
                setFloatParams(floatParams).
                prepare().
                build());
    }
}
