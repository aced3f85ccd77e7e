/*
 * Renders a ZXing QR matrix into an NV21 camera frame and decodes it three ways. First, a chain
 * whose ZBar decoder takes only type 128 falls through to ZXing. Second, a ZBar decoder that
 * accepts 64 reads the frame directly. Third, a chain with only the type-128 decoder gives null.
 * The same frame is used in all three cases.
 */
package decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melvetor.bg.ocr.AlgorithmResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import app.yuv.SingleResultOcrAlgorithm;

/**
 * The scan decode flow: the chain turns the camera frame upright and asks its decoders in order;
 * ZBar keeps only the symbol types the scan asked for (ZBar codes, 64 = QR), so a QR code with a
 * CODE_128-only ZBar decoder falls through to ZXing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DecoderChainTest {

    private static byte[] qrFrame(String text, int size) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // An NV21 frame is a full Y plane plus an interleaved VU plane of half that size. For a
        // 240 by 240 frame that is 57600 + 28800 = 86400 bytes.
        byte[] nv21 = new byte[size * size * 3 / 2];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Luma is written per pixel: a set bit, meaning a dark module, becomes 0 and a
                // clear bit becomes 255.
                nv21[y * size + x] = matrix.get(x, y) ? 0 : (byte) 255;
            }
        }
        // Every chroma byte is set to 128, the neutral value, so the frame carries brightness
        // only.
        Arrays.fill(nv21, size * size, nv21.length, (byte) 128);
        return nv21;
    }

    @Test
    public void qrFrameDecodedByTheFirstDecoderThatAcceptsIt() throws Exception {
        byte[] frame = qrFrame("P8B-QR-42", 240);

        DecoderChain chain = new DecoderChain();
        chain.setDecoders(Arrays.<SingleResultOcrAlgorithm>asList(
                new ZbarDecoder(Collections.singletonList(128)), new ZxingDecoder(new MultiFormatReader())));
        AlgorithmResult[] results = chain.recognizeMulti(frame, 240, 240, null, false);
        assertEquals("P8B-QR-42", results[0].getText());
        assertEquals("QR_CODE", results[0].barcodeFormat);

        // Accepting type 64, ZBar decodes the same frame itself and reports QR_CODE.
        AlgorithmResult zbar = new ZbarDecoder(Collections.singletonList(64)).recognize(frame, 240, 240);
        assertEquals("P8B-QR-42", zbar.getText());
        assertEquals("QR_CODE", zbar.barcodeFormat);

        chain.setDecoders(Collections.<SingleResultOcrAlgorithm>singletonList(new ZbarDecoder(Collections.singletonList(128))));
        // No decoder in this chain accepts QR, so the chain returns null instead of an empty
        // array.
        assertNull(chain.recognizeMulti(frame, 240, 240, null, false));
    }
}
