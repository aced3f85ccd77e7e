package gl;

import android.opengl.EGLContext;

import androidx.annotation.Nullable;

import egl.EglBase;

/**
 * The GL environment a camera controller renders in.
 */
public final class GlEnvironment {

    private GlEnvironment() {
    }

    /**
     * The EGL context the camera's GL thread shares its textures with; null for none.
     */
    public static class EnvironmentConfig extends EglBase.Config {
        public EnvironmentConfig(@Nullable EGLContext sharedContext) {
            super(sharedContext);
        }
    }
}
