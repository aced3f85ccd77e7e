/*
 * render is the only entry point. On the first NV21 frame, prepare compiles and links the program.
 * Whenever the frame size changes, createTargets makes the upload buffers, the plane textures and
 * the frame buffer. uploadPlanes then copies the planes in, and render draws one full quad into
 * the frame buffer. The program, the targets and the size persist across calls, so frames of the
 * same size reuse them. release zeroes program and width, which makes the next render build
 * everything again.
 */
package app.render2;

import android.opengl.GLES20;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import camera.frame.VideoFrame;
import log.Logger;

/**
 * Turns a camera frame of NV21 bytes (format 1) into an RGBA texture frame (format 0) for the GL
 * preview: the Y and interleaved VU planes go into two textures and a shader converts them into
 * the renderer's own frame buffer, mirrored left-right on request. Texture frames and other
 * formats pass through unchanged. Every call must run on the GL thread.
 */
public class YuvRenderer {

    private static final String TAG = "Paphos.YuvRenderer";

    private static final int FORMAT_TEXTURE = 0;
    private static final int FORMAT_NV21 = 1;

    private static final String VERTEX_SHADER = ""
            + "attribute vec4 aPosition;\n"
            + "attribute vec2 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = aTexCoord;\n"
            + "}\n";

    /** BT.601 video range NV21 to RGB; the VU texture keeps V in .r and U in .a. */
    private static final String FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTextureY;\n"
            + "uniform sampler2D uTextureVU;\n"
            + "void main() {\n"
            + "    float y = 1.164 * (texture2D(uTextureY, vTexCoord).r - 0.0625);\n"
            + "    vec4 vu = texture2D(uTextureVU, vTexCoord);\n"
            + "    float v = vu.r - 0.5;\n"
            + "    float u = vu.a - 0.5;\n"
            + "    gl_FragColor = vec4(y + 1.596 * v, y - 0.392 * u - 0.813 * v, y + 2.017 * u, 1.0);\n"
            + "}\n";

    /**
     * A full-viewport quad as a triangle strip, two floats per corner: bottom-left, bottom-right,
     * top-left, top-right. TEX_COORDS pairs each corner with the same texture corner.
     */
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    /**
     * The same corners with s exchanged between 0 and 1, so the left edge of the quad samples the
     * right edge of the image.
     */
    private static final float[] TEX_COORDS_MIRRORED = {1f, 0f, 0f, 0f, 1f, 1f, 0f, 1f};

    private final FloatBuffer vertexBuffer = toBuffer(VERTICES);
    private final FloatBuffer texCoordBuffer = toBuffer(TEX_COORDS);
    private final FloatBuffer mirroredTexCoordBuffer = toBuffer(TEX_COORDS_MIRRORED);

    private int program;
    /**
     * Index 0 is the Y texture and index 1 the VU texture; render binds them to texture units 0
     * and 1 in that order.
     */
    private final int[] yuvTextures = new int[2];
    private final int[] frameBuffer = new int[1];
    private final int[] frameTexture = new int[1];
    /**
     * The size the targets were made for. Width 0 means none exist; deleteTargets checks this, and
     * it forces createTargets on the next frame.
     */
    private int width;
    private int height;
    private ByteBuffer yPlane;
    private ByteBuffer vuPlane;

