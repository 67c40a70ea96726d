// Stand-in for the app's customised Android-Image-Cropper CropImageView (not served by Maven Central here): only the members this app calls.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a bitmap fitted and centred in the view, with a four-corner crop polygon over it that the user drags by its
 * corners. The corners are kept in pixels of the bitmap as it was set (not turned by rotateImage) as x,y pairs in the
 * order left-top, right-top, right-bottom, left-bottom (the order of CropUtils and RectPolygon) and are mapped to the
 * view through the image matrix, which holds the rotation; crops come out turned by the rotation.
 * Children added by callers (stickers) sit above the image and the overlay.
 */
public class CropImageView extends FrameLayout {

    /** FIT_CENTER, the only scale type the app uses: the whole image fitted and centred. */
    public enum ScaleType {
        FIT_CENTER
    }

    /** Called on the main thread when setImageUriAsync / setImagePathAsync finished, with the error on failure. */
    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    /** Called on the main thread when saveCroppedImageAsync finished. */
    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /** onKeyDown when a corner is grabbed, onChanged on every move of it. */
    public interface IOnPolygonMoveChanged {
        void onChanged(CropImageView cropImageView);

        void onKeyDown();
    }

    /** Result of saveCroppedImageAsync: the uri written, or null when the crop could not be saved. */
    public static class CropResult {
        private final Uri mUri;

        CropResult(Uri uri) {
            mUri = uri;
        }

        public Uri getUri() {
            return mUri;
        }
    }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /** The multi-page edit screen sets this; there the magnifier lens shows while a corner is dragged. */
    public boolean isMulEditPage;

    private final MagnifierLayout mMagnifier;
    private final ImageView mImageView;
    private final CropOverlayView mOverlay;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private Bitmap mBitmap;
    private Uri mImageUri;
    /** Incremented on every new image, so a late async load does not replace a newer image. */
    private int mLoadId;
    private int mDegreesRotated;
    /** Corners in pixels of the bitmap as set (unrotated): LT, RT, RB, LB as x,y pairs. */
    private final float[] mPoints = new float[8];
    private final Matrix mImageMatrix = new Matrix();
    /** Bitmap area the view is zoomed to; empty shows the whole bitmap. */
    private final RectF mZoomRect = new RectF();
    private ScaleType mScaleType = ScaleType.FIT_CENTER;
    private boolean mAutoZoomEnabled = true;
    private boolean mRectMode;

