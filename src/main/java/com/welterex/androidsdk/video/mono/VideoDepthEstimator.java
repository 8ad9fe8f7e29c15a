/*
 * Estimates depth maps from camera frames with a MonoModel on one background worker while the GL
 * thread keeps drawing. Each getDepthTextureHandle call either returns the current depth texture
 * at once when the worker is busy, or reads the camera texture into a bitmap, uploads the last
 * finished result and starts a new inference. inputBitmap holds the newest finished depth map and
 * outputBitmap is the worker's target, with pixels moved between them through one direct
 * pixelBuffer. The worker records which request timestamp its result belongs to and can also draw
 * the result into a TextureView on the UI thread.
 */
package com.welterex.androidsdk.video.mono;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.TextureView;

import com.welterex.androidsdk.Utils;
import com.welterex.vrplayer.glutils.FpsMeter;
import com.welterex.androidsdk.video.ModelDef;
import com.welterex.androidsdk.video.glutils.GlUtils;
import com.welterex.androidsdk.video.glutils.Texture;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VideoDepthEstimator {
    public static final String TAG = "VideoEstimator";
    private final BitmapTextureConverter bitmapConverter;
    private final WeakReference<Activity> activityRef;
    private final ByteBuffer pixelBuffer;
    private final ThreadPoolExecutor executor;
    private final Bitmap inputBitmap;
    private final FpsMeter fpsMeter = new FpsMeter("Depth_data");
    private MonoModel model;
    /**
     * Size from Utils.getSize32Aligned320, shared by every bitmap, the converter and the model.
     */
    private int alignedWidth;
    private int alignedHeight;
    private Texture depthTexture;
    private Bitmap outputBitmap;
    private long depthTimestamp;
    /**
     * Set on the GL thread when a task starts; the worker copies it into depthTimestamp when the
     * task ends, so depthTimestamp names the camera frame of the newest depth map.
     */
    private long requestTimestamp;

    public VideoDepthEstimator(Activity activity, int width, int height) {
        activityRef = new WeakReference<>(activity);
        final Size alignedSize = Utils.getSize32Aligned320(new Size(width, height));
        alignedWidth = alignedSize.getWidth();
        alignedHeight = alignedSize.getHeight();

        loadModel(activity);
        bitmapConverter = new BitmapTextureConverter(
                activity,
                new Size(alignedWidth, alignedHeight));
        // Starts blank, so the depth texture stays empty until the first inference finishes.
        inputBitmap = Bitmap.createBitmap(alignedWidth, alignedHeight, Bitmap.Config.ARGB_8888);
        depthTexture = uploadBitmapToTexture(inputBitmap, depthTexture);
        GlUtils.checkGlError();
        outputBitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
        // Four bytes per ARGB_8888 pixel, so an aligned size of 640 by 480 gives 1,228,800 bytes.
        pixelBuffer = ByteBuffer.allocateDirect(alignedWidth * alignedHeight * 4);

        depthTimestamp = 0;
        requestTimestamp = 0;
        // At most one worker thread, created on demand and ended after 100 ms idle; extra tasks
        // wait in the unbounded queue.
        executor = new ThreadPoolExecutor(0, 1,
                100L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>());
    }

    public int getDepthTextureHandle(
            int textureTarget,
            int textureId,
            float gainConst,
            float gainUpper,
            float gainLower,
            boolean flipY,
            long requestTimestamp,
            final TextureView target) {

        // While an inference runs, no new one starts and the caller keeps the previous depth map,
        // so depth updates at the model's pace rather than the camera's.
        if (executor.getActiveCount() != 0) {
            return depthTexture.getHandle();
        }
        this.requestTimestamp = requestTimestamp;
        copyBitmapPixels(outputBitmap, inputBitmap);

        depthTexture = uploadBitmapToTexture(outputBitmap, depthTexture);

        // Runs on the GL thread; the bitmap it returns is what the worker feeds to the model.
        Bitmap bitmap = bitmapConverter.convertToBitmap(textureTarget, textureId, flipY);

        // Uploaded before the worker starts, because the worker writes inputBitmap when it ends.
        depthTexture = uploadBitmapToTexture(inputBitmap, depthTexture);

        executor.execute(() -> {
                    if (model != null) {
                        final long start = SystemClock.uptimeMillis();
                        model.execute(bitmap, outputBitmap);
                        final long afterExecute = SystemClock.uptimeMillis();
                        copyBitmapPixels(inputBitmap, outputBitmap);
                        // Reads the field, which no new request changes while this task is active.
                        depthTimestamp = this.requestTimestamp;
                        Log.v(TAG, "MonoSNPEModel.execute(): " + (afterExecute - start));

                        if (target != null) {
                            // The UI thread draws its own copy, as the next frame refreshes
                            // outputBitmap once this task has ended.
                            final Bitmap shown = outputBitmap.copy(Bitmap.Config.ARGB_8888, false);
                            activityRef.get().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (target.isAvailable()){
                                        Canvas canvas = target.lockCanvas();
                                        canvas.drawBitmap(shown, null, new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                                        target.unlockCanvasAndPost(canvas);
                                    }
                                }
                            });
                        }

                    }
                }
        );

        fpsMeter.logFrame();

        return depthTexture.getHandle();
    }

    public long getDepthTimestamp() {
        return this.depthTimestamp;
    }

    /**
     * Frees the worker, the network and the GL objects; runs on the GL thread. An inference still
     * running finishes first.
     */
    public void release() {
        executor.shutdown();
        model.releaseNetwork();
        bitmapConverter.release();
        depthTexture.release();
    }

    /**
     * Needs a current GL context; creates the texture on first use, replaces level 0 with the
     * bitmap and sets linear filtering, and callers keep the texture it returns.
     */
    static Texture uploadBitmapToTexture(Bitmap bitmap, Texture texture) {
        if (texture == null) {
            texture = new Texture();
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getHandle());
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);

        return texture;
    }

    /**
     * Both copy calls advance the buffer position, so it is rewound before each; the buffer fits
     * exactly one aligned bitmap.
     */
    private void copyBitmapPixels(Bitmap dest, Bitmap src) {
        try {
            ((Buffer) pixelBuffer).rewind();
            src.copyPixelsToBuffer(pixelBuffer);
            ((Buffer) pixelBuffer).rewind();
            dest.copyPixelsFromBuffer(pixelBuffer);
        } catch (IllegalArgumentException e) {
            Log.d("mono_video", "copyBitmapPixels catches an IllegalArgumentException");
            // Ignored; the destination keeps its previous pixels.
        }
    }

    /**
     * Builds the model definition for the aligned size and loads its network; called once from the
     * constructor.
     */
    private void loadModel(Context context) {
        ModelDef modelDef = ModelDef.createMonoModelDef(alignedWidth, alignedHeight);
        model = new MonoModel(modelDef);
        model.loadNetwork(context);
    }

}
