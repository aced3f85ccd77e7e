/*
 * Converts a local video into a re-encoded output file, or hands back the source path when its
 * bitrate, codec and audio settings call for no re-encode. Callers chain the setters on a new
 * instance and then call convertVideo once. It probes the source with resolveSourceVideo, which
 * also fixes the target size and bitrate in the shared config, then opens one extractor per task
 * plus the muxer and posts a video task and an audio task to the thread pool. Both tasks write
 * into the same AudioSink and count down a shared two-count latch. convertVideo waits on that
 * latch, checks the muxer's failed flag, releases everything and reports the outcome through
 * ConvertStats and the callbacks.
 */
package xmg.mobilebase.av_converter.controller;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import media.audio.AudioMaker;
import media.audio.AudioMakeParams;
import app.media.VideoCompressCodecInfo;
import xmg.mobilebase.av_converter.controller.ResultCallback;
import render.RenderSurface;
import mux.AudioSink;
import mux.MuxTask;
import log.Logger;
import xmg.mobilebase.av_converter.util.TranscodeListItem;
import xmg.mobilebase.putils.JsonUtils;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

/**
 * @description:视频编辑
 */

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class VideoConvertManager {

    private final String TAG = "VideoConvertManager";
    /**
     * Target width, height, bitrate, rotation and profile flag. The setters write into it,
     * resolveSourceVideo overwrites the size and may overwrite the bitrate, initMuxer reads the
     * rotation and the video task hands the whole object to MuxTask.
     */
    private VideoCompressConfig config;
    private int bizMode = 0;
    private String sourcePath;
    private long clipStart = 0;
    /**
     * A value of zero or less is replaced by the probed source duration at the end of
     * resolveSourceVideo. The audio task takes its default duration as clipEnd minus clipStart.
     */
    private long clipEnd = 0;
    private long startTime;

    private Context context;

    // source
    private int bitrate;
    /**
     * Filled from the metadata duration times 1000. It stays 0 when the metadata read fails before
     * reaching it.
     */
    private long durationUs;
    private int sourceWidth = 0;
    private int sourceHeight = 0;
    private int sourceRotation = 0;
    private String outputPath;
    // media
    private MediaExtractor videoExtractor;
    private MediaExtractor audioExtractor;
    /**
     * Created in initExtractors and passed only to the audio maker.
     */
    private MediaCodec.BufferInfo bufferInfo;

    private TranscodeListItem transcodeItem;
    /**
     * Shared by both worker tasks. Either one may set its failed flag, and convertVideo reads that
     * flag once the latch opens to choose between success and errors 10003 or 10004.
     */
    private AudioSink muxer;
    private AudioMaker audioMaker;
    private AudioMakeParams audioMakerParam;
    private RenderSurface resourceReleaser;
    private ProgressListener progressListener;
    /**
     * Written on the video worker thread and read by convertVideo after await. The countDown that
     * follows the write, paired with await, makes the value visible to the waiting thread.
     */
    private boolean videoFailed;
    private ConvertStats stats;
    private ResultCallback resultCallback;
    /**
     * Starts as the needEncode flag from setClipRange and is also set when the source has an HEVC
     * or Dolby Vision track. Either case makes resolveSourceVideo report that a conversion is
     * needed.
     */
    private boolean forceTranscode;
    /**
     * One count comes from the video task and one from the audio task, so the wait ends only after
     * both tasks finish. A latch cannot be reset, so each
     * instance supports only one convertVideo call.
     */
    private CountDownLatch doneLatch = new CountDownLatch(2);

    /** 业务id */
    private String bizId;

    /** 转码回调 */
    private VideoMakerBuilder.TranscodeCallback transcodeCallback;

    public VideoConvertManager(Context context) {
        this.context = context;
        config = VideoCompressConfig.init();
    }

    public VideoConvertManager setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
        return this;
    }

    public VideoConvertManager setBizMode(int bizMode) {
        this.bizMode = bizMode;
        return this;
    }

    /**
     * A null size, or one with a zero side, is ignored, so the config keeps its earlier size.
     */
    public VideoConvertManager setResultSize(Size size) {
        if (size != null && size.getHeight() != 0 && size.getWidth() != 0) {
            config.resultWidth = size.getWidth();
            config.resultHeight = size.getHeight();
        }
        return this;
    }

    /**
     * Zero or negative values are ignored.
     */
    public VideoConvertManager setResultBitrate(int bitrate) {
        if (bitrate > 0) {
            config.resultBitrate = bitrate;
        }
        return this;
    }

    public VideoConvertManager setHwEncodeHighProfile(boolean hwEncodeHighProfile) {
        config.hwEncodeHighProfile = hwEncodeHighProfile;
        return this;
    }

    /**
     * start and end are stored as given. They feed both MuxTask and the audio start and duration
     * defaults, and needEncode forces a re-encode even when the bitrate check would skip it.
     */
    public VideoConvertManager setClipRange(boolean needEncode, long start, long end) {
        forceTranscode = needEncode;
        clipStart = start;
        clipEnd = end;
        return this;
    }

    public VideoConvertManager setTranscodeCallback(VideoMakerBuilder.TranscodeCallback transcodeCallback) {
        this.transcodeCallback = transcodeCallback;
        return this;
    }

    public VideoConvertManager setAudioMakerParam(AudioMakeParams params) {
        audioMakerParam = params;
        return this;
    }

    public VideoConvertManager setBizId(String bizId) {
        this.bizId = bizId;
        return this;
    }

    /**
     * 视频编辑
     */
    public String convertVideo(String sourcePath, String dstPath, RenderSurface resourceReleaser, ProgressListener progressListener) {
        // Returns the source path when no conversion is needed, the output path on success, and
        // null on any failure. Every null return first releases the extractors and muxer and calls
        // reportResult. The calling thread blocks on the latch until both worker tasks have
        // counted down.
        this.resourceReleaser = resourceReleaser;
        this.progressListener = progressListener;
        startTime = System.currentTimeMillis();

        stats = new ConvertStats();
        stats.setBizId(bizId);

        this.sourcePath = sourcePath;
        this.outputPath = dstPath;

        // 分析素材
        try {
            boolean needCompress = resolveSourceVideo(sourcePath);
            if (this.audioMakerParam != null) {
                Logger.info(TAG, "need compress: " + needCompress +
                        ", need audioMaker: " + audioMakerParam.needsMixing());
                // Audio mixing alone is enough to force a conversion, even when the video itself
                // would pass unchanged.
                needCompress |= this.audioMakerParam.needsMixing();
            }
            // Error codes advance as stages are reached: 10001 during probing and 10002 once
            // conversion starts. An exception thrown later therefore leaves the code of the last
            // stage reached, and success only adds result 1.
            if (!needCompress) {
                this.outputPath = sourcePath;
                stats.setStatus(0);
                stats.setResult(1);
                return this.sourcePath;
            } else {
                // 需要开始转码
                stats.setError(10002);
            }
            // The muxer is created before the extractors. If the input cannot be read, the muxer
            // already exists and is released by releaseTools on the early return.
            initMuxer(dstPath);
            if (!initExtractors(sourcePath)) {
                releaseTools();
                reportResult();
                return null;
            }

            stats.setStarted(true);
            // Both tasks run concurrently on pool threads and share the muxer, stats and clip
            // fields. Each contributes exactly one count on the latch that the await below waits
            // for.
            ThreadPool.getInstance().
                    postTask(ThreadBiz.Sagera, "VideoConvertManager#convertVideo#V", videoTask);
            ThreadPool.getInstance().
                    postTask(ThreadBiz.Sagera, "VideoConvertManager#convertVideo#A", audioTask);

            // 等待结束
            doneLatch.await();

            // 检查结果
            if (muxer != null && muxer.isFailed()) {
                // videoFailed picks the code. It gives 10003 when the video task flagged the
                // failure and 10004 when only the audio task did.
                if (videoFailed) {
                    stats.setError(10003);
                } else {
                    stats.setError(10004);
                }
                releaseTools();
                reportResult();
                return null;
            }
        } catch (Exception e) {
            Logger.error(TAG, "extractor||muxer error : " + e);
            e.printStackTrace();
            releaseTools();
            reportResult();
            return null;
        }
        // releaseTools returns true only when releasing the muxer threw. The run is then reported
        // as failed with code 10006, even though both tasks finished.
        if (releaseTools()) {
            reportResult();
            return null;
        }
        Logger.info(TAG, "video convert complete duration "
                + (System.currentTimeMillis() - startTime) + " video duration: " + clipEnd / 1000.0f);

        if (transcodeCallback != null) {
            // transcodeItem is the item the video task received through onItemReady. The size
            // string is parsed as a float, and elapsed milliseconds become seconds with two
            // decimals: 12345 ms gives round(1234.5) = 1235, then 12.35.
            float videoSize = Float.parseFloat(FileSizeUtil.getSize(outputPath));
            float duration = Math.round((System.currentTimeMillis() - startTime) / 10f) / 100f;
            transcodeItem.getVideoTranscodeInfo().setVideoSize(videoSize);
            transcodeItem.getVideoTranscodeInfo().setTranscodeProcessDuration(duration);
            transcodeCallback.onTranscoded(transcodeItem);
        }
        // 结束
        stats.setResult(1);
        return this.outputPath;
    }

    /**
     * Runs MuxTask over the video extractor, writing into the shared muxer.
     */
    private Runnable videoTask = new Runnable() {
        public void run() {
            transcodeVideo();
        }

        private void transcodeVideo() {
            stats.start();
            MuxTask muxTask = new MuxTask();
            muxTask.setParams(config, sourceWidth, sourceHeight,
                    sourceRotation, clipStart, clipEnd, durationUs);

            muxTask.setRenderSurface(resourceReleaser);

            muxTask.setItemCallback(item -> onItemReady(item));

            int renderCount =
                    muxTask.run(videoExtractor, muxer, progressListener, stats);
            // A positive count returned by MuxTask.run is treated as failure. It marks the shared
            // muxer failed so convertVideo takes the error path.
            videoFailed = renderCount > 0;
            if (videoFailed) {
                if (muxer != null) {
                    muxer.setFailed(true);
                }
            }
            // This is the video task's single count on the two-count latch.
            doneLatch.countDown();
            stats.finish();
        }

        private void onItemReady(TranscodeListItem item) {
            transcodeItem = item;
        }
    };

    /**
     * Called when the source rotation is 90 or 270 degrees, so the target size follows the
     * displayed orientation.
     */
    private void swapResultDimensions() {
        int temp = config.resultWidth;
        config.resultWidth = config.resultHeight;
        config.resultHeight = temp;
    }

    /**
     * Any exception from the audio path marks the shared muxer failed, which leads to 10004 unless
     * the video task also failed. The finally block counts the latch down even on failure, so
     * convertVideo is not left waiting.
     */
    private Runnable audioTask = new Runnable() {
        public void run() {
            try {
                runAudioCompress();
            } catch (Exception e) {
                if (muxer != null) {
                    muxer.setFailed(true);
                }
                Logger.errorTrace(TAG, "audio compress error: " + Log.getStackTraceString(e));
                e.printStackTrace();
            } finally {
                doneLatch.countDown();
            }
        }
    };

    /**
     * Without caller parameters it builds ones covering the clip range. With caller parameters, -1
     * means take the clip value and any other start or duration is multiplied by 1000, for example
     * a start of 2000 becomes 2000000. An empty primary path falls back to the source file, and
     * the caller's object is changed in place.
     */
    private void runAudioCompress() throws InterruptedException {
        if (audioMaker == null) {
            audioMaker = new AudioMaker(context);
        }
        if (audioMakerParam == null) {
            audioMakerParam = AudioMakeParams.builder()
                    .setStartTimeUs(clipStart).setDurationUs(clipEnd - clipStart).build();
        } else {
            if (audioMakerParam.startTimeUs == -1) {
                audioMakerParam.startTimeUs = clipStart;
            } else {
                audioMakerParam.startTimeUs *= 1000;
            }
            if (audioMakerParam.durationUs == -1) {
                audioMakerParam.durationUs = clipEnd - clipStart;
            } else {
                audioMakerParam.durationUs *= 1000;
            }
            if (TextUtils.isEmpty(audioMakerParam.primaryPath)) {
                audioMakerParam.primaryPath = sourcePath;
            }
        }
        stats.startAudio(audioMakerParam);
        audioMaker.decodeSegment(audioExtractor, bufferInfo, audioMakerParam, muxer);
        stats.endAudio();
    }

    /**
     * Returns false when the file cannot be read, before any extractor exists. Otherwise it opens
     * two independent extractors on the same file, so the video and audio tasks each keep their
     * own track selection and read position.
     */
    private boolean initExtractors(String srcPath) throws IOException {
        File inputFile = new File(srcPath);
        if (!inputFile.canRead()) {
            Logger.error(TAG, "inputFile error");
            return false;
        }

        videoExtractor = new MediaExtractor();
        videoExtractor.setDataSource(inputFile.toString());

        audioExtractor = new MediaExtractor();
        audioExtractor.setDataSource(inputFile.toString());

        bufferInfo = new MediaCodec.BufferInfo();
        Logger.info(TAG, "initMediaExtractor");
        return true;
    }

    /**
     * The output rotation comes from config.resultRotation, not from the source rotation probed
     * earlier.
     */
    private void initMuxer(String dstPath) throws IOException {
        muxer = new AudioSink(dstPath, config.resultRotation);
        Logger.info(TAG, "initMediaMuxer");
    }

    /**
     * Extractors are released first, and null fields are skipped, so this also works after an
     * early failure. It returns true only if muxer.release threw, after recording error 10006.
     */
    private boolean releaseTools() {
        if (videoExtractor != null) {
            videoExtractor.release();
        }
        if (audioExtractor != null) {
            audioExtractor.release();
        }
        if (muxer != null) {
            try {
                muxer.release();
            } catch (Exception e) {
                stats.setError(10006);
                Logger.error(TAG, "releaseTools error " + e);
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the run failed and passes the current error code to the result callback in a Bundle
     * under error_code. Success paths do not call it.
     */
    private void reportResult() {
        stats.setResult(0);
        if (resultCallback != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("error_code", stats.getErrorCode());
            resultCallback.onResult(bundle);
        }
    }

    /**
     * Probes the codec and metadata, fixes the target size and bitrate in config, and returns
     * whether convertVideo must convert.
     */
    private boolean resolveSourceVideo(String srcPath) throws IOException {
        stats.setError(10001);

        MediaExtractor targetExtractor = new MediaExtractor();
        try {
            targetExtractor.setDataSource(srcPath);
            int count = targetExtractor.getTrackCount();
            for (int i = 0; i < count; i++) {
                String mime = targetExtractor.getTrackFormat(i).
                        getString(MediaFormat.KEY_MIME);
                // An HEVC or Dolby Vision track anywhere in the file forces a transcode regardless
                // of bitrate.
                if (mime.contains("hevc") || mime.contains("dolby-vision")) {
                    forceTranscode = true;
                    break;
                }
            }
        } catch (IOException e) {
            // A source the extractor cannot open is only logged here. The metadata step still
            // runs, and so does initExtractors later.
            Logger.warn(TAG, "MediaExtractor setDataSource exception ", e);
        } finally {
            targetExtractor.release();
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(srcPath);

            // A missing or unparseable key throws and ends the remaining reads. Fields after it
            // keep their earlier values, which are zero on a new instance.
            sourceRotation = Integer.parseInt(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            sourceWidth = Integer.parseInt(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            sourceHeight = Integer.parseInt(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            bitrate = Integer.parseInt(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));

            // The retriever reports duration in milliseconds, so 15000 ms becomes 15000000
            // microseconds.
            durationUs = 1000L *
                    Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            Logger.warn(TAG, "MediaMetadataRetriever setDataSource ", e);
        } finally {
            retriever.release();
        }
        Logger.info(TAG, "resolveSourceVideo, rotation: " + sourceRotation +
                ", width: " + sourceWidth + ", height: " + sourceHeight +
                ", bitrate: " + bitrate + ", durationUs: " + durationUs);

        //计算分辨率和码率
        boolean needCompress;
        // Only a source whose bitrate exceeds the target by more than 500000 is compressed by this
        // check. The target size is then scaled so the source's longer side matches the target's
        // longer side, keeping the aspect ratio. For example, 1920x1080 against a 720x1280 target
        // gives ratio 1280/1920 and a result of 1280x720. A source no larger than the target keeps
        // its own size.
        if (bitrate > (config.resultBitrate + 500000)) {
            //重新计算分辨率
            int maxRe = Math.max(sourceWidth, sourceHeight);
            int maxTarget = Math.max(config.resultWidth, config.resultHeight);
            if (maxRe > maxTarget && maxRe != 0 && maxTarget != 0) {
                //计算缩放百分比
                float ratio = maxTarget * 1f / maxRe;
                config.resultWidth = (int) (sourceWidth * ratio);
                config.resultHeight = (int) (sourceHeight * ratio);
            } else {
                config.resultWidth = sourceWidth;
                config.resultHeight = sourceHeight;
            }
            needCompress = true;
        } else {
            // Below the threshold the source bitrate and size become the result, so a forced
            // transcode keeps them. An unreadable bitrate of 0 lands here.
            config.resultBitrate = bitrate;
            config.resultWidth = sourceWidth;
            config.resultHeight = sourceHeight;
            needCompress = false;
        }
        // Odd sides are rounded down to even, for example 721 becomes 720.
        if (config.resultWidth % 2 != 0) {
            config.resultWidth -= 1;
        }
        if (config.resultHeight % 2 != 0) {
            config.resultHeight -= 1;
        }
        // 若视频有旋转属性，需要根据旋转属性交换宽高
        if (sourceRotation % 180 != 0) {
            // The result sides are swapped after rounding, for example 1280x720 becomes 720x1280
            // for a source rotated 90 degrees.
            swapResultDimensions();
        }

        Logger.info(TAG, "resolveSourceVideo: need compress is " + needCompress
                + " video width is " + sourceWidth + " height is " + sourceHeight
                + " video rotation is " + sourceRotation
                + " compress config " + JsonUtils.toJson(config));
        // An unset clip end means the clip runs to the end of the probed duration.
        if (clipEnd <= 0) {
            clipEnd = durationUs;
        }

        // Duration is stored in seconds, for example 15000000 microseconds becomes 15.0.
        VideoCompressCodecInfo codecInfo = new VideoCompressCodecInfo();
        codecInfo.duration = durationUs * 1.0f / 1000000;
        codecInfo.bitrate = this.bitrate;
        codecInfo.fileSize = FileSizeUtil.getSize(srcPath);
        codecInfo.resolution = this.sourceWidth + "X" + this.sourceHeight;
        codecInfo.rotation = this.sourceRotation;
        stats.setInfo(codecInfo);
        return needCompress || forceTranscode;
    }

}
