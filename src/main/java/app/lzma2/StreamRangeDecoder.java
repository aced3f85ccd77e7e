/*
 * Feeds a range decoder from an InputStream. The constructor requires a leading zero byte and
 * loads four bytes into code. range starts at -1, which is all bits set.
 */
package app.lzma2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.tukaani.xz.CorruptedInputException;

public final class StreamRangeDecoder extends RangeDecoder {
    private final DataInputStream input;

    public StreamRangeDecoder(InputStream inStream) throws IOException {
        this.input = new DataInputStream(inStream);
        if (input.readUnsignedByte() != 0)
            throw new CorruptedInputException();
        code = input.readInt();
        range = -1;
    }

    // Shifts in another input byte once the top byte of range is empty.
    @Override
    public void normalize() throws IOException {
        if ((range & 0xFF000000) == 0) {
            code = (code << 8) | input.readUnsignedByte();
            range <<= 8;
        }
    }

    /**
     * The stream counts as finished once code has reached zero.
     */
    public boolean isFinished() {
        return code == 0;
    }
}
