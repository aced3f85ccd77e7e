/*
 * Reports a save's result: the written path or an error.
 */
package frame.capture;

public interface PictureCallback {
    public void onSaved(String path);
    public void onError();
}
