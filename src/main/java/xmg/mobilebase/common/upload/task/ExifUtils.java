/*
 * Collects an image's EXIF attributes into a map from tag to value, reading either a file path or
 * an in-memory byte array. Both entry points build an ExifInterface and pass it to collect.
 * collect walks every tag name found once by reflection over ExifInterface's public static String
 * TAG_ fields, skips names in the exclude list and keeps only attributes that have a value. I/O
 * and runtime read failures are logged and turned into null, so null means unreadable and an empty
 * map means no attribute was kept.
 */
package xmg.mobilebase.common.upload.task;

import android.media.ExifInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import log.Logger;

/**
 * Reads the EXIF attributes an uploaded image still carries, leaving out the tags the exclude list
 * (galerie_upload.exclude_exif) names as harmless. Null when the image cannot be read.
 */
public class ExifUtils {
    private static final String TAG = "Galerie.Upload.ExifUtils";
    /**
     * Filled lazily by tags(); volatile so a reading thread sees the finished list. If two threads
     * race on first use, both build equal lists and the last assignment wins.
     */
    private static volatile List<String> allTags;

    @Nullable
    public static Map<String, String> getFileSensitiveExif(@Nullable String filePath, @Nullable List<String> excludeList) {
        if (filePath == null) {
            return null;
        }
        try {
            return collect(new ExifInterface(filePath), excludeList);
        } catch (IOException | RuntimeException e) {
            Logger.w(TAG, "read exif of " + filePath + " failed: " + e.getMessage());
            return null;
        }
    }

    @Nullable
    public static Map<String, String> getBytesSensitiveExif(@Nullable byte[] bytes, @Nullable List<String> excludeList) {
        // An empty array returns null before any ExifInterface is built, the same as a read
        // failure.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        // try-with-resources closes the stream after reading; an IOException from close is caught
        // by the same catch.
        try (InputStream in = new ByteArrayInputStream(bytes)) {
            return collect(new ExifInterface(in), excludeList);
        } catch (IOException | RuntimeException e) {
            Logger.w(TAG, "read exif of bytes failed: " + e.getMessage());
            return null;
        }
    }

    @NonNull
    private static Map<String, String> collect(@NonNull ExifInterface exif, @Nullable List<String> excludeList) {
        Map<String, String> result = new HashMap<>();
        for (String tag : tags()) {
            // Excludes by exact tag name with List.contains, a linear scan for each tag.
            if (excludeList != null && excludeList.contains(tag)) {
                continue;
            }
            String value = exif.getAttribute(tag);
            if (value != null) {
                result.put(tag, value);
            }
        }
        return result;
    }

    /**
     * Every TAG_ name ExifInterface declares.
     */
    @NonNull
    private static List<String> tags() {
        if (allTags == null) {
            List<String> tags = new ArrayList<>();
            for (Field field : ExifInterface.class.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class
                        && field.getName().startsWith("TAG_")) {
                    try {
                        String tag = (String) field.get(null);
                        // Several TAG_ constants can hold the same string; this check keeps each
                        // name once, so each attribute is read once.
                        if (tag != null && !tags.contains(tag)) {
                            tags.add(tag);
                        }
                    } catch (IllegalAccessException ignore) {
                        // public fields are always readable
                    }
                }
            }
            allTags = tags;
        }
        return allTags;
    }
}
