/*
 * Holds the permission arrays the app checks and requests, built once at class load by joining
 * groups from PermissionNames.
 */
package app.permission.dialogs;

import android.Manifest;

import com.melvetor.bg.mbasic.permission.PermissionNames;

import java.util.Arrays;

public class PermissionLists {

    public static final String[] phoneStatePermissions = concatArrays(PermissionNames.REQUIRED_GROUP, new String[]{Manifest.permission.READ_PHONE_STATE});

    public static final String[] defaultPermissions = concatArrays(PermissionNames.DEFAULT_GROUP, PermissionNames.DEFAULT_EXTRA_GROUP);

    /**
     * Allocates an array of length a.length + b.length with a's runtime element type, filled with
     * a's elements and then b's. For example, joining {x, y} with {z} gives {x, y, z}.
     */
    public static <T> T[] concatArrays(T[] a, T[] b) {
        final int alen = a.length;
        final int blen = b.length;

        T[] result = Arrays.copyOf(a, alen + blen);
        System.arraycopy(b, 0, result, alen, blen);

        return result;
    }

}
