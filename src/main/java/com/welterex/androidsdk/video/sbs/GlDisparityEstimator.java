package com.welterex.androidsdk.video.sbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.util.Size;

import com.welterex.vrplayer.glutils.FpsMeter;
import com.welterex.androidsdk.video.JniUtils;
import com.welterex.androidsdk.video.glutils.GlUtils;
import com.welterex.androidsdk.video.glutils.Texture;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class demonstrates how to get the disparity estimates and running the {@link SbsModel}. Specifically
 * we ensure at most one model call is in flight; frames arriving meanwhile are skipped.
 */
class GlDisparityEstimator {
    /**
     * Assigned on a background thread once its network is loaded. Until then, estimate returns the
     * initial gray texture.
     */
    private volatile SbsModel model;

    private Texture disparityTexture;
    private final Bitmap disparityMap;
    private final Bitmap decayedDisparityMap;
    private final ByteBuffer pixelBuffer;
    private final ThreadPoolExecutor executor;

    private final FpsMeter fpsMeter = new FpsMeter(this.getClass().getSimpleName());

    //TODO: easy way to estimate how far we are behind or out of sync

    private long requestedTimestamp;
    private long processedTimestamp;
    private final BitmapPairProcessor fullResProcessor;
    private final BitmapPairProcessor lowResProcessor;

    GlDisparityEstimator(final Context context, final TextureShape txt_shape) {
        this.fullResProcessor = new BitmapPairProcessor(context, new Size(txt_shape.modelDef.width, txt_shape.modelDef.height));
        // This small pair feeds only the reconvergence calculation in processFrame.
        this.lowResProcessor = new BitmapPairProcessor(context, new Size(160, 90));

        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            SbsModel loaded = new SbsModel(txt_shape.modelDef);
            loaded.loadNetwork(context);
            model = loaded;
        });

        this.disparityMap = Bitmap.createBitmap(txt_shape.modelDef.width, txt_shape.modelDef.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(this.disparityMap);
        // Mid-gray placeholder shown until the first model result.
        canvas.drawColor(Color.rgb(128, 128, 128));
        this.disparityTexture = GlUtils.uploadTexture(this.disparityMap, this.disparityTexture);
        GlUtils.checkGlError();

        this.decayedDisparityMap = this.disparityMap.copy(Bitmap.Config.ARGB_8888, true);
        // ARGB_8888 uses four bytes per pixel; for example, a 224x128 map needs 114,688 bytes.
        this.pixelBuffer = ByteBuffer.allocateDirect(txt_shape.modelDef.width * txt_shape.modelDef.height * 4);

        // At most one worker thread, which ends after 100 ms idle, so model runs never overlap.
        this.executor = new ThreadPoolExecutor(0, 1, 100, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

        this.processedTimestamp = 0;
        this.requestedTimestamp = 0;
    }

    void release() {
        this.fullResProcessor.release();
        this.lowResProcessor.release();
        this.disparityTexture.release();
        this.executor.shutdown();
        if (model != null) {
            model.releaseNetwork();
        }
    }

    int estimate(final int inputTex, final int texType, final long timestamp, final DisparityAnalysisCallback analysisCallback) {
        if (model == null) { //models may still be loading
            return this.disparityTexture.getHandle();
        }

        //skip if already processing one frame
        if(this.executor.getActiveCount() != 0) {
            return this.disparityTexture.getHandle();
        }

        this.requestedTimestamp = timestamp;

        // prep the input - we decay a copy of the last result
        // save and reload the current result so we don't skip frames
        // copyPixelsToBuffer advances the position, so the buffer is rewound before each copy.
        this.pixelBuffer.rewind();
        this.disparityMap.copyPixelsToBuffer(this.pixelBuffer);
        this.pixelBuffer.rewind();
        this.decayedDisparityMap.copyPixelsFromBuffer(this.pixelBuffer);
        JniUtils.decayDisparityMap(this.decayedDisparityMap, 0.4f);

        // upload the decayed map for further use, then downscale scene
        this.disparityTexture = GlUtils.uploadTexture(this.decayedDisparityMap, this.disparityTexture);
        // The full-resolution pair also receives the decayed map texture. The low-resolution pair
        // gets -1 for both.
        final Pair<Bitmap, Bitmap> full_res_input = this.fullResProcessor.process(texType, inputTex, GLES20.GL_TEXTURE_2D, this.disparityTexture.getHandle());
        final Pair<Bitmap, Bitmap> small_res_input = this.lowResProcessor.process(texType, inputTex, -1, -1);

        // upload disparity map last, before the worker starts writing it
        this.disparityTexture = GlUtils.uploadTexture(this.disparityMap, this.disparityTexture);

        this.executor.execute(() -> this.processFrame(full_res_input, analysisCallback, small_res_input));

        return this.disparityTexture.getHandle();
    }

    private void processFrame(final Pair<Bitmap, Bitmap> bitmaps, final DisparityAnalysisCallback analysisCallback, final Pair<Bitmap, Bitmap> small_res_input) {
        final long start = SystemClock.uptimeMillis();
        // Argument order is second then first, so bitmaps.second is fed to the "left" input.
        this.model.execute(bitmaps.second, bitmaps.first, this.disparityMap);
        Log.v("a", "SbsSNPEModel.execute(): " + (SystemClock.uptimeMillis() - start));
        // add in the decayed map
        JniUtils.addDisparityMaps(this.decayedDisparityMap, this.disparityMap);
        // Copy contents of decayedDisparityMap into disparityMap
        this.pixelBuffer.rewind();
        this.decayedDisparityMap.copyPixelsToBuffer(this.pixelBuffer);
        this.pixelBuffer.rewind();
        this.disparityMap.copyPixelsFromBuffer(this.pixelBuffer);

        // if we have a callback, pass in an estimated reconvergence calculation and standard deviation
        this.processedTimestamp = this.requestedTimestamp;
        if(analysisCallback != null) {
            float reconvergence = JniUtils.calculateReconvergence(small_res_input.second, small_res_input.first);
            float stddev = JniUtils.calculateStdDeviation(this.disparityMap);

            // Maps the deviation to 2/stddev, clamped to [0.2, 1]. For example, 4 gives 0.5, 1
            // gives 1, 20 gives 0.2, and 0 gives infinity, clamped to 1.
            stddev = 2.0f / stddev;
            stddev = (stddev >  1.0f ?  1.0f : stddev);
            stddev = (stddev <  0.2f ?  0.2f : stddev);

            analysisCallback.onDisparityAnalysis(reconvergence, stddev);
        }
        this.fpsMeter.logFrame();
    }

    /**
     * Timestamp of the frame whose model result finished last; 0 before any result.
     */
    public long getProcessedTimestamp() {
        return this.processedTimestamp;
    }
}
