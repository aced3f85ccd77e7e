/*
 * Describes one packet as size bytes starting at offset in a buffer, plus its type, flags and
 * timestamp; only the buffer can be replaced after construction.
 */
package camera.frame;

import java.nio.ByteBuffer;

public class FramePacket {
    private ByteBuffer buffer;
    private int offset;
    private int size;
    private int type;
    private int flags;
    private long timestamp;

    public FramePacket(ByteBuffer buffer, int offset, int size, int type, int flags, long timestamp) {
        this.buffer = buffer;
        this.offset = offset;
        this.size = size;
        this.type = type;
        this.flags = flags;
        this.timestamp = timestamp;
    }

    public int getFlags() {
        return this.flags;
    }

    public int getType() {
        return this.type;
    }

    public ByteBuffer getBuffer() {
        return this.buffer;
    }

    public int getOffset() {
        return this.offset;
    }

    public int getSize() {
        return this.size;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Swaps the buffer but keeps offset and size, so they must still fit the new buffer.
     */
    public void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }
}
