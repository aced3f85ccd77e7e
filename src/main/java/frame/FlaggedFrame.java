package frame;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

public class FlaggedFrame extends BaseFrame<ByteBuffer> {
    protected int format;
    protected boolean premultiplied;
    protected boolean mutable;

    public FlaggedFrame(@Nullable byte[] value, @NonNull int[] shape, int type, int format, boolean premultiplied, boolean mutable) {
        // The buffer shares the array's storage, and, unlike ByteArrayFrame, its byte order stays
        // the big-endian default from wrap. Without an array there is no buffer.
        super(null == value ? null : ByteBuffer.wrap(value), shape, type);
        this.format = format;
        this.premultiplied = premultiplied;
        this.mutable = mutable;
    }

    public int getFormat() {
        return format;
    }

    public boolean isPremultiplied() {
        return premultiplied;
    }

    public boolean isMutable() {
        return mutable;
    }

    @Nullable
    @Override
    public ByteBuffer getData() {
        // Returns the same buffer on every call, so position and limit changes are seen by every
        // caller.
        return value;
    }
}
