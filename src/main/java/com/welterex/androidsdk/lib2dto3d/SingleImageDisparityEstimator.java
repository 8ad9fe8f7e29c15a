package com.welterex.androidsdk.lib2dto3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Size;

import com.welterex.androidsdk.Utils;
import com.welterex.androidsdk.photoformat.DisparitySource;
import com.welterex.androidsdk.photoformat.MultiviewImage;
import com.welterex.androidsdk.photoformat.ViewPoint;
import com.welterex.androidsdk.video.JniUtils;
import com.welterex.androidsdk.video.ModelDef;
import com.welterex.androidsdk.video.mono.MonoModel;

import java.lang.ref.WeakReference;

public class SingleImageDisparityEstimator {

  private final WeakReference<Context> contextRef;

  public SingleImageDisparityEstimator(Context context) {
    contextRef = new WeakReference<>(context);
  }

  // createMonoImageWithDepth() transform a bitmap to depth map without sigmoid compression
  public MultiviewImage createMonoImageWithDepth(Bitmap sourceImage) {
    return createMonoImageWithDepth(sourceImage, false);
  }

  public MultiviewImage createMonoImageWithDepth(Bitmap sourceImage, boolean needSigmoidCompression) {

    // Return null if the aspect ratio is above 2.58 and a side is smaller than 32
    if (((double) sourceImage.getWidth() / (double) sourceImage.getHeight() > 2.58 || (double) sourceImage.getHeight() / (double) sourceImage.getWidth() > 2.58)
            && (sourceImage.getWidth() < 32 || sourceImage.getHeight() < 32)) {
      return null;
    }

    // Get video-compatible size
    Size originalSizes = new Size(sourceImage.getWidth(), sourceImage.getHeight());
    Size modelSizes = Utils.getSize32Aligned320(originalSizes);
    int modelWidth = modelSizes.getWidth();
    int modelHeight = modelSizes.getHeight();
    // The model size follows the source size, so a new MonoModel and network are built on every
    // call, and the network is released once it has run.
    ModelDef modelDef = ModelDef.createMonoModelDef(modelWidth, modelHeight, ModelDef.MonoModelType.F2D3D_PHOTO);
    // Create model
    MonoModel model = new MonoModel(modelDef);
    model.loadNetwork(contextRef.get());

    Bitmap convertedBitmap;
    if (sourceImage.getConfig() != Bitmap.Config.ARGB_8888) {
      convertedBitmap = sourceImage.copy(Bitmap.Config.ARGB_8888, false);
    } else {
      convertedBitmap = sourceImage;
    }

    // The disparity is allocated at model resolution and scaled to the source size below.
    Bitmap disparity = Bitmap.createBitmap(model.getWidth(), model.getHeight(), Bitmap.Config.ARGB_8888);
    boolean succeeded = model.execute(convertedBitmap, disparity);
    model.releaseNetwork();

    // Null means either a failed run or the aspect check above, and callers must handle both.
    if (!succeeded) {
      return null;
    }

    // Enable sigmoid compression for the disparity output
    if (needSigmoidCompression) {
      JniUtils.applySigmoidCompression(disparity);
    }

    // Resize the disparity to the input size
    if (convertedBitmap.getWidth() != model.getWidth() || convertedBitmap.getHeight() != model.getHeight()) {
      // With filter false, sampling is nearest-neighbour, so no disparity values are blended
      // between neighbours.
      disparity = Bitmap.createScaledBitmap(disparity, convertedBitmap.getWidth(), convertedBitmap.getHeight(), false);
    }

    MultiviewImage generatedImage = new MultiviewImage();
    generatedImage.setDisparitySource(DisparitySource.NEURAL_2DTO3D);
    // The albedo is the ARGB_8888 bitmap, which may be a copy of sourceImage rather than
    // sourceImage itself.
    generatedImage.getViewPoints().add(new ViewPoint(convertedBitmap, null, disparity, 0, 0));
    generatedImage.setGain(null);
    generatedImage.setConvergence(null);
    generatedImage.validateFields();
    return generatedImage;
  }

}
