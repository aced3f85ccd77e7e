/*
 * Callback signalling start, and errors by camera id.
 */
package camera.callback;

public interface FrameCallback {

    void onError(int cameraId);

    void onStart();

}
