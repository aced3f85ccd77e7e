package com.tencent.tinker.loader.shareutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Stand-in for Tinker's SharePatchFileUtil (Tinker hot patching is not served): file helpers for
 * patch files.
 */
public class SharePatchFileUtil {

    /**
     * Lower-case hex MD5 of the file's bytes; null when the file is missing or unreadable.
     */
    public static String getMD5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when the file is gone afterwards.
     */
    public static boolean safeDeleteFile(File file) {
        if (file == null) {
            return true;
        }
        if (file.exists()) {
            return file.delete() || !file.exists();
        }
        return true;
    }
}
