package com.welterex.androidsdk.video.sbs;

import com.welterex.androidsdk.video.ModelDef;

/**
 * Orientation of the side-by-side video, with the disparity model that suits it.
 */
public enum TextureShape {
    LANDSCAPE(ModelDef.STEREO_224_128),
    PORTRAIT(ModelDef.STEREO_128_224);

    public final ModelDef modelDef;

    TextureShape(ModelDef modelDef) {
        this.modelDef = modelDef;
    }
}
