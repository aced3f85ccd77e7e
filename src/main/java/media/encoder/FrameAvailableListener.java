/*
 * Called once per texture frame; returns whether that frame was drawn for encoding.
 */
package media.encoder;

public interface FrameAvailableListener {
    boolean onFrameAvailable(final int texName, final long timeStampNs);
}
