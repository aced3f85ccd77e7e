package egl;

import android.opengl.GLES20;

/**
 * GL helpers for the thread that has a context current.
 */
public final class GlUtil {

    private GlUtil() {
    }

    /**
     * A new texture of the given target (e.g. GL_TEXTURE_EXTERNAL_OES) with linear filtering and
     * edge clamping.
     *
     * @throws RuntimeException when GL reports an error
     */
    public static int generateTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        int textureId = textures[0];
        GLES20.glBindTexture(target, textureId);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException("generateTexture: glError 0x" + Integer.toHexString(error));
        }
        return textureId;
    }
}
