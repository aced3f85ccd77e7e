/*
 * Carries one barcode scan through backends and listeners, adding to BarcodeBean the decoded text,
 * format, image path, trace id and a ReportInfo of timestamps. Both constructors set the start and
 * result times and ask ScanUploadManager for a trace id when the object is built, so every
 * instance calls that singleton. PdaScanManager builds one with -1 times when a scan message is
 * not already a ScanResult, and it stamps sendListenerTime before dispatch.
 */
package com.melvetor.bg.pdascan;

import com.brivavio.barcode.bean.BarcodeBean;

import java.io.Serializable;

import app.scan3.ScanUploadManager;

public class ScanResult extends BarcodeBean implements Serializable {
    // app 属性
    public String formatType = ""; // 条码的类型

    /**
     * Never null after construction, since both constructors create it first.
     */
    public ReportInfo reportInfo;
    public String code = ""; // 条码内容
    public boolean isDecodeSelf; //是否解码
    public long getScanResultTime;
    public String traceId = "";
    /**
     * Left empty, the result goes to onScanWithoutImage; when set, it goes to onScanWithImage.
     */
    public String decodeImgPath = "";

    public static class ReportInfo implements Serializable {
        private static final long serialVersionUID = -887005772218025548L;
        public long startScanTime;
        public long startDecodeTime;
        public long getResultTime;
        public long sendListenerTime;
        public long sendFlutterTime;

        @Override
        public String toString() {
            return "ReportInfo{" +
                    "startScanTime=" + startScanTime +
                    ", startDecodeTime=" + startDecodeTime +
                    ", getResultTime=" + getResultTime +
                    ", sendListenerTime=" + sendListenerTime +
                    ", sendFlutterTime=" + sendFlutterTime +
                    '}';
        }
    }

    public ScanResult(long startScanTime, long getResultTime, boolean isDecodeSelf) {
        reportInfo = new ReportInfo();
        reportInfo.startScanTime = startScanTime;
        reportInfo.getResultTime = getResultTime;
        this.isDecodeSelf = isDecodeSelf;
        this.traceId = ScanUploadManager.getInstance().buildFileKeyNow(isDecodeSelf);
    }

    /**
     * Adds startDecodeTime, which the three-argument constructor leaves at 0.
     */
    public ScanResult(long startScanTime, long startDecodeTime, long getResultTime, boolean isDecodeSelf) {
        this(startScanTime, getResultTime, isDecodeSelf);
        reportInfo.startDecodeTime = startDecodeTime;
    }

    @Override
    public String toString() {
        // traceId and decodeImgPath are not part of this text.
        return "ScanResult{" +
                "formatType='" + formatType + '\'' +
                ", reportInfo=" + reportInfo +
                ", code='" + code + '\'' +
                ", isDecodeSelf=" + isDecodeSelf +
                ", success=" + success +
                ", errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                ", result=" + getResultString(result) +
                ", getScanResultTime=" + getScanResultTime +
                '}';
    }

    /**
     * Returns null when there are no details, and toString prints that as "null".
     */
    public String getResultString(BarcodeBean.BarcodeDetailsBean results) {
        if (results != null) {
            return "code=" + results.code + ",imageUrl=" + results.imageUrl;
        }
        return null;
    }
}
