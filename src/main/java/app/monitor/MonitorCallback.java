/*
 * Callback contract with a report method taking a code and a message, and a release method.
 */
package app.monitor;

public interface MonitorCallback {
    void report(int code, String message);

    void release();
}
