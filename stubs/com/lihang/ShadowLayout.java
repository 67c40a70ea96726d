// Stand-in for ShadowLayout (not served by Maven Central here): only the members this app calls.
package com.lihang;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A container that, in the library, draws a shadow around its content. The app uses it only as a
 * plain view group (from XML, with visibility and click listeners), so here it is a FrameLayout.
 */
public class ShadowLayout extends FrameLayout {
    public ShadowLayout(Context context) {
        super(context);
    }

    public ShadowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShadowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
