package upgrade;

import android.util.Log;

import com.tencent.tinker.lib.reporter.LoadReporter;

import java.io.File;

/**
 * Tinker load reporter that forwards only the final load result. Every other load callback does
 * nothing.
 */
public class LoadResultReporter implements LoadReporter
{
    private final UpgradeListener listener;

    public LoadResultReporter(UpgradeListener listener) {
        this.listener = listener;
    }

    /**
     * The file is dropped; only the result code and cost reach the listener.
     */
    @Override
    public void onLoadResult(File file, int code, long cost) {
        Log.i("AppUpgradeApiImpl", "onLoadResult");
        // With no listener the result is only logged.
        if (this.listener == null) return;
        this.listener.onLoadResult(code, cost);
    }

    @Override
    public void onLoadPackageCheckFail(File file, int code) {
    }

    @Override
    public void onLoadFileMd5Mismatch(File file, int code) {
    }

    @Override
    public void onLoadFileNotFound(File file, int code, boolean extractFlag) {
    }

    @Override
    public void onLoadPatchVersionChanged(String oldVersion, String newVersion, File patchDirectory, String name) {
    }

    @Override
    public void onLoadInterpret(int type, Throwable e) {
    }

    @Override
    public void onLoadException(Throwable e, int errorCode, String attch) {
    }

    @Override
    public void onLoadPatchInfoCorrupted(String oldVersion, String newVersion, File patchInfoFile) {
    }

    @Override
    public void onLoadPatchListenerReceiveFail(File patchFile, int errorCode) {
    }

    @Override
    public void onCheckElfFail() {
    }
}
