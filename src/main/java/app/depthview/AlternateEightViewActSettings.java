package app.depthview;

/**
 * ACT of eight-view panels in portrait, where the rows run the other way and the leak spreads
 * evenly over both directions.
 */
public class AlternateEightViewActSettings extends ACTSettings {

    public AlternateEightViewActSettings() {
        mSharpeningX = new float[]{0.05f, 0.01f, 0.01f, 0f};
        mSharpeningY = new float[]{0.05f, 0.01f, 0.01f, 0f};
    }
}
