/*
 * Wraps a camera resolution as a mutable width and height pair that can be compared and hashed.
 * The static helpers convert lists and arrays from the older Camera API and the newer Size class
 * into this one type. Ordering is by pixel area and equality by exact dimensions.
 */
package app.camera2;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;
import android.util.Size;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class CameraSize implements Comparable<CameraSize> {
    private int width;
    private int height;

    public CameraSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Returns an empty list for null input, so callers can iterate the result without a null
     * check.
     */
    public static List<CameraSize> fromCameraSizes(List<Camera.Size> sizes) {
        List<CameraSize> result = new ArrayList<>();
        if (sizes == null) {
            return result;
        }
        for (Camera.Size size : sizes) {
            result.add(fromCameraSize(size));
        }
        return result;
    }

    /**
     * Works like fromCameraSizes, but takes an array of android.util.Size objects.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static List<CameraSize> fromSizes(Size[] sizes) {
        List<CameraSize> result = new ArrayList<>();
        if (sizes == null) {
            return result;
        }
        for (Size size : sizes) {
            result.add(fromSize(size));
        }
        return result;
    }

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (this == obj) {
            return true;
        } else {
            if (obj instanceof CameraSize) {
                CameraSize other = (CameraSize) obj;
                return this.width == other.width && this.height == other.height;
            } else {
                return false;
            }
        }
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static CameraSize fromCameraSize(Camera.Size size) {
        return new CameraSize(size.width, size.height);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static CameraSize fromSize(Size size) {
        return new CameraSize(size.getWidth(), size.getHeight());
    }

    @Override
    public int compareTo(@NonNull CameraSize cameraSize) {
        // Orders sizes by area, so sorting gives smallest first. For example, 1920x1080 (2073600)
        // against 1280x720 (921600) gives 1152000, which is positive.
        return width * height - cameraSize.width * cameraSize.height;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public int hashCode() {
        // Rotates width by 16 bits and XORs in height. For 1920x1080, 1920<<16 is 125829120 and
        // 1920>>>16 is 0, so the hash is 125829120 ^ 1080 = 125830200.
        return (width << 16 | width >>> 16) ^ height;
    }

    public String toString() {
        return width + "x" + height;
    }
}
