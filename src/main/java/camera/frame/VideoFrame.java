/*
 * Describes one video frame by format, width, height, stride and timestamp, plus a payload chosen
 * by the constructor used: a ByteBuffer, a byte array, or a sequence number with key-frame flag
 * and a float matrix. The buffer and matrix constructors also accept a release Runnable, and their
 * shorter forms pass null.
 */
package camera.frame;

import java.nio.ByteBuffer;

public class VideoFrame extends Frame {
    private int format;
    private ByteBuffer buffer;
    private byte[] bytes;
    private int width;
    private int height;
    private int stride;
    protected long timestamp;
    private int sequence;
    private boolean keyFrame;
    private float[] matrix;

    public int getSequence() {
        return this.sequence;
    }

    public void setSequence(int i) {
        this.sequence = i;
    }

    private final Runnable release;

    public VideoFrame(int format, ByteBuffer buffer, int width, int height, int stride, long timestamp) {
        this(format, buffer, width, height, stride, timestamp, null);
    }

    /**
     * sequence is -1 here and in the byte-array constructor, so getSequence returns -1 for those
     * frames until setSequence is called.
     */
    public VideoFrame(int format, ByteBuffer buffer, int width, int height, int stride, long timestamp, Runnable release) {
        this.sequence = -1;
        this.index = 0;
        this.format = format;
        this.buffer = buffer;
        this.width = width;
        this.height = height;
        this.stride = stride;
        this.timestamp = timestamp;
        this.release = release;
    }

    public VideoFrame(int format, int sequence, boolean isFrame, int width, int height, int stride, long timestamp, float[] mMVPMatrix) {
        this(format, sequence, isFrame, width, height, stride, timestamp, mMVPMatrix, null);
    }

    /**
     * The matrix array is stored by reference, and buffer and bytes stay null in this form.
     */
    public VideoFrame(int format, int sequence, boolean isFrame, int width, int height, int stride, long timestamp, float[] mMVPMatrix, Runnable release) {
        this.index = 0;
        this.format = format;
        this.sequence = sequence;
        this.keyFrame = isFrame;
        this.width = width;
        this.height = height;
        this.stride = stride;
        this.timestamp = timestamp;
        this.matrix = mMVPMatrix;
        this.release = release;
    }

    /**
     * index keeps the 0 set in Frame, and release is null.
     */
    public VideoFrame(int format, byte[] bytes, int width, int height, int stride, long timestamp) {
        this.sequence = -1;
        this.format = format;
        this.bytes = bytes;
        this.width = width;
        this.height = height;
        this.stride = stride;
        this.timestamp = timestamp;
        this.release = null;
    }

    public int getFormat() {
        return this.format;
    }

    public int getHeight() {
        return this.height;
    }

    public int getStride() {
        return this.stride;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public ByteBuffer getBuffer() {
        return this.buffer;
    }

    public int getWidth() {
        return this.width;
    }
}
