/*
 * Receives a request code, response code, response message and message string, returning a
 * boolean.
 */
package app.netmonitor;

public interface StringMessageCallback {
    boolean onString(int requestCode, int responseCode, String responseMsg, String message);

}
