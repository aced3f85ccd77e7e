/*
 * Writes an optional user comment and GPS position into an image file's EXIF data in place, then
 * logs the comment read back.
 */
package com.melvetor.bg.utils;

import androidx.exifinterface.media.ExifInterface;

import com.melvetor.bg.base.util.StringUtil;
import com.melvetor.bg.mbasic.logger.Log;

import java.io.IOException;

public class ExifUtils {

    /**
     * Coordinates are written only when both are non-null, and a null or empty comment leaves the
     * tag unchanged. saveAttributes rewrites the file, and any IOException reaches the caller.
     */
    public static void writeExif(String filePath, String comment, Double latitude, Double longitude) throws IOException {
        ExifInterface exifInterface = new ExifInterface(filePath);
        if (StringUtil.isNotEmpty(comment)) {
            exifInterface.setAttribute(ExifInterface.TAG_USER_COMMENT, comment);
        }
        if (latitude != null && longitude != null) {
            exifInterface.setLatLong(latitude, longitude);
        }
        exifInterface.saveAttributes();
        // This reads from the same ExifInterface instance, so it shows the in-memory value rather
        // than re-parsing the file.
        Log.info("ExIfUtils", "ExifInterface.TAG_USER_COMMENT: " + exifInterface.getAttribute(ExifInterface.TAG_USER_COMMENT));
    }
}
