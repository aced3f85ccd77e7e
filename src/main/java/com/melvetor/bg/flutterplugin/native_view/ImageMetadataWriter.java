package com.melvetor.bg.flutterplugin.native_view;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.utils.ExifUtils;

import java.io.IOException;

/**
 * Writes the secret code (EXIF user comment) and the coordinates (EXIF GPS) into a saved photo,
 * through ExifUtils. A null coordinate leaves the GPS tags as they are.
 */
public class ImageMetadataWriter {

    /**
     * A failure to write is only logged, as the callers go on to reply with the photo.
     */
    public static void writeMetadata(String path, String secretCode, Double latitude, Double longitude) {
        try {
            ExifUtils.writeExif(path, secretCode, latitude, longitude);
        } catch (IOException e) {
            Log.e("ImageMetadataWriter", "write " + path, e);
        }
    }

    public static void write(String path, String secretCode, Double latitude, Double longitude) {
        writeMetadata(path, secretCode, latitude, longitude);
    }

    /**
     * Takes longitude before latitude.
     */
    public static void writeLocation(String path, String secretCode, Double longitude, Double latitude) {
        writeMetadata(path, secretCode, latitude, longitude);
    }
}
