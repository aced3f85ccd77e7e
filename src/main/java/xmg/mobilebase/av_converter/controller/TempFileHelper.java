package xmg.mobilebase.av_converter.controller;

import android.content.Context;

import java.io.File;

/**
 * Paths of temporary files of a conversion, in the app's cache directory under "av_converter",
 * each unique by time.
 */
public class TempFileHelper {
    public static String getTempPath(Context context, String suffix) {
        File dir = new File(context.getCacheDir(), "av_converter");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, System.nanoTime() + suffix).getAbsolutePath();
    }
}
