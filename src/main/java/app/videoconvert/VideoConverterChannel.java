/*
 * Answers three Flutter channel calls about local video files. "videoMetaData" reads the duration
 * on the calling thread and replies directly. "compress" checks its paths, fills defaults for
 * missing numbers and hands the job to a converter builder on a background thread; the builder's
 * callbacks send the reply. "getVideoThumbnail" extracts a frame and writes it to a file on a
 * background thread. Replies from background work are posted back through
 * ThreadUtil2.runOnMainThread.
 */
package app.videoconvert;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import androidx.annotation.NonNull;

import app.activity.ActivityStarter;
import app.config6.AppContext;

import frame.capture.BitmapUtil;
import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.mbasic.logger.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Date;

import app.thread.ThreadUtil2;

import xmg.mobilebase.av_converter.controller.ResultCallback;

import xmg.mobilebase.av_converter.controller.VideoMakerBuilder;
import xmg.mobilebase.av_converter.util.TranscodeListItem;

public class VideoConverterChannel implements MethodChannel.MethodCallHandler {
    private final ActivityStarter listener;

    public VideoConverterChannel(ActivityStarter listener) {
        this.listener = listener;
    }

    /**
     * getFrameAtTime() with no time lets the platform choose the frame and can return null.
     * Exceptions from setDataSource reach the caller, and the finally block releases the retriever
     * on both paths.
     */
    public static Bitmap extractFrame(String videoPath) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(videoPath);
            return mediaMetadataRetriever.getFrameAtTime();
        } finally {
            releaseRetriever(mediaMetadataRetriever);
        }
    }

    /**
     * release() can itself throw. Swallowing that here keeps cleanup in a finally block from
     * replacing the value or exception being returned.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on a background thread and posts one reply to the main thread on each path: false when
     * no frame comes back, true after the save, false on any Exception. The Date is only used to
     * log the elapsed milliseconds.
     */
    private static void writeThumbnail(String videoPath, MethodChannel.Result result, String outputPath) {
        try {
            Date date = new Date();
            Bitmap frame = extractFrame(videoPath);
            if (frame == null) {
                ThreadUtil2.runOnMainThread(() -> replyFalse(result));
                return;
            }
            BitmapUtil.saveToFile(frame, outputPath, 80);
            Log.d("VideoMakerManager", "getVideoThumbnail time2--->" + (new Date().getTime() - date.getTime()));
            ThreadUtil2.runOnMainThread(() -> replyTrue(result));
        } catch (Exception e) {
            ThreadUtil2.runOnMainThread(() -> replyError(result));
            Log.e("VideoMakerManager", "getVideoThumbnail error", e);
        }
    }

    public static void register(ActivityStarter activityStarter, BinaryMessenger binaryMessenger) {
        // With a null messenger no channel is created, so no handler is registered.
        if (binaryMessenger == null) return;

        new MethodChannel(binaryMessenger, "com.xunmeng.tms/flutter_video_converter").setMethodCallHandler(new VideoConverterChannel(activityStarter));
    }

    @Override
    public void onMethodCall(@NonNull MethodCall methodCall, @NonNull MethodChannel.Result result) {
        Integer encodeType;
        String method = methodCall.method;
        int methodIndex = -1;
        // The method name is first matched by hash code and then confirmed with equals. An unknown
        // name leaves methodIndex at -1 and reaches default, which returns without calling result.
        switch (method.hashCode()) {
            case -717832982:
                if (method.equals("videoMetaData")) {
                    methodIndex = 0;
                    break;
                }
                break;
            case -599266462:
                if (method.equals("compress")) {
                    methodIndex = 1;
                    break;
                }
                break;
            case 1355285415:
                if (method.equals("getVideoThumbnail")) {
                    methodIndex = 2;
                    break;
                }
                break;
        }
        switch (methodIndex) {
            case 0:
                String videoPath = methodCall.argument("videoPath");
                try {
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    try {
                        mediaMetadataRetriever.setDataSource(videoPath);
                        // The duration is milliseconds as a String, or null when the file has no
                        // such key. This work runs synchronously on the thread that delivered the
                        // call.
                        result.success(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    } finally {
                        releaseRetriever(mediaMetadataRetriever);
                    }
                } catch (IllegalArgumentException e) {
                    // Only IllegalArgumentException, for example from an unusable path, is turned
                    // into a null reply. Other exceptions leave this method.
                    ThreadUtil2.runOnMainThread(() -> replyNull(result));
                    Log.e("VideoMakerManager", "getVideoThumbnail error", e);
                }
                return;
            case 1:
                Integer bitrate = methodCall.argument("mCompressBitrate");
                Integer width = methodCall.argument("mCompressWidth");
                Integer height = methodCall.argument("mCompressHeight");
                Integer needCodec = methodCall.argument("mIsNeedCodec");
                Integer encodeTypeArg = methodCall.argument("mEncodeType");
                Integer hwHighProfile = methodCall.argument("hwEncodeHighProfile");
                String sourcePath = methodCall.argument("sourcePath");
                String outputPath = methodCall.argument("outputPath");
                // The checks run in order (empty source, empty output, missing source file), and
                // each one answers false at once without starting any work.
                if (StringUtil.isEmpty(sourcePath)) {
                    Log.d("VideoMakerManager", "sourcepath 为空");
                    result.success(false);
                    return;
                } else if (StringUtil.isEmpty(outputPath)) {
                    Log.d("VideoMakerManager", "outputpath 为空");
                    result.success(false);
                    return;
                } else if (!new File(sourcePath).exists()) {
                    Log.d("VideoMakerManager", "sourcepath 文件不存在");
                    result.success(false);
                    return;
                } else {
                    // Defaults for missing arguments: bitrate 1048576 (1024 × 1024), 720 × 480
                    // output, codec on (1), high profile off (0), encode type 0.
                    if (bitrate == null) {
                        bitrate = 1048576;
                    }
                    if (width == null) {
                        width = 720;
                    }
                    if (height == null) {
                        height = 480;
                    }
                    if (needCodec == null) {
                        needCodec = 1;
                    }
                    if (hwHighProfile == null) {
                        hwHighProfile = 0;
                    }
                    if (encodeTypeArg == null) {
                        encodeType = 0;
                    } else {
                        encodeType = encodeTypeArg;
                    }
                    Log.d("VideoMakerManager", "mCompressBitrate:" + bitrate + "  mCompressWidth:" + width + "  mCompressHeight:" + height + "  mIsNeedCodec:" + needCodec + "  mEncodeType:" + encodeType + "  hwEncodeHighProfile:" + hwHighProfile + "  sourcepath：" + sourcePath + "  outputpath：" + outputPath);
                    // The Integer flags become booleans by comparison with 1, so mIsNeedCodec = 2
                    // turns into false.
                    compressVideo(bitrate.intValue(), width.intValue(), height.intValue(), needCodec.intValue() == 1, encodeType.intValue(), hwHighProfile.intValue() == 1, sourcePath, outputPath, result);
                    return;
                }
            case 2:
                String thumbnailVideoPath = methodCall.argument("videoPath");
                String thumbnailOutputPath = methodCall.argument("outputPath");
                // Only null is rejected here. Any other path, including an empty one, is passed to
                // writeThumbnail, which sends the reply.
                if (thumbnailVideoPath == null) {
                    result.success(false);
                    return;
                }
                if (thumbnailOutputPath == null) {
                    result.success(false);
                    return;
                }
                ThreadUtil2.runInBackground(() -> writeThumbnail(thumbnailVideoPath, result, thumbnailOutputPath));
                return;
            default:
                return;
        }
    }

    private static void replyFalse(MethodChannel.Result result) {
        result.success(false);
    }

    private static void replyTrue(MethodChannel.Result result) {
        result.success(true);
    }

    /**
     * Errors reach Dart as false, the same value replyFalse sends.
     */
    private static void replyError(MethodChannel.Result result) {
        result.success(false);
    }

    private static void replyNull(MethodChannel.Result result) {
        result.success(null);
    }

    /**
     * The builder is configured and started on a background thread. This method does not reply;
     * the reply comes later from the callbacks, with onResult posting false and onTranscoded
     * posting true, each on the main thread.
     */
    public void compressVideo(int bitrate, int width, int height, boolean needCodec, int encodeType, boolean hwHighProfile, String sourcePath, String outputPath, MethodChannel.Result result) {
        ThreadUtil2.runInBackground(new Runnable() {
            @Override
            public void run() {
                VideoMakerBuilder.create(AppContext.getContext(), "com.xunmeng.tms").setBitrateLimit(bitrate).setOutputSize(width, height).setNeedCodec(needCodec).setEncodeProfile(encodeType).setHwHighProfile(hwHighProfile).setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(Bundle bundle) {
                        Log.d("VideoMakerManager", "bundle-->" + bundle.toString());
                        MethodChannel.Result pendingResult = result;
                        ThreadUtil2.runOnMainThread(() -> replyFalse(pendingResult));
                    }

                    private static void replyFalse(MethodChannel.Result pendingResult) {
                        pendingResult.success(false);
                    }
                }).setTranscodeCallback(new VideoMakerBuilder.TranscodeCallback() {
                    @Override
                    public void onTranscoded(TranscodeListItem transcodeListItem) {
                        Log.d("VideoMakerManager", "transcodeListItem---->" + transcodeListItem.toString());
                        MethodChannel.Result pendingResult = result;
                        ThreadUtil2.runOnMainThread(() -> replyTrue(pendingResult));
                    }

                    private static void replyTrue(MethodChannel.Result pendingResult) {
                        pendingResult.success(true);
                    }
                }).makeVideo(sourcePath, outputPath);
            }
        });
    }
}
