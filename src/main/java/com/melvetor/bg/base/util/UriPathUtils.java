package com.melvetor.bg.base.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.TextUtils;

/**
 * The file-system path behind a Uri: file Uris directly, and primary-storage document or tree
 * Uris of the system's document picker ("primary:some/dir"). Null when there is no such path.
 */
public class UriPathUtils {

    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String docId = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            docId = DocumentsContract.getDocumentId(uri);
        } else if (DocumentsContract.isTreeUri(uri)) {
            docId = DocumentsContract.getTreeDocumentId(uri);
        }
        if (TextUtils.isEmpty(docId)) {
            return null;
        }
        String[] split = docId.split(":", 2);
        if ("primary".equalsIgnoreCase(split[0])) {
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            return split.length > 1 && !split[1].isEmpty() ? root + "/" + split[1] : root;
        }
        return null;
    }
}
