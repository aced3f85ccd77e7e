// Stand-in for the ZBar binding (com.yanzhenjie.zbar:zbar, whose decoding is an Android native library that cannot load here):
// ImageScanner. The decoding is handed on to zxing (served): every code zxing finds in the grey image becomes a
// Symbol with ZBar's type code for its format.
package com.yanzhenjie.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.EnumMap;
import java.util.Map;

public class ImageScanner {
    private long results = 0;
    private int resultCount = 0;

    /** The number of codes found, 0 for none. */
    public int scanImage(Image image) {
        // Each scan drops the previous scan's symbols, so a SymbolSet obtained earlier then reads
        // NONE and null; ZBar's binding keeps a returned set alive by reference count.
        Symbol.release(results);
        results = 0;
        resultCount = 0;
        if (!"Y800".equals(image.getFormat()) && !"GREY".equals(image.getFormat())) {
            throw new UnsupportedOperationException("unsupported image format " + image.getFormat());
        }
        byte[] data = image.getData();
        if (data == null || data.length < image.getWidth() * image.getHeight()) {
            return 0;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, image.getWidth(), image.getHeight(),
                0, 0, image.getWidth(), image.getHeight(), false);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result[] found;
        try {
            // zxing's multi-code reader does the decoding in place of ZBar's decoders, so which
            // codes an image yields, and in what order, can differ from ZBar.
            found = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException e) {
            return 0;
        }
        long previous = 0;
        for (Result result : found) {
            int type = typeOf(result.getBarcodeFormat());
            if (type == Symbol.NONE) {
                continue;
            }
            long handle = Symbol.create(type, result.getText());
            if (previous == 0) {
                results = handle;
            } else {
                Symbol.link(previous, handle);
            }
            previous = handle;
            resultCount++;
        }
        return resultCount;
    }

    public SymbolSet getResults() {
        return new SymbolSet(results, resultCount);
    }

    private static int typeOf(BarcodeFormat format) {
        switch (format) {
            case EAN_8:
                return Symbol.EAN8;
            case UPC_E:
                return Symbol.UPCE;
            case UPC_A:
                return Symbol.UPCA;
            case EAN_13:
                return Symbol.EAN13;
            case ITF:
                return Symbol.I25;
            case RSS_14:
                return Symbol.DATABAR;
            case RSS_EXPANDED:
                return Symbol.DATABAR_EXP;
            case CODABAR:
                return Symbol.CODABAR;
            case CODE_39:
                return Symbol.CODE39;
            case PDF_417:
                return Symbol.PDF417;
            case QR_CODE:
                return Symbol.QRCODE;
            case CODE_93:
                return Symbol.CODE93;
            case CODE_128:
                return Symbol.CODE128;
            default:
                return Symbol.NONE;
        }
    }
}
