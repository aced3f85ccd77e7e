package com.melvetor.bg.flutterplugin.native_view.scan;

import java.io.Serializable;

/**
 * Which algorithms decoded a scan and what each read: the main one, and the fallback (sub) with
 * the times of its first decode and first OCR. The OCR texts are a short summary
 * ("t1;t2;...;size:n;").
 */
public class ScanAlgorithmInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mainAlgorithm;
    private String mainText;
    private String mainOcrTexts;
    private String subAlgorithm;
    private String subText;
    private String subOcrTexts;
    private long subFirstDecodeTime;
    private long subFirstOcrTime;

    public void setMainAlgorithm(String mainAlgorithm) {
        this.mainAlgorithm = mainAlgorithm;
    }

    public void setMainText(String mainText) {
        this.mainText = mainText;
    }

    public void setMainOcrTexts(String mainOcrTexts) {
        this.mainOcrTexts = mainOcrTexts;
    }

    public void setSubAlgorithm(String subAlgorithm) {
        this.subAlgorithm = subAlgorithm;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public void setSubOcrTexts(String subOcrTexts) {
        this.subOcrTexts = subOcrTexts;
    }

    public void setSubFirstDecodeTime(long subFirstDecodeTime) {
        this.subFirstDecodeTime = subFirstDecodeTime;
    }

    public void setSubFirstOcrTime(long subFirstOcrTime) {
        this.subFirstOcrTime = subFirstOcrTime;
    }
}
