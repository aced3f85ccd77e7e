/*
 * Callbacks that supply an EGL context, in javax or android.opengl form.
 */
package media.encoder;

import javax.microedition.khronos.egl.EGLContext;

public interface EglContextListener {
    void attachEglContext(EGLContext eglContext);

    void updateEglContext(android.opengl.EGLContext eglContext);
}
