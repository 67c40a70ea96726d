// Stand-in for PhotoView (not served by Maven Central here): only the members this app calls.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/**
 * Called when a single tap lands on the displayed image; x and y are the tap's position as
 * fractions (0..1) of the displayed image's width and height.
 */
public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
