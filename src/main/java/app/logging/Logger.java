/*
 * Single-method logging contract taking a priority, tag, message and optional format arguments.
 */
package app.logging;

public interface Logger {
    void log(int priority, String tag, String message, Object... args);
}
