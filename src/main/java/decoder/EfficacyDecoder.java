package decoder;

import com.melvetor.bg.ocr.AlgorithmResult;
import com.melvetor.bg.ocr.TmsOcr;

import app.yuv.MultiResultOcrAlgorithm;

public class EfficacyDecoder implements MultiResultOcrAlgorithm {
    @Override
    public AlgorithmResult[] recognizeMulti(byte[] bytes, int width, int height, int[] previewCropRect, boolean isAutoWb) {
        // Returns null rather than calling the engine before TmsOcr reports ready.
        if (isAvailable()) {
            return TmsOcr.getInstance().recognizeBarcode(bytes, width, height, previewCropRect, isAutoWb);
        }
        return null;
    }

    @Override
    public boolean isLoaded() {
        // Reports loaded even when the engine isn't ready; recognizeMulti checks readiness itself.
        return true;
    }

    @Override
    public String getName() {
        return "efficacy";
    }

    public boolean isAvailable() {
        return TmsOcr.getInstance().isReady();
    }

}
