/*
 * Bridges TextureView surface-texture callbacks to a GlController. When the texture becomes
 * available, the view marks the controller's surface as created and binds itself. It then gives
 * the renderer creation and the initial size, and tells the surface listener. Size changes go to
 * the renderer. On destruction it unbinds the view, clears the flag, and notifies the renderer and
 * listener. The view is its own SurfaceTextureListener and is made non-opaque.
 */
package xmg.mobilebase.media_core.renderview.core;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import hj.DefaultGlController;
import hj.GlController;
import hj.GlRenderer;
import hj.GlSurfaceListener;

import java.lang.ref.WeakReference;

public class GLBaseTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    protected final WeakReference<Object> selfRef = new WeakReference<>(this);
    protected String instanceId = this.hashCode() + "";
    protected GlController glController;

    protected void init() {
        // Calls the superclass setter directly, so a subclass override of
        // setSurfaceTextureListener cannot stop this view from registering itself during
        // construction.
        super.setSurfaceTextureListener(this);
        glController = new DefaultGlController();
        // Non-opaque lets pixels with alpha blend with whatever lies behind the view.
        setOpaque(false);
    }

    public GLBaseTextureView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GLBaseTextureView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void finalize() throws Throwable {
        log.Logger.i("GLBaseTextureView", "[" + instanceId + "]finalize");
        super.finalize();
    }

    @Override
    protected void onAttachedToWindow() {
        //视图附加到窗口时回调
        log.Logger.i("GLBaseTextureView", "[" + instanceId + "]onAttachedToWindow");
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        //视图从窗口卸载时回调
        log.Logger.i("GLBaseTextureView", "[" + instanceId + "]onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        log.Logger.i("GLBaseTextureView", "[" + instanceId + "]onSurfaceTextureAvailable " + surface + "|" + width + "|" + height);
        glController.setSurfaceCreated(true);
        glController.setSurfaceView(this, true);

        GlRenderer renderer = glController.getRenderer();
        if (renderer != null) {
            renderer.onSurfaceCreated();
            // The size is always pushed here, unlike the SurfaceView variant, because the
            // availability callback itself carries the first width and height.
            renderer.onSurfaceSizeChanged(width, height);
            GlSurfaceListener listener = glController.getSurfaceListener();
            if (listener != null) {
                listener.onSurfaceCreated(this);
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        log.Logger.i("GLBaseTextureView", "[" + instanceId + "]onSurfaceTextureSizeChanged " + surface + "|" + width + "|" + height);
        // With no renderer set, the size change is dropped by this callback.
        GlRenderer renderer = glController.getRenderer();
        if (renderer != null) {
            renderer.onSurfaceSizeChanged(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        log.Logger.i("GLBaseTextureView", "[" + instanceId + "]onSurfaceTextureDestroyed " + surface);
        // Teardown runs the creation steps in reverse: unbind the view, then clear the created
        // flag, then notify.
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
        // Returning true tells TextureView that it may release the SurfaceTexture after this
        // returns, so nothing should render into it afterwards.
        return true;
    }

    /**
     * New frames need no handling here.
     */
    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
    }
}
