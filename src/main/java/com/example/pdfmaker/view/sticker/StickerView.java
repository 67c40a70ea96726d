package com.example.pdfmaker.view.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A bitmap sticker laid over a page. The view usually covers the whole page area (setSize), and
 * the bitmap is drawn inside it through getMatrix(), which maps bitmap pixels to this view's
 * pixels. Callers read that matrix back to draw the same bitmap onto the full-size page.
 * <p>
 * Touching the bitmap brings the sticker to the front of its parent (onTop) and reports onEdit;
 * dragging it moves it. While the edit controller shows (setInEdit(true) / showEditController),
 * a frame is drawn round the bitmap with a delete button at its top-left corner (onDeleteClick)
 * and a rotate-and-scale handle at its bottom-right corner. Touches that miss the bitmap and the
 * controls are not consumed, so they reach the views underneath.
 */
public class StickerView extends View {

    public interface OperationListener {
        void onDeleteClick(StickerView stickerView);

        void onEdit(StickerView stickerView);

        void onTop(StickerView stickerView);
    }

    private static final int MODE_NONE = 0;
    private static final int MODE_MOVE = 1;
    private static final int MODE_ROTATE_SCALE = 2;
    private static final int MODE_DELETE = 3;

    /**
     * Ratios from this view's pixels to the saved page's pixels, set by the caller when it places
     * the sticker.
     */
    public float fRateW = 1.0f;
    public float fRateH = 1.0f;
    /**
     * Path of the file the bitmap came from, kept for the caller.
     */
    public String imagePath;

    private Bitmap mSrcBitmap;
    private Bitmap mBitmap;
    private final Matrix mMatrix = new Matrix();
    private String mBitmapColor = "";

    private int mSizeW;
    private int mSizeH;
    private float mInitScale = 0f;
    private boolean mInEdit = false;

    private OperationListener mOperationListener;

    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mControlPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mControlMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mControlRadius;

    private int mMode = MODE_NONE;
    private float mLastX, mLastY;
    private float mLastDistance;
    private float mLastAngle;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        mControlRadius = 12 * density;

        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(1.5f * density);
        mFramePaint.setColor(Color.parseColor("#297EE6"));

        mControlPaint.setStyle(Paint.Style.FILL);

