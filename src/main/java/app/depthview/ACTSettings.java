package app.depthview;

/**
 * Settings of the ACT pass, which cancels the light that leaks between neighbouring pixels of the
 * interlaced picture. The correction is worked out in linear light. Defaults are the renderer's own
 * (DepthViewRenderer's mGamma, mBeta and mCoef).
 */
public class ACTSettings {
    /** Gamma of the panel, used to go to linear light and back. */
    public float mGamma = 2.0f;
    /** Kept with the settings through DepthViewRenderer#setBeta; the ACT pass does not use it. */
    public float mBeta = 2.0f;
    /** Weights of the neighbours 1 to 4 pixels away to the left and right. */
    public float[] mSharpeningX = {0.08f, 0.01f, 0.01f, 0.01f};
    /** Weights of the neighbours 1 to 4 pixels away above and below. */
    public float[] mSharpeningY = {0f, 0f, 0f, 0f};
    /** Weight of the pixel itself. */
    public float mSharpeningCenter = 1.0f;
}
