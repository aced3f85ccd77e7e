/*
 * Encodes a boolean as "1" for true and "0" for false.
 */
package app.ipc;

public class BoolStrings {
    public static String toBoolString(boolean b) {
        return b ? "1" : "0";
    }
}
