/*
 * A GLSurfaceView that sizes itself to the camera frame's shape, sets up an OpenGL ES 2 renderer
 * that draws on demand, and passes touches and pause, resume and detach to a WindowListener. Each
 * onMeasure picks one of two sizing paths: the preview size's width-to-height ratio when that size
 * is set with positive sides, or else aspectRatio with ratioMode. Both paths save the parent's raw
 * size in originSize when it differs from the last size this view set, and store the chosen size
 * in layoutSize. Both then post a read of the laid-out size into viewSize.
 */
package xmg.mobilebase.androidcamera.preview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import log.Logger;

import app.camera2.CameraSize;
import app.view.WindowListener;

import xmg.mobilebase.media_core_api.FlowControlShell;
import xmg.mobilebase.threadpool.HandlerBuilder;
import xmg.mobilebase.threadpool.HandlerWrapper;
import xmg.mobilebase.threadpool.ThreadBiz;

public class SurfaceRenderView extends GLSurfaceView
{
    /**
     * Height-to-width factor, used when positive and previewSize is unset; 0 leaves the measured
     * size as is.
     */
    protected float aspectRatio = 0;
    /**
     * When set with positive sides, its ratio takes precedence over aspectRatio in onMeasure.
     */
    protected CameraSize previewSize = null;

    private CameraSize viewSize;
    private CameraSize originSize; // 用于展示的原始view尺寸
    /**
     * Raw size from a measure; compared with layoutSize to tell a new parent size from this view's
     * own earlier result.
     */
    private CameraSize measuredSize = new CameraSize(0, 0);
    /**
     * Last size passed to setMeasuredDimension; it starts at 1x1 so a first real measure differs
     * from it.
     */
    private CameraSize layoutSize = new CameraSize(1, 1);

    /**
     * Read once at construction; picks whether measuredSize is updated before or after the
     * comparison with layoutSize.
     */
    private boolean isNewSizeCalc = FlowControlShell.getInstance().isFlowControl("ab_is_camera_new_size_caculate_4700", true);

    private HandlerWrapper handler = HandlerBuilder.ofMain(ThreadBiz.QUAVEFEN).create();

    private WindowListener callback;

    /**
     * 0 keeps the width, 1 keeps the height, and 2 grows one side so the ratio box covers the
     * measured size; other values leave the size alone.
     */
    private int ratioMode = 2;

    public SurfaceRenderView(Context context, WindowListener listener) {
        super(context);
        Logger.i("SurfaceRenderView", "GLSurfaceView");
        this.callback = listener;
    }

    /**
     * Runs from a handler post, after the measure that queued it, so getWidth and getHeight
     * reflect bounds assigned by layout.
     */
    private void updateViewSize() {
        viewSize = new CameraSize(getWidth(), getHeight());
        Logger.debug("SurfaceRenderView", "View size is " + viewSize);
    }

    /**
     * Runs on the GL thread through queueEvent, so the listener receives touches on the render
     * thread.
     */
    private void forwardTouchEvent(MotionEvent event) {
        if (callback != null) {
            callback.onTouchEvent(event);
        }
    }

    private void measureDefault() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        Logger.debug("SurfaceRenderView", "OnMeasure before w " + width + " h " + height);

