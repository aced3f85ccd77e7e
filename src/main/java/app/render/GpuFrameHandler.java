/*
 * Lets a frame listener stand wherever a named VideoFrame listener is expected; each event reaches
 * onFrame unmodified, on the thread that delivers it.
 */
package app.render;

import androidx.annotation.NonNull;

import app.listener.NamedListener;
import camera.callback.FrameListener;
import camera.frame.VideoFrame;

/**
 * Forwards each frame to the frame listener.
 */
public class GpuFrameHandler extends NamedListener<VideoFrame, VideoFrame> {

    @NonNull
    private final FrameListener process;

    public GpuFrameHandler(FrameListener listener) {
        super();
        process = listener;
    }

    @Override
    public void onEvent(final VideoFrame event) {
        process.onFrame(event);
    }
}
