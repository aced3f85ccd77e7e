package quality;

import android.util.Size;

/**
 * Photo size (portrait, 3:4) for each image quality level Flutter asks for: 1 normal, 2 high,
 * 3 highest; any other level is the low size.
 */
public class QualitySizeProvider {

    public static Size getSize(int quality) {
        switch (quality) {
            case 1:
                return new Size(1080, 1440);
            case 2:
                return new Size(1440, 1920);
            case 3:
                return new Size(2448, 3264);
            default:
                return new Size(720, 960);
        }
    }
}
