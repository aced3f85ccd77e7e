package gl;

import android.opengl.GLES20;

import log.Logger;

/**
 * GL checks of the camera's frame capture.
 */
public final class AppUtil {
    private static final String TAG = "GlAppUtil";

    private AppUtil() {
    }

    /**
     * Throws when the last GL call left an error.
     *
     * @throws RuntimeException "op: glError 0x.."
     */
    public static void checkGlError(String op) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            String msg = op + ": glError 0x" + Integer.toHexString(error);
            Logger.e(TAG, msg);
            throw new RuntimeException(msg);
        }
    }
}
