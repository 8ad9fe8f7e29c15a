/*
 * Stand-in for androidx.viewbinding.ViewBinding (the Android Gradle plugin's view binding runtime,
 * not served by Maven Central as a plain artifact).
 */
package androidx.viewbinding;

import android.view.View;

/** A generated binding class over an inflated layout. */
public interface ViewBinding {
    /** The outermost view of the layout. */
    View getRoot();
}
