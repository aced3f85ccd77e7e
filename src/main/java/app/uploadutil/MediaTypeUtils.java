/*
 * getMediaType drops the directory part of the path and takes the text after the last dot. It
 * lowercases that text with the root locale and looks it up in Android's MimeTypeMap. Each step
 * that finds nothing returns the default.
 */
package app.uploadutil;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * MIME type of a file to upload, from its name's extension; "application/octet-stream" when the
 * extension is missing or unknown.
 */
public final class MediaTypeUtils {

    private static final String DEFAULT_MEDIA_TYPE = "application/octet-stream";

    private MediaTypeUtils() {
    }

    @NonNull
    public static String getMediaType(@Nullable String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return DEFAULT_MEDIA_TYPE;
        }
        // lastIndexOf gives -1 when there is no slash, so +1 keeps the whole path as the name.
        String name = filePath.substring(filePath.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // A name with no dot, or ending in one such as "clip.", has no extension to look up.
        if (dot < 0 || dot == name.length() - 1) {
            return DEFAULT_MEDIA_TYPE;
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String mediaType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return TextUtils.isEmpty(mediaType) ? DEFAULT_MEDIA_TYPE : mediaType;
    }
}
