/*
 * Computes the vertex and texture-coordinate buffers that map an image onto a surface of a
 * different aspect ratio. In crop mode the texture coordinates move inward so the image fills the
 * surface; in fit mode the quad shrinks so the whole image shows. The two size setters recompute
 * both buffers, but only when a value changes and all four sizes are positive. Callers then read
 * the buffers through the getters, which hand out the same buffer objects each time, refilled in
 * place.
 */
package render.texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import log.Logger;
import app.gl.GlUtils;

public class ScaleAndCropHelper {

    /**
     * Texture coordinates for display rotations 0 to 3, given as four (s, t) corners in the quad's
     * vertex order; row 0 is the identity mapping. The fit branch uses a row when exactly one of
     * mirrored and flipped is set.
     */
    static float[][] ROTATED_TEXTURE_COORDS = new float[][]{
            {
                    0f,
                    0f,
                    1f,
                    0f,
                    0f,
                    1f,
                    1f,
                    1f,
            },
            {
                    1f,
                    0f,
                    1f,
                    1f,
                    0f,
                    0f,
                    0f,
                    1f,
            },
            {
                    1f,
                    1f,
                    0f,
                    1f,
                    1f,
                    0f,
                    0f,
                    0f,
            },
            {
                    0f,
                    1f,
                    0f,
                    0f,
                    1f,
                    1f,
                    1f,
                    0f,
            },
    };

    /**
     * Same per-rotation layout as the table above but with t inverted, so row 0 maps the
     * bottom-left vertex to (0, 1). The fit branch uses it when mirrored and flipped are equal.
     */
    static float[][] FLIPPED_TEXTURE_COORDS = new float[][]{
            {
                    0f,
                    1f,
                    1f,
                    1f,
                    0f,
                    0f,
                    1f,
                    0f,
            },
            {
                    0f,
                    0f,
                    0f,
                    1f,
                    1f,
                    0f,
                    1f,
                    1f,
            },
            {
                    1f,
                    0f,
                    0f,
                    0f,
                    1f,
                    1f,
                    0f,
                    1f,
            },
            {
                    1f,
                    1f,
                    1f,
                    0f,
                    0f,
                    1f,
                    0f,
                    0f,
            },
    };

