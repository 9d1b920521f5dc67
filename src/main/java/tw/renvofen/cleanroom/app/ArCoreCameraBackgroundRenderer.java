/*
 * Draws the camera image that ARCore delivers into an external OES texture as a full-screen quad
 * behind other content. createOnGlThread must run on the GL thread to make the texture and shader
 * program. Each frame, updateGeometry asks the Frame where the quad's corners fall in the texture,
 * and draw renders only once both steps have succeeded. Failures come back as boolean results and
 * the lastError text rather than exceptions, and release frees the GL objects.
 */
package tw.renvofen.cleanroom.app;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Draws ARCore's current camera texture as a full-screen background. */
final class ArCoreCameraBackgroundRenderer {
    private static final int VERTEX_COUNT = 4;
    private static final int COORDINATES_PER_VERTEX = 2;
    /**
     * Corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right, covering
     * the screen with two triangles.
     */
    private static final float[] NDC_QUAD = {
        -1f, -1f,
        1f, -1f,
        -1f, 1f,
        1f, 1f
    };
    /**
     * Direct, native-order buffers are needed for client-side arrays passed to
     * glVertexAttribPointer.
     */
    private final FloatBuffer ndcBuffer = allocate(NDC_QUAD.length);
    private final FloatBuffer uvBuffer = allocate(NDC_QUAD.length);
    /**
     * Reused each frame to receive the transformed coordinates without allocating.
     */
    private final float[] uvScratch = new float[NDC_QUAD.length];
    private int program;
    private int textureName = -1;
    private int ndcAttribute = -1;
    private int uvAttribute = -1;
    private int cameraUniform = -1;
    private boolean geometryReady;
    private String lastError = "";

    boolean createOnGlThread() {
        // Releasing first lets the method be called again, for example for a new GL context,
        // without keeping the previous program or texture.
        release();
        ((Buffer) ndcBuffer).clear();
        ndcBuffer.put(NDC_QUAD);
        ((Buffer) ndcBuffer).position(0);

        var handles = new int[1];
        GLES20.glGenTextures(1, handles, 0);
        textureName = handles[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureName);
        // External OES textures allow only clamp-to-edge wrapping and filtering without mipmaps.
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR);
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR);

        var vertex = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        var fragment = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        // On a compile failure the texture stays created and lastError holds the shader log.
        if (vertex == 0 || fragment == 0) return false;
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // The shaders are only marked for deletion here; they are freed together with the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        var linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] == 0) {
            lastError = "GL_PROGRAM_LINK_FAILED:" + GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            program = 0;
            return false;
        }

        ndcAttribute = GLES20.glGetAttribLocation(program, "a_ndc");
        uvAttribute = GLES20.glGetAttribLocation(program, "a_uv");
        cameraUniform = GLES20.glGetUniformLocation(program, "u_camera");
        // A new program starts without UVs, so draw waits for the next updateGeometry.
        geometryReady = false;
        lastError = "";
        // The sampler location is not checked; only the two attributes must be found.
        return program != 0 && ndcAttribute >= 0 && uvAttribute >= 0;
    }

    int textureName() {
        return textureName;
    }

    boolean ready() {
        return program != 0 && textureName >= 0;
    }

    boolean geometryReady() {
        return geometryReady;
    }

    String lastError() {
        return lastError;
    }

    void updateGeometry(Frame frame) {
        if (frame == null) return;
        try {
            // Maps the four screen corners to normalized texture coordinates, so the image is
            // shown with the display's rotation and crop.
            frame.transformCoordinates2d(
                Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, NDC_QUAD,
                Coordinates2d.TEXTURE_NORMALIZED, uvScratch);
            ((Buffer) uvBuffer).clear();
            uvBuffer.put(uvScratch);
            ((Buffer) uvBuffer).position(0);
            geometryReady = true;
        } catch (RuntimeException invalidTransform) {
            // A failed transform stops drawing until a later frame succeeds.
            geometryReady = false;
            lastError = "CAMERA_UV_TRANSFORM_FAILED:" + invalidTransform.getClass().getSimpleName();
        }
    }

    void draw() {
        if (!ready() || !geometryReady) return;
        // Depth testing and writes are off so the background neither hides nor blocks what is
        // drawn after it; both are turned back on at the end, which assumes the caller draws with
        // depth testing on.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureName);
        GLES20.glUniform1i(cameraUniform, 0);
        ((Buffer) ndcBuffer).position(0);
        GLES20.glVertexAttribPointer(
            ndcAttribute, COORDINATES_PER_VERTEX, GLES20.GL_FLOAT, false, 0, ndcBuffer);
        ((Buffer) uvBuffer).position(0);
        GLES20.glVertexAttribPointer(
            uvAttribute, COORDINATES_PER_VERTEX, GLES20.GL_FLOAT, false, 0, uvBuffer);
        GLES20.glEnableVertexAttribArray(ndcAttribute);
        GLES20.glEnableVertexAttribArray(uvAttribute);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
        GLES20.glDisableVertexAttribArray(ndcAttribute);
        GLES20.glDisableVertexAttribArray(uvAttribute);
        GLES20.glDepthMask(true);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    void release() {
        if (program != 0) GLES20.glDeleteProgram(program);
        program = 0;
        if (textureName >= 0) GLES20.glDeleteTextures(1, new int[] {textureName}, 0);
        // -1 marks that no texture is held, which ready checks.
        textureName = -1;
        geometryReady = false;
    }

    private int compile(int type, String source) {
        var shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        var compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            lastError = "GL_SHADER_COMPILE_FAILED:" + GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private static FloatBuffer allocate(int floats) {
        // Four bytes per float; the quad's 8 floats take 32 bytes.
        return ByteBuffer.allocateDirect(floats * Float.BYTES)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();
    }

    private static final String VERTEX_SHADER =
        "attribute vec2 a_ndc;\n"
            + "attribute vec2 a_uv;\n"
            + "varying vec2 v_uv;\n"
            + "void main() {\n"
            + "  v_uv = a_uv;\n"
            + "  gl_Position = vec4(a_ndc, 0.0, 1.0);\n"
            + "}\n";

    private static final String FRAGMENT_SHADER =
        "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 v_uv;\n"
            + "uniform samplerExternalOES u_camera;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(u_camera, v_uv);\n"
            + "}\n";
}
