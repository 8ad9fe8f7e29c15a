package com.welterex.androidsdk.sbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import com.qualcomm.qti.snpe.NeuralNetwork;
import com.welterex.androidsdk.R;
import com.welterex.androidsdk.video.ModelDef;
import com.welterex.androidsdk.video.sbs.SbsModel;

/**
 * Stereo disparity network for photos. The network gives the disparity of its left input; the
 * right view's disparity comes from the mirrored pair, whose left input is the mirrored right view.
 */
class StereoDisparityEstimator {

    private final SbsModel model;

    /**
     * Loads the network at once, so call it off the main thread.
     */
    StereoDisparityEstimator(Context context) {
        model = new SbsModel(new ModelDef(352, 192, 3, R.raw.disp_model_dfffaf8_352_192, NeuralNetwork.Runtime.GPU));
        model.loadNetwork(context);
    }

    /**
     * @param first  the left view of a horizontal pair
     * @param second the right view
     * @return the disparity of first and of second, at the network's size
     */
    Pair<Bitmap, Bitmap> estimateDisparity(Bitmap first, Bitmap second) {
        Bitmap firstDisparity = Bitmap.createBitmap(model.getWidth(), model.getHeight(), Bitmap.Config.ARGB_8888);
        model.execute(first, second, firstDisparity);
        Bitmap mirroredSecondDisparity = Bitmap.createBitmap(model.getWidth(), model.getHeight(), Bitmap.Config.ARGB_8888);
        model.execute(mirror(second), mirror(first), mirroredSecondDisparity);
        return new Pair<>(firstDisparity, mirror(mirroredSecondDisparity));
    }

    private static Bitmap mirror(Bitmap source) {
        return MultiviewImageUtil.remapColumns(source, x -> source.getWidth() - 1 - x);
    }
}
