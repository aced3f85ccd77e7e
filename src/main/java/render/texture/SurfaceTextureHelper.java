/*
 * Owns an EGL context and a camera SurfaceTexture tied to one handler thread taken from the shared
 * thread pool. create runs the constructor on that thread, which builds the EGL base and makes a
 * dummy pbuffer surface current so GL calls work there. createSurfaceTexture and
 * destroySurfaceTexture must then run on that same thread. dispose may be called from any thread
 * and queues quit, which sets quitting and calls release to free the texture and EGL base and stop
 * the looper. The volatile quitting flag is what dispose and isAlive read across threads.
 */
package render.texture;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import log.Logger;
import egl.EglBase;
import egl.GlUtil;
import app.codec.SafeParser;

import java.util.concurrent.TimeUnit;

import xmg.mobilebase.media_core.util.ThreadUtils;
import xmg.mobilebase.media_core_api.ExpShell;
import xmg.mobilebase.threadpool.HandlerBuilder;
import xmg.mobilebase.threadpool.HandlerWrapper;
import xmg.mobilebase.threadpool.SubThreadBiz;
import xmg.mobilebase.threadpool.ThreadBiz;
import xmg.mobilebase.threadpool.ThreadPool;

public class SurfaceTextureHelper {

    /**
     * Wraps the looper of the thread all GL work here runs on, and the thread checks compare
     * against it.
     */
    private final HandlerWrapper handler;
    private final EglBase eglBase;
    private SurfaceTexture surfaceTexture;
    private int textureId;
    /**
     * Written by quit on the handler thread and read from any thread by dispose and isAlive, hence
     * volatile; release throws unless it is already set.
     */
    private volatile boolean quitting;
    /**
     * Longest time dispose waits for quit, read from config with 1500 as the default both for the
     * lookup and for the int parse.
     */
    private int timeoutMillis = SafeParser.parseIntOrDefault(ExpShell.getInstance().getConfig("camera.surface_texture_lock_time_out_mills", String.valueOf(1500)), 1500);

    private void checkIsOnValidThread() {
        if (Thread.currentThread() != this.handler.getLooper().getThread()) {
            throw new IllegalStateException("Wrong thread");
        }
    }

    /**
     * Runs createOnThread at the front of the camera thread's queue and returns its result, so the
     * caller gets the helper, or null if construction threw; threadName only appears in the
     * failure log.
     */
    public static SurfaceTextureHelper create(final String threadName, final EglBase.EglBaseConfig eglConfig) {
        HandlerThread thread = ThreadPool.getInstance().getHandlerThread(SubThreadBiz.CameraContext);
        final HandlerWrapper handler = HandlerBuilder.ofLooper(ThreadBiz.QUAVEFEN, thread.getLooper()).create();
        return ThreadUtils.invokeAtFrontUninterruptibly(handler, () -> createOnThread(eglConfig, handler, threadName));
    }

    private static SurfaceTextureHelper createOnThread(EglBase.EglBaseConfig eglConfig, HandlerWrapper handler, String threadName) {
        try {
            return new SurfaceTextureHelper(eglConfig, handler);
        } catch (RuntimeException e) {
            Logger.e("SurfaceTextureHelper", threadName + " create failure", e);
            return null;
        }
    }

