/*
 * A TextureView that relays SurfaceTexture lifecycle events to a RenderHost it creates. When the
 * texture becomes available it enables rendering, registers for render notifications, creates and
 * sizes the RenderTarget, then notifies the FrameCallback listener. When the texture is destroyed
 * it reverses the first two steps and then informs the target and the listener. Later size changes
 * reach the target only. The view is made non-opaque, so anything beneath it shows through
 * transparent pixels.
 */
package xmg.mobilebase.tronplayer.render.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import player.render.FrameCallback;
import player.render.RenderHost;
import player.render.ViewStateHandler;

import surface.RenderTarget;

import java.lang.ref.WeakReference;

import xmg.mobilebase.tronplayer.util.PlayerLogger;

public class GLRenderTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private RenderHost renderer;

    private final WeakReference<Object> selfRef;

    /**
     * The hash code is captured at construction to tag log lines from this instance.
     */
    private String instanceTag = Integer.toString(hashCode());

    private void initialize() {
        // The view registers itself as its own texture listener before the handler exists.
        // Callbacks only arrive once the texture is available, and that is after construction.
        super.setSurfaceTextureListener(this);
        this.renderer = new ViewStateHandler();
        super.setOpaque(false);
    }

    public GLRenderTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selfRef = new WeakReference<>(this);
        this.initialize();
    }

    public GLRenderTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        selfRef = new WeakReference<>(this);
        this.initialize();
    }

    protected void finalize() throws Throwable {
        PlayerLogger.i("GLRenderTextureView", instanceTag, "finalize");
        super.finalize();
    }

    protected void onAttachedToWindow() {
        PlayerLogger.i("GLRenderTextureView", instanceTag, "onAttachedToWindow");
        super.onAttachedToWindow();
    }

    protected void onDetachedFromWindow() {
        PlayerLogger.i("GLRenderTextureView", instanceTag, "onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        PlayerLogger.i("GLRenderTextureView", instanceTag, "onSizeChanged = " + w + "|" + h);
        this.renderer.onVideoSizeChanged(w, h);
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        PlayerLogger.i("GLRenderTextureView", instanceTag, "onSurfaceTextureAvailable " + surfaceTexture + "|" + width + "|" + height);
        this.renderer.setRenderEnabled(true);
        this.renderer.requestRenderNotify(this, true);
        RenderTarget renderTarget = this.renderer.getRenderHost();
        if (renderTarget != null) {
            renderTarget.onSurfaceCreated();
            // The size is sent together with creation unconditionally, unlike the
            // switch-controlled path in the SurfaceView variant.
            renderTarget.onSurfaceChanged(width, height);
            // The listener hears of attachment only when a target exists, whereas detachment is
            // always reported.
            FrameCallback scene = this.renderer.getListener();
            if (scene != null) {
                scene.onViewAttached(this);
            }
        }
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        PlayerLogger.i("GLRenderTextureView", instanceTag, "onSurfaceTextureDestroyed " + surfaceTexture);
        // Notifications stop and rendering is disabled before the target is told the surface is
        // gone.
        this.renderer.requestRenderNotify(this, false);
        this.renderer.setRenderEnabled(false);
        RenderTarget renderTarget = this.renderer.getRenderHost();
        if (renderTarget != null) {
            renderTarget.onSurfaceDestroyed();
        }
        FrameCallback scene = this.renderer.getListener();
        if (scene != null) {
            scene.onViewDetached(this);
        }
        // Returning true lets TextureView release the SurfaceTexture itself once this returns, so
        // nothing may use it afterwards.
        return true;
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        PlayerLogger.i("GLRenderTextureView", instanceTag, "onSurfaceTextureSizeChanged " + surfaceTexture + "|" + width + "|" + height);
        // Without a target, the resize is dropped.
        RenderTarget renderTarget = this.renderer.getRenderHost();
        if (renderTarget != null) {
            renderTarget.onSurfaceChanged(width, height);
        }
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
