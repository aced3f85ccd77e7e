/*
 * Frame over a byte array; getData wraps that array as a native-order ByteBuffer.
 */
package frame;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteArrayFrame extends BaseFrame<byte[]> {
    public ByteArrayFrame() {
    }

    public ByteArrayFrame(@NonNull byte[] value, @NonNull int[] shape, int type) {
        super(value, shape, type);
    }

    @Nullable
    @Override
    public ByteBuffer getData() {
        if (null == value) {
            return null;
        }
        // wrap shares the array rather than copying it, so writes through the buffer change the
        // frame's value; each call returns a new buffer.
        ByteBuffer byteBuffer = ByteBuffer.wrap(value);
        byteBuffer.order(ByteOrder.nativeOrder());
        return byteBuffer;
    }
}
