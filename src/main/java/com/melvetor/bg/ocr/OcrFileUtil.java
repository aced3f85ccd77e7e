/*
 * Reports whether dir/filename exists and is not a directory.
 */
package com.melvetor.bg.ocr;

import java.io.File;

public class OcrFileUtil {
    public static boolean isRegularFile(String dir, String filename) {
        File file = new File(dir, filename);
        return file.exists() && !file.isDirectory();
    }
}
