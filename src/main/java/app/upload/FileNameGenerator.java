/*
 * Builds an upload file name from the current System.nanoTime value plus an extension chosen by
 * MIME type; any unlisted type falls back to .jpg.
 */
package app.upload;

import androidx.annotation.NonNull;

public class FileNameGenerator {

    @NonNull
    public static String generateFileName(String mimeType) {
        String extension;
        // A string switch on a null mimeType throws NullPointerException. For example,
        // "image/webp" falls through to default and produces a name such as 123456789.jpg.
        switch (mimeType) {
            case "image/gif":
                extension = ".gif";
                break;
            case "image/bmp":
                extension = ".bmp";
                break;
            case "image/png":
                extension = ".png";
                break;
            case "image/jpeg":
            default:
                extension = ".jpg";
                break;
        }
        return System.nanoTime() + extension;
    }
}
