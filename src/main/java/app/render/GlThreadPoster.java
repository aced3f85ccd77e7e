/*
 * Queues runnables onto a GLSurfaceView's GL thread through queueEvent; with a null view nothing
 * is queued.
 */
package app.render;

import android.opengl.GLSurfaceView;

import androidx.annotation.NonNull;

public class GlThreadPoster {
    private GLSurfaceView surfaceView;

    public GlThreadPoster(@NonNull GLSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public void postToGlThread(Runnable runnable) {
        if (surfaceView != null) {
            surfaceView.queueEvent(runnable);
        }
    }
}
