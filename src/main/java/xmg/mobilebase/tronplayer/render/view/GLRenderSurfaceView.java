/*
 * A SurfaceView that relays its surface lifecycle to a RenderHost it creates for itself. When the
 * surface is created it enables rendering, registers itself for render notifications, then tells
 * the RenderTarget and the FrameCallback listener. When the surface is destroyed it undoes the
 * first two steps in reverse order, then informs the target and the listener. View size changes go
 * to the host, and surface size changes go to the target. Two static switches, read once when the
 * class loads, decide whether the holder is made opaque and whether creation also pushes the
 * view's current size.
 */
package xmg.mobilebase.tronplayer.render.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import core.media.player.util.InnerPlayerGreyUtil;

import player.render.FrameCallback;
import player.render.RenderHost;
import player.render.ViewStateHandler;

import surface.RenderTarget;

import java.lang.ref.WeakReference;

import xmg.mobilebase.tronplayer.util.PlayerLogger;

public class GLRenderSurfaceView extends SurfaceView implements SurfaceHolder.Callback2 {
    private RenderHost renderer;

    private final WeakReference<Object> selfRef;

    /**
     * Read once from a cached switch that defaults to false. When true, surfaceCreated sends the
     * view's size right away instead of waiting for surfaceChanged.
     */
    public static boolean addWindowSizeChange =
            InnerPlayerGreyUtil
                    .isABWithMemCache("ab_enable_add_window_size_change_6500", false);
    /**
     * Defaults to true. Being static and read once, it affects every view created in the process
     * the same way.
     */
    public static boolean surfaceViewOpaque =
            InnerPlayerGreyUtil
                    .isABWithMemCache("ab_set_surface_view_opaque_6500", true);

    /**
     * The hash code is captured at construction so that log lines from several views can be told
     * apart.
     */
    private String instanceTag = Integer.toString(hashCode());

    /**
     * The handler is created before this view registers as a holder callback, because every
     * callback dereferences renderer without a null check.
     */
    private void initialize() {
        renderer = new ViewStateHandler();
        if (surfaceViewOpaque) {
            getHolder().setFormat(PixelFormat.OPAQUE);
        }
        getHolder().addCallback(this);
    }

    public GLRenderSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selfRef = new WeakReference<>(this);
        initialize();
    }

    public GLRenderSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        selfRef = new WeakReference<>(this);
        initialize();
    }

    protected void finalize() throws Throwable {
        PlayerLogger.i("GLRenderSurfaceView", instanceTag, "finalize");
        super.finalize();
    }

    protected void onAttachedToWindow() {
        PlayerLogger.i("GLRenderSurfaceView", instanceTag, "onAttachedToWindow");
        super.onAttachedToWindow();
    }

    protected void onDetachedFromWindow() {
        PlayerLogger.i("GLRenderSurfaceView", instanceTag, "onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        PlayerLogger.i("GLRenderSurfaceView", instanceTag, "onSizeChanged = " + w + "|" + h);
        // This forwards the view's layout size, not the decoded video size, despite the method
        // name.
        renderer.onVideoSizeChanged(w, h);
    }

    public void surfaceRedrawNeeded(SurfaceHolder holder) {
    }

    public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
        PlayerLogger.i("GLRenderSurfaceView", instanceTag, "surfaceChanged " + h + "|" + width + "|" + height);
        RenderTarget renderTarget = renderer.getRenderHost();
        // When the host has no target yet, the new size is dropped rather than queued.
        if (renderTarget != null) {
            renderTarget.onSurfaceChanged(width, height);
        }
    }

    public void surfaceCreated(SurfaceHolder h) {
        PlayerLogger.i("GLRenderSurfaceView", instanceTag, "surfaceCreated " + h);
        // Rendering is enabled and this view registered before the target and listener learn the
        // surface exists.
        renderer.setRenderEnabled(true);
        renderer.requestRenderNotify(this, true);
        RenderTarget renderTarget = renderer.getRenderHost();
        if (renderTarget != null) {
            renderTarget.onSurfaceCreated();
            if (addWindowSizeChange) {
                // These are the view's layout dimensions, which can differ from the surface size
                // that surfaceChanged later reports.
                renderTarget.onSurfaceChanged(this.getWidth(), this.getHeight());
            }
            // The listener is told about attachment only when a target exists. In surfaceDestroyed
            // it is told about detachment regardless.
            FrameCallback scene = renderer.getListener();
            if (scene != null) {
                scene.onViewAttached(this);
            }
        }
    }

    public void surfaceDestroyed(SurfaceHolder h) {
        PlayerLogger.i("GLRenderSurfaceView", instanceTag, "surfaceDestroyed " + h);
        // Notifications stop and rendering is disabled first, so nothing is asked to draw while
        // the target tears down its surface state.
        renderer.requestRenderNotify(this, false);
        renderer.setRenderEnabled(false);
        RenderTarget renderTarget = renderer.getRenderHost();
        if (renderTarget != null) {
            renderTarget.onSurfaceDestroyed();
        }
        FrameCallback scene = renderer.getListener();
        if (scene != null) {
            scene.onViewDetached(this);
        }
    }
}
