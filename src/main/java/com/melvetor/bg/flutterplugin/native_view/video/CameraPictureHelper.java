/*
 * Takes a photo and answers a Flutter method call with the path of a JPEG in the activity's cache
 * directory, or with null on failure. takePictureToFile gives a file name to a CameraListener and
 * passes on the path it returns. The two takePictureForParams variants get encoded bytes in a
 * BufferCallback, decode them to a Bitmap and hand it to dealWaterMark. dealWaterMark mirrors,
 * rotates, resizes and adds a watermark, then saves the file and writes metadata. All replies run
 * on the main thread, and the static timing fields are shared by every capture.
 */
package com.melvetor.bg.flutterplugin.native_view.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import app.camera.CameraOptions;
import app.report2.ErrorReporter2;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.mbasic.moduleapi.ModuleApi;
import com.melvetor.bg.mbasic.remoteconfig.RemoteConfigApi;

import camera.callback.BufferCallback;

import io.flutter.plugin.common.MethodChannel;

import com.melvetor.bg.flutterplugin.native_view.ImageMetadataWriter;
import com.melvetor.bg.flutterplugin.native_view.ImageProcessor;

import com.melvetor.bg.base.util.StringUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import app.thread.ThreadUtil2;

import xmg.mobilebase.androidcamera.CameraController;
import xmg.mobilebase.androidcamera.CameraListener;

public class CameraPictureHelper {

    /**
     * Milliseconds from a request's start until its image or text callback arrives. Each capture
     * overwrites it, whichever entry method started it.
     */
    public static volatile long captureDurationMs;
    /**
     * The part of the total time spent after capture, set only when dealWaterMark reaches a
     * successful save. A failed capture leaves the previous value in place.
     */
    public static volatile long processDurationMs;

    /**
     * The synchronized lock covers only starting the request; the callbacks run whenever the
     * listener calls them. Every failure is answered with success(null), not with an error, so the
     * Dart side only ever sees a path or null.
     */
    public static synchronized void takePictureToFile(Activity activity, CameraListener cameraListener, MethodChannel.Result result, String imgMetadata, String gpsLat, String gpsLng) {
        try {
            File cacheDir = activity.getCacheDir();
            long startTime = System.currentTimeMillis();
            // The file is named by the current millisecond count plus ".jpg". It is only a
            // requested name; the reply uses whatever string onText delivers.
            File sourceFile = new File(cacheDir, startTime + ".jpg");
            cameraListener.onConnected(new CameraOptions.CameraOptionsBuilder()
                            .setName(sourceFile.getAbsolutePath())
                            .build(),
                    new CameraListener.ResultCallback() {
                        @Override
                        public void onText(String outputFileResults) {
                            captureDurationMs = System.currentTimeMillis() - startTime;
                            Log.info("CameraPictureForParamsHelper", "outputFileResults = %s time->" + captureDurationMs, outputFileResults);
                            try {
                                // Metadata is written only when imgMetadata is valid. Each GPS
                                // value is optional on its own and becomes null when its string is
                                // not valid.
                                if (StringUtil.isValid(imgMetadata)) {
                                    ImageMetadataWriter.writeMetadata(
                                            outputFileResults,
                                            imgMetadata,
                                            StringUtil.isValid(gpsLat) ? Double.parseDouble(gpsLat) : null,
                                            StringUtil.isValid(gpsLng) ? Double.parseDouble(gpsLng) : null
                                    );
                                }
                            } catch (Exception e) {
                                // A failure here, such as a NumberFormatException from a GPS
                                // string, is only logged, and the path is still returned.
                                Log.error("CameraPictureForParamsHelper", "writeMetadata error=" + e.getMessage());
                            }

                            // Inside the anonymous class this name resolves to its own private
                            // replyString, which does the same as the static one.
                            ThreadUtil2.runOnMainThread(() -> replyString(result, outputFileResults));


                        }

                        @Override
                        public void onCode(int errorCode) {
                            Log.error("CameraPictureForParamsHelper", "captureScreenError onPictureFailure errorCode = " + errorCode);
                            ErrorReporter2.reportError("captureScreenError", "onPictureFailure errorCode = " + errorCode);
                            ThreadUtil2.runOnMainThread(() -> replyNull(result));
                        }

                        // Name lookup in the anonymous class finds these two helpers before the
                        // outer static ones of the same name.
                        private void replyNull(MethodChannel.Result result) {
                            result.success(null);
                        }

                        private void replyString(MethodChannel.Result result, String outputFileResults) {
                            result.success(outputFileResults);
                        }
                    });
        } catch (Exception e) {
            // This catches exceptions thrown while building the options or calling onConnected,
            // and answers null.
            Log.error("CameraPictureForParamsHelper", e.getMessage());
            ErrorReporter2.reportError("captureScreenError", "dealSource " + e.getMessage());
            ThreadUtil2.runOnMainThread(() -> replyNull(result));
        }
    }

