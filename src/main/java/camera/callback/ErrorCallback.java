/*
 * Camera callback receiving a single integer error code.
 */
package camera.callback;

public interface ErrorCallback {
    void onError(int errorCode);
}
