package com.github.sisong;

/**
 * Stand-in for the ApkDiffPatch JNI binding (com.github.sisong.ApkPatch; its native library
 * "apkpatch" is not served). The method stays native, as in the library: with no native library
 * loaded its callers (app.talrenia.TalreNia) never reach it, and a call would fail with
 * UnsatisfiedLinkError as it does on a device without the library.
 */
public class ApkPatch {

    /**
     * Patches oldApkPath with the diff at patchFilePath into outNewApkPath; 0 on success, else an
     * error code.
     */
    public static native int patch(String oldApkPath, String patchFilePath, String outNewApkPath,
                                   long maxUncompressMemory, String tempUncompressFilePath, int threadNum);
}
