/*
 * Exposes a Flutter method channel that handles four calls on background threads: finding the
 * newest file in a directory, drawing a foreground image over a background image, copying a file
 * into a directory with optional EXIF, and writing EXIF to an existing file. Each handler does its
 * file or bitmap work through ThreadUtil2.runInBackground and sends its Result back through
 * ThreadUtil2.runOnMain. register must run before any call arrives, because it wires the channel
 * and loads the search limits into static fields. Failures are reported as "", null or false
 * rather than as channel errors.
 */
package com.melvetor.bg.flutterplugin.pdd_gallery_saver_plugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import frame.capture.BitmapUtil;
import com.melvetor.bg.base.util.DirUtil;
import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;
import com.melvetor.bg.mbasic.report.ReportApi;
import com.melvetor.bg.mbasic.storage.kvstore.KvStoreProvider;
import com.melvetor.bg.utils.ExifUtils;
import com.melvetor.bg.utils.MediaScanUtils;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import app.activity.ActivityStarter;
import app.channel.TmsChannel;
import com.melvetor.bg.flutterplugin.native_view.ImageMetadataWriter;
import com.melvetor.bg.flutterplugin.native_view.ImageProcessor;
import app.thread.ThreadUtil2;
import app.videoconvert.VideoConverterChannel;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PddGallerySaverPlugin implements MethodCallHandler {

  /**
   * Supplies the Activity whose cache directory receives thumbnails and combined images, and which
   * is passed to the media-scan broadcast.
   */
  private ActivityStarter host;

  private MethodChannel channel;

  /**
   * These limits are static, so every instance shares them, and each register call overwrites them
   * with remote-config values that default to these same numbers.
   */
  private static int maxImageCount = 10000;
  private static int maxImageOutTime = 1000;



  public PddGallerySaverPlugin(ActivityStarter host) {
    this.host = host;
  }

  /**
   * When the messenger is null this returns before anything is created, and the limits keep their
   * current values.
   */
  public static void register(ActivityStarter host, BinaryMessenger messenger) {
    if (messenger == null) {
      return;
    }
    MethodChannel methodChannel = new MethodChannel(
        messenger,
        "com.xunmeng.tms/pdd_gallery_saver_plugin");
    PddGallerySaverPlugin plugin = new PddGallerySaverPlugin(host);
    plugin.channel = methodChannel;
    methodChannel.setMethodCallHandler(plugin);
    maxImageCount = ModuleApi.get(RemoteConfigApi.class).getInt("common.get_latest_image_max_count", 10000);
    maxImageOutTime = ModuleApi.get(RemoteConfigApi.class).getInt("common.get_latest_image_max_out_time", 1000);
  }

  /**
   * Sends a custom error report with fixed numeric arguments and the message as the only tag;
   * callers use it on combine failures.
   */
  private void reportError(String name, String errorMsg) {
    Map<String, String> tags = new HashMap<>();
    tags.put("errorMsg", errorMsg);
    ReportApi reportApi = ModuleApi.get(ReportApi.class);
    reportApi.reportCustomError(10003, 4, name, null, tags, null, null);
  }

  private static void replyCombinedPath(final Result result, File file) {
    result.success(file.getPath());
  }

  private static void replyNull(final Result result) {
    result.success(null);
  }

  /**
   * Returns null only when no frame can be extracted. Otherwise it returns the target file after
   * asking for a JPEG at quality 80 in the cache directory, so callers must check that the file
   * exists.
   */
  @Nullable
  public static File createVideoThumbnail(@NonNull Activity activity, @NonNull String videoPath) {
    Bitmap bitmap = VideoConverterChannel.extractFrame(videoPath);
    if (bitmap == null) {
      return null;
    }
    File cacheDir = activity.getCacheDir();
    File thumbnailFile = new File(
        cacheDir,
        "video_thumbnail_" + System.currentTimeMillis() + ".jpg"
    );
    BitmapUtil.saveToFile(
        bitmap,
        thumbnailFile.getPath(),
        80
    );
    return thumbnailFile;
  }

  /**
   * The empty-string replies for a missing thumbnail, a missing file and a search error all send
   * the same "", so the Dart side cannot tell them apart.
   */
  private static void replyEmptyString(final Result result) {
    result.success("");
  }

  private static void replyThumbnailPath(final Result result, File thumbnailFile) {
    result.success(thumbnailFile.getPath());
  }

  private static void replyImagePath(final Result result, File file) {
    result.success(file.getPath());
  }

  private static void replyEmptyStringOnMiss(final Result result) {
    result.success("");
  }

  private static void replyEmptyStringOnError(final Result result) {
    result.success("");
  }

  /**
   * Runs on a background thread because it extracts a frame and writes a file, then posts exactly
   * one reply to the main thread.
   */
  private void replyWithThumbnail(File videoFile, Result result) {
    File thumbnailFile = createVideoThumbnail(host.getActivity(), videoFile.getPath());
    if (thumbnailFile == null || !thumbnailFile.exists()) {
      ThreadUtil2.runOnMain(() -> replyEmptyString(result));
    } else {
      ThreadUtil2.runOnMain(() -> replyThumbnailPath(result, thumbnailFile));
    }
  }

  /**
   * Runs off the main thread. It searches the directory that DirUtil derives from crewNo using the
   * static limits. A plain file replies with its own path; a video file makes a second background
   * hop to build a thumbnail; any exception replies "".
   */
  private void getLatestImage(String crewNo, String secretCode, String oldSecretCode,
      List exifDownVersion, Result result) {
    try {
      File latestFile = LatestImageFinder.getLatestImage(
          DirUtil.getDirPath(crewNo),
          secretCode,
          oldSecretCode,
          exifDownVersion,
          maxImageCount,
          maxImageOutTime
      );

      if (latestFile == null) {
        ThreadUtil2.runOnMain(() -> replyEmptyStringOnMiss(result));
      } else {
        if (!DirUtil.isVideoFile(latestFile.getPath())) {
          ThreadUtil2.runOnMain(() -> replyImagePath(result, latestFile));
        } else {
          ThreadUtil2.runInBackground(() -> replyWithThumbnail(latestFile, result));
        }
      }
    } catch (final Exception e) {
      ThreadUtil2.runOnMain(() -> replyEmptyStringOnError(result));
    }
  }

  private static void replyTrue(final Result result) {
    result.success(true);
  }

  private static void replyFalse(final Result result) {
    result.success(false);
  }
  /**
   * Expects to run off the main thread. A null or undecodable byte array reaches decodeByteArray
   * with length 0 or bad data, returns a null bitmap, and gets a null reply plus an error report.
   */
  private void combinePictures(
      byte[] foregroundImageBytes,
      String backgroundImagePath,
      String pddId,
      Integer compressLevel,
      String secretCode,
      String latitude,
      String longitude,
      Result result) {
    long startTime = System.currentTimeMillis();
    Bitmap bitmap = BitmapFactory.decodeByteArray(foregroundImageBytes, 0,
        foregroundImageBytes != null ? foregroundImageBytes.length : 0);
    if (bitmap == null) {
      reportError("combinedPicturesError", "foregroundBitmap is null");
      ThreadUtil2.runOnMain(() -> replyNull(result));
      return;
    }

    // The background is loaded scaled against the foreground's size, and the foreground is then
    // rescaled to the loaded background's actual size so overlay gets two bitmaps of equal
    // dimensions. For example, a background loaded at 1080x1440 forces the foreground to
    // 1080x1440.
    Bitmap tmpBitmapLayer = ImageProcessor.loadScaledBitmap(backgroundImagePath, bitmap.getWidth(),
        bitmap.getHeight());
    Bitmap foregroundImageBitmap = ImageProcessor.scaleBitmap(bitmap, tmpBitmapLayer.getWidth(), tmpBitmapLayer.getHeight(), false, 0);
    Bitmap combinedBitmap = ImageProcessor.overlay(tmpBitmapLayer, foregroundImageBitmap);

    File outputDir = host.getActivity().getCacheDir(); // context being the Activity pointer
    File outputFile = new File(outputDir,
        "combined_" + pddId + "_" + System.currentTimeMillis() + ".jpg");

    ImageProcessor.saveBitmap(combinedBitmap, outputFile.getPath(), compressLevel);
    // Metadata is written only when secretCode is non-empty; an empty coordinate becomes null. A
    // non-numeric coordinate throws NumberFormatException, and the caller in onMethodCall turns
    // that into a null reply.
    if (StringUtil.isNotEmpty(secretCode)) {
      ImageMetadataWriter.write(outputFile.getPath(), secretCode,
          StringUtil.isNotEmpty(latitude) ? Double.parseDouble(latitude) : null,
          StringUtil.isNotEmpty(longitude) ? Double.parseDouble(longitude) : null);
    }
    Log.info("PddGallerySaverPlugin", "compressPictures time:" + (System.currentTimeMillis() - startTime));
    ThreadUtil2.runOnMain(() -> replyCombinedPath(result, outputFile));
  }

  /**
   * Copies the file, then broadcasts a media scan for the copy, then writes EXIF when secretCode
   * is non-empty. Any exception along the way, including an unparsable coordinate, replies false.
   */
  private void saveWatermarkedFile(String crewNo, String pddId, String path, String secretCode, String latitude, String longitude, Result result) {
    try {
      String dir = DirUtil.getDirPath(crewNo);
      File dest = new File(dir, "water_" + pddId + "_" + System.currentTimeMillis() + ".jpg");

      DirUtil.copyFile(path, dest.getPath());
      MediaScanUtils.broadcastMediaScan(host.getActivity(), dest.getPath());
      if (StringUtil.isNotEmpty(secretCode)) {
        ExifUtils.writeExif(dest.getPath(), secretCode,
            StringUtil.isEmpty(latitude) ? null : Double.parseDouble(latitude),
            StringUtil.isEmpty(longitude) ? null : Double.parseDouble(longitude));
      }

      ThreadUtil2.runOnMain(() -> replyTrue(result));
    } catch (Exception e) {
      Log.errorWithThrowable("PddGallerySaverPlugin", "pddSaveFileToGallery", e);
      ThreadUtil2.runOnMain(() -> replyFalse(result));
    }
  }

  @Override
  public void onMethodCall(@NonNull final MethodCall call, @NonNull final Result result) {
    switch (call.method) {
      case "getLastImageFromDirectory": {
        final String crewNo = call.argument("dirName");
        final String secretCode = call.argument("secretCode");
        final String oldSecretCode = call.argument("oldSecretCode");
        final List exifDownVersion = call.argument("exifDownVersion");

        ThreadUtil2.runInBackground(() -> {
          getLatestImage(crewNo, secretCode, oldSecretCode, exifDownVersion, result);
        });
        break;
      }
      case "combinedPictures": {
        // The id is read on the calling thread before the background work starts, and it is used
        // in the output file name.
        String pddId = ModuleApi.get(KvStoreProvider.class)
            .custom(new TmsChannel())
            .getString("pdd_id");
        byte[] data = call.argument("foregroundImage");
        final String filePath = call.argument("backgroundImagePath");
        final String secretCode = call.argument("secretCode");
        final String longitude = call.argument("longitude");
        final String latitude = call.argument("latitude");
        Integer lvl = call.argument("compressLevel");
        // A missing compressLevel falls back to 80, the same quality used for video thumbnails.
        if (lvl == null) {
          lvl = 80;
        }
        Integer finalLvl = lvl;
        // The outer catch covers failures while scheduling the task. The inner catch covers
        // exceptions thrown inside combinePictures, such as a bad coordinate or a failed bitmap
        // step.
        try {
          ThreadUtil2.runInBackground(() -> {
            try {
              combinePictures(
                  data,
                  filePath,
                  pddId,
                  finalLvl,
                  secretCode,
                  latitude,
                  longitude,
                  result);
            } catch (final Exception e) {
              Log.errorWithThrowable("PddGallerySaverPlugin", "combinedPictures", e);
              ThreadUtil2.runOnMain(() -> replyNull(result));
              reportError("combinedPicturesError", e.getMessage());
            }
          });
        } catch (final Exception e) {
          Log.errorWithThrowable("PddGallerySaverPlugin", "combinedPictures", e);
          ThreadUtil2.runOnMain(() -> replyNull(result));
          reportError("combinedPicturesError", e.getMessage());
        }
        break;
      }
      case "pddSaveFileToGallery": {
        final String pddId = ModuleApi.get(KvStoreProvider.class)
            .custom(new TmsChannel())
            .getString("pdd_id");
        final String path = call.argument("file");
        final String dirName = call.argument("dirName");
        final String secretCode = call.argument("secretCode");
        final String longitude = call.argument("longitude");
        final String latitude = call.argument("latitude");
        ThreadUtil2.runInBackground(() -> {
          saveWatermarkedFile(dirName, pddId, path, secretCode, latitude, longitude, result);
        });
        break;
      }
      case "setImageExif": {
        final String filePath = call.argument("path");
        final String secretCode = call.argument("secretCode");
        final String latitude = call.argument("latitude");
        final String longitude = call.argument("longitude");
        // Writes EXIF to the given file in place. It replies true on success and false on any
        // exception, including coordinates that do not parse.
        ThreadUtil2.runInBackground(new Runnable() {
          @Override
          public void run() {
            try {
              ExifUtils.writeExif(filePath, secretCode,
                  StringUtil.isEmpty(latitude) ? null : Double.parseDouble(latitude),
                  StringUtil.isEmpty(longitude) ? null : Double.parseDouble(longitude));
              ThreadUtil2.runOnMain(() -> replyTrue(result));
            } catch (Exception e) {
              ThreadUtil2.runOnMain(() -> replyFalse(result));
            }
          }
        });
        break;
      }
    }
  }
}
