/*
 * Checks whether a file path lies under the app's files or cache directory, but only when both the
 * constructor flag and the "ab_enable_file_path_monitor" switch (default true) are on. An invalid
 * path is reported as a RuntimeException that is thrown while media is playing and otherwise sent
 * to the throwable reporter.
 */
package app.file.monitor;

import android.content.Context;

import java.io.File;

import log.Logger;

import xmg.mobilebase.media_core_api.FlowControlShell;
import xmg.mobilebase.media_core_api.MediaShell;
import xmg.mobilebase.media_core_api.PbReportShell;

/**
 * 文件路径监控器
 */
public class FilePathMonitor {
    private String businessId;
    private final boolean enabled;
    private final boolean monitorEnabled;
    private Context context;

    public FilePathMonitor(Context context, boolean enable) {
        // Read once at construction, so later changes to the switch do not affect an existing
        // monitor.
        this.enabled = FlowControlShell.getInstance().isFlowControl("ab_enable_file_path_monitor", true);
        this.monitorEnabled = enable && enabled;
        Logger.d("FilePathMonitor", "enableFilePathMonitor = " + enable);
        this.context = context;
    }


    /**
     * While media is playing the exception propagates out of isPathValid, so callers get no false
     * result; otherwise it is reported and isPathValid returns false.
     */
    private void reportError(RuntimeException e) {
        Logger.d("FilePathMonitor", e.getMessage());
        if (MediaShell.getInstance().isPlaying()) {
            throw e;
        } else {
            PbReportShell.getInstance().reportThrowable(e);
        }
    }

    /**
     * 检验文件路径是否是沙盒目录、是否非法
     *
     * @param filePath file path
     * @return true if the path lies in the files or cache directory, or monitoring is off
     */
    public boolean isPathValid(String filePath) {
        // With no context or with monitoring off, every path is accepted without any check.
        if (context == null || !monitorEnabled) {
            return true;
        }
        // Uses a plain string-prefix test against each directory's absolute path, so filePath must
        // be absolute to match.
        File filesDir = context.getFilesDir();
        if (filesDir != null && filePath.startsWith(filesDir.getAbsolutePath())) {
            //文件在沙盒目录
            return true;
        }
        File cacheDir = context.getCacheDir();
        if (cacheDir != null && filePath.startsWith(cacheDir.getAbsolutePath())) {
            //文件在沙盒目录
            return true;
        }
        reportError(new RuntimeException("filePathInvalid businessId:" + businessId));
        return false;
    }

}
