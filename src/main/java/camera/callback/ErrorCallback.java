package camera.callback;

public interface ErrorCallback {
    /**
     * Receives only an int state; no camera id is passed.
     */
    void onFocusStateChanged(int focusState);
}
