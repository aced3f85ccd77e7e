package app.yuv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

/**
 * The NV21 conversions the scanners feed their decoders with: an ARGB picture becomes one Y byte
 * per pixel plus one V,U pair per 2x2 block; a crop keeps the Y rows and V,U rows of its region.
 */
public class YuvConverterTest {

    @Test
    public void argbBecomesNv21WithChromaForEveryBlock() {
        int[] gray = new int[4 * 2];
        Arrays.fill(gray, 0xff808080);
        byte[] nv21 = YuvConverter.argbToNv21(gray, 4, 2);
        assertEquals(12, nv21.length);
        for (int i = 0; i < 8; i++) {
            assertEquals(126, nv21[i] & 0xff);
        }
        // neutral gray has no colour: every V and U, the last block's too, is 128
        for (int i = 8; i < 12; i++) {
            assertEquals("chroma byte " + i, 128, nv21[i] & 0xff);
        }
    }

    @Test
    public void cropKeepsTheRegionsLumaAndChroma() {
        int iw = 8;
        int ih = 8;
        byte[] image = new byte[iw * ih * 3 / 2];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        byte[] crop = YuvConverter.cropNv21(image, iw, ih, 4, 4, 4, 4);
        assertEquals(24, crop.length);
        assertArrayEquals(new byte[]{36, 37, 38, 39}, Arrays.copyOfRange(crop, 0, 4));
        assertArrayEquals(new byte[]{60, 61, 62, 63}, Arrays.copyOfRange(crop, 12, 16));
        // chroma rows 2 and 3 of the image (y 4..7), columns 4..7
        assertArrayEquals(new byte[]{84, 85, 86, 87, 92, 93, 94, 95}, Arrays.copyOfRange(crop, 16, 24));
        assertNull(YuvConverter.cropNv21(image, iw, ih, 6, 0, 4, 4));
    }
}
