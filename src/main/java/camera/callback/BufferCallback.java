/*
 * Camera callbacks for start and raw frame buffers with format and size.
 */
package camera.callback;

import java.nio.ByteBuffer;

public interface BufferCallback {

    void onStart();

    void onBuffer(ByteBuffer byteBuffer, int cameraId, int format, int width, int height);
}
