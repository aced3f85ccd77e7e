package decoder;

import com.melvetor.bg.ocr.AlgorithmResult;

import app.yuv.MultiResultOcrAlgorithm;

/**
 * @ 空实现解码策略
 */
public class EmptyDecoder implements MultiResultOcrAlgorithm {
    /**
     * Public and mutable, so getName returns whatever value was last assigned.
     */
    public String name = "empty";

    @Override
    public AlgorithmResult[] recognizeMulti(byte[] bytes, int width, int height, int[] previewCropRect, boolean isAutoWb) {
        // Always returns null, meaning no result.
        return null;
    }

    @Override
    public boolean isLoaded() {
        return true;
    }

    @Override
    public String getName() {
        return name;
    }
}
