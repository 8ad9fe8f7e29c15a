package app.depthview;

/**
 * ACT of eight-view panels in landscape. Under their slanted lenses the next row shows the next view
 * and the next column a view three away, so both directions are corrected.
 */
public class EightViewActSettings extends ACTSettings {

    public EightViewActSettings() {
        mSharpeningX = new float[]{0.04f, 0.01f, 0.01f, 0f};
        mSharpeningY = new float[]{0.06f, 0.01f, 0f, 0f};
    }
}
