/*
 * Static camera helpers that pick a camera id by lens facing, pick a supported size whose
 * short-to-long side ratio is near a target and whose sides are near a view's, compute a centred
 * crop window with a view's aspect, and cut a window out of an NV21 frame. chooseOptimalSize calls
 * matchSize with widening tolerances and stops at the first hit. computeCropRect keeps both crop
 * sides multiples of 4, and cropNv21 floors its own inputs to multiples of 4, so the chroma plane
 * stays aligned. The remaining helpers read the display size and parse integers, returning 0 or a
 * default on null or bad input.
 */
package camera;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;

import app.camera2.CameraSize;
import log.Logger;

import java.util.HashMap;
import java.util.List;

public class CameraUtils {
    private static final String TAG = "CameraUtils";

    private static HashMap<String, Long> lastTimes = new HashMap<String, Long>();

    /**
     * Plain mutable crop window: x and y are the top-left offset into the source image, and width
     * and height its size, all in pixels.
     */
    public static class CropRect {
        public int x;
        public int y;
        public int width;
        public int height;

        public CropRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Returns the first camera id whose LENS_FACING matches the searched facing, else the first
     * listed id; an empty id list, or any Exception or Error thrown while querying, yields null.
     */
    public static String chooseCameraId(CameraManager manager, int expectFacing) {
        Logger.i(TAG, "chooseCameraId");

        try {
            String[] cameraIdList = manager.getCameraIdList();
            if (cameraIdList.length == 0) {
                return null;
            }

            // The searched facing is inverted only for FRONT: asking for FRONT searches for BACK,
            // and any other expectFacing, BACK included, searches for FRONT.
            int desiredLensFacing = CameraMetadata.LENS_FACING_FRONT;
            if (expectFacing == CameraMetadata.LENS_FACING_FRONT) {
                desiredLensFacing = CameraMetadata.LENS_FACING_BACK;
            }
            for (String cameraId : cameraIdList) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // LENS_FACING may be absent, so a null value is skipped rather than unboxed.
                if (lensFacing != null && desiredLensFacing == lensFacing) {
                    return cameraId;
                }
            }

            return cameraIdList[0];
        }
        catch (Exception e) {
            Logger.d(TAG, "chooseCameraId fail exception: " + Log.getStackTraceString(e));
            return null;
        }
        catch (Error e) {
            Logger.d(TAG, "chooseCameraId fail error: " + Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Tolerances are tried from tightest to loosest and the first non-null result is kept, so a
     * tighter ratio match wins over a size closer to the view. If none matches, a last pass at 0.5
     * drops the view-distance filter; null comes back when map is empty or no size is within 0.5
     * of the ratio.
     */
    public static CameraSize chooseOptimalSize(List<CameraSize> map, CameraSize viewSize, @NonNull CameraSize imageSize) {
        // Width over height of imageSize, compared with each candidate's short-over-long ratio;
        // e.g. a 720x1280 imageSize gives 0.5625, equal to 1080/1920.
        float targetRatio = imageSize.getWidth() * 1.0f / imageSize.getHeight() * 1.0f;
        CameraSize ret = null;
        float[] MAX_SIZE_DIFF = {0.05f, 0.12f, 0.15f, 0.2f, 0.5f};

        for (float diff : MAX_SIZE_DIFF) {
            ret = matchSize(diff, map, targetRatio, viewSize, true);
            if (ret != null) {
                break;
            }
        }

        if (ret == null) {
            ret = matchSize(0.5f, map, targetRatio, viewSize, false);
        }

        return ret;
    }

    /**
     * Scans map once and returns the last size passing both filters. Each size is normalised to a
     * long side (width) and a short side (height), and short/long must differ from targetRatio by
     * strictly less than MAX_SIZE_DIFF. With needCompareViewRatio, minSize and minRatio hold the
     * current best's distances from viewSize's width and height, and a candidate must be no
     * farther on both, ties replacing the best; without it viewSize is not read.
     */
    private static CameraSize matchSize(float MAX_SIZE_DIFF, List<CameraSize> map, float targetRatio,
                                        CameraSize viewSize, boolean needCompareViewRatio) {
        float minSize = Float.MAX_VALUE;
        float minRatio = Float.MAX_VALUE;
        CameraSize ret = null;
        for (CameraSize size : map) {
            if (size != null) {
                float width = Math.max(size.getHeight(), size.getWidth());
                float height = Math.min(size.getHeight(), size.getWidth());

                boolean result = true;
                float ratio = height / width;
                if (needCompareViewRatio) {
                    // Example with viewSize 1080x1920: 1920x1080 has distances 0 and 0 and becomes
                    // best, then a later 1280x720 has short-side distance 360, which exceeds 0, so
                    // it is rejected.
                    result = Math.abs(height - viewSize.getWidth()) <= minSize;
                    result = result && Math.abs(width - viewSize.getHeight()) <= minRatio;
                }

                if (Math.abs(ratio - targetRatio) < MAX_SIZE_DIFF && result) {
                    if (ret != null) {
                        int sizeMin = Math.min(size.getWidth(), size.getHeight());
                        int sizeMax = Math.max(size.getWidth(), size.getHeight());
                        int retMin = Math.min(ret.getWidth(), ret.getHeight());
                        int retMax = Math.max(ret.getWidth(), ret.getHeight());

                        // A size with the same two sides as the current best, in either
                        // orientation, is skipped so a duplicate or rotated entry does not replace
                        // it.
                        if (sizeMin == retMin && sizeMax == retMax) {
                            Logger.logFormat(TAG, "ignore size:%d*%d", size.getHeight(), size.getWidth());
                            continue;
                        }
                    }

                    // Both distances start at Float.MAX_VALUE, so the first size passing the ratio
                    // test is always accepted.
                    minSize = Math.abs(height - viewSize.getWidth());
                    minRatio = Math.abs(width - viewSize.getHeight());
                    ret = size;
                }
                Logger.log(TAG, "retrieveCameraParams" + size);
            }
        }

        return ret;
    }

    /**
     * Copies a cropWidth x cropHeight window at (cropLeft, cropTop) out of a width x height NV21
     * frame into a new array. Luma rows are copied one by one and the interleaved VU plane, which
     * starts at width*height, once per two luma rows. nv21 must hold at least width*height*3/2
     * bytes; a window reaching past the right or bottom edge returns null.
     */
    public static byte[] cropNv21(
            byte[] nv21,
            int width,
            int height,
            int cropLeft,
            int cropTop,
            int cropWidth,
            int cropHeight) {
        SystemClock.elapsedRealtime();

        // The check runs before rounding; for non-negative inputs flooring only moves the window
        // up or left and shrinks it, so it still fits afterwards.
        if (cropLeft > width || cropTop > height
                || cropLeft + cropWidth > width || cropTop + cropHeight > height) {
            return null;
        }

        // Flooring to multiples of 4 keeps origin and size even so rows and VU byte pairs line up;
        // e.g. left 10 and width 642 become 8 and 640.
        cropLeft = cropLeft / 4 * 4;
        cropTop = cropTop / 4 * 4;
        cropWidth = cropWidth / 4 * 4;
        cropHeight = cropHeight / 4 * 4;

        // Y plane of cropWidth*cropHeight bytes followed by a VU plane half that size.
        byte[] cropNv21 = new byte[cropWidth * cropHeight + cropWidth * cropHeight / 2];

        int left = cropLeft;
        int top = cropTop;
        int dstLeft = 0;
        int dstTop = 0;

        int cropItemByteSize = cropWidth;

        int halfTop = top / 2;
        int dstHalfTop = dstTop / 2;

        int srcYSize = width * height;

        int cropYSize = cropWidth * cropHeight;
        int dstOffsetU = cropYSize;

        int offsetU = srcYSize;

        // Example: top 8 and cropHeight 4 copy luma rows 8 to 11 into output rows 0 to 3, and on
        // rows 8 and 10 copy source chroma rows 4 and 5 into output chroma rows 0 and 1.
        for (int i = top; i < top + cropHeight; i++) {
            System.arraycopy(nv21, i * width + left, cropNv21, (i - top + dstTop) * cropWidth + dstLeft, cropItemByteSize);
            // one interleaved chroma row is shared by each pair of luma rows
            if (i % 2 == 0) {
                // cropWidth bytes of VU cover the window's width because each pair serves two
                // pixels; an even top makes i/2 - halfTop run from 0 to cropHeight/2 - 1.
                System.arraycopy(nv21, offsetU + (i / 2) * width + left, cropNv21, dstOffsetU + (dstHalfTop + (i / 2 - halfTop)) * cropWidth, cropItemByteSize);
            }
        }

        return cropNv21;
    }

    /**
     * Returns a window centred in the image whose shape follows the view, with the view's width
     * and height swapped against the image's for 90 and 270 degrees. When the image exceeds the
     * view on both matching sides the view size is used; otherwise the largest window with the
     * view's aspect that fits the image is used. Both sides then move to a multiple of 4.
     */
    public static CropRect computeCropRect(int degree, int imgWidth, int imgHeight, int viewWidth, int viewHeight) {
        int cropImgWidth;
        int cropImgHeight;

        if (degree == 90 || degree == 270) {
            if (imgWidth > viewHeight && imgHeight > viewWidth) {
                cropImgHeight = viewWidth;
                cropImgWidth = viewHeight;
            } else {
                // Example: degree 90, image 640x480 and view 1080x1920 give ratio 0.5625 and
                // imgCropHeight 853, which is at least 640, so the crop is 640 wide and 360 high
                // at (0, 60).
                float ratio = (viewWidth * 1.0f) / viewHeight;
                int imgCropHeight = (int) (imgHeight * 1.0f / ratio);
                if (imgCropHeight >= imgWidth) {
                    cropImgHeight = (int) (imgWidth * ratio);
                    cropImgWidth = imgWidth;
                } else {
                    cropImgWidth = (int) (imgHeight * (1.0f / ratio));
                    cropImgHeight = imgHeight;
                }
            }
        } else {
            if (imgWidth > viewWidth && imgHeight > viewHeight) {
                cropImgHeight = viewHeight;
                cropImgWidth = viewWidth;
            } else {
                // Without rotation the ratio is height over width; image 640x480 with view
                // 1920x1080 also yields 640x360.
                float ratio = (viewHeight * 1.0f) / viewWidth;
                int imgCropHeight = (int) (imgHeight * 1.0f / ratio);
                if (imgCropHeight >= imgWidth) {
                    cropImgHeight = (int) (imgWidth * ratio);
                    cropImgWidth = imgWidth;
                } else {
                    cropImgWidth = (int) (imgHeight * (1.0f / ratio));
                    cropImgHeight = imgHeight;
                }
            }
        }

        // move each side to a nearby multiple of 4
        if (cropImgHeight % 4 != 0) {
            // A remainder of 3 rounds up by 1, 1 rounds down by 1 and 2 rounds up by 2, so 359 and
            // 361 become 360 while 362 becomes 364.
            if ((cropImgHeight + 1) % 4 == 0) {
                cropImgHeight = cropImgHeight + 1;
            } else if ((cropImgHeight - 1) % 4 == 0) {
                cropImgHeight = cropImgHeight - 1;
            } else if ((cropImgHeight + 2) % 4 == 0) {
                cropImgHeight = cropImgHeight + 2;
            } else if ((cropImgHeight - 2) % 4 == 0) {
                cropImgHeight = cropImgHeight - 2;
            }
        }

        if (cropImgWidth % 4 != 0) {
            if ((cropImgWidth + 1) % 4 == 0) {
                cropImgWidth = cropImgWidth + 1;
            } else if ((cropImgWidth - 1) % 4 == 0) {
                cropImgWidth = cropImgWidth - 1;
            } else if ((cropImgWidth + 2) % 4 == 0) {
                cropImgWidth = cropImgWidth + 2;
            } else if ((cropImgWidth - 2) % 4 == 0) {
                cropImgWidth = cropImgWidth - 2;
            }
        }

        // Integer division centres the window; an odd leftover puts the extra pixel on the right
        // or bottom.
        CropRect rect = new CropRect(
                (imgWidth - cropImgWidth) / 2,
                (imgHeight - cropImgHeight) / 2,
                cropImgWidth,
                cropImgHeight);
        return rect;
    }

    /**
     * A null context yields 0 instead of throwing; otherwise the height comes from the resources'
     * DisplayMetrics.
     */
    public static int getDisplayHeight(Context context) {
        if (context == null) {
            Logger.d(TAG, "getDisplayHeight");
            return 0;
        } else {
            return getDisplayMetrics(context).heightPixels;
        }
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getDisplayWidth(Context context) {
        if (context == null) {
            Logger.d(TAG, "getDisplayWidth");
            return 0;
        } else {
            return getDisplayMetrics(context).widthPixels;
        }
    }

    /**
     * A null or empty string, or one Integer.parseInt rejects, returns the default i, the latter
     * after logging the exception.
     */
    public static int parseIntOrDefault(String num, int i) {
        if (!TextUtils.isEmpty(num)) {
            try {
                i = Integer.parseInt(num);
            } catch (NumberFormatException e) {
                Logger.logThrowable("NumberUtils", e);
            }
        }
        return i;
    }
}
