// Stand-in for PhotoView (not served by Maven Central here): only the members this app calls.
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Zoom and pan for an ImageView drawn with a matrix. The base matrix fits the drawable centred in
 * the view; the user's zoom (1x to 3x) and pan are kept in a second matrix, and the image matrix
 * is the two combined. Pinching zooms about the fingers' focal point, dragging pans a zoomed
 * image, and the image is kept covering the view (or centred where it is smaller).
 */
public class PhotoViewAttacher {
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 3.0f;

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    private OnScaleChangedListener onScaleChangeListener;
    private OnPhotoTapListener onPhotoTapListener;

    PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        scaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        onPinch(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!scaleDetector.isInProgress()) {
                    suppMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }
        });
    }

    /** The matrix the image is drawn with: drawable pixels to view pixels. */
    public Matrix getImageMatrix() {
        return drawMatrix;
    }

    public float getScale() {
        suppMatrix.getValues(values);
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X]
                + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
    }

    /** Zooms to the given scale about the view's centre (no listener call, as for a gesture). */
    public void setScale(float scale) {
        suppMatrix.setScale(scale, scale, imageView.getWidth() / 2f, imageView.getHeight() / 2f);
        applyMatrix();
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        onScaleChangeListener = listener;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        onPhotoTapListener = listener;
    }

    /** Recomputes the fit for a new drawable or view size and drops the zoom. */
    void update() {
        Drawable drawable = imageView.getDrawable();
        int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        baseMatrix.reset();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && viewWidth > 0 && viewHeight > 0) {
            RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        suppMatrix.reset();
        applyMatrix();
    }

    boolean onTouch(MotionEvent event) {
        ViewParent parent = imageView.getParent();
        if (parent != null) {
            // While zoomed or pinching, the drag belongs to the image, not to a scrolling parent.
            parent.requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE || event.getPointerCount() > 1);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void onPinch(float factor, float focusX, float focusY) {
        float scale = getScale();
        if ((scale >= MAX_SCALE && factor > 1f) || (scale <= MIN_SCALE && factor < 1f)) {
            return;
        }
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
        float step = target / scale;
        suppMatrix.postScale(step, step, focusX, focusY);
        applyMatrix();
        if (onScaleChangeListener != null) {
            onScaleChangeListener.onScaleChange(step, focusX, focusY);
        }
    }

    private void onTap(float x, float y) {
        imageView.performClick();
        if (onPhotoTapListener != null && getDisplayRect() != null && displayRect.contains(x, y)) {
            onPhotoTapListener.onPhotoTap(imageView,
                    (x - displayRect.left) / displayRect.width(), (y - displayRect.top) / displayRect.height());
        }
    }

    /** The drawable's bounds in view pixels under the current matrix, or null without a drawable. */
    private RectF getDisplayRect() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.mapRect(displayRect);
        return displayRect;
    }

    /** Keeps the image covering the view, or centred on an axis where it is smaller. */
    private void checkBounds() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        RectF rect = getDisplayRect();
        if (rect == null) {
            return;
        }
        int viewWidth = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int viewHeight = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        suppMatrix.postTranslate(boundDelta(rect.left, rect.right, viewWidth),
                boundDelta(rect.top, rect.bottom, viewHeight));
    }

    private static float boundDelta(float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            return (size - length) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    private void applyMatrix() {
        checkBounds();
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        imageView.setImageMatrix(drawMatrix);
    }
}
