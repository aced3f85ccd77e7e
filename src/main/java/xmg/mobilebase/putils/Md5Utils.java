/*
 * Computes MD5 digests of strings, byte arrays, streams and files and renders each as 32 uppercase
 * hex characters. Each entry point gets a fresh MessageDigest and feeds it either in one update or
 * through updateDigest's 1024-byte read loop. The 16-byte result then goes to toHexString.
 * Failures are logged or printed and give null rather than an exception.
 */
package xmg.mobilebase.putils;

import java.io.FileInputStream;
import java.io.File;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import log.Logger;

public class Md5Utils {
    private static char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
            '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * 把Byte数组转成十六进制形式
     */
    private static String toHexString(byte[] data) {
        char[] result = new char[2 * data.length];
        int index = 0;
        for (byte b : data) {
            // The unsigned shift and mask pick the high nibble even for negative bytes, so byte
            // 0xAB becomes "A" then "B".
            result[index++] = HEX_DIGITS[(b >>> 4) & 0x0f];
            result[index++] = HEX_DIGITS[b & 0x0f];
        }
        return new String(result);
    }

    public static String md5(InputStream inputStream) {
        try {
            // 先获得md5算法实例
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // 将inputStream转成MessageDigest
            digest = updateDigest(digest, inputStream);
            // The stream is read to its end but not closed; the caller owns it.
            byte[] data = digest.digest();
            return toHexString(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Logger.printThrowable("MD5Utils", e);
        }
        return null;
    }

    public static String md5Of(String str) {
        // Null or empty strings give null, not the digest of no bytes; the bytes come from the
        // platform default charset.
        if (TextUtils.isEmpty(str)) return null;
        return md5Bytes(str.getBytes());
    }

    public static String md5Bytes(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data);
            byte[] digestData = digest.digest();
            return toHexString(digestData);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 将输入流数据更新到摘要中
     */
    public static MessageDigest updateDigest(MessageDigest digest, InputStream inputStream)
            throws IOException {
        byte[] buffer = new byte[1024];
        // Reads until read reports -1; a zero-length read adds nothing and the loop goes on.
        int len = inputStream.read(buffer, 0, 1024);
        while (len > -1) {
            digest.update(buffer, 0, len);
            len = inputStream.read(buffer, 0, 1024);
        }
        return digest;
    }

    /**
     * MD5 of the file's content, or null when the file cannot be read.
     */
    public static String getFileMd5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        // The stream is closed here once md5 returns.
        try (InputStream in = new FileInputStream(file)) {
            return md5(in);
        } catch (IOException e) {
            Logger.printThrowable("MD5Utils", e);
            return null;
        }
    }
}
