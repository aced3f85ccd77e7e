/*
 * Draws a bitmap over an incoming GL texture into an offscreen frame buffer and returns that
 * buffer's texture. The constructor fills direct float buffers with the shared quad vertex and
 * texture coordinates. While GlDrawer's initialized flag is false, renderFrame resets the drawer,
 * builds the frame buffer at the given size and uploads the bitmap. The frame buffer arrays,
 * stored size and drawTexture come from GlDrawer.
 */
package app.gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import app.glutil.TextureUtils;

public class BitmapTextureFilter extends GlDrawer {

    private Bitmap bitmap;

    private int textureId;

    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;

    public BitmapTextureFilter(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Direct buffers in native byte order, 4 bytes per float, are what GL reads vertex data
        // from. Rewinding the position to 0 makes draws start at the first coordinate.
        vertexBuffer = ByteBuffer.allocateDirect(GlUtils.VERTEX_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) vertexBuffer.put(GlUtils.VERTEX_COORDS)).position(0);
        texCoordBuffer = ByteBuffer.allocateDirect(GlUtils.TEXTURE_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) texCoordBuffer.put(GlUtils.TEXTURE_COORDS)).position(0);
    }

    private void prepareTexture(int width, int height) {
        reset();
        createFrameBuffer(width, height);
        textureId = TextureUtils.loadTexture(bitmap, -1, false);
    }

    /**
     * Blends the bitmap over the given texture into the frame buffer and returns its texture,
     * or the input texture when nothing can be drawn.
     */
    public int renderFrame(int textureId, int width, int height) {
        // Invalid input passes the texture through unchanged, so callers can always use the return
        // value.
        if (bitmap == null || width <= 0 || height <= 0 || textureId <= 0) {
            return textureId;
        }
        if (!initialized) {
            prepareTexture(width, height);
        }
        // The viewport uses the drawer's stored width and height rather than the arguments, so
        // once initialized a call with a different size still draws at the first size.
        GLES20.glViewport(0, 0, this.width, this.height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);
        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glBlendEquation(GLES30.GL_FUNC_ADD);
        // Premultiplied-alpha over: colour is src + dst × (1 − srcAlpha), and alpha is src + dst.
        GLES30.glBlendFuncSeparate(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA, GLES30.GL_ONE, GLES30.GL_ONE);
        drawTexture(textureId, vertexBuffer, texCoordBuffer);
        // this.textureId is the uploaded bitmap, not the parameter; drawing it second places it on
        // top of the input.
        drawTexture(this.textureId, vertexBuffer, texCoordBuffer);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return frameBufferTextures[0];
    }
}
