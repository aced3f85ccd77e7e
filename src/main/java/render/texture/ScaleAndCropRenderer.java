/*
 * Draws a texture through GlDrawer using crop-mode coordinates from a helper built with cropping
 * on and mirroring off; each size setter recomputes the helper's buffers and caches references to
 * them.
 */
package render.texture;

import java.nio.FloatBuffer;

import app.gl.GlDrawer;

public class ScaleAndCropRenderer extends GlDrawer {
    private ScaleAndCropHelper helper = new ScaleAndCropHelper(true, false);
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;

    public ScaleAndCropRenderer() {
    }

    /**
     * Synchronized like the setters, so a draw never overlaps a recompute; both buffers stay null
     * until one of the setters has run.
     */
    public synchronized void draw(int textureId) {
        super.drawTexture(textureId, this.vertexBuffer, this.texCoordBuffer);
    }

    public synchronized void setSurfaceSize(int surfaceWidth, int surfaceHeight) {
        this.helper.setSurfaceSize(surfaceWidth, surfaceHeight);
        this.vertexBuffer = this.helper.getVertexBuffer();
        this.texCoordBuffer = this.helper.getTexCoordBuffer();
    }

    public synchronized void setImageSize(int imageWidth, int imageHeight) {
        this.helper.setImageSize(imageWidth, imageHeight);
        this.vertexBuffer = this.helper.getVertexBuffer();
        this.texCoordBuffer = this.helper.getTexCoordBuffer();
    }
}
