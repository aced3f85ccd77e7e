/*
 * Picks, from one directory, the file the caller most likely just saved: files are sorted newest
 * first and the newest few are opened in turn until one carries matching metadata. Images are
 * tested through their EXIF user comment, which is decoded, parsed into an ExifModel and compared
 * with the expected one, or through a decoded lens make compared with a plain model string. Videos
 * are tested the same way through their artist tag. A remote flag can skip all checks, and when
 * nothing matches in a directory larger than the check limit the newest file is returned instead.
 * Slow searches and searches that fall back are reported as custom metrics.
 */
package com.melvetor.bg.flutterplugin.pdd_gallery_saver_plugin;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;

import com.melvetor.bg.base.util.DirUtil;
import xmg.mobilebase.putils.JsonUtils;
import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.report.ReportApi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmg.mobilebase.putils.CodecUtil;

public class LatestImageFinder {

    /**
     * 在目录中按修改时间从新到旧查找符合条件的图片或视频
     *
     * @param directoryPath 要查找的目录路径
     * @param pddExifInfo  用于匹配的 ExifModel JSON
     * @param model 与图片 LensMake 中信息比较的值
     * @param ver 版本号列表
     * @param outLimit 最多检查的文件数，未找到且文件数超过该值时返回最新的文件
     * @param PER_CAMERA_QUERY_TIME 耗时超过该值（毫秒）时上报
     */
    public static File getLatestImage(String directoryPath, String pddExifInfo, String model, List<Integer> ver, int outLimit, int PER_CAMERA_QUERY_TIME) {
        // Stored as a double so the elapsed times below, also doubles, can be boxed into the
        // Double that reportFindError takes.
        double startTime = System.currentTimeMillis();
        File latestImage = null;
        File directory = new File(directoryPath);
        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null && files.length != 0) {
                // Sorts descending by lastModified, so index 0 is the newest file and the loop
                // meets newer files before older ones; ties keep the order listFiles gave.
                Arrays.sort(files, (file1, file2) -> Long.compare(file2.lastModified(), file1.lastModified()));
                boolean isNeedFilter = true;
                // When this remote flag is on, no metadata is read and the newest entry is
                // returned, whether it is an image, a video or any other file.
                if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("white_camera_gallery_not_need_filter", false)) {
                    Log.info("PddGallerySaverHelper", "white_camera_gallery_not_need_filter");
                    isNeedFilter = false;
                }
                if (!isNeedFilter) {
                    return files[0];
                }
                // pddExifIsEmpty is true when pddExifInfo has text, and modelIsEmpty is true when
                // model has text; each one enables its own match rule below.
                boolean pddExifIsEmpty = !TextUtils.isEmpty(pddExifInfo);
                boolean modelIsEmpty = StringUtil.isNotEmpty(model);
                ExifModel exifModelNew = new ExifModel();
                if (pddExifIsEmpty) {
                    // Parsed only when JSON was given; otherwise exifModelNew stays a default
                    // instance that only reaches the log line after the loop. A null ver becomes
                    // an empty list here, the only case in which isMatch is called.
                    exifModelNew = JsonUtils.fromJson(pddExifInfo, ExifModel.class);
                    if (ver == null) {
                        ver = new ArrayList<>();
                    }
                }
                // Caps the scan at outLimit files: with 30 files and outLimit 20 only the 20
                // newest are opened, and a zero or negative outLimit gives no iterations.
                int len = files.length > outLimit ? outLimit : files.length;
                for (int i = 0; i < len; i++) {
                    File file = files[i];
                    if (DirUtil.isImageFile(file.getPath())) {
                        try {
                            ExifInterface exifInterface = new ExifInterface(file.getPath());
                            // Rules are tried in order: a user-comment match when JSON was given,
                            // then a lens-make match when a model was given; an image passing
                            // neither is skipped unless neither input was given.
                            if (pddExifIsEmpty && matchUserCommentModel(exifInterface, exifModelNew, ver)) {
                                latestImage = file;
                                break;
                            } else if (modelIsEmpty && matchLegacyLensMake(exifInterface, model)) {
                                latestImage = file;
                                break;
                            } else if (!pddExifIsEmpty && !modelIsEmpty) {
                                // 两个条件都未提供时不做过滤
                                latestImage = file;
                                break;
                            }
                        } catch (IOException e) {
                            // An unreadable image is logged and skipped, so the scan moves on to
                            // the next older file.
                            Log.errorWithThrowable("PddGallerySaverHelper", "getLatestImageFromDirectory", e);
                        }
                    } else if (DirUtil.isVideoFile(file.getPath()) && (pddExifIsEmpty || latestImage == null)) {
                        // Without pddExifInfo only the newest video counts, so older ones are not
                        // opened.
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            // setDataSource throws IllegalArgumentException for a path it cannot
                            // open; that case is caught below, logged, and the video is skipped.
                            retriever.setDataSource(file.getPath());
                            // For videos the artist tag carries the encoded metadata that the user
                            // comment carries for images.
                            String make = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                            // Here the loop keeps going, unless an image checked after it breaks
                            // the loop first.
                            if (!pddExifIsEmpty) {
                                // 未提供 pddExifInfo 时记录该视频并继续查找
                                latestImage = file;
                            } else if (matchMetadataModel(make, exifModelNew, ver)) {
                                latestImage = file;
                                break;
                            }
                        } catch (IllegalArgumentException e) {
                            Log.errorWithThrowable("PddGallerySaverHelper", "getLatestImageFromDirectory", e);
                        } finally {
                            try {
                                // Runs in finally so the retriever is freed whether or not reading
                                // succeeded; a failure while releasing is only logged.
                                retriever.release();
                            } catch (Exception e) {
                                Log.errorWithThrowable("PddGallerySaverHelper", "getLatestImageFromDirectory", e);
                            }
                        }
                    }
                }
                // With nothing matched, the newest file is returned only when the directory held
                // more files than were checked: 10 files and outLimit 20 with no match return
                // null, while 30 files and outLimit 20 return files[0] and report noFind.
                if (latestImage == null && files.length > outLimit) {
                    latestImage = files[0];
                    Log.info("PddGallerySaverHelper", "filterExifModel" + exifModelNew);
                    reportFindError(System.currentTimeMillis() - startTime, "noFind", files.length);
                } else if (System.currentTimeMillis() - startTime > PER_CAMERA_QUERY_TIME) {
                    reportFindError(System.currentTimeMillis() - startTime, "outTime", files.length);
                }
            }
        }
        // Null when the path is not a directory, listFiles gives null or no entries, or no file
        // matched in a directory no larger than outLimit.
        return latestImage;
    }

    /**
     * 得到备注后的model，和new的比较
     */
    private static boolean matchMetadataModel(String make, ExifModel exifModelNew, List<Integer> ver) {
        boolean matched = false;
        if (StringUtil.isEmpty(make)) {
            return false;
        }
        // Removes every occurrence of the PDDMediaCore- marker, so only the remaining text is
        // passed to CodecUtil.decode.
        if (make.contains("PDDMediaCore-")) {
            make = make.replaceAll("PDDMediaCore-", "");
        }
        if (StringUtil.isNotEmpty(make)) {
            ExifModel exifModel = null;
            String json = "";
            try {
                //对于视频相关的meta模式
                byte[] deserialize = CodecUtil.decode(make);
                // new String decodes the bytes with the platform default charset.
                json = new String(deserialize);
                exifModel = JsonUtils.fromJson(json, ExifModel.class);
            } catch (Exception e) {
                Log.errorWithThrowable("PddGallerySaverHelper", "JSON fail readSecretCode--》" + json, e);
            }
            if (exifModel == null) {
                return false;
            }
            // The decision is made by ExifModel.isMatch, with the embedded model as receiver and
            // the expected model and ver as arguments.
            matched = exifModel.isMatch(exifModelNew, ver);
        }
        return matched;
    }

    /**
     * 得到备注后的model，和new的比较
     */
    private static boolean matchUserCommentModel(ExifInterface exifInterface, ExifModel exifModelNew, List<Integer> ver) {
        boolean matched = false;
        String userComment = exifInterface.getAttribute(ExifInterface.TAG_USER_COMMENT);
        // A missing or empty user comment yields false without any decoding.
        if (StringUtil.isNotEmpty(userComment)) {
            ExifModel exifModel = null;
            String json = "";
            try {
                //对于图片相关的模式
                byte[] deserialize = CodecUtil.decode(userComment);
                json = new String(deserialize);
                exifModel = JsonUtils.fromJson(json, ExifModel.class);
            } catch (Exception e) {
                Log.errorWithThrowable("PddGallerySaverHelper", "JSON fail readSecretCode--》" + json, e);
            }
            if (exifModel == null) {
                return false;
            }
            // Same comparison as for videos, so an image and a video embedding the same JSON are
            // matched alike.
            matched = exifModel.isMatch(exifModelNew, ver);
        }
        return matched;
    }

    /**
     * 将图片 LensMake 中解码后的信息与 model 比较
     */
    private static boolean matchLegacyLensMake(ExifInterface exifInterface, String model) {
        String make = exifInterface.getAttribute(ExifInterface.TAG_LENS_MAKE);
        if (StringUtil.isNotEmpty(make)) {
            try {
                byte[] deserialize = CodecUtil.decode(make);
                String s = new String(deserialize);
                // Exact, case-sensitive comparison of the decoded text; a decoding error is logged
                // and falls through to false.
                return s.equals(model);
            } catch (Exception e) {
                Log.errorWithThrowable("PddGallerySaverHelper", "oldMatch", e);

            }
        }
        return false;
    }

    @NonNull
    private static void reportFindError(Double time, String scene, int count) {
        // Two tag dimensions identify the event and its scene, noFind or outTime, while duration
        // and count go as numeric custom values.
        Map<String, String> tag = new HashMap<>();
        tag.put("tag", "getLatestImageError");
        tag.put("scene", scene);
        Map<String, Long> custom = new HashMap<>();
        // longValue drops the fractional milliseconds of the elapsed time.
        custom.put("duration", time.longValue());
        custom.put("count", (long) count);
        Log.info("PddGallerySaverHelper", "getLatestImageFromDirectory time:" + time + " scene->" + scene + " count->" + count);
        // Sent after the log line, so the same values are logged even if reporting throws.
        ModuleApi.get(ReportApi.class).reportCustom(89L, tag, null, null, custom);
    }
}
