/*
 * Declares queries about the process: its name, debuggable state, whitelist membership and whether
 * it is the main process.
 */
package app.process2;

import androidx.annotation.NonNull;

public interface ProcessChecker {
    boolean isProcessNamed(@NonNull String processName);

    boolean isDebuggable();

    boolean isWhitelisted(@NonNull String content);

    boolean isMainProcess();
}
