package app.gl;

import android.opengl.GLES20;

import com.melvetor.bg.mbasic.logger.Log;

import java.nio.FloatBuffer;

/**
 * Base of the GL drawers: a program that draws a 2D texture over a quad, and an optional frame
 * buffer (with its texture) that the draw can go into. Every method must run on a thread with a
 * current GL context.
 */
public abstract class GlDrawer {

    private static final String TAG = "GlDrawer";

    private static final String VERTEX_SHADER = ""
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = aTexCoord;\n"
            + "}\n";

    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";

    /** True once the frame buffer exists. */
    protected boolean initialized;
    /** Size of the frame buffer (or of the output, once setOutputSize ran). */
    protected int width;
    protected int height;
    protected int[] frameBuffers = new int[1];
    protected int[] frameBufferTextures = new int[1];

    private int program;
    private int positionHandle;
    private int texCoordHandle;
    private int textureHandle;

    /** Builds the program once; later calls do nothing. */
    public void prepare() {
        if (program != 0) {
            return;
        }
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        if (vertexShader == 0 || fragmentShader == 0) {
            return;
        }
        int id = GLES20.glCreateProgram();
        GLES20.glAttachShader(id, vertexShader);
        GLES20.glAttachShader(id, fragmentShader);
        GLES20.glLinkProgram(id);
        int[] status = new int[1];
        GLES20.glGetProgramiv(id, GLES20.GL_LINK_STATUS, status, 0);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (status[0] != GLES20.GL_TRUE) {
            Log.error(TAG, "link program failed: %s", GLES20.glGetProgramInfoLog(id));
            GLES20.glDeleteProgram(id);
            return;
        }
        program = id;
        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        textureHandle = GLES20.glGetUniformLocation(program, "uTexture");
    }

    /** Draws the texture into whatever frame buffer is bound now. */
    public void drawTexture(int textureId, FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer) {
        if (vertexBuffer == null || texCoordBuffer == null) {
            return;
        }
        prepare();
        if (program == 0) {
            return;
        }
        GLES20.glUseProgram(program);
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        texCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureHandle, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Draws the texture into the own frame buffer and returns the frame buffer's texture; without a
     * frame buffer (no positive output size yet) it returns the input texture.
     */
    public int drawToFrameBuffer(int textureId, FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer) {
        if (!initialized) {
            if (width <= 0 || height <= 0) {
                return textureId;
            }
            createFrameBuffer(width, height);
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);
        drawTexture(textureId, vertexBuffer, texCoordBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return frameBufferTextures[0];
    }

    public void setOutputSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Creates a frame buffer of the given size, with an RGBA texture as its colour attachment. */
    protected void createFrameBuffer(int width, int height) {
        this.width = width;
        this.height = height;
        GLES20.glGenFramebuffers(1, frameBuffers, 0);
        GLES20.glGenTextures(1, frameBufferTextures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTextures[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, frameBufferTextures[0], 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        initialized = true;
    }

    /** Drops the frame buffer and makes one of the new size. */
    public void resizeFrameBuffer(int width, int height) {
        destroyFrameBuffer();
        createFrameBuffer(width, height);
    }

    /** Drops the frame buffer, if any; the next draw to it makes a new one. */
    protected void reset() {
        destroyFrameBuffer();
    }

    public void destroyFrameBuffer() {
        if (!initialized) {
            return;
        }
        GLES20.glDeleteTextures(1, frameBufferTextures, 0);
        GLES20.glDeleteFramebuffers(1, frameBuffers, 0);
        frameBufferTextures[0] = 0;
        frameBuffers[0] = 0;
        initialized = false;
    }

    /** Drops the program; prepare() builds it again. */
    public void destroy() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.error(TAG, "compile shader %d failed: %s", type, GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
