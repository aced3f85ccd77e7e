/*
 * Receives camera images from an ImageReader on the handler thread of a HandlerWrapper and turns
 * each one into a VideoFrame for a FrameListener. JPEG images are copied whole into a direct
 * buffer. Other formats go through an ImageProcessor and are then passed on as mirrored data, as
 * data cropped to the display, or unchanged. Listener changes and close must run on that same
 * handler thread, which also delivers the image callbacks, so the listener is only read and
 * written on one thread.
 */
package camera.image;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import camera.CameraUtils;
import camera.callback.FrameListener;
import camera.frame.VideoFrame;

import imaging.ImageProcessor;

import log.Logger;

import xmg.mobilebase.media_core_api.FlowControlShell;
import xmg.mobilebase.threadpool.HandlerWrapper;

@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public class CameraImageReader {
    private final String tag = "CameraImageReader";
    private final ImageReader imageReader;
    private final int width;
    private final int height;
    private final int rotation;
    private final int format;
    private final HandlerWrapper threadHost;
    private final boolean mirror;
    private ImageProcessor processor;
    private FrameListener listener;
    private Context context;
    private int displayWidth;
    private int displayHeight;

    /**
     * When the flag is on, frame timestamps come from elapsedRealtime in milliseconds times
     * 1,000,000, giving nanoseconds like Image.getTimestamp; for example 5,000 ms becomes
     * 5,000,000,000.
     */
    private boolean timestampFromSystem = FlowControlShell.getInstance().isFlowControl("ab_camera2_fix_timestamp_5880", true);


    private ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            // acquireLatestImage discards older queued images, so with a capacity of two a slow
            // listener sees only the newest frame.
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            if (listener != null) {
                VideoFrame frame;
                if (reader.getImageFormat() == ImageFormat.JPEG) {
                    // The image buffer is valid only until image.close, so the JPEG bytes are
                    // copied into a new direct buffer and rewound to position 0 for whoever reads
                    // the frame.
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    // direct buffer.
                    ByteBuffer dstBuffer = ByteBuffer.allocateDirect(buffer.remaining());
                    dstBuffer.put(buffer);
                    ((Buffer) dstBuffer).rewind();
                    frame = new VideoFrame(4, dstBuffer, image.getWidth(),
                            image.getHeight(), 0, timestampFromSystem ? (SystemClock.elapsedRealtime() * 1000000) : image.getTimestamp());
                } else {
                    try {
                        // A failed read closes the image and drops the frame, so it does not keep
                        // one of the reader's two slots.
                        processor.read(image);
                    } catch (Throwable throwable) {
                        Logger.d(tag, "read fail:" + Log.getStackTraceString(throwable));
                        image.close();
                        return;
                    }
                    // Mirroring takes precedence over fitting to the screen, and fitting also
                    // needs both display sizes to be positive.
                    if (mirror) {
                        frame = new VideoFrame(1, processor.getMirroredData(), processor.getFrameWidth(), processor.getFrameHeight(), rotation, timestampFromSystem ? (SystemClock.elapsedRealtime() * 1000000) : image.getTimestamp());
                    } else if (fitScreen && displayWidth > 0 && displayHeight > 0) {
                        // 对图片做适屏
                        CameraUtils.CropRect cropRect = CameraUtils.computeCropRect(rotation, processor.getFrameWidth(), processor.getFrameHeight(), displayWidth, displayHeight);
                        // The crop rectangle comes from the rotation, the frame size and the
                        // display size; the cropped NV21 bytes and the rectangle's size replace
                        // the full frame and its size.
                        byte[] croppedData = CameraUtils.cropNv21(processor.getData(), processor.getFrameWidth(), processor.getFrameHeight(),
                                cropRect.x, cropRect.y, cropRect.width, cropRect.height);
                        frame = new VideoFrame(1, croppedData, cropRect.width, cropRect.height, rotation, timestampFromSystem ? (SystemClock.elapsedRealtime() * 1000000) : image.getTimestamp());
                    } else {
                        frame = new VideoFrame(1, processor.getData(), processor.getFrameWidth(), processor.getFrameHeight(), rotation, timestampFromSystem ? (SystemClock.elapsedRealtime() * 1000000) : image.getTimestamp());
                    }
                }
                listener.onFrame(frame);
            }
            // Reached whether or not a listener is set; an unclosed image would keep one of the
            // two slots and stop new images from arriving.
            image.close(); // important.
        }
    };

    private boolean fitScreen = false;

    public CameraImageReader(Context context, int width, int height, int rotation, int format, HandlerWrapper threadHost, boolean mirror, boolean enablePicFitScreen) {
        this.context = context;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.format = format;
        this.threadHost = threadHost;
        this.mirror = mirror;
        // Holds at most two images at once, and the listener runs on the threadHost handler.
        imageReader = ImageReader.newInstance(width, height, format, 2);
        imageReader.setOnImageAvailableListener(imageListener, threadHost.getHandler());
        processor = new ImageProcessor(mirror);
        // The display size is read once, at construction, so later display changes do not affect
        // cropping.
        displayWidth = CameraUtils.getDisplayWidth(context);
        displayHeight = CameraUtils.getDisplayHeight(context);
        this.fitScreen = enablePicFitScreen;
        Logger.i(tag, "enablePicFitScreen: " + enablePicFitScreen + " displayWidth: " + displayWidth + " displayHeight: " + displayHeight);
    }

    private void checkThread() {
        // Throws unless called on the looper thread of threadHost, the same thread that delivers
        // image callbacks.
        if (Thread.currentThread() != threadHost.getLooper().getThread()) {
            throw new IllegalStateException("Wrong thread");
        }
    }

    public void close() {
        // we don't wait onImage.
        checkThread();
        // Because checkThread puts this call on the callback thread, no onImageAvailable call can
        // be running at the same moment.
        imageReader.close();
    }

    public void setListener(@NonNull FrameListener listener) {
        checkThread();
        this.listener = listener;
    }

    public void removeListener() {
        checkThread();
        this.listener = null;
    }

    public int getImageWidth() {
        return processor.getImageWidth();
    }

    public int getImageHeight() {
        return processor.getImageHeight();
    }

    public Surface getSurface() {
        return imageReader.getSurface();
    }
}