    /**
     * Default image size, used until setImageSize supplies another, so a surface size alone is
     * enough for the first computation.
     */
    private int imageWidth = 1080;
    private int imageHeight = 1920;
    /**
     * Surface sizes start at zero, which fails the guard in updateCoordBuffers, so nothing is
     * computed before setSurfaceSize gives positive values.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    private int displayRotation = 0;
    private boolean mirrored;
    private boolean flipped;
    private boolean cropEnabled = true;
    /**
     * Full-screen clip-space quad with corners bottom-left, bottom-right, top-left, top-right; the
     * fit branch scales copies of it and never writes to it.
     */
    private final float[] vertexCoords = new float[]{-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F};
    /**
     * Direct, native-order storage at 4 bytes per float, as GL vertex pointers expect; this one
     * buffer object is refilled on each recompute.
     */
    private FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(this.vertexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    private FloatBuffer texCoordBuffer;

    public ScaleAndCropHelper(boolean cropEnabled, boolean mirrored) {
        this.vertexBuffer.put(this.vertexCoords).position(0);
        // Sized from GlUtils.IDENTITY_TEXTURE_COORDS, but left unfilled until the first successful
        // recompute.
        this.texCoordBuffer = ByteBuffer.allocateDirect(GlUtils.IDENTITY_TEXTURE_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.cropEnabled = cropEnabled;
        this.mirrored = mirrored;
    }

    /**
     * Rebuilds the buffers from the current sizes, rotation and mirror flags; every branch rewinds
     * the buffer it fills to position 0 so readers start at the first float.
     */
    private void updateCoordBuffers() {
        // Any non-positive size only logs a warning and leaves both buffers as they were.
        if (this.imageWidth > 0 && this.imageHeight > 0 && this.surfaceWidth > 0 && this.surfaceHeight > 0) {
            Logger.d("ScaleAndCropUtil", "genCoordBuffer displayRotation: " + this.displayRotation + " crop " + this.cropEnabled);
            Logger.d("ScaleAndCropUtil", "genCoordBuffer: imageWidth=" + this.imageWidth + ", imageHeight=" + this.imageHeight + ", surfaceWidth=" + this.surfaceWidth + ", surfaceHeight=" + this.surfaceHeight);
            int width = this.imageWidth;
            int height = this.imageHeight;
            // For even rotations the image width and height are swapped, so imageRatio becomes
            // imageHeight / imageWidth and is compared with surfaceHeight / surfaceWidth; for odd
            // rotations it is imageWidth / imageHeight.
            boolean isDisplayRotated = this.displayRotation % 2 != 0;
            if (!isDisplayRotated) {
                int tmp = height;
                height = width;
                width = tmp;
            }

            float offsetX = 0.0F;
            // Adding 0.0F forces float division; integer division would truncate 1920 / 1080 to 1.
            float imageRatio = width / (height + 0.0F);
            float surfaceRatio = (float) this.surfaceHeight / ((float) this.surfaceWidth + 0.0F);
            this.vertexBuffer.position(0);
            this.texCoordBuffer.position(0);
            // Above 1, the surface is relatively taller than the image. Example: a 1080x1920 image
            // at rotation 0 on a 1080x2400 surface gives imageRatio 1.778, surfaceRatio 2.222 and
            // ratio 1.25.
            float ratio = surfaceRatio / imageRatio;
            Logger.d("ScaleAndCropUtil", "ratio: " + ratio);
            // True when exactly one of mirrored and flipped is set; when false, the crop branch
            // inverts t and the fit branch picks the flipped table.
            boolean rotatedMirror = this.mirrored != this.flipped;
            if (this.cropEnabled) {
                // Crop by moving the texture coordinates inwards.
                float offsetY;
                // Inverting the ratio gives the visible fraction, and half of the excess is
                // trimmed from each side. With ratio 1.25 this gives 0.8 and an offset of 0.1,
                // cutting 10% per side. Odd rotations put the trim on offsetY because the texture
                // axes are swapped.
                if (ratio > 1.0F) {
                    if (isDisplayRotated) {
                        ratio = 1.0F / ratio;
                        offsetY = (1.0F - ratio) / 2.0F;
                    } else {
                        ratio = 1.0F / ratio;
                        offsetX = (1.0F - ratio) / 2.0F;
                        offsetY = 0.0F;
                    }
                } else if (!isDisplayRotated) {
                    offsetY = (1.0F - ratio) / 2.0F;
                } else {
                    offsetX = (1.0F - ratio) / 2.0F;
                    offsetY = 0.0F;
                }

                // corX and corY are the far edges of the kept range. Without rotatedMirror,
                // offsetY becomes 1 - offsetY so that t runs from high to low. In the example,
                // offsetY 0 becomes 1 and corY becomes 0, giving (0.1, 1), (0.9, 1), (0.1, 0),
                // (0.9, 0) at rotation 0.
                float corX = 1.0F - offsetX;
                if (!rotatedMirror) {
                    offsetY = 1.0F - offsetY;
                }
                float corY = 1.0F - offsetY;

                // Each rotation lists the same four edge values in a rotated order to match the
                // vertex order; any value other than 0, 1 or 2 takes the last layout.
                int rotation = this.displayRotation;
                if (rotation == 0) {
                    float[] coords = new float[]{offsetX, offsetY, corX, offsetY, offsetX, corY, corX, corY};
                    this.texCoordBuffer.put(coords).position(0);
                } else if (rotation == 1) {
                    float[] coords = new float[]{offsetX, corY, offsetX, offsetY, corX, corY, corX, offsetY};
                    this.texCoordBuffer.put(coords).position(0);
                } else if (rotation == 2) {
                    float[] coords = new float[]{corX, corY, offsetX, corY, corX, offsetY, offsetX, offsetY};
                    this.texCoordBuffer.put(coords).position(0);
                } else {
                    float[] coords = new float[]{corX, offsetY, corX, corY, offsetX, offsetY, offsetX, corY};
                    this.texCoordBuffer.put(coords).position(0);
                }
            } else {
                // Fit by shrinking the vertex quad.
                float[] scaledCoord = new float[8];
                // Fitting shrinks one axis of the quad instead: ratio 1.25 scales y to plus or
                // minus 0.8, leaving bands above and below, and ratio 0.8 scales x the same way,
                // leaving bands at the sides.
                if (ratio > 1.0F) {
                    scaledCoord[1] = this.vertexCoords[1] / ratio;
                    scaledCoord[3] = this.vertexCoords[3] / ratio;
                    scaledCoord[5] = this.vertexCoords[5] / ratio;
                    scaledCoord[7] = this.vertexCoords[7] / ratio;
                    scaledCoord[0] = this.vertexCoords[0];
                    scaledCoord[2] = this.vertexCoords[2];
                    scaledCoord[4] = this.vertexCoords[4];
                    scaledCoord[6] = this.vertexCoords[6];
                } else {
                    scaledCoord[0] = this.vertexCoords[0] * ratio;
                    scaledCoord[2] = this.vertexCoords[2] * ratio;
                    scaledCoord[4] = this.vertexCoords[4] * ratio;
                    scaledCoord[6] = this.vertexCoords[6] * ratio;
                    scaledCoord[1] = this.vertexCoords[1];
                    scaledCoord[3] = this.vertexCoords[3];
                    scaledCoord[5] = this.vertexCoords[5];
                    scaledCoord[7] = this.vertexCoords[7];
                }

                this.vertexBuffer.put(scaledCoord).position(0);
                // displayRotation indexes four-row tables here, so it must be 0 to 3.
                float[] coords = rotatedMirror ? ROTATED_TEXTURE_COORDS[this.displayRotation] : FLIPPED_TEXTURE_COORDS[this.displayRotation];
                this.texCoordBuffer.put(coords).position(0);
            }

        } else {
            Logger.w("ScaleAndCropUtil", "genCoordBuffer: invalid params: imageWidth=" + this.imageWidth + ", imageHeight=" + this.imageHeight + ", surfaceWidth=" + this.surfaceWidth + ", surfaceHeight=" + this.surfaceHeight);
        }
    }

    /**
     * Recomputes only when a dimension changes, so repeating the same size does nothing.
     */
    public void setSurfaceSize(int surfaceWidth, int surfaceHeight) {
        if (this.surfaceWidth != surfaceWidth || this.surfaceHeight != surfaceHeight) {
            this.surfaceWidth = surfaceWidth;
            this.surfaceHeight = surfaceHeight;
            this.updateCoordBuffers();
        }

    }

    /**
     * Uses the same change check as setSurfaceSize, so an unchanged image size triggers no
     * recompute.
     */
    public void setImageSize(int width, int height) {
        if (this.imageWidth != width || this.imageHeight != height) {
            this.imageWidth = width;
            this.imageHeight = height;
            this.updateCoordBuffers();
        }

    }

    /**
     * Returns the shared buffer itself, whose contents change on the next recompute.
     */
    public FloatBuffer getVertexBuffer() {
        return this.vertexBuffer;
    }

    public FloatBuffer getTexCoordBuffer() {
        return this.texCoordBuffer;
    }
}