    private static void replyNull(MethodChannel.Result result) {
        result.success(null);
    }

    private static void replyString(MethodChannel.Result result, String outputFileResults) {
        result.success(outputFileResults);
    }


    /**
     * Copies the whole buffer into a new array, decodes it and passes the bitmap to dealWaterMark.
     * Every failure ends in replyResult with null, and all of them share hasReplied.
     */
    public static synchronized void takePictureForParams(Activity activity,
                                                         CameraController mCameraController,
                                                         MethodChannel.Result result,
                                                         String imgMetadata,
                                                         String gpsLat,
                                                         String gpsLng,
                                                         byte[] waterMarkBytes,
                                                         Double markHeight,
                                                         Double markWidth,
                                                         Integer compressRate,
                                                         int scaleType,
                                                         boolean needMirror) {
        long startTime = System.currentTimeMillis();

        // One flag per request, shared by every reply path of that request (onBuffer, onError,
        // catch).
        AtomicBoolean hasReplied = new AtomicBoolean(false);
        try {
            mCameraController.takePicture(new BufferCallback() {
                @Override
                public void onBuffer(ByteBuffer buffer, int format, int width, int height, int rotateDegrees) {
                    captureDurationMs = System.currentTimeMillis() - startTime;
                    Log.info("CameraPictureForParamsHelper", "takePictureForParams time:" + captureDurationMs);
                    // Rewind sets the position to 0, so remaining() equals the limit and the copy
                    // covers all the bytes, wherever the producer left the position.
                    buffer.rewind();
                    byte[] data = new byte[buffer.remaining()];
                    buffer.get(data);
                    // decodeByteArray returns null when the bytes are not a decodable image. The
                    // format argument is never checked.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap == null) {
                        ErrorReporter2.reportError("takePictureError", "decodeByteArray bitmap is null");
                        replyResult(hasReplied, result, null);
                        return;
                    }

                    // The callback's width and height become the crop bounds in dealWaterMark.
                    // rotateDegrees matters there only while newCameraTakePictureOpt is off.
                    dealWaterMark(width, height, rotateDegrees, bitmap, markWidth, markHeight, waterMarkBytes, hasReplied, result, activity, compressRate, imgMetadata, gpsLat, gpsLng, startTime, scaleType, needMirror);
                }

                @Override
                public void onError() {
                    Log.error("CameraPictureForParamsHelper", "takePictureError onTakenError");
                    ErrorReporter2.reportError("takePictureError", "onTakenError");
                    replyResult(hasReplied, result, null);
                }
            });
        } catch (Exception e) {
            // An exception thrown out of takePicture is reported under captureScreenError and
            // answered with null through the same once-only flag.
            Log.error("CameraPictureForParamsHelper", e.getMessage());
            ErrorReporter2.reportError("captureScreenError", "dealWaterMark " + e.getMessage());
            replyResult(hasReplied, result, null);
        }
    }

    /**
     * Works like takePictureForParams but reads through buffer.array(). That requires a heap
     * buffer with an accessible, writable backing array; otherwise array() throws.
     */
    public static synchronized void takePictureForParamsBuffered(Activity activity,
                                                         CameraController mCameraController,
                                                         MethodChannel.Result result,
                                                         String imgMetadata,
                                                         String gpsLat,
                                                         String gpsLng,
                                                         byte[] waterMarkBytes,
                                                         Double markHeight,
                                                         Double markWidth,
                                                         Integer compressRate,
                                                         int scaleType,
                                                         boolean needMirror) {
        long startTime = System.currentTimeMillis();

        AtomicBoolean hasReplied = new AtomicBoolean(false);
        try {
            mCameraController.takePicture(new BufferCallback() {
                @Override
                public void onBuffer(ByteBuffer buffer, int format, int width, int height, int rotateDegrees) {
                    captureDurationMs = System.currentTimeMillis() - startTime;
                    Log.info("CameraPictureForParamsHelper", "takePictureForParams time:" + captureDurationMs + ", width=" + width + ", height=" + height);
                    Bitmap bitmap;
                    // With the flag on, the whole backing array is decoded, and position, limit
                    // and arrayOffset are ignored.
                    if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("useNewOnPictureToken", true)) {
                        bitmap = BitmapFactory.decodeByteArray(buffer.array(), 0, buffer.array().length);
                    } else {
                        // Otherwise put copies the bytes from the source's position to its limit
                        // into a direct buffer as large as the backing array. For example, if 1000
                        // bytes are copied from position 0, data gets all 1000; any uncopied tail
                        // of data stays zero.
                        ByteBuffer bufferDirect = ByteBuffer.allocateDirect(buffer.array().length);
                        bufferDirect.put(buffer);
                        bufferDirect.rewind();
                        byte[] data = new byte[bufferDirect.remaining()];
                        bufferDirect.get(data);
                        // The decode length comes from the backing array, which equals
                        // data.length, because data was sized from the rewound direct buffer's
                        // full capacity.
                        bitmap = BitmapFactory.decodeByteArray(data, 0,buffer.array().length);
                    }

                    if (bitmap == null) {
                        ErrorReporter2.reportError("takePictureError", "decodeByteArray bitmap is null");
                        replyResult(hasReplied, result, null);
                        return;
                    }
                    dealWaterMark(width, height, rotateDegrees, bitmap, markWidth, markHeight, waterMarkBytes, hasReplied, result, activity, compressRate, imgMetadata, gpsLat, gpsLng, startTime, scaleType, needMirror);
                }

                @Override
                public void onError() {
                    Log.error("CameraPictureForParamsHelper", "takePictureError onTakenError");
                    ErrorReporter2.reportError("takePictureError", "onTakenError");
                    replyResult(hasReplied, result, null);
                }
            });
        } catch (Exception e) {
            Log.error("CameraPictureForParamsHelper", e.getMessage());
            ErrorReporter2.reportError("captureScreenError", "dealWaterMark " + e.getMessage());
            replyResult(hasReplied, result, null);
        }
    }

    /**
     * Turns the decoded frame into the final image, saves it and replies. Both return paths, a
     * null saveBitmap or a successful save, call replyResult once.
     */
    private static void dealWaterMark(int width,
                                      int height,
                                      int rotateDegrees,
                                      Bitmap bitmap,
                                      Double markWidth,
                                      Double markHeight,
                                      byte[] waterMarkBytes,
                                      AtomicBoolean hasReplied,
                                      MethodChannel.Result result,
                                      Activity activity,
                                      Integer compressRate,
                                      String imgMetadata,
                                      String gpsLat,
                                      String gpsLng,
                                      long startTime,
                                      int scaleType,
                                      boolean needMirror) {

        // With this flag on, the 90-degree turn is done inside transform or the final
        // createBitmap. With it off, the frame is pre-rotated 90 degrees here and transform gets
        // the callback's rotateDegrees.
        boolean useNewOpt = ModuleApi.get(RemoteConfigApi.class).isFlowControl("newCameraTakePictureOpt", true);

        // Both dimensions must be given to count as a requested size; one alone does not set
        // needSize.
        boolean needSize = markWidth != null && markHeight != null;
        Bitmap saveBitmap = null;
        Matrix matrix = new Matrix();
        if(!useNewOpt) {
            matrix.postRotate(90);
        }
        if (needMirror) {
            // postScale is applied after postRotate, so the mirror flips the horizontal axis of
            // the already rotated frame.
            matrix.postScale(-1 , 1);
        }
        // The crop 0,0,width,height must fit inside the decoded bitmap, or createBitmap throws
        // IllegalArgumentException. This call sits outside the try below.
        Bitmap cameraBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

        try {
            if (waterMarkBytes != null) {
                // An undecodable watermark gives null here. The getHeight call below then throws,
                // the catch turns it into a null reply.
                Bitmap markBitmap = BitmapFactory.decodeByteArray(waterMarkBytes, 0, waterMarkBytes.length);
                // The watermark is resized only when its size differs from the request. For
                // example, a 200x100 watermark asked for at 200x100 is left as it is.
                if (needSize && (markBitmap.getHeight() != markHeight.intValue() || markBitmap.getWidth() != markWidth.intValue())) {
                    markBitmap = ImageProcessor.resize(markBitmap, markWidth.intValue(), markHeight.intValue(), scaleType);
                }

                if(useNewOpt) {
                    saveBitmap = ImageProcessor.transform(
                            cameraBitmap,
                            markWidth == null ? Double.valueOf(markBitmap.getWidth()+"").intValue() : markWidth.intValue(),
                            markHeight == null ? Double.valueOf(markBitmap.getHeight()+"").intValue() : markHeight.intValue(),
                            true,
                            90
                    );
                } else {
                    saveBitmap = ImageProcessor.transform(
                            cameraBitmap,
                            markWidth == null ? Double.valueOf(markBitmap.getWidth()+"").intValue() : markWidth.intValue(),
                            markHeight == null ? Double.valueOf(markBitmap.getHeight()+"").intValue() : markHeight.intValue(),
                            rotateDegrees == 90 || rotateDegrees == 270,
                            rotateDegrees
                    );
                }
                // The watermark is combined with the frame only after the frame is transformed to
                // the same target size.
                saveBitmap = ImageProcessor.overlay(saveBitmap, markBitmap);
            } else {
                // Without a watermark, transform runs only when both dimensions were requested.
                if (needSize) {
                    if (useNewOpt) {
                        saveBitmap = ImageProcessor.transform(cameraBitmap, markWidth.intValue(), markHeight.intValue(), true, 90);
                    } else {
                        saveBitmap = ImageProcessor.transform(cameraBitmap, markWidth.intValue(), markHeight.intValue(), rotateDegrees == 90 || rotateDegrees == 270, rotateDegrees);
                    }
                } else {
                    // With the flag on and no size, the frame is only turned 90 degrees, without
                    // filtering. With the flag off and no size, no branch assigns saveBitmap, so
                    // the request ends with the null reply below.
                    if (useNewOpt) {
                        Matrix rotateMatrix = new Matrix();
                        rotateMatrix.postRotate(90);
                        // In this mode cameraBitmap was built without rotation, so it is exactly
                        // width by height and the same crop fits again.
                        saveBitmap = Bitmap.createBitmap(cameraBitmap, 0, 0, width, height, rotateMatrix, false);
                    }
                }
            }

        } catch (Exception e) {
            Log.errorWithThrowable("CameraPictureForParamsHelper", "takePictureError onPictureTaken exception", e);
            ErrorReporter2.reportError("takePictureError", "onPictureTaken exception = " + e.getMessage());
            // Any failure while decoding, resizing, transforming or overlaying becomes a null
            // reply.
            saveBitmap = null;
        }

        if (saveBitmap == null) {
            ErrorReporter2.reportError("takePictureError", "saveBitmap is null");
            replyResult(hasReplied, result, null);
            return;
        }
        File cacheDir = activity.getCacheDir();

        // The name uses the time at saving, not startTime, so it differs from the capture start.
        File sourceFile = new File(cacheDir, System.currentTimeMillis() + ".jpg");
        // compressRate is passed on as given, and may be null.
        ImageProcessor.save(saveBitmap, sourceFile.getPath(), compressRate);
        try {
            if (StringUtil.isValid(imgMetadata)) {
                ImageMetadataWriter.writeMetadata(
                        sourceFile.getPath(),
                        imgMetadata,
                        StringUtil.isValid(gpsLat) ? Double.parseDouble(gpsLat) : null,
                        StringUtil.isValid(gpsLng) ? Double.parseDouble(gpsLng) : null
                );
            }
        } catch (Exception e) {
            Log.error("CameraPictureForParamsHelper", "writeMetadata error=" + e.getMessage());
        }

        Log.info("CameraPictureForParamsHelper", "dealWaterMark time：" + (System.currentTimeMillis() - startTime));
        // For example, 900 ms in total with 300 ms of capture leaves 600 ms of processing.
        processDurationMs = System.currentTimeMillis() - startTime - captureDurationMs;
        replyResult(hasReplied, result, sourceFile.getPath());
    }

    /**
     * With fixCameraTakePictureCrash on, compareAndSet lets only the first caller of a request
     * post a reply, and any later calls are dropped. With it off, every call posts its own reply.
     */
    private static void replyResult(AtomicBoolean hasReplied, MethodChannel.Result result, String outputFileResults) {
        // With the flag on, a result that was already delivered is not sent again
        if (ModuleApi.get(RemoteConfigApi.class).isFlowControl("fixCameraTakePictureCrash", true)) {
            if (hasReplied.compareAndSet(false, true)) {
                // The reply is posted to the main thread because Flutter requires MethodChannel
                // results to be answered on the platform thread.
                ThreadUtil2.runOnMainThread(() -> replyAndMarkDone(result, outputFileResults, hasReplied));
            }
        } else {
            ThreadUtil2.runOnMainThread(() -> replyString(result, outputFileResults));
        }
    }


    /**
     * The flag is claimed before posting and is set again after success has run on the main thread.
     */
    private static void replyAndMarkDone(MethodChannel.Result result, String path, AtomicBoolean hasReplied) {
        // path is the saved JPEG's path on success and null on every failure path.
        result.success(path);
        hasReplied.set(true);
    }
}
