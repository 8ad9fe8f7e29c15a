package app.depthview;

/**
 * Holds the texture matrix of the frame that the depth view shows last, for code outside the GL
 * thread that maps points into that frame.
 */
public class TransformHolder {
    public static TransformHolder instance;

    /** Column-major 4x4, as SurfaceTexture#getTransformMatrix gives it. */
    public final float[] surfaceTextureMatrix = new float[16];

    public synchronized void update(float[] surfaceTextureMatrix) {
        System.arraycopy(surfaceTextureMatrix, 0, this.surfaceTextureMatrix, 0, 16);
    }
}
