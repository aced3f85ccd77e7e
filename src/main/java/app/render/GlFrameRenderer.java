/*
 * Draws a texture onto the view through a scale-and-crop renderer sized to the texture and the
 * surface. setViewSize must run first, because the viewport width and height start at zero.
 */
package app.render;

import android.opengl.GLES20;

import render.texture.ScaleAndCropRenderer;

public class GlFrameRenderer {
    private ScaleAndCropRenderer mRenderer = new ScaleAndCropRenderer();
    private int viewWidth;
    private int viewHeight;

    public void renderFrame(int textureID, int textureWidth, int textureHeight) {
        mRenderer.prepare();
        mRenderer.setImageSize(textureWidth, textureHeight);
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        mRenderer.draw(textureID);

    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        mRenderer.setSurfaceSize(width, height);

    }
}
