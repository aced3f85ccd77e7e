/*
 * Takes photos with CameraX and answers a Flutter MethodChannel call with a cache file path, or
 * with null on failure. takePictureAndSave lets CameraX write the JPEG straight to a file and then
 * adds EXIF location. takePictureForParams captures an in-memory ImageProxy and moves to a worker
 * thread, where processCapturedImage turns it into a Bitmap and may crop it. It then rotates or
 * scales the bitmap, overlays a watermark, saves it with the given compression, writes EXIF and
 * replies on the main thread. The static timing fields carry the capture time from the capture
 * callback into processCapturedImage, which subtracts it to log processing time.
 */
package com.melvetor.bg.flutterplugin.native_view.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.internal.utils.ImageUtil;
import androidx.core.content.ContextCompat;

import com.melvetor.bg.mbasic.logger.Log;

import io.flutter.plugin.common.MethodChannel;

import com.melvetor.bg.flutterplugin.native_view.ImageMetadataWriter;
import com.melvetor.bg.flutterplugin.native_view.ImageProcessor;
import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.flutterplugin.native_view.WatermarkPositioner;
import app.thread.ThreadUtil2;

import java.io.File;

/**
 * 拍照与水印/压缩处理。
 */
public class NativeCameraCaptureHelper {
    /**
     * Set by both capture paths and read by processCapturedImage; it is static, so it holds the
     * value from the most recent capture.
     */
    public static volatile long captureElapsedMillis;
    public static volatile long processElapsedMillis;

