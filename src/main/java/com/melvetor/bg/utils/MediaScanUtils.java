/*
 * Asks the system media scanner to index one file by broadcasting a scan intent with its file URI,
 * and returns that URI as a string.
 */
package com.melvetor.bg.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class MediaScanUtils {
    /**
     * 触发相册扫描
     *
     * @param filePath 文件绝对路径
     * @return uri 扫描的uri
     */
    public static String broadcastMediaScan(Context context, String filePath) {
        Uri uri = Uri.fromFile(new File(filePath));
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        return uri.toString();
    }
}
