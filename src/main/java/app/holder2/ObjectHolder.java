package app.holder2;

import androidx.annotation.Nullable;

/**
 * put discards its argument and get returns null for any module and key.
 */
public class ObjectHolder {

    public static void put(@Nullable HolderItem item) {
    }

    public static HolderItem get(String module, String key) {
        HolderItem real = null;

        return real;
    }
}
