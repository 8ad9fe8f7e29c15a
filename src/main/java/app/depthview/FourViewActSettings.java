package app.depthview;

import android.content.Context;

/**
 * ACT of four-view panels. Each pixel column there shows the next view, so the leak runs left and
 * right, as the defaults assume; the context is not needed for that.
 */
public class FourViewActSettings extends ACTSettings {

    public FourViewActSettings(Context context) {
        super();
    }
}
