package app.yuv;

/**
 * Outcome of decoding one frame: the code's text and format, the OCR text when the algorithm read
 * any, and the algorithm that produced it. text is null or empty when nothing was decoded.
 */
public class DecodeResult {
    public String text;
    public String barcodeFormat;
    public String ocrText;
    public String algorithmName;

    public DecodeResult() {
    }

    public DecodeResult(String text, String barcodeFormat, String ocrText) {
        this.text = text;
        this.barcodeFormat = barcodeFormat;
        this.ocrText = ocrText;
    }
}
