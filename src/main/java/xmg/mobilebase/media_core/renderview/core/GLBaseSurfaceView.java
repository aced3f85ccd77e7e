/*
 * Bridges SurfaceHolder callbacks to a GlController. The view registers itself as the holder
 * callback. On surface creation it marks the controller's surface as created and binds this view,
 * then notifies the renderer and the surface listener. On destruction it unbinds the view and
 * clears the flag, then notifies both. Holder size changes are forwarded to the renderer, and a
 * process-wide experiment flag decides whether the view's current size is also pushed right after
 * creation.
 */
package xmg.mobilebase.media_core.renderview.core;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;

import hj.DefaultGlController;
import hj.GlController;
import hj.GlRenderer;
import hj.GlSurfaceListener;

import java.lang.ref.WeakReference;

import xmg.mobilebase.media_core_api.ExpShell;

public class GLBaseSurfaceView extends SurfaceView implements SurfaceHolder.Callback2 {

    /**
     * Read once at class initialization from ExpShell config with default "false";
     * Boolean.parseBoolean makes any value other than a case-insensitive "true" mean off.
     */
    public static boolean addWindowSizeChangeEnabled = Boolean.parseBoolean(ExpShell.getInstance().getConfig("ab_enable_add_window_size_change_6220", "false"));

    protected final WeakReference<Object> selfRef = new WeakReference<>(this);
    protected String instanceId = this.hashCode() + "";
    protected GlController glController;


    public GLBaseSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GLBaseSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Both constructors call this, so glController exists before the holder can deliver any
     * callback; OPAQUE tells the compositor the surface has no alpha to blend.
     */
    protected void init() {
        glController = new DefaultGlController();
        getHolder().setFormat(PixelFormat.OPAQUE);
        getHolder().addCallback(this);
    }

    @Override
    protected void finalize() throws Throwable {
        log.Logger.i("GLBaseSurfaceView", "[" + instanceId + "]finalize");
        super.finalize();
    }

    @Override
    protected void onAttachedToWindow() {
        //视图附加到窗口时回调
        log.Logger.i("GLBaseSurfaceView", "[" + instanceId + "]onAttachedToWindow");
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        //视图从窗口卸载时回调
        log.Logger.i("GLBaseSurfaceView", "[" + instanceId + "]onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        log.Logger.i("GLBaseSurfaceView", "[" + instanceId + "]surfaceChanged " + holder + "|" + width + "|" + height);
        // With no renderer set, the new size is not passed on from this callback.
        GlRenderer renderer = glController.getRenderer();
        if (renderer != null) {
            renderer.onSurfaceSizeChanged(width, height);
        }
    }

    @Override
    public void surfaceRedrawNeeded(@NonNull SurfaceHolder holder) {
        // ignored
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        log.Logger.i("GLBaseSurfaceView", "[" + instanceId + "]surfaceCreated " + holder);
        glController.setSurfaceCreated(true);
        glController.setSurfaceView(this, true);

        GlRenderer renderer = glController.getRenderer();
        if (renderer != null) {
            renderer.onSurfaceCreated();
            // When the flag is off, the renderer learns its size only from the surfaceChanged call
            // that the holder makes after creation.
            if (addWindowSizeChangeEnabled) {
                renderer.onSurfaceSizeChanged(getWidth(), getHeight());
            }
            // The listener hears about creation only when a renderer exists, while
            // surfaceDestroyed notifies it whether or not a renderer is set.
            GlSurfaceListener listener = glController.getSurfaceListener();
            if (listener != null) {
                listener.onSurfaceCreated(this);
            }
        }
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        log.Logger.i("GLBaseSurfaceView", "[" + instanceId + "]surfaceDestroyed " + holder);
        glController.setSurfaceView(this, false);
        glController.setSurfaceCreated(false);

        GlRenderer renderer = glController.getRenderer();
        if (renderer != null) {
            renderer.onSurfaceDestroyed();
        }
        GlSurfaceListener listener = glController.getSurfaceListener();
        if (listener != null) {
            listener.onSurfaceDestroyed(this);
        }
    }
}
