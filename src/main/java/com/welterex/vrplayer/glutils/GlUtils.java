/*
 * Static helpers for OpenGL ES 2.0 work on a thread with a current GL context. They compile and
 * link shader programs, turn GL error flags and framebuffer status into exceptions, upload bitmaps
 * and raw byte buffers as 2D textures, build direct float buffers, and set uniforms. The wrappers
 * check glGetError right after the call they wrap and throw with the operation name and the code
 * in hex. An error left over from earlier calls is reported at the next check, so flushGlErrors
 * can clear old flags before a step.
 */
package com.welterex.vrplayer.glutils;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Utility class for GLES rendering.
 */
public class GlUtils {
  public static final String TAG = "Grafika";

  /**
   * Column-major 4x4 identity filled once in the static block below; it is a public mutable array
   * shared by every caller.
   */
  public static final float[] IDENTITY_MATRIX;
  /**
   * Bytes per float, used to size the direct buffer in createFloatBuffer.
   */
  private static final int SIZEOF_FLOAT = 4;

  static {
    IDENTITY_MATRIX = new float[16];
    Matrix.setIdentityM(IDENTITY_MATRIX, 0);
  }

  private GlUtils() {
    // Do not allow to instantiate the class.
  }

  /**
   * Returns 0 only when loadShader yields handle 0; a compile failure throws from loadShader
   * instead. A link failure throws with the program info log.
   */
  public static int createProgram(String vertexSource, String fragmentSource) {
    int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
    if (vertexShader == 0) {
      return 0;
    }

    int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
    if (fragmentShader == 0) {
      return 0;
    }

    int program = GLES20.glCreateProgram();
    checkGlError("glCreateProgram");

    // glCreateProgram returns 0 when it fails, which is turned into an exception here.
    if (program != 0) {
      GLES20.glAttachShader(program, vertexShader);
      checkGlError("glAttachShader");
      GLES20.glAttachShader(program, fragmentShader);
      checkGlError("glAttachShader");
      GLES20.glLinkProgram(program);
      int[] linkStatus = new int[1];
      GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
      if (linkStatus[0] != GLES20.GL_TRUE) {
        String error = "Could not link program: " + GLES20.glGetProgramInfoLog(program);
        throw new IllegalStateException(error);
      }
    } else {
      throw new IllegalStateException("Could not create program");
    }
    return program;
  }

  public static int loadShader(int shaderType, String source) {
    int shader = GLES20.glCreateShader(shaderType);
    checkGlError("glCreateShader type=" + shaderType);
    GLES20.glShaderSource(shader, source);
    GLES20.glCompileShader(shader);
    int[] compiled = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
    // A compile status of 0 means failure; the shader's info log goes into the exception message.
    if (compiled[0] == 0) {
      String error =
          "Could not compile shader " + shaderType + ":" + GLES20.glGetShaderInfoLog(shader);
      throw new IllegalStateException(error);
    }
    return shader;
  }

  /**
   * glGetError returns one error flag per call. For example, GL_INVALID_ENUM (0x500) gives the
   * message glError 0x500.
   */
  public static void checkGlError() {
    int errorCode = GLES20.glGetError();
    if (errorCode != GLES20.GL_NO_ERROR) {
      String hexCode = Integer.toHexString(errorCode);
      String errorMsg = "glError 0x" + hexCode;
      throw new RuntimeException(errorMsg);
    }
  }

  public static void checkGlError(String op) {
    int errorCode = GLES20.glGetError();
    if (errorCode != GLES20.GL_NO_ERROR) {
      String hexCode = Integer.toHexString(errorCode);
      String errorMsg = op + ": glError 0x" + hexCode;
      throw new RuntimeException(errorMsg);
    }
  }

