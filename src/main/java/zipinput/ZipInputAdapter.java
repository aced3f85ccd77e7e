package zipinput;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The raw bytes of a zip archive, as the entry reader of ziparchive takes them.
 */
public class ZipInputAdapter extends FilterInputStream {

    public ZipInputAdapter(InputStream in) {
        super(in);
    }
}
