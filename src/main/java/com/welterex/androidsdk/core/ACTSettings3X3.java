/*
 * Sets up a variant of ACTSettings with its own gamma, beta and sharpening coefficients, either
 * fixed defaults or values supplied by the caller.
 */
package com.welterex.androidsdk.core;

import app.depthview.ACTSettings;

/**
 * Inherits from ACT setting to implement different coefficient values
 */
public class ACTSettings3X3 extends ACTSettings {

    public ACTSettings3X3() {
        super();
        mGamma = 2.f;
        mBeta = 2.f;
        mSharpeningX = new float[] {0.08f, 0.01f, 0.01f, 0.01f};
        mSharpeningY = new float[]{0.f, 0.f, 0.f, 0.f};
    }

    public ACTSettings3X3(float gamma, float beta, float sharpeningX[]) {
        super();
        mGamma = gamma;
        mBeta = beta;
        // The caller's array is kept by reference, not copied, and mSharpeningY is left as super()
        // set it.
        mSharpeningX = sharpeningX;
    }
}
