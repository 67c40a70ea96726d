// Stand-in for the Doodle library (not served by Maven Central here): only the members this app calls.
package cn.hzw.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodlePen;

/**
 * Shows a bitmap fitted and centred, and records finger strokes over it in bitmap pixels. Each stroke keeps the pen,
 * shape, colour and size it was drawn with: the brush paints the colour, the eraser paints the original bitmap back,
 * the mosaic paints a pixelated copy of it. Touches reach the strokes through the DoodleTouchDetector set with
 * setDefaultTouchDetector.
 */
public class DoodleView extends View implements IDoodle {

    /** Side of a mosaic cell, in bitmap pixels. */
    private static final int MOSAIC_CELL = 16;

    private static class Stroke {
        final Path path = new Path();
        final IDoodlePen pen;
        final DoodleShape shape;
        int color;
        final float size;

        Stroke(IDoodlePen pen, DoodleShape shape, int color, float size) {
            this.pen = pen;
            this.shape = shape;
            this.color = color;
            this.size = size;
        }
    }

    private final Bitmap mBitmap;
    private final IDoodleListener mListener;
    private final List<Stroke> mStrokes = new ArrayList<>();
    private Stroke mCurrentStroke;
    private float mLastX;
    private float mLastY;

    private IDoodlePen mPen = DoodlePen.BRUSH;
    private DoodleShape mShape = DoodleShape.HAND_WRITE;
    private DoodleColor mColor = new DoodleColor(Color.RED);
    private float mSize;
    private boolean mDrawableOutside = true;
    private DoodleTouchDetector mTouchDetector;
    private boolean mReady;

    /** Bitmap pixels to view coordinates. */
    private final Matrix mMatrix = new Matrix();
    /** The bitmap with every stroke, redrawn when the strokes change. */
    private Bitmap mRendered;
    private Bitmap mMosaic;

    /**
     * @param bitmap         the picture to draw on; it is never changed, strokes are kept apart from it
     * @param onlyLoadBitmap kept for the callers' signature: this stand-in always draws the bitmap as loaded
     * @param listener       told when the view is ready and when save() has rendered the picture
     */
    public DoodleView(Context context, Bitmap bitmap, boolean onlyLoadBitmap, IDoodleListener listener) {
        super(context);
        mBitmap = bitmap;
        mListener = listener;
        mSize = Math.max(1, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 100f);
        render();
    }

    // ---------------------------------------------------------------- IDoodle

    @Override
    public void setSize(float size) {
        mSize = size;
    }

    @Override
    public void setPen(IDoodlePen pen) {
        mPen = pen;
    }

    @Override
    public void setShape(DoodleShape shape) {
        mShape = shape;
    }

    @Override
    public void setColor(DoodleColor color) {
        mColor = color;
    }

    @Override
    public void clear() {
        mStrokes.clear();
        mCurrentStroke = null;
        render();
    }

