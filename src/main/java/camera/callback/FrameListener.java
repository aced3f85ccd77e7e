/*
 * Listener that receives Frame objects one call at a time.
 */
package camera.callback;

import camera.frame.Frame;

public interface FrameListener {
    void onFrame(Frame frame);
}
