/*
 * Turns camera frames into bitmaps and files: toBitmap copies a raw pixel buffer into an ARGB_8888
 * bitmap, mirrors it, and may fit it to a target size by cropping and/or scaling, and the
 * buffer-based saveToFile encodes that result in the configured format. The transforms build new
 * bitmaps and, when asked, recycle their input, so a caller must not touch a bitmap after handing
 * it to a recycling helper. Failures are mostly logged and reported as null or false; the other
 * writers encode an existing bitmap or an NV21 frame to JPEG.
 */
package frame.capture;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import app.camera2.CameraSize;
import log.Logger;

public class BitmapUtil {

    private static final String logTag = "d";

    public static Bitmap cropBitmap(Bitmap bitmap, int x, int y, int w, int h, boolean recycle) {
        if (bitmap == null)
            return null;

        int bmWidth = bitmap.getWidth();
        int bmHeight = bitmap.getHeight();

        // The region must fit inside the source; subtracting the offset from the size gives the
        // room left, so 1920 wide with x=420 leaves 1500, and any w above that yields null.
        if (bmWidth - x < w || bmHeight - y < h)
            return null;

        Bitmap ret = null;
        ret = Bitmap.createBitmap(bitmap, x, y, w, h, null, false);
        // The source is recycled only after the copy exists, because the crop reads its pixels.
        if (!bitmap.isRecycled() && recycle)
            bitmap.recycle();
        return ret;
    }