    @Override
    public void save() {
        final Bitmap result = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        drawPicture(new Canvas(result));
        if (mListener != null) {
            mListener.onSaved(this, result, new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            });
        }
    }

    // ---------------------------------------------------------------- view members the app calls

    /** Gives every colour stroke drawn so far the current colour. */
    public void resetAllItemColor() {
        for (Stroke stroke : mStrokes) {
            if (usesColor(stroke.pen)) {
                stroke.color = mColor.getColor();
            }
        }
        render();
    }

    /** Bounds of all strokes within the bitmap, in bitmap pixels; empty when nothing is drawn. */
    public Rect getValidateRect() {
        RectF bounds = null;
        RectF pathBounds = new RectF();
        for (Stroke stroke : mStrokes) {
            stroke.path.computeBounds(pathBounds, true);
            pathBounds.inset(-stroke.size / 2, -stroke.size / 2);
            if (bounds == null) {
                bounds = new RectF(pathBounds);
            } else {
                bounds.union(pathBounds);
            }
        }
        Rect rect = new Rect();
        if (bounds != null) {
            bounds.roundOut(rect);
            if (!rect.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight())) {
                rect.setEmpty();
            }
        }
        return rect;
    }

    public void setDefaultTouchDetector(DoodleTouchDetector touchDetector) {
        mTouchDetector = touchDetector;
    }

    /** When false, a stroke can only start on the bitmap. */
    public void setIsDrawableOutside(boolean drawableOutside) {
        mDrawableOutside = drawableOutside;
    }

    // ---------------------------------------------------------------- strokes (driven by DoodleOnTouchGestureListener)

    /** Starts a stroke at a point in view coordinates; returns false when it may not start there. */
    boolean startStroke(float viewX, float viewY) {
        float[] p = toBitmap(viewX, viewY);
        if (!mDrawableOutside && (p[0] < 0 || p[1] < 0 || p[0] > mBitmap.getWidth() || p[1] > mBitmap.getHeight())) {
            return false;
        }
        mCurrentStroke = new Stroke(mPen, mShape, mColor.getColor(), mSize);
        mCurrentStroke.path.moveTo(p[0], p[1]);
        mLastX = p[0];
        mLastY = p[1];
        mStrokes.add(mCurrentStroke);
        return true;
    }

    void continueStroke(float viewX, float viewY) {
        if (mCurrentStroke == null) {
            return;
        }
        float[] p = toBitmap(viewX, viewY);
        // Smooths the hand-written line through the midpoints of the finger positions.
        mCurrentStroke.path.quadTo(mLastX, mLastY, (mLastX + p[0]) / 2, (mLastY + p[1]) / 2);
        mLastX = p[0];
        mLastY = p[1];
        render();
    }

    void endStroke() {
        if (mCurrentStroke == null) {
            return;
        }
        mCurrentStroke.path.lineTo(mLastX, mLastY);
        mCurrentStroke = null;
        render();
    }

    /** A point in view coordinates as bitmap pixels. */
    float[] toBitmap(float viewX, float viewY) {
        float[] p = {viewX, viewY};
        Matrix inverse = new Matrix();
        if (mMatrix.invert(inverse)) {
            inverse.mapPoints(p);
        }
        return p;
    }

    // ---------------------------------------------------------------- view

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTouchDetector != null) {
            return mTouchDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mMatrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
                new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
        invalidate();
        if (!mReady && w > 0 && h > 0) {
            mReady = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onReady(DoodleView.this);
                    }
                }
            });
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(mRendered, mMatrix, new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    private void render() {
        if (mRendered == null) {
            mRendered = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }
        mRendered.eraseColor(Color.TRANSPARENT);
        drawPicture(new Canvas(mRendered));
        invalidate();
    }

    private void drawPicture(Canvas canvas) {
        canvas.drawBitmap(mBitmap, 0, 0, null);
        for (Stroke stroke : mStrokes) {
            canvas.drawPath(stroke.path, paintFor(stroke));
        }
    }

    private Paint paintFor(Stroke stroke) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(stroke.size);
        if (stroke.pen == DoodlePen.ERASER) {
            // The original pixels replace whatever is under the stroke, transparent ones included.
            paint.setShader(new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        } else if (stroke.pen == DoodlePen.MOSAIC) {
            paint.setShader(new BitmapShader(getMosaic(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        } else {
            paint.setColor(stroke.color);
        }
        return paint;
    }

    private static boolean usesColor(IDoodlePen pen) {
        return pen != DoodlePen.ERASER && pen != DoodlePen.MOSAIC;
    }

    /** The bitmap shrunk to one pixel per cell and blown up again without smoothing. */
    private Bitmap getMosaic() {
        if (mMosaic == null) {
            int w = Math.max(1, mBitmap.getWidth() / MOSAIC_CELL);
            int h = Math.max(1, mBitmap.getHeight() / MOSAIC_CELL);
            Bitmap small = Bitmap.createScaledBitmap(mBitmap, w, h, true);
            mMosaic = Bitmap.createScaledBitmap(small, mBitmap.getWidth(), mBitmap.getHeight(), false);
        }
        return mMosaic;
    }
}
