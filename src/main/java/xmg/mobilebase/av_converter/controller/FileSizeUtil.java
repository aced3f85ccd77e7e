package xmg.mobilebase.av_converter.controller;

import java.io.File;
import java.util.Locale;

/**
 * Size of a file in megabytes, as text with two decimals ("0.00" for a missing file).
 */
public class FileSizeUtil {
    public static String getSize(String path) {
        long bytes = path == null ? 0 : new File(path).length();
        return String.format(Locale.US, "%.2f", bytes / (1024f * 1024f));
    }
}
