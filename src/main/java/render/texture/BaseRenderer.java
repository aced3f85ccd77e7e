/*
 * Base for frame renderers: it keeps the EGL context and config handed to init, a running flag and
 * a target frame rate, and leaves the per-frame work to drawFrame in subclasses.
 */
package render.texture;

import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;

import camera.frame.VideoFrame;

public abstract class BaseRenderer {

    private static final float[] FULL_QUAD_VERTICES = new float[]{
            -1, -1, // Bottom left.
            1, -1, // Bottom right.
            -1, 1, // Top left.
            1, 1}; // Top right.

    protected EGLContext eglContext;
    protected EGLConfig eglConfig;
    protected boolean running;
    protected int frameRate = 30;
    private final Queue<Runnable> pendingTasks = new LinkedList<>();

    public BaseRenderer() {
    }

    public void release() {
        // Clears the running flag first, then empties the task queue while holding the queue's own
        // lock.
        running = false;
        synchronized(this.pendingTasks) {
            this.pendingTasks.clear();
        }
    }

    public void init(EGLContext eglContext, EGLConfig eglConfig, int frameRate) {
        this.eglContext = eglContext;
        this.eglConfig = eglConfig;
        // A zero or negative rate is ignored, so the previous value is kept (30 unless it was set
        // before).
        if (frameRate > 0) {
            this.frameRate = frameRate;
        }
    }

    public void onDestroy() {

    }

    public abstract int drawFrame(VideoFrame videoFrame);
}
