/*
 * Copies the first 20 bytes of an array into a space-separated decimal string buffer, only when
 * the array holds more than 20 bytes.
 */
package xmg.mobilebase.media_core.util;

public class ByteDumper {


    public static void dumpBytes(byte[] bytes, String key) {
        int size = 20;
        if (bytes != null && bytes.length > size) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < size; i++) {
                buffer.append(bytes[i]);
                buffer.append(" ");
            }
        }
    }

}