    private OnSetImageUriCompleteListener mOnSetImageUriCompleteListener;
    private OnCropImageCompleteListener mOnCropImageCompleteListener;
    private IOnPolygonMoveChanged mOnPolygonMoveChanged;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMagnifier = new MagnifierLayout(context);
        // The lens paints the background before the zoomed image, and is skipped without one.
        mMagnifier.setBackgroundColor(Color.TRANSPARENT);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mOverlay = new CropOverlayView(context);
        mMagnifier.addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mMagnifier.addView(mOverlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mMagnifier, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // ---------------------------------------------------------------- image

    /** Shows the bitmap. Crop corners are kept when the new bitmap has the old size, otherwise they cover it all. */
    public void setImageBitmap(Bitmap bitmap) {
        mLoadId++;
        mImageUri = null;
        applyBitmap(bitmap);
    }

    /** Decodes the uri on a worker thread (turned upright from its EXIF orientation), then shows it on the main thread. */
    public void setImageUriAsync(final Uri uri) {
        final int loadId = ++mLoadId;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Exception error = null;
                try {
                    bitmap = decodeUpright(uri);
                } catch (Exception e) {
                    error = e;
                }
                final Bitmap result = bitmap;
                final Exception resultError = error;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadId != mLoadId) {
                            return;
                        }
                        if (result != null) {
                            mImageUri = uri;
                            applyBitmap(result);
                        }
                        if (mOnSetImageUriCompleteListener != null) {
                            mOnSetImageUriCompleteListener.onSetImageUriComplete(CropImageView.this, uri, resultError);
                        }
                    }
                });
            }
        });
    }

    public void setImagePathAsync(String path) {
        setImageUriAsync(Uri.fromFile(new File(path)));
    }

    /** The uri of the image loaded by setImageUriAsync / setImagePathAsync; null for a bitmap set directly. */
    public Uri getImageUri() {
        return mImageUri;
    }

    /** The bitmap as set; the view shows it turned by rotateImage. */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        mOnSetImageUriCompleteListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        mOnCropImageCompleteListener = listener;
    }

    public void setScaleType(ScaleType scaleType) {
        mScaleType = scaleType;
        updateImageMatrix();
    }

    /** Maps bitmap pixels to this view's coordinates. */
    public Matrix getImageMatrix() {
        return new Matrix(mImageMatrix);
    }

    /** When on, releasing a corner zooms the view onto the crop polygon. */
    public void setAutoZoomEnabled(boolean autoZoomEnabled) {
        mAutoZoomEnabled = autoZoomEnabled;
        if (!autoZoomEnabled && !mZoomRect.isEmpty()) {
            mZoomRect.setEmpty();
            updateImageMatrix();
        }
    }

    /** Turns the shown image (and the crop polygon on it) clockwise by degrees; the corners keep their bitmap pixels. */
    public void rotateImage(int degrees) {
        if (mBitmap == null) {
            return;
        }
        mDegreesRotated = ((mDegreesRotated + degrees) % 360 + 360) % 360;
        mZoomRect.setEmpty();
        updateImageMatrix();
    }

    /** Rotates so that the total rotation since the image was set equals degrees. */
    public void setRotatedDegrees(int degrees) {
        rotateImage(degrees - mDegreesRotated);
    }

    // ---------------------------------------------------------------- crop area

    public void setShowCropOverlay(boolean showCropOverlay) {
        mOverlay.setVisibility(showCropOverlay ? VISIBLE : GONE);
    }

    /** Keeps the crop area a rectangle: dragging a corner also moves the two corners beside it. */
    public void setShowRectCropOverlay() {
        mRectMode = true;
        float left = Math.min(mPoints[0], mPoints[6]);
        float top = Math.min(mPoints[1], mPoints[3]);
        float right = Math.max(mPoints[2], mPoints[4]);
        float bottom = Math.max(mPoints[5], mPoints[7]);
        setCorners(left, top, right, bottom);
        mOverlay.invalidate();
    }

    /** Sets the crop area to a rectangle in bitmap pixels. */
    public void setCropRect(Rect rect) {
        if (mBitmap == null) {
            return;
        }
        setCorners(rect.left, rect.top, rect.right, rect.bottom);
        clampPoints();
        mZoomRect.setEmpty();
        updateImageMatrix();
    }

    /** Bounds of the crop polygon in this view's coordinates. */
    public RectF getCropWindowRect() {
        RectF rect = new RectF();
        if (mBitmap == null) {
            return rect;
        }
        float[] view = getPolygonViewCropPointsOrigin();
        rect.set(view[0], view[1], view[0], view[1]);
        for (int i = 2; i < 8; i += 2) {
            rect.union(view[i], view[i + 1]);
        }
        return rect;
    }

    /** The corners of the whole bitmap (LT, RT, RB, LB as x,y pairs), or null without a bitmap. */
    public float[] getWholeCropPoints() {
        if (mBitmap == null) {
            return null;
        }
        float w = mBitmap.getWidth();
        float h = mBitmap.getHeight();
        return new float[]{0, 0, w, 0, w, h, 0, h};
    }

    /** Sets the corners from the first 8 values (bitmap pixels, LT, RT, RB, LB); null selects the whole bitmap. */
    public void setCropPoints(float[] points) {
        if (mBitmap == null) {
            return;
        }
        if (points == null) {
            points = getWholeCropPoints();
        }
        System.arraycopy(points, 0, mPoints, 0, 8);
        clampPoints();
        mZoomRect.setEmpty();
        updateImageMatrix();
    }

    /** The crop corners in pixels of the unrotated bitmap (LT, RT, RB, LB as x,y pairs), or null without a bitmap. */
    public float[] getPolygonViewCropPoints() {
        if (mBitmap == null) {
            return null;
        }
        return mPoints.clone();
    }

    /** The crop corners in this view's coordinates (LT, RT, RB, LB as x,y pairs), or null without a bitmap. */
    public float[] getPolygonViewCropPointsOrigin() {
        if (mBitmap == null) {
            return null;
        }
        float[] view = mPoints.clone();
        mImageMatrix.mapPoints(view);
        return view;
    }

    public void setOnPolygonViewChanged(IOnPolygonMoveChanged listener) {
        mOnPolygonMoveChanged = listener;
    }

    /** The crop polygon cut out of the bitmap, straightened onto a rectangle and turned as shown, or null without a bitmap. */
    public Bitmap getCroppedImage() {
        if (mBitmap == null) {
            return null;
        }
        return turn(cropPolygon(mBitmap, mPoints), mDegreesRotated);
    }

    /** Crops on a worker thread, writes the result to uri (PNG for a .png name, else JPEG) and reports on the main thread. */
    public void saveCroppedImageAsync(final Uri uri) {
        final Bitmap source = mBitmap;
        final float[] points = mPoints.clone();
        final int degrees = mDegreesRotated;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Uri written = null;
                if (source != null) {
                    try {
                        Bitmap cropped = turn(cropPolygon(source, points), degrees);
                        String path = uri.getPath();
                        Bitmap.CompressFormat format = path != null && path.toLowerCase().endsWith(".png")
                                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                        OutputStream out = openOutput(uri);
                        try {
                            cropped.compress(format, 90, out);
                        } finally {
                            out.close();
                        }
                        written = uri;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                final CropResult result = new CropResult(written);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnCropImageCompleteListener != null) {
                            mOnCropImageCompleteListener.onCropImageComplete(CropImageView.this, result);
                        }
                    }
                });
            }
        });
    }

    // ---------------------------------------------------------------- internals

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageMatrix();
    }

    private void applyBitmap(Bitmap bitmap) {
        boolean sameSize = mBitmap != null && bitmap != null
                && mBitmap.getWidth() == bitmap.getWidth() && mBitmap.getHeight() == bitmap.getHeight();
        mBitmap = bitmap;
        mDegreesRotated = 0;
        mImageView.setImageBitmap(bitmap);
        if (!sameSize) {
            mZoomRect.setEmpty();
            if (bitmap != null) {
                System.arraycopy(getWholeCropPoints(), 0, mPoints, 0, 8);
            }
        }
        updateImageMatrix();
    }

    private void updateImageMatrix() {
        mImageMatrix.reset();
        if (mBitmap != null && getWidth() > 0 && getHeight() > 0) {
            // The rotation turns the bitmap about its origin; the shown area is then scaled to fit and centred (FIT_CENTER).
            mImageMatrix.setRotate(mDegreesRotated);
            RectF shown = new RectF(mZoomRect.isEmpty() ? new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()) : mZoomRect);
            mImageMatrix.mapRect(shown);
            Matrix fit = new Matrix();
            fit.setRectToRect(shown, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            mImageMatrix.postConcat(fit);
            RectF edge = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            mImageMatrix.mapRect(edge);
            Rect edgeRect = new Rect();
            edge.round(edgeRect);
            mMagnifier.setImageEdge(edgeRect);
        }
        mImageView.setImageMatrix(mImageMatrix);
        mImageView.invalidate();
        mOverlay.invalidate();
    }

    private void setCorners(float left, float top, float right, float bottom) {
        float[] corners = {left, top, right, top, right, bottom, left, bottom};
        System.arraycopy(corners, 0, mPoints, 0, 8);
    }

    private void clampPoints() {
        if (mBitmap == null) {
            return;
        }
        for (int i = 0; i < 8; i += 2) {
            mPoints[i] = Math.max(0, Math.min(mBitmap.getWidth(), mPoints[i]));
            mPoints[i + 1] = Math.max(0, Math.min(mBitmap.getHeight(), mPoints[i + 1]));
        }
    }

    /** Moves corner index (0 LT, 1 RT, 2 RB, 3 LB) to a point in view coordinates. */
    private void moveCorner(int index, float viewX, float viewY) {
        Matrix inverse = new Matrix();
        if (!mImageMatrix.invert(inverse)) {
            return;
        }
        float[] p = {viewX, viewY};
        inverse.mapPoints(p);
        mPoints[index * 2] = p[0];
        mPoints[index * 2 + 1] = p[1];
        if (mRectMode) {
            // LT/LB share x, as do RT/RB; LT/RT share y, as do LB/RB.
            int sameX = 3 - index;
            int sameY = index ^ 1;
            mPoints[sameX * 2] = p[0];
            mPoints[sameY * 2 + 1] = p[1];
        }
        clampPoints();
        mOverlay.invalidate();
    }

    /** Zooms the view onto the crop polygon with a tenth of margin around it. */
    private void zoomToCrop() {
        RectF bounds = new RectF(mPoints[0], mPoints[1], mPoints[0], mPoints[1]);
        for (int i = 2; i < 8; i += 2) {
            bounds.union(mPoints[i], mPoints[i + 1]);
        }
        bounds.inset(-bounds.width() * 0.1f, -bounds.height() * 0.1f);
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return;
        }
        mZoomRect.set(bounds);
        updateImageMatrix();
    }

    private RectPolygon getViewPolygon() {
        float[] v = getPolygonViewCropPointsOrigin();
        RectPolygon polygon = new RectPolygon();
        polygon.ptLT = new PointF(v[0], v[1]);
        polygon.ptRT = new PointF(v[2], v[3]);
        polygon.ptRB = new PointF(v[4], v[5]);
        polygon.ptLB = new PointF(v[6], v[7]);
        return polygon;
    }

    private Bitmap decodeUpright(Uri uri) throws IOException {
        Bitmap bitmap;
        InputStream in = openInput(uri);
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode image: " + uri);
        }
        int degrees = 0;
        InputStream exifIn = openInput(uri);
        try {
            int orientation = new ExifInterface(exifIn).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        } catch (IOException e) {
            // No readable EXIF: the image stays as decoded.
        } finally {
            exifIn.close();
        }
        if (degrees != 0) {
            Matrix rotate = new Matrix();
            rotate.setRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotate, true);
        }
        return bitmap;
    }

    private InputStream openInput(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        return in;
    }

    private OutputStream openOutput(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileOutputStream(uri.getPath());
        }
        OutputStream out = getContext().getContentResolver().openOutputStream(uri);
        if (out == null) {
            throw new IOException("Cannot open " + uri);
        }
        return out;
    }

    /** Maps the quad LT, RT, RB, LB onto a rectangle as wide and high as its longer opposite edges. */
    private static Bitmap cropPolygon(Bitmap source, float[] p) {
        float top = distance(p, 0, 1);
        float bottom = distance(p, 3, 2);
        float left = distance(p, 0, 3);
        float right = distance(p, 1, 2);
        int width = Math.max(1, Math.round(Math.max(top, bottom)));
        int height = Math.max(1, Math.round(Math.max(left, right)));
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(p, 0, new float[]{0, 0, width, 0, width, height, 0, height}, 0, 4);
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return output;
    }

    /** The bitmap turned clockwise by degrees (a multiple of 90). */
    private static Bitmap turn(Bitmap bitmap, int degrees) {
        if (degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static float distance(float[] p, int a, int b) {
        return (float) Math.hypot(p[a * 2] - p[b * 2], p[a * 2 + 1] - p[b * 2 + 1]);
    }

    /** Draws the polygon with its four corner handles, dims the image outside it, and drags the corners. */
    private class CropOverlayView extends View {
        private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mHandleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mHandleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mDimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float mHandleRadius;
        private final float mTouchRadius;
        private int mDragIndex = -1;

        CropOverlayView(Context context) {
            super(context);
            mHandleRadius = dp(8);
            mTouchRadius = dp(28);
            int blue = Color.parseColor("#297EE6");
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setStrokeWidth(dp(2));
            mLinePaint.setColor(blue);
            mHandleFillPaint.setStyle(Paint.Style.FILL);
            mHandleFillPaint.setColor(Color.WHITE);
            mHandleStrokePaint.setStyle(Paint.Style.STROKE);
            mHandleStrokePaint.setStrokeWidth(dp(2));
            mHandleStrokePaint.setColor(blue);
            mDimPaint.setStyle(Paint.Style.FILL);
            mDimPaint.setColor(Color.parseColor("#60000000"));
        }

        private float dp(float value) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The magnifier hides the polygon while its lens is drawn.
            if (mBitmap == null || !mMagnifier.bShowPolygon) {
                return;
            }
            RectPolygon polygon = getViewPolygon();
            Path path = new Path();
            path.moveTo(polygon.ptLT.x, polygon.ptLT.y);
            path.lineTo(polygon.ptRT.x, polygon.ptRT.y);
            path.lineTo(polygon.ptRB.x, polygon.ptRB.y);
            path.lineTo(polygon.ptLB.x, polygon.ptLB.y);
            path.close();

            RectF image = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            mImageMatrix.mapRect(image);
            Path outside = new Path();
            outside.addRect(image, Path.Direction.CW);
            outside.op(path, Path.Op.DIFFERENCE);
            canvas.drawPath(outside, mDimPaint);

            canvas.drawPath(path, mLinePaint);
            for (PointF corner : new PointF[]{polygon.ptLT, polygon.ptRT, polygon.ptRB, polygon.ptLB}) {
                canvas.drawCircle(corner.x, corner.y, mHandleRadius, mHandleFillPaint);
                canvas.drawCircle(corner.x, corner.y, mHandleRadius, mHandleStrokePaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (mBitmap == null) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDragIndex = findCorner(event.getX(), event.getY());
                    if (mDragIndex < 0) {
                        // Not on a corner: the touch goes on to the crop view (its click and touch listeners).
                        return false;
                    }
                    getParent().requestDisallowInterceptTouchEvent(true);
                    MagnifierLayout.mIsShow = isMulEditPage;
                    if (mOnPolygonMoveChanged != null) {
                        mOnPolygonMoveChanged.onKeyDown();
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (mDragIndex >= 0) {
                        moveCorner(mDragIndex, event.getX(), event.getY());
                        if (mOnPolygonMoveChanged != null) {
                            mOnPolygonMoveChanged.onChanged(CropImageView.this);
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    MagnifierLayout.mIsShow = false;
                    if (mDragIndex >= 0 && mAutoZoomEnabled) {
                        zoomToCrop();
                    }
                    mDragIndex = -1;
                    return true;
                default:
                    return true;
            }
        }

        /** Index (0 LT, 1 RT, 2 RB, 3 LB) of the corner nearest to the point within the touch radius, or -1. */
        private int findCorner(float x, float y) {
            float[] view = getPolygonViewCropPointsOrigin();
            int nearest = -1;
            float best = mTouchRadius;
            for (int i = 0; i < 4; i++) {
                float d = (float) Math.hypot(view[i * 2] - x, view[i * 2 + 1] - y);
                if (d <= best) {
                    best = d;
                    nearest = i;
                }
            }
            return nearest;
        }
    }
}