    @NonNull
    public VideoFrame render(@NonNull VideoFrame frame, boolean mirror) {
        // A frame in another format, or with no byte buffer, is returned as is, without any GL
        // work.
        if (frame.getFormat() != FORMAT_NV21 || frame.getBuffer() == null) {
            return frame;
        }
        int w = frame.getWidth();
        int h = frame.getHeight();
        // An empty size returns the frame before any GL work. A failed compile or link also
        // returns it, and prepare tries again on the next call.
        if (w <= 0 || h <= 0 || !prepare()) {
            return frame;
        }
        if (w != width || h != height) {
            createTargets(w, h);
        }
        uploadPlanes(frame.getBuffer(), w, h);

        // Binding the frame buffer sends the draw into frameTexture rather than the current
        // surface. The viewport must match the target size, or only part of it would be covered.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glViewport(0, 0, w, h);
        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        FloatBuffer coords = mirror ? mirroredTexCoordBuffer : texCoordBuffer;
        // glVertexAttribPointer reads from each buffer's current position, so both buffers are
        // rewound before being handed over.
        vertexBuffer.position(0);
        coords.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, coords);
        GLES20.glEnableVertexAttribArray(texCoord);
        for (int i = 0; i < 2; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[i]);
        }
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTextureY"), 0);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTextureVU"), 1);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glUseProgram(0);

        // The returned frame names frameTexture, which the next same-size render draws into again,
        // so its content holds only until that call. Size, stride and timestamp are copied from
        // the input frame.
        return new VideoFrame(FORMAT_TEXTURE, frameTexture[0], false, w, h, frame.getStride(),
                frame.getTimestamp(), null);
    }

    /** Frees the program, textures and frame buffer; a later render builds them again. */
    public void release() {
        deleteTargets();
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    private boolean prepare() {
        if (program != 0) {
            return true;
        }
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        if (vertexShader == 0 || fragmentShader == 0) {
            return false;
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
            Logger.e(TAG, "link failed: %s", GLES20.glGetProgramInfoLog(id));
            GLES20.glDeleteProgram(id);
            return false;
        }
        program = id;
        return true;
    }

    private void createTargets(int w, int h) {
        deleteTargets();
        width = w;
        height = h;
        // For 640x480 the Y plane takes 307200 bytes and the VU plane 153600, half as many, since
        // NV21 keeps one V and one U byte for each 2x2 block of pixels.
        yPlane = ByteBuffer.allocateDirect(w * h);
        vuPlane = ByteBuffer.allocateDirect(w * h / 2);
        GLES20.glGenTextures(2, yuvTextures, 0);
        for (int texture : yuvTextures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            setTextureParams();
        }
        GLES20.glGenTextures(1, frameTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        setTextureParams();
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, frameTexture[0], 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    private void uploadPlanes(@NonNull ByteBuffer nv21, int w, int h) {
        // duplicate gives its own position and limit over the same bytes, so the caller's buffer
        // keeps its position and limit.
        ByteBuffer source = nv21.duplicate();
        source.position(0);
        // A frame shorter than w*h*3/2 bytes is not uploaded. render still draws from the textures
        // as they are.
        if (source.remaining() < w * h * 3 / 2) {
            Logger.w(TAG, "short frame: %d bytes for %dx%d", source.remaining(), w, h);
            return;
        }
        yPlane.clear();
        // Limiting to w*h makes put copy only the Y bytes and leaves source at the start of the VU
        // bytes. Raising the limit lets the second put copy the remaining w*h/2. flip readies each
        // plane for GL from position 0.
        source.limit(w * h);
        yPlane.put(source).flip();
        vuPlane.clear();
        source.limit(w * h * 3 / 2);
        vuPlane.put(source).flip();

        // Rows are packed with no padding. With GL's default alignment of 4, a width such as 642
        // would be read as 644-byte rows.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, yPlane);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yuvTextures[1]);
        // As LUMINANCE_ALPHA each texel takes two bytes: the first is luminance and the second
        // alpha. A (w/2)x(h/2) texture therefore uses exactly the w*h/2 VU bytes.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, w / 2, h / 2, 0,
                GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, vuPlane);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    private void deleteTargets() {
        if (width == 0) {
            return;
        }
        GLES20.glDeleteTextures(2, yuvTextures, 0);
        GLES20.glDeleteTextures(1, frameTexture, 0);
        GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
        width = 0;
        height = 0;
    }

    private static void setTextureParams() {
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Logger.e(TAG, "compile failed: %s", GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    @NonNull
    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
