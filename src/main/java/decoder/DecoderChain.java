package decoder;

import android.text.TextUtils;

import com.melvetor.bg.ocr.AlgorithmResult;
import com.melvetor.bg.ocr.OcrLog;

import app.yuv.MultiResultOcrAlgorithm;
import app.yuv.SingleResultOcrAlgorithm;

import java.util.ArrayList;
import java.util.List;

public class DecoderChain implements MultiResultOcrAlgorithm {
    private List<SingleResultOcrAlgorithm> decoders = new ArrayList<>();

    @Override
    public AlgorithmResult[] recognizeMulti(byte[] bytes, int width, int height, int[] previewCropRect, boolean isAutoWb) {
        // Holds at most one result, and it is filled only when a decoder yields non-empty text.
        AlgorithmResult[] results = new AlgorithmResult[1];
        byte[] data = new byte[bytes.length];
        for (int y = 0; y < height; y ++) {
            for (int x = 0; x < width; x ++) {
                // Rotates 90° clockwise: pixel (x, y) lands at row x, column height-1-y. With
                // width 4 and height 2, (0,0) goes to index 1. Only width*height bytes are copied,
                // and any remaining bytes stay zero.
                data[x * height + height - y - 1] = bytes[x + y * width]; // 顺时针旋转90度
            }
        }
        for (SingleResultOcrAlgorithm decoder : decoders) {
            if (decoder == null) {
                continue;
            }
            AlgorithmResult result = decoder.recognize(data, height, width); // 注意宽高互换
            if (result != null && !TextUtils.isEmpty(result.getText())) {
                results[0] = result;
                OcrLog.error("decodeflow " + decoder.getName() + " parse:" + result.getText());
                return results;
            }
        }
        // Returns null, not an empty array, when no decoder succeeds or the list is empty.
        return null;
    }

    public void setDecoders(List<SingleResultOcrAlgorithm> decoders) {
        // Null keeps the current list; otherwise the list is replaced by a copy of the given one.
        if (decoders != null) {
            this.decoders.clear();
            this.decoders.addAll(decoders);
        }
    }

    public void clearDecoders() {
        this.decoders.clear();
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public String getName() {
        return "default";
    }
}
