/*
 * Frame holding a ByteBuffer, which getData returns itself rather than a copy.
 */
package frame;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferFrame extends BaseFrame<ByteBuffer> {
    public ByteBufferFrame(@NonNull ByteBuffer value, @Nullable int[] shape, int type) {
        // With no shape given, one is built from the limit: a buffer with limit 12 gets {1, 1, 1,
        // 12}.
        super(value, null == shape ? new int[]{1, 1, 1, value.limit()} : shape, type);
        // The caller's own buffer is switched to native order.
        value.order(ByteOrder.nativeOrder());
    }

    @Nullable
    @Override
    public ByteBuffer getData() {
        return getValue();
    }
}
