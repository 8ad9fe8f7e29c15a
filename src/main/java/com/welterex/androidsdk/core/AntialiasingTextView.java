package com.welterex.androidsdk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose text is always drawn anti-aliased, so that its edges stay smooth when shown over
 * the interlaced 3D picture.
 */
public class AntialiasingTextView extends TextView {

    public AntialiasingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getPaint().setAntiAlias(true);
    }
}
