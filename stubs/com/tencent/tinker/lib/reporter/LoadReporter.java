package com.tencent.tinker.lib.reporter;

import java.io.File;

/**
 * Stand-in for Tinker's LoadReporter (Tinker hot patching is not served): callbacks of patch
 * loading.
 */
public interface LoadReporter {
    void onLoadResult(File patchDirectory, int loadCode, long cost);

    void onLoadPackageCheckFail(File patchFile, int errorCode);

    void onLoadFileMd5Mismatch(File file, int fileType);

    void onLoadFileNotFound(File file, int fileType, boolean isDirectory);

    void onLoadPatchVersionChanged(String oldVersion, String newVersion, File patchDirectoryFile, String currentPatchName);

    void onLoadInterpret(int type, Throwable e);

    void onLoadException(Throwable e, int errorCode, String attach);

    void onLoadPatchInfoCorrupted(String oldVersion, String newVersion, File patchInfoFile);

    void onLoadPatchListenerReceiveFail(File patchFile, int errorCode);

    void onCheckElfFail();
}