        // Old path compares layoutSize with the new measurement; new path compares it with the
        // previous measurement and saves the new one afterwards.
        if (!isNewSizeCalc) {
            measuredSize.setSize(width, height);
            if (!layoutSize.equals(measuredSize)) {
                if (originSize == null) {
                    originSize = new CameraSize(width, height);
                } else {
                    originSize.setSize(width, height);
                }
            }
        } else {
            if (!layoutSize.equals(measuredSize)) {
                if (originSize == null) {
                    originSize = new CameraSize(width, height);
                } else {
                    originSize.setSize(width, height);
                }
            }
            measuredSize.setSize(width, height);
        }
        Logger.debug("SurfaceRenderView", "OnMeasure origin " + originSize.toString());
        // Mode 2 example with aspectRatio 1.7778: for a 1080x1800 measure, 1800/1.7778 is 1012,
        // below 1080, so height becomes 1080*1.7778 = 1920; for 1080x2000, 1125 is not below 1080,
        // so width becomes 1125.
        if (aspectRatio > 0) {
            switch (ratioMode) {
                case 0:
                    height = (int) (width * aspectRatio);
                    break;
                case 1:
                    width = (int) (height * 1.0F / aspectRatio);
                    break;
                case 2:
                    int widthWithWholeRatio = (int) (height * 1.0F / aspectRatio);
                    if (widthWithWholeRatio < width) {
                        height = (int) (width * aspectRatio);
                    } else {
                        width = widthWithWholeRatio;
                    }
                    break;
                default:
                    break;
            }
        }
        // Posted rather than called, since the new bounds are not yet assigned during measure.
        postViewSizeUpdate();
        layoutSize.setSize(width, height);
        setMeasuredDimension(width, height);
        Logger.i("SurfaceRenderView", "onMeasureDefault width:" + width + " height:" + height);
    }

    /**
     * Reached only when previewSize has positive sides, so the ratio below never divides by zero.
     */
    private void measurePreRatio() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (!isNewSizeCalc) {
            measuredSize.setSize(width, height);
            if (!layoutSize.equals(measuredSize)) {
                if (originSize == null) {
                    originSize = new CameraSize(width, height);
                } else {
                    originSize.setSize(width, height);
                }
            }
        } else {
            if (!layoutSize.equals(measuredSize)) {
                if (originSize == null) {
                    originSize = new CameraSize(width, height);
                } else {
                    originSize.setSize(width, height);
                }
            }
            measuredSize.setSize(width, height);
        }
        // Example: a 1280x720 preview gives 1.7778; a 1920x1000 view becomes 1777x1000 and a
        // 1080x1920 view becomes 1080x607, so the longer side shrinks to fit the preview shape.
        float ratio = (float) previewSize.getWidth() / previewSize.getHeight();
        if (width > height) {
            width = (int) (height * ratio);
        } else {
            height = (int) (width / ratio);
        }
        postViewSizeUpdate();
        layoutSize.setSize(width, height);
        setMeasuredDimension(width, height);
        Logger.i("SurfaceRenderView", "onMeasurePreRatio width:" + width + " height:" + height);
    }

    /**
     * Must run before the view is attached, since GLSurfaceView needs the client version and
     * config chooser set before setRenderer, and setRenderer called once. Frames then draw when
     * requestRender is called rather than continuously, and the EGL context is kept across pause
     * where the device allows.
     */
    public void setPreviewRenderer(GLSurfaceView.Renderer renderer) {
        Logger.i("SurfaceRenderView", "setPreviewRenderer");
        setEGLContextClientVersion(2);
        // 8 bits for each RGBA channel, a 16-bit depth buffer and no stencil.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.RGB_888);
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        setPreserveEGLContextOnPause(true);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (callback != null) {
            callback.onDetachedFromWindow();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (previewSize != null && previewSize.getHeight() > 0 && previewSize.getWidth() > 0) {
            measurePreRatio();
        } else {
            measureDefault();
        }
    }

    @Override public void onPause() {
        super.onPause();
        Logger.i("SurfaceRenderView", "onPause");
        // Cleared so a stale size is not used while paused; the next measure posts a fresh one.
        viewSize = null;
        if (callback != null) {
            callback.onWindowFocusChanged(false);
        }
    }

    @Override public void onResume() {
        super.onResume();
        Logger.i("SurfaceRenderView", "onResume");
        if (callback != null) {
            callback.onWindowFocusChanged(true);
        }
    }

    public void postViewSizeUpdate() {
        handler.post("SurfaceRenderViewinitViewSize", () -> updateViewSize());
    }

    /**
     * Returns true for every event, including the first down, so the view keeps receiving the rest
     * of each gesture.
     */
    @Override public boolean onTouchEvent(final MotionEvent event) {
        queueEvent(() -> forwardTouchEvent(event));
        return true;
    }
}
