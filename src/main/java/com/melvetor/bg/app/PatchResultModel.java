/*
 * Serializable holder for the result of applying a patch, filled through setters after the
 * no-argument constructor. @Keep stops code shrinking from removing or renaming the class, which
 * keeps its serialized form stable. The cost unit is not defined here, and success stays false
 * until setSuccess is called.
 */
package com.melvetor.bg.app;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class PatchResultModel implements Serializable {
    private long cost;//耗时
    private boolean success;//是否成功
    private String patchHash;//补丁包hash
    private String processName;//运行进程名

    public PatchResultModel() {
    }

    public long getCost() {
        return cost;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getPatchHash() {
        return patchHash;
    }

    public String getProcessName() {
        return processName;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }

    public void setPatchHash(String patchHash) {
        this.patchHash = patchHash;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
