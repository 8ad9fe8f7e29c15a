package app.depthview;

import android.content.Context;
import android.content.res.Configuration;

/**
 * View arrangement of the device's 3D panel. InterlaceRenderer switches on the ordinals and matches
 * them with QuadView.ViewLayout's, so the order must stay.
 */
public enum DisplayConfig {
    /** Four views, one per pixel column. */
    DISPLAY_4x1,
    /** Eight views under slanted lenses, landscape. */
    DISPLAY_8x1_LANDSCAPE,
    /** The same panel in portrait, its rows counted the other way. */
    DISPLAY_8x1_PORTRAIT,
    /** One view, no interlacing: what is shown while the backlight is 2D, never a panel's own config. */
    DISPLAY_2D;

    /**
     * Phone-sized panels (smallest width under 600 dp) carry four views, larger ones eight, in the
     * orientation that the context has now.
     */
    public static DisplayConfig fromContext(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration.smallestScreenWidthDp < 600) {
            return DISPLAY_4x1;
        }
        return configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? DISPLAY_8x1_PORTRAIT : DISPLAY_8x1_LANDSCAPE;
    }
}
