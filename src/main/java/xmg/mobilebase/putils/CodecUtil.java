package xmg.mobilebase.putils;

import android.util.Base64;

public class CodecUtil {

    /**
     * Bytes of a Base64 text (the metadata the app writes into a saved picture); throws
     * IllegalArgumentException on text that is not Base64.
     */
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