    public static Bitmap flipBitmap(Bitmap bmp, boolean horizontal, boolean vertical, boolean recycle) {
        if (bmp == null)
            return null;

        Bitmap ret = null;
        Matrix matrix = new Matrix();
        // A scale of -1 mirrors about the axis, so mirrored x coordinates become negative.
        matrix.setScale(horizontal ? -1 : 1, vertical ? -1 : 1); // 镜像翻转
        // Shifting by the width moves the mirrored x coordinates back into the 0..width range.
        matrix.postTranslate(bmp.getWidth(), 0);
        ret = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp
                .getHeight(), matrix, false);
        if (recycle && !bmp.isRecycled())
            bmp.recycle();
        return ret;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, CameraSize size) {

        if (bitmap == null)
            return null;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // The same instance is returned when the size already matches, and the input is never
        // recycled here, so callers must not recycle it as if it were a copy.
        if (width == size.getWidth() && height == size.getHeight()) {
            return bitmap;
        }

        return Bitmap.createScaledBitmap(bitmap, size.getWidth(), size.getHeight(), true);
    }

    public static Bitmap centerCrop(Bitmap bitmap, CameraSize desSize, CameraSize srcSize) {
        // Offsets are half the size difference: a 1920x1080 source and a 1080x1080 target give
        // x=420, y=0. The source is recycled.
        return cropBitmap(bitmap, (srcSize.getWidth() - desSize.getWidth()) / 2, (srcSize.getHeight() - desSize.getHeight()) / 2,
                desSize.getWidth(), desSize.getHeight(), true);
    }

    public static Bitmap.CompressFormat toCompressFormat(int formatCode) {
        switch (formatCode) {
            case 0:
                return Bitmap.CompressFormat.JPEG;
            case 1:
                return Bitmap.CompressFormat.PNG;
            case 2:
                return Bitmap.CompressFormat.WEBP;
            // Codes other than 0, 1 and 2 fall back to PNG.
            default:
                return Bitmap.CompressFormat.PNG;
        }
    }

    /**
     * 3：先居中裁剪再缩放到目标尺寸；2：只缩放到目标尺寸；其他：居中裁剪
     */
    public static Bitmap fitBitmap(Bitmap bm, CameraSize desSize, CameraSize realSize, int retries) {
        // A target with a zero or negative side leaves the bitmap unchanged.
        if (desSize.getWidth() > 0 && desSize.getHeight() > 0) {
            float desRate = desSize.getHeight() * 1.0f / desSize.getWidth();
            float realRate = realSize.getHeight() * 1.0f / realSize.getWidth();
            int tmpW = 0;
            int tmpH = 0;
            // Ratios are height over width; a proportionally taller target keeps the full source
            // height and narrows the width, otherwise it keeps the full width and lowers the
            // height.
            if (desRate > realRate) {
                tmpH = realSize.getHeight();
                // A 720x1280 target (1.78) on a 1920x1080 frame (0.5625) gives 1080 / 1.78 = 607,
                // so the crop is 607x1080.
                tmpW = (int) (realSize.getHeight() / desRate);
            } else {
                tmpW = realSize.getWidth();
                tmpH = (int) (realSize.getWidth() * desRate);
            }

            if (retries == 3) {
                
                // This crop keeps the target's aspect ratio, so the scale below does not distort
                // the image.
                Bitmap tmpBm = BitmapUtil.centerCrop(bm, new CameraSize(tmpW, tmpH), realSize);
                bm.recycle();

                bm = BitmapUtil.scaleBitmap(tmpBm, new CameraSize(desSize.getWidth(), desSize.getHeight()));
            } else if (retries == 2) {
                // Scaling alone stretches the image when the aspect ratios differ.
                bm = BitmapUtil.scaleBitmap(bm, new CameraSize(desSize.getWidth(), desSize.getHeight()));
            } else {
                // Cropping to the target size directly yields null when the target is larger than
                // the frame.
                bm = BitmapUtil.centerCrop(bm, desSize, realSize);
            }
        }
        return bm;
    }

    public static boolean saveToFile(CaptureConfig config, ByteBuffer buffer, CameraSize realSize, CameraSize viewSize, boolean bitmapReuse) {

        BufferedOutputStream bos = null;
        try {
            // The frame is mirrored vertically but not horizontally before saving.
            Bitmap oldBitmap = toBitmap(config, buffer, realSize, viewSize, bitmapReuse, false, true);
            if (oldBitmap == null)
                return false;
            bos = new BufferedOutputStream(new FileOutputStream(config.getPath()));
            // Quality 100 is passed for every format, and the bitmap is recycled only after
            // encoding.
            oldBitmap.compress(toCompressFormat(config.getFormat()), 100, bos);
            oldBitmap.recycle();
            return true;

        } catch (FileNotFoundException e) {
            Logger.error(logTag, e.toString());
            e.printStackTrace();
        } finally {
            try {
                if (bos != null)
                    bos.close();
            } catch (IOException e) {
                Logger.error(logTag, e.toString());
            }
        }
        return false;
    }

    public static Bitmap toBitmap(CaptureConfig config, ByteBuffer buffer, CameraSize realSize, CameraSize viewSize, boolean bitmapReuse, boolean horizontalFlip, boolean verticalFlip) {
        Logger.info(logTag, "saveBitmap " + realSize);
        Bitmap oldBitmap = null;
        Bitmap flipImage = null;
        try {
            // The buffer must hold at least width × height × 4 bytes from its position, or the
            // copy throws and null is returned.
            oldBitmap = Bitmap.createBitmap(realSize.getWidth(), realSize.getHeight(), Bitmap.Config.ARGB_8888);
            oldBitmap.copyPixelsFromBuffer(buffer);
            // The unflipped bitmap is recycled here, so only the flipped copy remains.
            flipImage = flipBitmap(oldBitmap, horizontalFlip, verticalFlip, true);

            // A fit mode of 0, or reuse of bitmaps, keeps the full frame; otherwise the configured
            // size wins over the view size, and with neither set no fitting happens.
            if (!bitmapReuse && config.getFitMode() != 0) {
                if (config.getSize() != null) {
                    flipImage = BitmapUtil.fitBitmap(flipImage, config.getSize(), realSize, config.getFitMode());
                } else if (viewSize != null) {
                    flipImage = BitmapUtil.fitBitmap(flipImage, viewSize, realSize, config.getFitMode());
                }
            }

            return flipImage;
        }catch(Exception e) {
            Logger.error(logTag, e.toString());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the bitmap as a JPEG of the given quality (0 to 100); a failure is logged.
     */
    public static void saveToFile(Bitmap bitmap, String path, int quality) {
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(path));
            // The bitmap is not recycled, so the caller still owns it.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        } catch (FileNotFoundException e) {
            Logger.error(logTag, e.toString());
        } finally {
            try {
                if (bos != null)
                    bos.close();
            } catch (IOException e) {
                Logger.error(logTag, e.toString());
            }
        }
    }

    /**
     * Writes an NV21 frame as a JPEG of quality 100; a failure is logged.
     */
    public static void saveYuvToJpeg(byte[] nv21, int width, int height, String path) {
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(path));
            // Null strides let YuvImage use its default row layout for the given width.
            YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, bos);
        } catch (FileNotFoundException e) {
            Logger.error(logTag, e.toString());
        } finally {
            try {
                if (bos != null)
                    bos.close();
            } catch (IOException e) {
                Logger.error(logTag, e.toString());
            }
        }
    }

    public static byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }
}
