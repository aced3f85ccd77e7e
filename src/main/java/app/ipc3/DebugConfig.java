package app.ipc3;

/**
 * Lets callers tell a debug build from a release one.
 */
public interface DebugConfig {
    /**
     * @return true if is debug version,false otherwise
     */
    boolean isDebug();
}
