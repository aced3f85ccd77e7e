/*
 * Wraps a SurfaceTexture bound to a GL texture id and exposes a Surface for a producer to draw
 * into. Frame-available callbacks run on a pooled handler thread; they set a flag under frameLock
 * and wake any waiter. awaitFrame blocks the consumer on that lock, clears the flag and latches
 * the image into the texture with updateTexImage. Callers construct it, hand getSurface to the
 * producer, call awaitFrame once per frame, and call release when done. The Surface and the
 * SurfaceTexture it wraps share one lifetime.
 */
package surface;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import androidx.annotation.Nullable;

import app.exp.ExpConfigManager;
import log.Logger;

import xmg.mobilebase.threadpool.HandlerBuilder;
import xmg.mobilebase.threadpool.SubThreadBiz;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class ValritraOutputSurface {

    private final int textureId;

    private final Object frameLock = new Object();

    @Nullable
    private HandlerThread handlerThread;
    private Handler handler;

    private Surface surface;
    private SurfaceTexture surfaceTexture;
    /**
     * Guarded by frameLock; set by the listener and cleared by awaitFrame.
     */
    private boolean frameAvailable = false;
    private int timeoutMillis = 500;
    /**
     * timeoutSum is never reset, while timeoutCount restarts after each ignored timeout.
     */
    private int timeoutSum = 0;
    private int timeoutCount = 0;
    /**
     * Counts frames that arrive before the previous one was consumed; never reset.
     */
    private int frameDropCount = 0;

    private final boolean flowControlEnabled;

    public ValritraOutputSurface(int textureId) {
        flowControlEnabled = ExpConfigManager.getExpProvider().isFlowControl("ab_surface_thread_proprity_0610", false);

        this.textureId = textureId;
        surfaceTexture = new SurfaceTexture(textureId);
        // The listener is a field initializer, so it already exists when it is registered below;
        // its callbacks are delivered on this thread's looper.
        handlerThread = ThreadPool.getInstance().getHandlerThread(SubThreadBiz.SageraEdit);
        handler = HandlerBuilder.ofLooper(ThreadBiz.Sagera, handlerThread.getLooper()).createWithName("ValritraOutputSurface" + hashCode());
        // The thread priority is raised only when the experiment flag is on.
        if (flowControlEnabled) {
            handlerThread.setPriority(Thread.MAX_PRIORITY);
        }
        surfaceTexture.setOnFrameAvailableListener(frameListener, handler);
        surface = new Surface(surfaceTexture);
    }

    SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture st) {
                synchronized (frameLock) {
                    if (frameAvailable) {
                        // The sixth overlapping frame throws on the handler thread.
                        frameDropCount++;
                        if (frameDropCount > 5) {
                            throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
                        }
                    }
                    frameAvailable = true;
                    frameLock.notifyAll();
                }
            }
        };

    public void awaitFrame() {
        synchronized (frameLock) {
            while (!frameAvailable) {
                    try {
                        // Waits at most once per call; the break below leaves the loop whether a
                        // frame arrived or the wait timed out.
                        frameLock.wait(timeoutMillis);
                        if (!frameAvailable) {
                            timeoutCount += 1;
                            timeoutSum += 1;
                            Logger.i("ValritraOutputSurface", "time out once="+timeoutCount + " timeoutsum=" + timeoutSum);
                            // After more than 70 timeouts in this object's lifetime, an Error is
                            // thrown instead of an exception.
                            if (timeoutSum > 70) {
                                Logger.i("ValritraOutputSurface", "Max Time out error");
                                throw new Error("Decoder not in right state");
                            }
                            // The first five timeouts in a row throw. The sixth is logged and
                            // ignored, then the count restarts, and updateTexImage runs without a
                            // new frame.
                            if (timeoutCount <= 5) {
                                throw new RuntimeException("Surface frame wait timed out");
                            }
                            Logger.i("ValritraOutputSurface", "Time out ignore");
                            timeoutCount = 0;
                        }
                        break;
                    } catch (InterruptedException ie) {
                        throw new RuntimeException(ie);
                    }
            }
            frameAvailable = false;
        }

        // Called outside the lock. It requires the GL context owning the texture to be current on
        // the calling thread.
        surfaceTexture.updateTexImage();
    }

    public void release() {
        Logger.i("ValritraOutputSurface", "release outsurface");
        if(handlerThread != null) {
           handlerThread.quit();
        }
        if(handler != null) {
            // Drops pending frame callbacks so that none reach the SurfaceTexture after it is
            // released.
            handler.removeCallbacksAndMessages(null);
        }
        if(surface != null) {
            surface.release();
            // Nulled so that getSurface returns null after release and a second release skips it.
            surface = null;
        }

        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        surfaceTexture = null;
    }


    public Surface getSurface() {
        return surface;
    }

    public int getTextureId() {
        return textureId;
    }

    public void setTimeout(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }
}
