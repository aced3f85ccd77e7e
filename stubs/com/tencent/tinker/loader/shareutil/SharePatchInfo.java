package com.tencent.tinker.loader.shareutil;

/**
 * Stand-in for Tinker's SharePatchInfo (Tinker hot patching is not served): the versions of the
 * installed and the new patch.
 */
public class SharePatchInfo {
    public String oldVersion;
    public String newVersion;

    public SharePatchInfo(String oldVersion, String newVersion) {
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
    }
}
