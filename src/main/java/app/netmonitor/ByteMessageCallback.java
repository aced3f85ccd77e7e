/*
 * Receives a result as two integer codes, a message and a byte payload, returning a boolean.
 */
package app.netmonitor;

public interface ByteMessageCallback {
    boolean onBytes(int code, int subCode, String msg, byte[] bytes);
}
