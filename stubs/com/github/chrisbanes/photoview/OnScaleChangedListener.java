// Stand-in for PhotoView (not served by Maven Central here): only the members this app calls.
package com.github.chrisbanes.photoview;

/**
 * Called on every pinch step with the step's scale factor and its focal point (view pixels).
 */
public interface OnScaleChangedListener {
    void onScaleChange(float scaleFactor, float focusX, float focusY);
}