  /**
   * Checks whichever framebuffer is currently bound to GL_FRAMEBUFFER.
   */
  public static void checkFramebufferStatus() {
    int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
    if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
      throw new RuntimeException(String.format("failed to make complete framebuffer object 0x%x", status));
    }
  }

  public static void checkLocation(int location, String label) {
    // GL reports a missing uniform or attribute as location -1, and any negative location is
    // treated as not found.
    if (location < 0) {
      throw new RuntimeException("Unable to locate '" + label + "' in program");
    }
  }

  /**
   * GL can hold several error flags and each glGetError call clears one, so this loops until none
   * remain.
   */
  public static void flushGlErrors() {
    while (GLES20.glGetError() != GLES20.GL_NO_ERROR);
  }

  private static boolean isPowerOfTwo(int x) {
    // Exactly one set bit marks a power of two: 256 passes, 320 (two bits) and 0 (no bits) fail.
    return Integer.bitCount(x) == 1;
  }

  public static int uploadTexture(Bitmap bitmap) {
    return uploadTexture(bitmap, -1);
  }

  // A textureId of -1 makes a new texture be generated.
  public static int uploadTexture(Bitmap bitmap, int textureId) {
    // The check runs before a texture is generated, so a rejected bitmap creates no GL object. The
    // texture is left bound to GL_TEXTURE_2D on return.
    if (!isPowerOfTwo(bitmap.getWidth()) || !isPowerOfTwo(bitmap.getHeight())) {
      throw new IllegalArgumentException("The bitmap must be a power of two in order to upload correctly");
    }
    if (textureId == -1) {
      int[] textureIds = new int[1];
      GLES20.glGenTextures(1, textureIds, 0);
      textureId = textureIds[0];
    }

    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    return textureId;
  }

  /**
   * format is used as both internal and external format, since ES 2.0 requires them to match. data
   * must hold width * height pixels of unsigned bytes in that format, and the new texture is left
   * bound.
   */
  public static int createImageTexture(ByteBuffer data, int width, int height, int format) {
    // Create a texture object and bind it.  This will be the color buffer.
    int[] texId = new int[1];
    GLES20.glGenTextures(1, texId, 0);
    int tex = texId[0];
    checkGlError("glGenTextures");
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
    // Configure parameters for GL_TEXTURE_2D.
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    checkGlError("loadImageTexture");

    // Load the data from the buffer into the texture handle.
    GLES20.glTexImage2D(
        /*target=*/GLES20.GL_TEXTURE_2D,
        /*level=*/0,
        /*internalFormat=*/format,
        width, height,
        /*border=*/0,
        format,
        GLES20.GL_UNSIGNED_BYTE,
        data);
    checkGlError("loadImageTexture");

    return tex;
  }

  public static FloatBuffer createFloatBuffer(float[] coords) {
    ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * SIZEOF_FLOAT);
    bb.order(ByteOrder.nativeOrder());
    FloatBuffer fb = bb.asFloatBuffer();
    // The buffer is direct and in native byte order so GL can read it. Position returns to 0 so
    // reads start at the first float; the cast to Buffer keeps the call on Buffer.position, whose
    // return type differs across Java versions.
    fb.put(coords);
    ((Buffer) fb).position(0);
    return fb;
  }

  public static void loadIntIntoProgramUniform(int program, String attrName, int value) {
    // The location is looked up on each call. GL silently ignores location -1, so a misspelled
    // name raises no error. The program must already be in use, since glUniform writes to the
    // current program and program appears here only in the message.
    GLES20.glUniform1i(GLES20.glGetUniformLocation(program, attrName), value);
    if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
      throw new RuntimeException("Unable to load \"" + attrName + "\" uniform with value " + value
              + " into program " + program);
    }
  }

  public static void loadFloatIntoProgramUniform(int program, String attrName, float value) {
    GLES20.glUniform1f(GLES20.glGetUniformLocation(program, attrName), value);
    if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
      throw new RuntimeException("Unable to load \"" + attrName + "\" uniform with value " + value
              + " into program " + program);
    }
  }

  public static void loadFloatBuffer2IntoProgramUniform(int program, String attrName, float[] value) {
    // value must hold at least 2 floats; exactly one vec2 is written.
    GLES20.glUniform2fv(GLES20.glGetUniformLocation(program, attrName),
            1, value, 0);
    if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
      throw new RuntimeException("Unable to load \"" + attrName + "\" uniform with vec2 into program " + program);
    }
  }

  public static void loadMatIntoProgramUniform(int program, String attrName, float[] value, boolean transpose) {
    // value must hold at least 16 floats. ES 2.0 accepts only false for transpose, and true raises
    // GL_INVALID_VALUE, which this method turns into an exception.
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, attrName),
            1, transpose, value, 0);
    if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
      throw new RuntimeException("Unable to load \"" + attrName + "\" uniform with mat into program " + program);
    }
  }

  public static void loadFloatBuffer4IntoProgramUniform(int program, String attrName, float[] value) {
    // value must hold at least 4 floats; exactly one vec4 is written.
    GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, attrName),
            1, value, 0);
    if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
      throw new RuntimeException("Unable to load \"" + attrName + "\" uniform with vec4 into program " + program);
    }
  }
}
