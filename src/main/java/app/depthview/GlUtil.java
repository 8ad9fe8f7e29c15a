package app.depthview;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.welterex.vrplayer.glutils.GlUtils;

import java.nio.FloatBuffer;

/**
 * GL helpers of the depth view. What it has in common with the VR player's GlUtils is done there;
 * programs are built from raw shader resources.
 */
public final class GlUtil {
    public static final float[] IDENTITY_MATRIX = GlUtils.IDENTITY_MATRIX;

    private GlUtil() {
    }

    public static void checkGlError() {
        GlUtils.checkGlError();
    }

    public static void checkGlError(String op) {
        GlUtils.checkGlError(op);
    }

    /** Compiles and links the two raw shader resources; needs a current context. */
    public static int createProgram(Context context, int vertexRawRes, int fragmentRawRes) {
        return GlUtils.createProgram(RawResourceReader.readRawResource(context, vertexRawRes),
                RawResourceReader.readRawResource(context, fragmentRawRes));
    }

    /** A texture for a SurfaceTexture to stream into (GL_TEXTURE_EXTERNAL_OES). */
    public static int createExternalTexture() {
        return createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    public static int createTexture() {
        return createTexture(GLES20.GL_TEXTURE_2D);
    }

    /** Linear filtering and clamp-to-edge; the texture is left unbound. */
    private static int createTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(target, 0);
        checkGlError("Unable to create texture " + textures[0]);
        return textures[0];
    }

    public static void setUniform(int program, String name, float value) {
        GlUtils.loadFloatIntoProgramUniform(program, name, value);
    }

    public static void setUniform(int program, String name, int value) {
        GlUtils.loadIntIntoProgramUniform(program, name, value);
    }

    /** Loads a vec4. */
    public static void setUniform(int program, String name, float[] value) {
        GlUtils.loadFloatBuffer4IntoProgramUniform(program, name, value);
    }

    public static void setUniformVec2(int program, String name, float[] value) {
        GlUtils.loadFloatBuffer2IntoProgramUniform(program, name, value);
    }

    /**
     * GLES 2.0 takes column-major matrices only (transpose must be false), so a row-major one is
     * transposed here first.
     */
    public static void setUniformMatrix4(int program, String name, float[] matrix, boolean transpose) {
        float[] columnMajor = matrix;
        if (transpose) {
            columnMajor = new float[16];
            Matrix.transposeM(columnMajor, 0, matrix, 0);
        }
        GlUtils.loadMatIntoProgramUniform(program, name, columnMajor, false);
    }

    /** Feeds the attribute from the buffer's position on, componentsPerVertex floats a vertex. */
    public static void setVertexAttribute(int program, String attribute, FloatBuffer buffer, int componentsPerVertex) {
        int location = GLES20.glGetAttribLocation(program, attribute);
        GLES20.glEnableVertexAttribArray(location);
        GLES20.glVertexAttribPointer(location, componentsPerVertex, GLES20.GL_FLOAT, false, 0, buffer);
        checkGlError("Unable to set vertex attribute \"" + attribute + "\" of program " + program);
    }

    /** Draws vertexCount vertices as triangles. */
    public static void draw(int vertexCount) {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
        checkGlError("Unable to draw " + vertexCount + " vertices");
    }
}
