/*
 * Reports a new width, height and orientation to a listener.
 */
package media.encoder;

public interface SizeChangeListener {
    public void onSizeChanged(int width, int height, int orientation);
}
