/*
 * Single callback that delivers an integer result code with a message string.
 */
package app.callback2;

public interface ResultCallback {
    void deliverResult(int code, String message);
}
