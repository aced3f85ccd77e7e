/*
 * Frame holding any object, with type 0. getData always returns null, so consumers read the object
 * through getValue.
 */
package frame;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

public class ObjectFrame extends BaseFrame<Object> {
    public ObjectFrame() {
    }

    public ObjectFrame(@NonNull Object value) {
        this(value, null);
    }

    public ObjectFrame(@NonNull Object value, @Nullable int[] shape) {
        // Leaving out the shape gives {1, 1, 1, 1}.
        super(value, null == shape ? new int[]{1, 1, 1, 1} : shape, 0);
    }

    @Nullable
    @Override
    public ByteBuffer getData() {
        return null;
    }
}
