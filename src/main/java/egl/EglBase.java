package egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import androidx.annotation.Nullable;

import log.Logger;

/**
 * An EGL14 display, context and surface kept together. All calls run on the thread that owns the
 * context; a failing EGL call throws RuntimeException.
 */
public class EglBase {
    private static final String TAG = "EglBase";

    /**
     * RGB888, OpenGL ES 2 renderable, no depth: for offscreen GL work such as external textures.
     */
    public static final int[] CONFIG_PLAIN = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_NONE
    };

    /**
     * The context a new EglBase shares its GL objects with; none when the config or its context is
     * null.
     */
    public static class EglBaseConfig {
        @Nullable
        public final EGLContext sharedContext;

        public EglBaseConfig(@Nullable EGLContext sharedContext) {
            this.sharedContext = sharedContext;
        }
    }

    /**
     * The config a camera context is given.
     */
    public static class Config extends EglBaseConfig {
        public Config(@Nullable EGLContext sharedContext) {
            super(sharedContext);
        }
    }

    private EGLDisplay eglDisplay;
    private EGLConfig eglConfig;
    private EGLContext eglContext;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    private EglBase(@Nullable EglBaseConfig sharedConfig, int[] configAttributes) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(eglDisplay, configAttributes, 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] <= 0 || configs[0] == null) {
            throw new RuntimeException("eglChooseConfig failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
        eglConfig = configs[0];
        EGLContext shared = sharedConfig != null && sharedConfig.sharedContext != null
                ? sharedConfig.sharedContext : EGL14.EGL_NO_CONTEXT;
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, shared, contextAttributes, 0);
        if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    /**
     * @param sharedConfig     the context to share with, or null
     * @param configAttributes EGL config attributes, e.g. {@link #CONFIG_PLAIN}
     * @param egl14            whether to use EGL14; this class has only EGL14, so it must be true
     */
    public static EglBase create(@Nullable EglBaseConfig sharedConfig, int[] configAttributes, boolean egl14) {
        if (!egl14) {
            throw new IllegalArgumentException("only EGL14 is supported");
        }
        return new EglBase(sharedConfig, configAttributes);
    }

    /**
     * A 1x1 pbuffer surface, so the context can be made current without a window.
     */
    public void createDummyPbufferSurface() {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("Already has an EGLSurface");
        }
        int[] surfaceAttributes = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, surfaceAttributes, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            eglSurface = EGL14.EGL_NO_SURFACE;
            throw new RuntimeException("eglCreatePbufferSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    public void makeCurrent() {
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("No EGLSurface, can't make current");
        }
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    public EGLContext getEglContext() {
        return eglContext;
    }

    /**
     * Destroys the surface and the context and lets the display go; the object can't be used
     * afterwards. A second call does nothing.
     */
    public void release() {
        if (eglDisplay == null) {
            return;
        }
        Logger.i(TAG, "release");
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
        }
        EGL14.eglDestroyContext(eglDisplay, eglContext);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(eglDisplay);
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglDisplay = null;
        eglConfig = null;
    }
}
