/*
 * Carries one recognition result returned by the native barcode engine: located points, format,
 * text, source tag, OCR text and debug info. getText hides the text when the source is exactly
 * ocr, unless an adjusted read is requested.
 */
package com.melvetor.bg.ocr;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;

public class AlgorithmResult implements Serializable {
    
    private static final long serialVersionUID = -5218754622312183668L;
    public float[] points; // 定位点位置
    public String barcodeFormat; // 条码类型
    private String text;   // 条码识别结果
    public String source;  // 条码结果来源标识字符串
    public String ocrText; // ocr识别的文本内容
    public String logInfo; // 调试信息

    public AlgorithmResult(String text, String barcodeFormat) {
        this.text = text;
        this.barcodeFormat = barcodeFormat;
    }

    public AlgorithmResult() {
    }

    public String getText() {
        // The plain getter is the unadjusted read, so a result whose source is ocr reads as an
        // empty string.
        return getText(false);
    }

    @Override
    public String toString() {
        return "AlgorithmResult{" +
                "points=" + Arrays.toString(points) +
                ", barcodeFormat='" + barcodeFormat + '\'' +
                ", text='" + text + '\'' +
                ", source='" + source + '\'' +
                ", ocrText='" + ocrText + '\'' +
                ", logInfo='" + logInfo + '\'' +
                '}';
    }

    /**
     * 获取条码识别结果；isAdjust 为 false 且结果来源为 ocr 时返回空字符串。
     *
     * @param isAdjust true 时直接返回识别结果，false 时按来源处理。
     * @return 条码识别结果
     */
    public String getText(boolean isAdjust) {
        if (isAdjust) {
            return text;
        } else if (TextUtils.equals("ocr", source)) {
            return "";
        } else {
            return text;
        }
    }

    public boolean fromOcr() {
        // Uses the same exact ocr match as getText; TextUtils.equals treats a null source as not
        // ocr.
        return TextUtils.equals("ocr", source);
    }

    public void setText(String text) {
        this.text = text;
    }
}
