package media.encoder;

import androidx.annotation.NonNull;

/**
 * How the encoder draws a camera frame onto its input surface: the quad's vertex and texture
 * coordinates (triangle strip, x/y pairs).
 */
public final class RenderSettings {

    private static final RenderSettings DEFAULT = new RenderSettings(
            new float[]{-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f},
            new float[]{0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f});

    private final float[] vertexCoords;
    private final float[] textureCoords;

    private RenderSettings(float[] vertexCoords, float[] textureCoords) {
        this.vertexCoords = vertexCoords;
        this.textureCoords = textureCoords;
    }

    /**
     * The whole frame onto the whole surface.
     */
    @NonNull
    public static RenderSettings getDefault() {
        return DEFAULT;
    }

    @NonNull
    public float[] getVertexCoords() {
        return vertexCoords.clone();
    }

    @NonNull
    public float[] getTextureCoords() {
        return textureCoords.clone();
    }
}
