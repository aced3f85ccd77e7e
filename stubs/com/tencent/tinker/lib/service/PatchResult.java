package com.tencent.tinker.lib.service;

import java.io.Serializable;

/**
 * Stand-in for Tinker's PatchResult (Tinker hot patching is not served): outcome of a patch
 * installation.
 */
public class PatchResult implements Serializable {
    public boolean isSuccess;
    public String rawPatchFilePath;
    public long costTime;
    public Throwable e;

    @Override
    public String toString() {
        return "PatchResult{isSuccess=" + isSuccess + ", rawPatchFilePath=" + rawPatchFilePath
                + ", costTime=" + costTime + ", e=" + e + "}";
    }
}