    /**
     * Encodes the YUV frame as a quality-100 JPEG limited to the proxy's cropRect, then decodes
     * that JPEG back into a Bitmap. Any exception is logged and null is returned; the inner catch
     * only runs if logging itself throws.
     */
    @SuppressLint("RestrictedApi")
    @Nullable
    public static Bitmap proxyToBitmap(@NonNull ImageProxy image, long startTime) {
        Bitmap bitmap = null;
        try {
            Rect cropRect = image.getCropRect();
            Log.info("TakePictureForParamsHelper","analyzeImageProxyToBitmap cropRect:" + cropRect.toString());
            byte[] jpegBytes = ImageUtil.yuvImageToJpegByteArray(image, cropRect, 100);
            // Decode the bytes to Bitmap.
            bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
            Log.info("TakePictureForParamsHelper","decodeByteArray time:" + (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            try {
                Log.error("TakePictureForParamsHelper","analyzeImageProxyToBitmap error=" + e.getMessage());
            } catch (Exception e2) {
                Log.error("TakePictureForParamsHelper","analyzeImageProxyToBitmap error=" + e2.getMessage());
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * Same conversion as proxyToBitmap, but passes a null crop rect so the whole frame is encoded,
     * and logs failures at warn level.
     */
    @SuppressLint("RestrictedApi")
    @Nullable
    public static Bitmap proxyToBitmapFull(@NonNull ImageProxy image, long startTime) {
        Bitmap bitmap = null;
        try {
            // 直接转换全部YUV，不按 cropRect 裁剪
            byte[] jpegBytes = ImageUtil.yuvImageToJpegByteArray(image, null, 100);
            // Decode the bytes to Bitmap.
            bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
            Log.info("TakePictureForParamsHelper","decodeByteArray time:" + (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            try {
                Log.warn("TakePictureForParamsHelper",e.getMessage());
            } catch (Exception e2) {
                Log.error("TakePictureForParamsHelper","analyzeImageProxyToBitmap error=" + e2.getMessage());
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * Static synchronized, so only one captured image is processed at a time across all callers.
     * The proxy's cropRect and imageInfo are read here, so the proxy is closed only after its last
     * use and before any reply; each failure answers null on the main thread.
     */
    public static synchronized void processCapturedImage(Activity activity, @NonNull ImageProxy image, Bitmap bitmap, long startTime, Double imageWidth, Double imageHeight, byte[] watermarkImage, MethodChannel.Result result, Integer compressLevel, String addr, String longitude, String latitude, boolean isCrop, Integer position, boolean isFrontCamera, boolean isOriginalWm) {
        if (null == bitmap) {
            // takePictureForParams always passes null here, so the bitmap is always built from the
            // proxy on that path.
            bitmap = ImageProcessor.imageProxyToBitmap(image);
        }
        if (isCrop && bitmap != null) {
            Rect cropRect = image.getCropRect();
            try {
                // cropRect is applied in bitmap pixel coordinates; a rect outside the bitmap makes
                // createBitmap throw, which leaves the bitmap null and leads to a null reply.
                bitmap = Bitmap.createBitmap(bitmap,cropRect.left,cropRect.top,cropRect.width(),cropRect.height(),null,false);
            } catch (Exception e) {
                Log.error("TakePictureForParamsHelper", "crop error=" + e.getMessage());
                bitmap = null;
            }
            // 裁剪bitmap
        }
        if (null == bitmap) {
            image.close();
            ThreadUtil2.runOnMainThread(() -> replyNullOnCaptureFailure(result));
            return;
        }
        //是否传递宽高
        boolean isOpenParamAddMark = imageWidth != null && imageHeight != null;
        //原图宽高
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        //原图是否需要旋转宽长
        boolean isNeedRotate = false;
        // Decides whether width and height must be swapped so the final size is portrait. For
        // 90/270 a landscape or square buffer is swapped; otherwise only a strictly landscape one
        // is. Example: 4000x3000 at rotation 90 gives a final size of 3000x4000, and 3000x4000 at
        // rotation 0 stays unchanged, so the final width never exceeds the final height.
        if (image.getImageInfo().getRotationDegrees() == 90 || image.getImageInfo().getRotationDegrees() == 270) {
            isNeedRotate = originalWidth >= originalHeight;
        } else {
            isNeedRotate = originalWidth > originalHeight;
        }

        int imageFinalWidth = isNeedRotate ? originalHeight : originalWidth;
        int imageFinalHeight = isNeedRotate ? originalWidth : originalHeight;
        try {
            // Wrapped in try so a failure while building the log text cannot stop processing.
            Log.info("TakePictureForParamsHelper", "dealCaptureImage imageWidth=" + imageWidth + ", imageHeight=" +", originalWidth=" + originalWidth + ", originalHeight" + originalHeight + ", isNeedRotate" + isNeedRotate + imageHeight + ", compressLevel=" + compressLevel + ", position" + position + ", isFrontCamera=" + isFrontCamera);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bitmap watermarkBp = null;
        Bitmap photoBitmap = null;
        try {
            if (watermarkImage != null) {
                watermarkBp = BitmapFactory.decodeByteArray(watermarkImage, 0, watermarkImage.length);
                //等比例算出水印额小乘数
                float widthScale = 1.0F;
                float heightScale = 1.0F;
                // Scales compare the requested size with the capture in its final orientation.
                // Example: requested 1080x1920, capture 4000x3000 at rotation 90, giving
                // widthScale 1080/3000 = 0.36 and heightScale 1920/4000 = 0.48.
                if (isOpenParamAddMark) {
                    if (isNeedRotate) {
                        widthScale = imageWidth.floatValue() / originalHeight;
                        heightScale = imageHeight.floatValue() / originalWidth;
                    } else {
                        widthScale = imageWidth.floatValue() / originalWidth;
                        heightScale = imageHeight.floatValue() / originalHeight;
                    }
                }
                // 按 position 放置水印
                if (position != null) {
                    if (isOpenParamAddMark) {
                        // Runs only when the requested size is larger than the capture on both
                        // axes. The watermark is shrunk by the scales, and the placement area
                        // returns to the capture's own oriented size. Example: 1000x2000 capture
                        // at rotation 0 with a 2000x4000 request gives scales of 2; the watermark
                        // is halved and placed on a 1000x2000 area.
                        if (isOriginalWm && widthScale > 1.0f && heightScale > 1.0f) {
                            watermarkBp = ImageProcessor.scaleBitmap(watermarkBp, (int) (watermarkBp.getWidth() / widthScale), (int) (watermarkBp.getHeight() / heightScale), false, null);
                            int positionWidth = (int) (imageWidth / widthScale);
                            int positionHeight = (int) (imageHeight / heightScale);
                            photoBitmap = WatermarkPositioner.place(watermarkBp, positionWidth, positionHeight, position);
                        } else {
                            photoBitmap = WatermarkPositioner.place(watermarkBp, imageWidth.intValue(), imageHeight.intValue(), position);
                        }
                    } else {
                        // Without a requested size, the watermark is positioned on a canvas
                        // matching the oriented capture size.
                        photoBitmap = WatermarkPositioner.place(watermarkBp, imageFinalWidth, imageFinalHeight, position);
                    }
                } else {
                    // With no position, the watermark is a full overlay, resized to the requested
                    // size only when its dimensions differ; without a requested size it is used
                    // unchanged.
                    if(isOpenParamAddMark && (watermarkBp.getHeight() != imageHeight.intValue() || watermarkBp.getWidth() != imageWidth.intValue())) {
                        photoBitmap = ImageProcessor.scaleBitmap(watermarkBp, imageWidth.intValue(), imageHeight.intValue(), false, null);
                    } else {
                        photoBitmap = watermarkBp;
                    }
                }
                // The target size is the requested one when given, otherwise the oriented capture
                // size. The last flag is true only when both a position and isOriginalWm are set,
                // matching the branch that kept the capture's own resolution.
                bitmap = ImageProcessor.transformBitmap(bitmap, imageWidth != null ? imageWidth.intValue() : imageFinalWidth, imageHeight == null ? imageFinalHeight : imageHeight.intValue(), image.getImageInfo().getRotationDegrees() == 90 || image.getImageInfo().getRotationDegrees() == 270, image.getImageInfo().getRotationDegrees(), isFrontCamera, (position != null) && (isOriginalWm));
                bitmap = ImageProcessor.mergeBitmaps(bitmap, photoBitmap);
            } else if (isOpenParamAddMark) {
                // No watermark but a requested size: the photo is only transformed to that size.
                bitmap = ImageProcessor.transformBitmap(bitmap, imageWidth.intValue(), imageHeight.intValue(), image.getImageInfo().getRotationDegrees() == 90 || image.getImageInfo().getRotationDegrees() == 270, image.getImageInfo().getRotationDegrees(), isFrontCamera, isOriginalWm);
            } else {
                // With neither a watermark nor a requested size, the bitmap is set to null, so the
                // caller receives a null reply.
                bitmap = null;
            }
        } catch (Exception e) {
            Log.error("TakePictureForParamsHelper", "dealCaptureImage error=" + e.getMessage());
            bitmap = null;
        }
        // Closing here releases the camera buffer after cropRect and imageInfo have been read for
        // the last time.
        image.close();
        if (bitmap == null) {
            ThreadUtil2.runOnMainThread(() -> replyNullOnSaveFailure(result));
            return;
        }
        // Output is named by the current millisecond inside the app cache directory.
        File cache = activity.getCacheDir();// 获取缓存文件路径
        File file = new File(cache, System.currentTimeMillis() + ".jpg");
        try {
            // compressLevel is passed through as given and may be null.
            ImageProcessor.saveToFile(bitmap, file.getPath(), compressLevel);
        } catch (Exception e) {
            Log.error("TakePictureForParamsHelper", "saveToFile error=" + e.getMessage());
            ThreadUtil2.runOnMainThread(() -> replyNullOnSaveFailure(result));
            return;
        }
        // A save failure answers null; the path is still replied when only the EXIF write fails.
        //添加exif信息
        writeLocation(file.getPath(), addr, longitude, latitude);
        // Processing time is the total time since capture start minus the capture part;
        // captureElapsedMillis was set on the worker thread just before this call.
        processElapsedMillis = System.currentTimeMillis() - startTime - captureElapsedMillis;
        Log.info("TakePictureForParamsHelper","dealWaterMark time：" + processElapsedMillis);
        // Flutter results are answered on the platform thread, so every reply from this
        // worker-thread method is posted to the main thread.
        ThreadUtil2.runOnMainThread(() -> replyFilePath(result,file));
    }

    /**
     * Writes the address and coordinates into the file's EXIF when addr is set. Failures,
     * including malformed coordinates rejected by parseDouble, are only logged.
     */
    private static void writeLocation(String path, String addr, String longitude, String latitude) {
        try {
            if (StringUtil.isNotEmpty(addr)) {
                // Location is written whenever an address exists; an empty longitude or latitude
                // is passed as null instead of skipping the write.
                ImageMetadataWriter.writeLocation(path, addr,
                        StringUtil.isNotEmpty(longitude) ? Double.parseDouble(longitude) : null,
                        StringUtil.isNotEmpty(latitude) ? Double.parseDouble(latitude) : null);
            }
        } catch (Exception e) {
            Log.error("TakePictureForParamsHelper", "writeLocation error=" + e.getMessage());
        }
    }

    /**
     * CameraX encodes and writes the JPEG itself, so no bitmap processing happens here. Callbacks
     * run on the main executor, so the result is answered directly. A synchronous exception, for
     * example from getCacheDir or takePicture, also answers null.
     */
    static void takePictureAndSave(Activity activity, ImageCapture imageCapture, MethodChannel.Result result, String addr, String longitude, String latitude) {
        try {
            File cache = activity.getCacheDir();// 获取缓存文件路径
            long startTime = System.currentTimeMillis();
            File outputFile = new File(cache, System.currentTimeMillis() + ".jpg");
            imageCapture.takePicture(new ImageCapture.OutputFileOptions.Builder(outputFile).build(), ContextCompat.getMainExecutor(activity), new ImageCapture.OnImageSavedCallback() {
                @Override
                public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                    captureElapsedMillis = System.currentTimeMillis() - startTime;
                    Log.info("TakePictureForParamsHelper", "outputFileResults = %s time->" + captureElapsedMillis, outputFileResults.getSavedUri());
                    //添加exif信息
                    writeLocation(outputFile.getPath(), addr, longitude, latitude);
                    // Replies with the path even when writing EXIF failed, since writeLocation
                    // only logs errors.
                    result.success(outputFile.getAbsolutePath());
                }

                @Override
                public void onError(@NonNull ImageCaptureException exception) {
                    Log.error("TakePictureForParamsHelper", exception.getMessage());
                    result.success(null);
                }
            });
        } catch (Exception e) {
            Log.error("TakePictureForParamsHelper", e.getMessage());
            result.success(null);
        }
    }

    /**
     * Note the parameter order: imageHeight comes before imageWidth here, the reverse of
     * processCapturedImage, and the call below passes each one by name in its proper place.
     */
    static void takePictureForParams(Activity activity, ImageCapture imageCapture, MethodChannel.Result result, String addr, String longitude, String latitude, byte[] bytes, Double imageHeight, Double imageWidth, Integer compressLevel, boolean isCrop, Integer position, boolean isFrontCamera, boolean isOriginalWm) {
        long startTime = System.currentTimeMillis();

        imageCapture.takePicture(ContextCompat.getMainExecutor(activity), new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(@NonNull ImageProxy image) {
                // The capture callback runs on the main executor; the heavy bitmap work is moved
                // to a worker thread so the UI thread is not blocked.
                ThreadUtil2.runOnWorkerThread(() -> {
                    // Measured on the worker thread, so it also includes the delay of the thread
                    // hop.
                    captureElapsedMillis = System.currentTimeMillis() - startTime;
                    Log.info("TakePictureForParamsHelper", "takePictureForParams time:" + captureElapsedMillis);
                    processCapturedImage(activity, image, null, startTime,
                            imageWidth, imageHeight, bytes,
                            result, compressLevel, addr, longitude, latitude, isCrop, position, isFrontCamera, isOriginalWm);
                });
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                Log.errorWithThrowable("TakePictureForParamsHelper", "takePictureForParams", exception);
                // Posted to the main thread like the other replies, even though this callback
                // already runs on the main executor.
                ThreadUtil2.runOnMainThread(() -> result.success(null));
            }
        });
    }

    /**
     * This helper and replyNullOnSaveFailure both answer null; the two names only tell the failure
     * stages apart at the call sites.
     */
    private static void replyNullOnCaptureFailure(MethodChannel.Result result) {
        result.success(null);
    }

    private static void replyNullOnSaveFailure(MethodChannel.Result result) {
        result.success(null);
    }

    /**
     * Replies with getPath, while takePictureAndSave replies with getAbsolutePath.
     */
    private static void replyFilePath(MethodChannel.Result result, File file) {
        result.success(file.getPath());
    }

}
