package com.welterex.vrplayer;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.welterex.vrplayer.glutils.GlUtils;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A sphere, or a part of one, seen from its centre and textured with an equirectangular video
 * frame. Each vertex carries a texture coordinate for each eye, chosen by the frame's layout.
 */
public final class UvMesh {
  static final int MODE_LEFT_RIGHT = 1;
  static final int MODE_TOP_BOTTOM = 2;
  static final int EYE_RIGHT = 2;
  /**
   * Floats per vertex: x, y, z, then u, v of the left eye, then u, v of the right eye.
   */
  static final int VERTEX_FLOATS = 7;
  private static final int STRIDE_BYTES = VERTEX_FLOATS * 4;

  private static final String VERTEX_SHADER =
      "uniform mat4 uMvpMatrix;\n"
      + "attribute vec4 aPosition;\n"
      + "attribute vec2 aTexCoords;\n"
      + "varying vec2 vTexCoords;\n"
      + "void main() {\n"
      + "  gl_Position = uMvpMatrix * aPosition;\n"
      + "  vTexCoords = aTexCoords;\n"
      + "}\n";
  private static final String FRAGMENT_SHADER =
      "#extension GL_OES_EGL_image_external : require\n"
      + "precision mediump float;\n"
      + "uniform samplerExternalOES uTexture;\n"
      + "varying vec2 vTexCoords;\n"
      + "void main() {\n"
      + "  gl_FragColor = texture2D(uTexture, vTexCoords);\n"
      + "}\n";

  private final FloatBuffer vertexBuffer;
  private final ShortBuffer indexBuffer;

  private int program;
  private int mvpMatrixHandle;
  private int textureHandle;
  private int positionHandle;
  private int texCoordsHandle;
  private int textureId;

  private UvMesh(FloatBuffer vertexBuffer, ShortBuffer indexBuffer) {
    this.vertexBuffer = vertexBuffer;
    this.indexBuffer = indexBuffer;
  }

  /**
   * Builds a grid of rows x columns quads on a sphere of the given radius, spanning
   * verticalSpanDegrees of latitude and horizontalSpanDegrees of longitude around -z, the
   * direction the camera faces.
   *
   * @param mode 0: one picture for both eyes; 1: left eye in the left half of the frame, right eye
   *             in the right half; 2: left eye in the top half, right eye in the bottom half.
   */
  public static UvMesh createUvSphere(float radius, int rows, int columns,
      float verticalSpanDegrees, float horizontalSpanDegrees, int mode) {
    float[] vertices = new float[(rows + 1) * (columns + 1) * VERTEX_FLOATS];
    int k = 0;
    for (int i = 0; i <= rows; i++) {
      // Texture v runs from the top of the frame (0) to its bottom (1). The input texture is
      // sampled without SurfaceTexture's transform, so v = 0 is the first, topmost, buffer row.
      float v = (float) i / rows;
      double latitude = Math.toRadians(verticalSpanDegrees * (0.5f - v));
      for (int j = 0; j <= columns; j++) {
        // u runs from left to right, which the camera sees as turning towards +x.
        float u = (float) j / columns;
        double longitude = Math.toRadians(horizontalSpanDegrees * (u - 0.5f));
        vertices[k++] = (float) (radius * Math.sin(longitude) * Math.cos(latitude));
        vertices[k++] = (float) (radius * Math.sin(latitude));
        vertices[k++] = (float) (-radius * Math.cos(longitude) * Math.cos(latitude));
        if (mode == MODE_LEFT_RIGHT) {
          vertices[k++] = u * 0.5f;
          vertices[k++] = v;
          vertices[k++] = 0.5f + u * 0.5f;
          vertices[k++] = v;
        } else if (mode == MODE_TOP_BOTTOM) {
          vertices[k++] = u;
          vertices[k++] = v * 0.5f;
          vertices[k++] = u;
          vertices[k++] = 0.5f + v * 0.5f;
        } else {
          vertices[k++] = u;
          vertices[k++] = v;
          vertices[k++] = u;
          vertices[k++] = v;
        }
      }
    }

    // Culling stays off, so the winding of the triangles does not matter.
    return new UvMesh(GlUtils.createFloatBuffer(vertices),
        com.welterex.androidsdk.video.glutils.GlUtils.createGridIndices(rows, columns));
  }

  /**
   * Builds the shader program and sets up the external texture that the frames arrive in. Must
   * run on the thread with the current GL context.
   */
  public void glInit(int textureId) {
    this.textureId = textureId;
    program = GlUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
    mvpMatrixHandle = GLES20.glGetUniformLocation(program, "uMvpMatrix");
    GlUtils.checkLocation(mvpMatrixHandle, "uMvpMatrix");
    textureHandle = GLES20.glGetUniformLocation(program, "uTexture");
    GlUtils.checkLocation(textureHandle, "uTexture");
    positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
    GlUtils.checkLocation(positionHandle, "aPosition");
    texCoordsHandle = GLES20.glGetAttribLocation(program, "aTexCoords");
    GlUtils.checkLocation(texCoordsHandle, "aTexCoords");

    int target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    GLES20.glBindTexture(target, textureId);
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    GlUtils.checkGlError("glInit");
  }

  /**
   * Draws the mesh into the current viewport with the texture coordinates of one eye.
   *
   * @param eye 1 for the left eye (and for 2D), 2 for the right eye.
   */
  public void glDraw(float[] mvpMatrix, int eye) {
    GLES20.glUseProgram(program);
    GLES20.glEnableVertexAttribArray(positionHandle);
    GLES20.glEnableVertexAttribArray(texCoordsHandle);
    GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
    GLES20.glUniform1i(textureHandle, 0);

    ((Buffer) vertexBuffer).position(0);
    GLES20.glVertexAttribPointer(
        positionHandle, 3, GLES20.GL_FLOAT, false, STRIDE_BYTES, vertexBuffer);
    ((Buffer) vertexBuffer).position(eye == EYE_RIGHT ? 5 : 3);
    GLES20.glVertexAttribPointer(
        texCoordsHandle, 2, GLES20.GL_FLOAT, false, STRIDE_BYTES, vertexBuffer);
    GLES20.glDrawElements(
        GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer);

    GLES20.glDisableVertexAttribArray(positionHandle);
    GLES20.glDisableVertexAttribArray(texCoordsHandle);
    GlUtils.checkGlError("glDraw");
  }
}
