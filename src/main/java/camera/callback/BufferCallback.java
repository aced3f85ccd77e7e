package camera.callback;

import java.nio.ByteBuffer;

public interface BufferCallback {

    void onError();

    /**
     * Each buffer arrives tagged with pixel format, dimensions and rotation.
     */
    void onBuffer(ByteBuffer buffer, int format, int width, int height, int rotateDegrees);
}
