package decoder;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.ocr.AlgorithmResult;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import app.yuv.SingleResultOcrAlgorithm;

public class ZxingDecoder implements SingleResultOcrAlgorithm {
    private final MultiFormatReader reader;

    public ZxingDecoder(MultiFormatReader reader) {
        super();
        this.reader = reader;
    }

    @Override
    public AlgorithmResult recognize(byte[] data, int width, int height) {
        // The crop covers the whole frame: left 0, top 0, full width and height.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Result rawResult = null;
        // A null reader skips decoding and always yields null.
        if (reader != null) {
            try {
                // decodeWithState reuses the hints already set on this reader instead of resetting
                // them per call.
                rawResult = reader.decodeWithState(bitmap);
                BarcodeFormat format = rawResult.getBarcodeFormat();
                Log.debug("com.melvetor.bg.scan.sdk.decoding.DecodeHandler", "zxing,textResult =%s", rawResult.getText());
                return new AlgorithmResult(rawResult.getText(), format == null ? "" : format.name());
            } catch (ReaderException re) {
                // continue
            } finally {
                // Runs on both success and failure, so no decoding state carries into the next
                // frame.
                reader.reset();
            }
        }
        Log.debug("com.melvetor.bg.scan.sdk.decoding.DecodeHandler", "zxing,textResult = null");
        return null;
    }

    @Override
    public String getName() {
        return "ZXING";
    }
}