    private SurfaceTextureHelper(EglBase.EglBaseConfig eglConfig, HandlerWrapper handler) {
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("SurfaceTextureHelper must be created on the handler thread");
        } else {
            this.handler = handler;
            this.eglBase = EglBase.create(eglConfig, EglBase.CONFIG_PLAIN, true);

            // If the pbuffer or makeCurrent fails, the EGL base is released and the looper quit,
            // yet the constructor still returns normally.
            try {
                this.eglBase.createDummyPbufferSurface();
                this.eglBase.makeCurrent();
            } catch (RuntimeException e) {
                this.eglBase.release();
                handler.getLooper().quit();
                Logger.printErrorStackTrace("SurfaceTextureHelper", e);
            }

        }
    }

    /**
     * quitting must be set first, because release rejects any call made while it is false.
     */
    private void quit() {
        this.quitting = true;
        this.release();
    }

    private void release() {
        Logger.i("SurfaceTextureHelper", "release");
        if (this.handler.getLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Wrong thread.");
        } else if (!this.quitting) {
            throw new IllegalStateException("Unexpected release.");
        } else {
            // The texture is deleted before the EGL base is released, while its context is still
            // current.
            this.destroySurfaceTexture();
            this.eglBase.release();
            this.handler.getLooper().quit();
        }
    }

    public SurfaceTexture createSurfaceTexture() {
        this.checkIsOnValidThread();
        Logger.i("SurfaceTextureHelper", "createSurfaceTexture");
        // The texture is created once; later calls return the same instance until
        // destroySurfaceTexture clears it.
        if (this.surfaceTexture == null) {
            this.textureId = GlUtil.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            this.surfaceTexture = new SurfaceTexture(this.textureId);
            // Frame callbacks are delivered on the handler thread.
            this.setFrameListener(this.surfaceTexture, texture -> {
                onFrameAvailable(texture);
            }, this.handler.getHandler());
        }

        return this.surfaceTexture;
    }

    public void destroySurfaceTexture() {
        this.checkIsOnValidThread();
        Logger.i("SurfaceTextureHelper", "destroySurfaceTexture");
        if (this.surfaceTexture != null) {
            // Deletes the OES texture generated in createSurfaceTexture, then nulls the field so a
            // later create builds a fresh one.
            GLES20.glDeleteTextures(1, new int[]{this.textureId}, 0);
            this.surfaceTexture.release();
            this.surfaceTexture = null;
        }

    }

    private static void onFrameAvailable(SurfaceTexture texture) {

    }

    @TargetApi(21)
    private void setFrameListener(SurfaceTexture texture, SurfaceTexture.OnFrameAvailableListener listener, Handler handler) {
        texture.setOnFrameAvailableListener(listener, handler);
    }

    public HandlerWrapper getHandler() {
        return this.handler;
    }

    /**
     * Callable from any thread. After quitting has been set it returns at once. Otherwise it
     * queues quit at the front of the handler and waits up to timeoutMillis, so release may still
     * be running when this returns.
     */
    public void dispose() {
        Logger.i("SurfaceTextureHelper", "dispose");
        long start = SystemClock.elapsedRealtime();
        // Once quit has started, dispose only logs and does not queue a second release.
        if (this.quitting) {
            Logger.i("SurfaceTextureHelper", "isQuitting");
        } else {
            // Queued at the front so quit runs before pending work; the wait ends after
            // timeoutMillis even if quit is unfinished, and the logged cost is the time spent
            // waiting.
            ThreadUtils.runAtFrontUninterruptiblyWithTimeout(this.handler, () -> {
                this.quit();
            }, this.timeoutMillis, TimeUnit.MILLISECONDS);
            Logger.i("SurfaceTextureHelper", "dispose() finish, cost:" + (SystemClock.elapsedRealtime() - start));
        }
    }

    /**
     * Both sizes must be positive, so a width of 0 throws. Without a SurfaceTexture the call does
     * nothing, and unlike the other texture methods it does no thread check.
     */
    public void setTextureSize(int textureWidth, int textureHeight) {
        if (textureWidth <= 0) {
            throw new IllegalArgumentException("Texture width must be positive, but was " + textureWidth);
        } else if (textureHeight <= 0) {
            throw new IllegalArgumentException("Texture height must be positive, but was " + textureHeight);
        }
        SurfaceTexture surfaceTexture = this.surfaceTexture;
        if (surfaceTexture != null) {
            surfaceTexture.setDefaultBufferSize(textureWidth, textureHeight);
        }
    }

    public boolean isAlive() {
        // True only while the handler exists, its looper thread is running and quit has not begun.
        return this.handler != null && this.handler.getLooper().getThread().isAlive() && !this.quitting;
    }
}
