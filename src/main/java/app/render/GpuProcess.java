/*
 * Runs frames through an ordered chain of GPU renderers and then a final scale-and-crop pass into
 * an offscreen framebuffer. Each stage's result is written back into the frame's sequence, so the
 * next stage reads it. The output size follows sizeProvider when it reports a positive size and
 * the frame otherwise, and the framebuffer is resized only when that size changes. setEnableEffect
 * switches both the chain and the vertex order.
 */
package app.render;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;

import app.camera2.CameraSize;
import camera.frame.VideoFrame;
import app.gl.GlUtils;
import log.Logger;
import render.texture.BaseRenderer;
import render.texture.ScaleAndCropRenderer;
import xmg.mobilebase.media_core_api.FlowControlShell;

public class GpuProcess {
    private final String tag = "GpuProcess";
    private int viewWidth;
    private int viewHeight;
    public List<BaseRenderer> processors = new ArrayList<>();
    private Object lock = new Object();
    private FloatBuffer vertexBuffer, textureCoordBuffer;
    private final ScaleAndCropRenderer renderer = new ScaleAndCropRenderer();
    private CameraSize sizeProvider;
    private boolean enableEffect = true;
    private boolean fixMemoryLeak = FlowControlShell.getInstance().isFlowControl("ab_camera_fix_memory_leak", true);
    /**
     * Four corners starting bottom-left. The passthrough array lists the same corners with the top
     * and bottom rows swapped, so its output is flipped vertically relative to effect mode.
     */
    private final float effectVertexData[] = new float[]{
        -1.0f, -1.0f,
        1.0f, -1.0f,
        -1.0f, 1.0f,
        1.0f, 1.0f
    };

    private final float passthroughVertexData[] = new float[]{
        -1.0f, 1.0f,
        1.0f, 1.0f,
        -1.0f, -1.0f,
        1.0f, -1.0f
    };

    public GpuProcess() {
        // Direct native-order buffers at 4 bytes per float, as GL vertex pointers on Android need;
        // position 0 makes reads start at the first vertex.
        vertexBuffer = ByteBuffer.allocateDirect(effectVertexData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(effectVertexData).position(0);
        final float[] vertexData = GlUtils.TEXTURE_COORDS;
        textureCoordBuffer = ByteBuffer.allocateDirect(vertexData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        textureCoordBuffer.put(vertexData).position(0);
    }

    public void destroy() {
        Logger.i(tag, "destroy");
        // Zeroing the size makes the next processFrame set and resize the framebuffer again.
        viewWidth = 0;
        viewHeight = 0;
        for (BaseRenderer base : processors) {
            base.release();
        }
    }

    public void drawFrame() {
        renderer.destroyFrameBuffer();
        renderer.destroy();
        for (BaseRenderer base : processors) {
            base.onDestroy();
        }
    }

    public void onSurfaceCreated(EGLContext eglContext, EGLConfig config, int fps) {
        Logger.debug(tag, "surfaceCreated glContext:" + eglContext + "fps:" + fps + " process:" + processors.size());
        for (BaseRenderer base : processors) {
            base.init(eglContext, config, fps);
        }
    }

    public void processFrame(VideoFrame videoFrame) {
        if (videoFrame == null) {
            return;
        }
        renderer.prepare();

        // With sizeProvider at 720x1280 and frames at 1080x1920, the output is 720x1280; without a
        // provider, the output tracks each frame's size.
        if (null != sizeProvider && sizeProvider.getWidth() > 0 && sizeProvider.getHeight() > 0) {
            if (viewWidth != sizeProvider.getWidth() || viewHeight != sizeProvider.getHeight()) {
                viewWidth = sizeProvider.getWidth();
                viewHeight = sizeProvider.getHeight();
                renderer.setOutputSize(viewWidth, viewHeight);
                renderer.resizeFrameBuffer(viewWidth, viewHeight);
            }
        }
        else if (videoFrame.getWidth() != viewWidth || videoFrame.getHeight() != viewHeight) {
            viewWidth = videoFrame.getWidth();
            viewHeight = videoFrame.getHeight();
            renderer.setOutputSize(viewWidth, viewHeight);
            renderer.resizeFrameBuffer(viewWidth, viewHeight);
        }

        synchronized (lock) {
            if (processors.size() > 0 && enableEffect) {
                for (BaseRenderer base : processors) {
                    // Each processor draws at the frame's own size, and the sequence it returns
                    // becomes the next processor's input.
                    GLES20.glViewport(0, 0, videoFrame.getWidth(), videoFrame.getHeight());
                    videoFrame.setSequence(base.drawFrame(videoFrame));
                }
            }
            // The final pass runs even with effects off or no processors, and its result replaces
            // the frame's sequence.
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
            videoFrame.setSequence(renderer.drawToFrameBuffer(videoFrame.getSequence(),vertexBuffer,textureCoordBuffer));
        }
    }

    public void setEnableEffect(boolean enableEffect) {
        Logger.i(tag, "setEnableEffect:" + enableEffect);
        this.enableEffect = enableEffect;
        if (enableEffect) {
            // Overwrites all eight floats from position 0, then rewinds so the next draw reads the
            // new order.
            vertexBuffer.put(effectVertexData).position(0);
        } else {
            vertexBuffer.put(passthroughVertexData).position(0);
        }
    }
}
