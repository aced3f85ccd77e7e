/*
 * Receives plain text log messages written by the runtime, one per call.
 */
package almighty;

import androidx.annotation.NonNull;

public interface LogSink {
    void log(@NonNull String msg);
}
