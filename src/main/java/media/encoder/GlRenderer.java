/*
 * Renders the camera's OES texture into a video encoder's input surface through a private EGL
 * context. attachContext must run first: it builds the coordinate buffers, picks a recordable ES 2
 * config and creates the shared context and window surface, and until both exist drawFrame does
 * nothing. drawFrame switches to that context, compiles the shader program on first use, draws the
 * quad, stamps the time and swaps, then restores the EGL state that was current before. release
 * destroys the context and surface and clears the program, so a later attachContext starts fresh.
 */
package media.encoder;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import log.Logger;

/**
 * Draws the camera's external (OES) texture onto an encoder's input surface. It runs on the
 * camera's GL thread: each frame it makes its own context (shared with the camera's) current on
 * the encoder surface, draws, stamps the frame time, swaps, and gives the camera's EGL state back.
 */
@TargetApi(18)
public final class GlRenderer {

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTextureCoord;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = aPosition;\n"
                    + "  vTextureCoord = aTextureCoord.xy;\n"
                    + "}\n";
    /**
     * samplerExternalOES needs the external-image extension; a plain sampler2D cannot read the
     * camera texture.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";

    private final String tag;
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;
    /**
     * Zero means not built yet; it is built in drawFrame because GL calls need this context
     * current.
     */
    private int program;
    /**
     * Fallback texture for drawFrame calls that pass 0.
     */
    private int textureId;
    /**
     * Direct, native-order buffers, because GL reads them outside the Java heap.
     */
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;

    private GlRenderer(String tag) {
        this.tag = tag;
    }

    @NonNull
    public static GlRenderer create(String tag) {
        return new GlRenderer(tag + "#GlRenderer");
    }

    /**
     * Binds the renderer to the camera's context and texture and to the encoder's input surface.
     * Must run on the camera's GL thread.
     */
    public void attachContext(@Nullable EGLContext sharedContext, int texId, @Nullable Surface inputSurface,
                              @NonNull RenderSettings settings) {
        // Returns before release, so any earlier binding stays in place.
        if (inputSurface == null || sharedContext == null) {
            Logger.w(tag, "attachContext without surface or context");
            return;
        }
        // Clears a previous binding first, so attaching again does not leak the old context and
        // surface.
        release();
        textureId = texId;
        vertexBuffer = toBuffer(settings.getVertexCoords());
        textureBuffer = toBuffer(settings.getTextureCoords());

        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Major version goes to index 0 and minor to index 1.
        EGL14.eglInitialize(display, version, 0, version, 1);
        // EGL_RECORDABLE_ANDROID asks for a config whose surfaces a video encoder can consume.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // On failure display is set but context and surface stay at their NO_ values, so drawFrame
        // keeps returning early.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] <= 0) {
            Logger.e(tag, "eglChooseConfig failed 0x" + Integer.toHexString(EGL14.eglGetError()));
            return;
        }
        // Sharing the camera's context lets this one sample the camera's texture id.
        context = EGL14.eglCreateContext(display, configs[0], sharedContext,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        surface = EGL14.eglCreateWindowSurface(display, configs[0], inputSurface, new int[]{EGL14.EGL_NONE}, 0);
        Logger.i(tag, "attachContext texture " + texId);
    }

    /**
     * Draws one frame with the given time (ns) onto the encoder surface.
     */
    public void drawFrame(int texName, long presentationTimeNs) {
        if (surface == EGL14.EGL_NO_SURFACE || context == EGL14.EGL_NO_CONTEXT) {
            return;
        }
        // Saves the camera thread's current EGL state so it can be put back after drawing.
        EGLDisplay savedDisplay = EGL14.eglGetCurrentDisplay();
        EGLSurface savedDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface savedRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        EGLContext savedContext = EGL14.eglGetCurrentContext();
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            Logger.e(tag, "eglMakeCurrent failed 0x" + Integer.toHexString(EGL14.eglGetError()));
            return;
        }
        try {
            if (program == 0) {
                program = createProgram();
            }
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glUseProgram(program);
            int position = GLES20.glGetAttribLocation(program, "aPosition");
            int textureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
            GLES20.glEnableVertexAttribArray(position);
            // Stride 8 is two floats of 4 bytes; the 8 coordinates give the 4 strip vertices.
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
            GLES20.glEnableVertexAttribArray(textureCoord);
            GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 8, textureBuffer);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // A texName of 0 falls back to the id given to attachContext.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texName != 0 ? texName : textureId);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(position);
            GLES20.glDisableVertexAttribArray(textureCoord);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
            // The time is set before the swap so the encoder receives the frame with it.
            EGLExt.eglPresentationTimeANDROID(display, surface, presentationTimeNs);
            EGL14.eglSwapBuffers(display, surface);
        } finally {
            // When nothing was current before, this context stays current on the thread.
            if (savedContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglMakeCurrent(savedDisplay, savedDraw, savedRead, savedContext);
            }
        }
    }

    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            if (surface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, surface);
            }
            if (context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(display, context);
            }
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        surface = EGL14.EGL_NO_SURFACE;
        // The program belonged to the destroyed context, so the next drawFrame builds it again.
        program = 0;
    }

    private int createProgram() {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        int id = GLES20.glCreateProgram();
        GLES20.glAttachShader(id, vertex);
        GLES20.glAttachShader(id, fragment);
        GLES20.glLinkProgram(id);
        return id;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer toBuffer(float[] values) {
        // Four bytes per float, so 8 coordinates take 32 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds to 0 so GL reads from the first coordinate.
        buffer.put(values).position(0);
        return buffer;
    }
}
