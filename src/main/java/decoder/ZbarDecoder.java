package decoder;

import barcode.format.BarcodeFormats;

import com.melvetor.bg.mbasic.logger.Log;
import com.melvetor.bg.ocr.AlgorithmResult;
import com.google.zxing.BarcodeFormat;
import com.yanzhenjie.zbar.Image;
import com.yanzhenjie.zbar.ImageScanner;
import com.yanzhenjie.zbar.Symbol;

import app.yuv.SingleResultOcrAlgorithm;

import java.util.ArrayList;
import java.util.List;

public class ZbarDecoder implements SingleResultOcrAlgorithm {
    ImageScanner scanner;
    List<Integer> formats = new ArrayList<>();

    /**
     * Null keeps the empty list, which accepts every symbol type; a given list is kept by
     * reference.
     */
    public ZbarDecoder(List<Integer> formats) {
        if (formats != null) {
            this.formats = formats;
        }
        this.scanner = new ImageScanner();
    }

    private Symbol scan(Image zbarImage) {
        int result = scanner.scanImage(zbarImage);
        Symbol resultSym = null;
        // Zero means no symbol was found.
        if (result != 0) {
            for (Symbol sym : scanner.getResults()) {
                boolean isScan = false;
                if (formats.size() != 0) {
                    if (formats.contains(sym.getType())) {
                        isScan = true;
                    }
                } else {
                    isScan = true;
                }

                // There is no break, so when several symbols match, the last one wins.
                if (isScan) {
                    resultSym = sym;
                }
            }
        }
        return resultSym;
    }

    @Override
    public AlgorithmResult recognize(byte[] data, int width, int height) {
        // Y800 is 8-bit grayscale, so data must hold width*height luminance bytes.
        Image barcode = new Image(width, height, "Y800");
        barcode.setData(data);
        Symbol sym = scan(barcode);
        if (sym != null) {
            String result = sym.getData();
            BarcodeFormat format = BarcodeFormats.toBarcodeFormat(sym.getType());
            Log.debug("com.melvetor.bg.scan.sdk.decoding.DecodeHandler", "zbar，textResult = %s", result);
            // Unknown symbol types give an empty format name instead of null.
            return new AlgorithmResult(result, format == null ? "" : format.name());
        } else {
            return null;
        }

    }

    @Override
    public String getName() {
        return "ZBAR";
    }
}
