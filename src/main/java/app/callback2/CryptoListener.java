/*
 * Two callbacks, each reporting a time in milliseconds for one step.
 */
package app.callback2;

public interface CryptoListener {
    void onDecompress(long timeMs);
    void onDecrypt(long timeMs);
}
