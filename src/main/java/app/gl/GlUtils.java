package app.gl;

/**
 * Coordinates shared by the GL drawers: a quad covering the whole viewport and the texture
 * coordinates that map a texture onto it unchanged. Vertex order is bottom-left, bottom-right,
 * top-left, top-right, drawn as a triangle strip.
 */
public final class GlUtils {

    public static final float[] VERTEX_COORDS = new float[]{
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f
    };

    public static final float[] TEXTURE_COORDS = new float[]{
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f
    };

    public static final float[] IDENTITY_TEXTURE_COORDS = TEXTURE_COORDS;

    private GlUtils() {
    }
}
