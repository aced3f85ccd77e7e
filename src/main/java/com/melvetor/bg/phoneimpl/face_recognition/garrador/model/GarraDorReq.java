/*
 * Serializable request bean that carries eight settings, among them a business type, scene, trace
 * id, signature string and a list of GarraDorAction entries, filled through setters after the
 * no-arg constructor. No setter checks its input, so nulls, zeros or negative counts pass through
 * unchanged to whatever reads the request.
 */
package com.melvetor.bg.phoneimpl.face_recognition.garrador.model;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.List;

@Keep
public class GarraDorReq implements Serializable {
    private String bizType;
    private int scene;
    private String traceId;
    private int fpsIgnore;
    private int picCount;
    private String signStr;
    /**
     * Stored by reference, so later changes to the caller's list show through this request.
     */
    private List<GarraDorAction> actions;
    private long detectLongTime;

    public GarraDorReq() {

    }

    public List<GarraDorAction> getActions() {
        return actions;
    }

    public String getBizType() {
        return bizType;
    }

    public long getDetectLongTime() {
        return detectLongTime;
    }

    public int getFpsIgnore() {
        return fpsIgnore;
    }

    public int getPicCount() {
        return picCount;
    }

    public int getScene() {
        return scene;
    }

    public String getSignStr() {
        return signStr;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setActions(List<GarraDorAction> actions) {
        this.actions = actions;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public void setDetectLongTime(long detectLongTime) {
        this.detectLongTime = detectLongTime;
    }

    public void setFpsIgnore(int fpsIgnore) {
        this.fpsIgnore = fpsIgnore;
    }

    public void setPicCount(int picCount) {
        this.picCount = picCount;
    }

    public void setScene(int scene) {
        this.scene = scene;
    }

    public void setSignStr(String signStr) {
        this.signStr = signStr;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

}
