package com.tencent.tinker.lib.reporter;

import android.content.Intent;

import com.tencent.tinker.loader.shareutil.SharePatchInfo;

import java.io.File;
import java.util.List;

/**
 * Stand-in for Tinker's PatchReporter (Tinker hot patching is not served): callbacks of patch
 * installation.
 */
public interface PatchReporter {
    void onPatchResult(File patchFile, boolean success, long cost);

    void onPatchPackageCheckFail(File patchFile, int errorCode);

    void onPatchVersionCheckFail(File patchFile, SharePatchInfo oldPatchInfo, String patchFileVersion);

    void onPatchTypeExtractFail(File patchFile, File extractTo, String filename, int fileType);

    void onPatchInfoCorrupted(File patchFile, String oldVersion, String newVersion);

    void onPatchServiceStart(Intent intent);

    void onPatchDexOptFail(File patchFile, List<File> dexFiles, Throwable t);

    void onPatchException(File patchFile, Throwable e);
}
