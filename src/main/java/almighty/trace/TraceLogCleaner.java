/*
 * Building a cleaner deletes the trace log right away; when no log path can be resolved, nothing
 * is deleted.
 */
package almighty.trace;

import java.io.File;

public class TraceLogCleaner {

    private final File traceFile;

    public TraceLogCleaner() {
        this.traceFile = AlmightyTraceLogs.getTraceLogFile();
        deleteTraceLog();
    }

     //删除文件。
    private void deleteTraceLog() {
        if (traceFile != null) {
            traceFile.delete();
        }
    }

}