        mControlMarkPaint.setStyle(Paint.Style.STROKE);
        mControlMarkPaint.setStrokeWidth(2 * density);
        mControlMarkPaint.setStrokeCap(Paint.Cap.ROUND);
        mControlMarkPaint.setColor(Color.WHITE);
    }

    public void setOperationListener(OperationListener listener) {
        mOperationListener = listener;
    }

    /**
     * The area the sticker is placed in before it is laid out; setBitmap centres the bitmap in it.
     */
    public void setSize(int width, int height) {
        mSizeW = width;
        mSizeH = height;
    }

    /**
     * Scale the next setBitmap starts at. Without it the bitmap starts at its own size, or smaller
     * so that it takes at most half of the area's width and height.
     */
    public void setInitScale(float scale) {
        mInitScale = scale;
    }

    /**
     * Shows the bitmap centred in the area at its starting scale and clears any colour set by
     * resetBitmapColor.
     */
    public void setBitmap(Bitmap bitmap) {
        mSrcBitmap = bitmap;
        mBitmap = bitmap;
        mBitmapColor = "";
        mMatrix.reset();
        if (bitmap != null) {
            int areaW = mSizeW > 0 ? mSizeW : getWidth();
            int areaH = mSizeH > 0 ? mSizeH : getHeight();
            float scale = mInitScale;
            if (scale <= 0) {
                scale = 1.0f;
                if (areaW > 0 && areaH > 0) {
                    scale = Math.min(1.0f, Math.min(areaW * 0.5f / bitmap.getWidth(), areaH * 0.5f / bitmap.getHeight()));
                }
            }
            mMatrix.postScale(scale, scale);
            mMatrix.postTranslate((areaW - bitmap.getWidth() * scale) / 2f, (areaH - bitmap.getHeight() * scale) / 2f);
        }
        invalidate();
    }

    /**
     * The bitmap as shown, in its colour if resetBitmapColor was called.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Paints every visible pixel of the original bitmap in the given colour, keeping its alpha.
     */
    public void resetBitmapColor(int color) {
        if (mSrcBitmap == null) return;
        Bitmap colored = Bitmap.createBitmap(mSrcBitmap.getWidth(), mSrcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(colored);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(mSrcBitmap, 0, 0, paint);
        if (mBitmap != null && mBitmap != mSrcBitmap && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mBitmap = colored;
        mBitmapColor = String.format("#%06X", color & 0xFFFFFF);
        invalidate();
    }

    /**
     * "#RRGGBB" in capitals of the colour last given to resetBitmapColor, or "" for the bitmap's
     * own colours.
     */
    public String getBitmapColor() {
        return mBitmapColor;
    }

    /**
     * Maps bitmap pixels to this view's pixels (scale, rotation and position of the sticker). The
     * returned object is the live matrix; copy it before changing it.
     */
    @Override
    public Matrix getMatrix() {
        return mMatrix;
    }

    public void setInEdit(boolean isInEdit) {
        mInEdit = isInEdit;
        invalidate();
    }

    public void showEditController() {
        setInEdit(true);
    }

    public void hiddenEditController() {
        setInEdit(false);
    }

    public boolean isEditHidden() {
        return !mInEdit;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || mBitmap.isRecycled()) return;
        canvas.drawBitmap(mBitmap, mMatrix, mBitmapPaint);

        if (!mInEdit) return;
        float[] c = getCorners();
        Path frame = new Path();
        frame.moveTo(c[0], c[1]);
        frame.lineTo(c[2], c[3]);
        frame.lineTo(c[4], c[5]);
        frame.lineTo(c[6], c[7]);
        frame.close();
        canvas.drawPath(frame, mFramePaint);

        drawDeleteControl(canvas, c[0], c[1]);
        drawRotateScaleControl(canvas, c[4], c[5]);
    }

    private void drawDeleteControl(Canvas canvas, float cx, float cy) {
        mControlPaint.setColor(Color.parseColor("#FA4A4A"));
        canvas.drawCircle(cx, cy, mControlRadius, mControlPaint);
        float d = mControlRadius * 0.4f;
        canvas.drawLine(cx - d, cy - d, cx + d, cy + d, mControlMarkPaint);
        canvas.drawLine(cx - d, cy + d, cx + d, cy - d, mControlMarkPaint);
    }

    private void drawRotateScaleControl(Canvas canvas, float cx, float cy) {
        mControlPaint.setColor(Color.parseColor("#297EE6"));
        canvas.drawCircle(cx, cy, mControlRadius, mControlPaint);
        // a diagonal double arrow
        float d = mControlRadius * 0.45f;
        float h = mControlRadius * 0.3f;
        canvas.drawLine(cx - d, cy - d, cx + d, cy + d, mControlMarkPaint);
        canvas.drawLine(cx - d, cy - d, cx - d + h, cy - d, mControlMarkPaint);
        canvas.drawLine(cx - d, cy - d, cx - d, cy - d + h, mControlMarkPaint);
        canvas.drawLine(cx + d, cy + d, cx + d - h, cy + d, mControlMarkPaint);
        canvas.drawLine(cx + d, cy + d, cx + d, cy + d - h, mControlMarkPaint);
    }

    /**
     * The bitmap's corners in view pixels: top-left, top-right, bottom-right, bottom-left.
     */
    private float[] getCorners() {
        float w = mBitmap.getWidth();
        float h = mBitmap.getHeight();
        float[] pts = new float[]{0, 0, w, 0, w, h, 0, h};
        mMatrix.mapPoints(pts);
        return pts;
    }

    private float[] getCenter() {
        float[] pt = new float[]{mBitmap.getWidth() / 2f, mBitmap.getHeight() / 2f};
        mMatrix.mapPoints(pt);
        return pt;
    }

    private boolean isInBitmap(float x, float y) {
        Matrix inverse = new Matrix();
        if (!mMatrix.invert(inverse)) return false;
        float[] pt = new float[]{x, y};
        inverse.mapPoints(pt);
        return pt[0] >= 0 && pt[1] >= 0 && pt[0] <= mBitmap.getWidth() && pt[1] <= mBitmap.getHeight();
    }

    private boolean isOnControl(float x, float y, float cx, float cy) {
        float dx = x - cx;
        float dy = y - cy;
        // a little larger than the drawn circle, for fingers
        float r = mControlRadius * 1.5f;
        return dx * dx + dy * dy <= r * r;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null || mBitmap.isRecycled()) return false;
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float[] c = getCorners();
                if (mInEdit && isOnControl(x, y, c[0], c[1])) {
                    mMode = MODE_DELETE;
                } else if (mInEdit && isOnControl(x, y, c[4], c[5])) {
                    mMode = MODE_ROTATE_SCALE;
                    float[] center = getCenter();
                    mLastDistance = distance(center[0], center[1], x, y);
                    mLastAngle = angle(center[0], center[1], x, y);
                } else if (isInBitmap(x, y)) {
                    mMode = MODE_MOVE;
                    bringToTop();
                    if (mOperationListener != null) {
                        mOperationListener.onEdit(this);
                    }
                } else {
                    mMode = MODE_NONE;
                    return false;
                }
                mLastX = x;
                mLastY = y;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mMode == MODE_MOVE) {
                    mMatrix.postTranslate(x - mLastX, y - mLastY);
                    invalidate();
                } else if (mMode == MODE_ROTATE_SCALE) {
                    rotateAndScale(x, y);
                    invalidate();
                }
                mLastX = x;
                mLastY = y;
                return mMode != MODE_NONE;
            }
            case MotionEvent.ACTION_UP: {
                int mode = mMode;
                mMode = MODE_NONE;
                if (mode == MODE_DELETE) {
                    float[] c = getCorners();
                    if (isOnControl(x, y, c[0], c[1]) && mOperationListener != null) {
                        mOperationListener.onDeleteClick(this);
                    }
                }
                return mode != MODE_NONE;
            }
            case MotionEvent.ACTION_CANCEL: {
                boolean handled = mMode != MODE_NONE;
                mMode = MODE_NONE;
                return handled;
            }
        }
        return mMode != MODE_NONE;
    }

    /**
     * Turns and scales the bitmap round its centre so that the handle follows the finger. The
     * bitmap is not made smaller than twice the control size across its diagonal.
     */
    private void rotateAndScale(float x, float y) {
        float[] center = getCenter();
        float newDistance = distance(center[0], center[1], x, y);
        float newAngle = angle(center[0], center[1], x, y);

        if (mLastDistance > 0 && newDistance > 0) {
            float scale = newDistance / mLastDistance;
            float[] c = getCorners();
            float diagonal = distance(c[0], c[1], c[4], c[5]);
            if (scale >= 1.0f || diagonal * scale >= mControlRadius * 4) {
                mMatrix.postScale(scale, scale, center[0], center[1]);
            }
        }
        mMatrix.postRotate(newAngle - mLastAngle, center[0], center[1]);

        mLastDistance = newDistance;
        mLastAngle = newAngle;
    }

    private static float distance(float x0, float y0, float x1, float y1) {
        return (float) Math.hypot(x1 - x0, y1 - y0);
    }

    private static float angle(float cx, float cy, float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - cy, x - cx));
    }

    /**
     * Stickers overlap, so the touched one is moved above its siblings to keep receiving touches
     * first.
     */
    private void bringToTop() {
        if (getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) getParent();
            if (parent.indexOfChild(this) != parent.getChildCount() - 1) {
                bringToFront();
            }
        }
        if (mOperationListener != null) {
            mOperationListener.onTop(this);
        }
    }
}
