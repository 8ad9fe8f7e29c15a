package app.depthview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.welterex.androidsdk.core.QuadView;
import com.welterex.androidsdk.core.SurfaceTextureReadyCallback;

/**
 * Draws a tiled multi-view bitmap into the depth view's input texture, then tells the caller. The
 * renderer hands the texture over again after every surface change, and each time the bitmap is
 * drawn again.
 */
public class BitmapTextureCallback implements SurfaceTextureReadyCallback {
    private final Bitmap mBitmap;
    private final QuadView.OnDrawFinishCallback mOnDrawFinishCallback;

    /** The callback may be null. */
    public BitmapTextureCallback(Bitmap bitmap, QuadView.OnDrawFinishCallback onDrawFinishCallback) {
        mBitmap = bitmap;
        mOnDrawFinishCallback = onDrawFinishCallback;
    }

    @Override
    public void onSurfaceTextureReady(SurfaceTexture surfaceTexture) {
        // DepthView starts listening for new frames when this returns, so the bitmap goes in just
        // after: its frame then asks for a redraw.
        new Handler(Looper.getMainLooper()).post(() -> {
            // The view may have lost its surface meanwhile.
            if (surfaceTexture.isReleased()) {
                return;
            }
            // The buffer takes the bitmap's size, so the scale types keep its aspect.
            surfaceTexture.setDefaultBufferSize(mBitmap.getWidth(), mBitmap.getHeight());
            Surface surface = new Surface(surfaceTexture);
            try {
                Canvas canvas = surface.lockCanvas(null);
                canvas.drawBitmap(mBitmap, 0, 0, null);
                surface.unlockCanvasAndPost(canvas);
            } finally {
                surface.release();
            }
            if (mOnDrawFinishCallback != null) {
                mOnDrawFinishCallback.onDrawFinished();
            }
        });
    }
}
