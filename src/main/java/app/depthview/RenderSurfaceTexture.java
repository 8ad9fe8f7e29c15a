package app.depthview;

import android.graphics.SurfaceTexture;

/**
 * The depth view's input texture. It remembers the buffer size given to its producers, which the
 * renderer scales and places the picture by.
 */
public class RenderSurfaceTexture extends SurfaceTexture {
    /** Buffer size, 0 until setDefaultBufferSize is called; read by the scale types. */
    public volatile int width, height;
    /** The same size, read by DepthViewRenderer#getScaleViewport. */
    public volatile int textureWidth, textureHeight;

    public RenderSurfaceTexture(int texName) {
        super(texName);
    }

    @Override
    public void setDefaultBufferSize(int width, int height) {
        super.setDefaultBufferSize(width, height);
        this.width = width;
        this.height = height;
        textureWidth = width;
        textureHeight = height;
    }
}
