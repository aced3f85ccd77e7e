/*
 * Returns a frame's bitmap pixels as a byte buffer.
 */
package frame;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BitmapFrame extends BaseFrame<Bitmap> {
    @Nullable
    @Override
    public ByteBuffer getData() {
        if (null == value) {
            return null;
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(value.getByteCount());
        byteBuffer.order(ByteOrder.nativeOrder());
        value.copyPixelsToBuffer(byteBuffer);
        // copyPixelsToBuffer leaves the position at the end, so rewinding lets readers start from
        // byte 0.
        byteBuffer.rewind();
        return byteBuffer;
    }
}
