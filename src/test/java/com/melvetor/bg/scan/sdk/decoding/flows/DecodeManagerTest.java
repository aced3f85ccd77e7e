package com.melvetor.bg.scan.sdk.decoding.flows;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A PDA scanner's camera frame (NV21) goes through the scan SDK: the device's own algorithm flow
 * (the maker's native OCR, absent here) finds nothing and the local chain (ZXing first) decodes the
 * code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DecodeManagerTest {

    @Test
    public void frameIsDecodedByTheLocalChainWhenTheNativeFlowFindsNothing() throws Exception {
        int size = 240;
        BitMatrix code = new QRCodeWriter().encode("SO-20240601-7", BarcodeFormat.QR_CODE, size, size);
        // NV21: the luma plane, then the chroma plane (grey: 128)
        byte[] nv21 = new byte[size * size * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                nv21[y * size + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        DecodeManager manager = DecodeManager.create(new ArrayList<>(), null);

        AlgorithmDecodeResult result = manager.decodeWithFallback(nv21, size, size, null, true);

        assertEquals("SO-20240601-7", result.text);
        assertEquals("SO-20240601-7", manager.getAlgorithmInfos().sub.text);
    }
}
