/*
 * Shows a document thumbnail scaled and centred in the view, outlines its four crop corners and
 * dims the part of the picture outside them. setImageFile builds the thumbnail and detects corners
 * on a pool thread, caching both on the ImageFile. It then posts them through mHander to the
 * handler's thread, where the view's fields are updated. onDraw paints this content before the
 * ImageView's own drawable, and draws a near-full-image frame when no corners exist.
 */
package com.example.pdfmaker.view.extend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.example.pdfmaker.R;
import com.example.pdfmaker.utils.BitmapUtils;
import com.example.pdfmaker.utils.ThreadPoolUtils;
import com.example.pdfmaker.utils.Utility;
import com.example.pdfmaker.vo.ConstValue;
import com.example.pdfmaker.vo.ImageFile;
import com.selrarix.CaptureEngine;

import java.lang.ref.SoftReference;

public class RectImageView extends AppCompatImageView {
    /**
     * Outline stroke for the crop quadrilateral, 1dp wide in the theme button colour.
     */
    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Translucent black fill for the picture area lying outside the quadrilateral.
     */
    Paint mPaintAlpha = new Paint();
    /**
     * Corners in thumbnail pixel coordinates, joined in order 0 to 3 and closed. While null,
     * onDrawRect substitutes a default frame.
     */
    PointF[] mArrayPoints;
    ImageFile mImageFile;
    /**
     * Held softly, so the thumbnail can be reclaimed under memory pressure, in which case
     * onDrawRect draws nothing.
     */
    SoftReference<Bitmap> mBitmapWeakReference;

    public RectImageView(Context context) {
        super(context);
        init();
    }

    public RectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RectImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint.setColor(getResources().getColor(R.color.theme_btn_color));
        mPaint.setStrokeWidth(Utility.dip2px(getContext(), 1));
        mPaint.setStyle(Paint.Style.STROKE);

        mPaintAlpha.setColor(Color.parseColor("#60000000"));
        mPaintAlpha.setStyle(Paint.Style.FILL);
    }

    private void onDrawRect(Canvas canvas) {
        if (mBitmapWeakReference == null) {
            return;
        }
        Bitmap bitmap = mBitmapWeakReference.get();
        if (bitmap == null) {
            return;
        }

        int width = getWidth();
        int height = getHeight();
        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();
        // Fits by the longer side: landscape or square fits the width, portrait the height, then
        // 0.15 is subtracted to shrink the image. Example: view 300x400 and bitmap 150x200 give
        // 400/200 = 2.0, then 1.85. The drawn size is 277.5x370, with offsets 11.25 and 15.
        float scaleX = imageHeight <= imageWidth ? ((width * 1.0f) / imageWidth) : ((height * 1.0f) / imageHeight);
        scaleX *= 1f;
        if (scaleX > 0.2f) {
            scaleX -= 0.15f;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleX);
        float offsetScaleX = Math.abs(width - imageWidth * scaleX) * 0.5f;
        float offsetScaleY = Math.abs(height - imageHeight * scaleX) * 0.5f;
        matrix.postTranslate(offsetScaleX, offsetScaleY);
        Paint paint = new Paint();
        canvas.drawBitmap(bitmap, matrix, paint);
        // Default corners span the bitmap less 14 view pixels, converted back to bitmap units:
        // with scale 1.85 and width 150, (277.5 - 14) / 1.85 ≈ 142.4. They are also stored on
        // mImageFile, so the file carries the same array afterwards.
        if (mArrayPoints == null) {
            float imageWidthLast = (imageWidth * scaleX - 14f) / scaleX;
            float imageHeightLast = (imageHeight * scaleX - 14f) / scaleX;
            mImageFile.arrayCropThumbPoints = new PointF[4];
            mImageFile.arrayCropThumbPoints[0] = new PointF(0f, 0f);
            mImageFile.arrayCropThumbPoints[1] = new PointF(imageWidthLast, 0f);
            mImageFile.arrayCropThumbPoints[2] = new PointF(imageWidthLast, imageHeightLast);
            mImageFile.arrayCropThumbPoints[3] = new PointF(0, imageHeightLast);
            mArrayPoints = mImageFile.arrayCropThumbPoints;
        }
        if (mArrayPoints != null) {
            Path path = new Path();
            // Corners are mapped into view coordinates with the same scale and offsets used for
            // the bitmap.
            path.moveTo(mArrayPoints[0].x * scaleX + offsetScaleX, mArrayPoints[0].y * scaleX + offsetScaleY);
            for (int i = 1; i < 4; i++) {
                path.lineTo(mArrayPoints[i].x * scaleX + offsetScaleX, mArrayPoints[i].y * scaleX + offsetScaleY);
            }
            path.close();
            canvas.drawPath(path, mPaint);

            // XOR of the drawn bitmap rectangle with the quadrilateral leaves the picture area
            // outside the corners, which is then filled translucent.
            Path pathTmp = new Path();
            pathTmp.moveTo(0f, 0f);
            pathTmp.addRect(offsetScaleX, offsetScaleY, offsetScaleX + imageWidth * scaleX, offsetScaleY + imageHeight * scaleX, Path.Direction.CW);
            pathTmp.op(path, Path.Op.XOR);

            canvas.drawPath(pathTmp, mPaintAlpha);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        onDrawRect(canvas);
        super.onDraw(canvas);
    }

    public void setImageFile(final CaptureEngine captureEngine, final ImageFile imageFile) {
        // Set at once, so a result posted later is dropped if another file has been set before it
        // arrives.
        mImageFile = imageFile;
        ThreadPoolUtils.THREADPOOL.execute(new Runnable() {
            @Override
            public void run() {
                // Detection runs only when no live cached thumbnail exists; otherwise the cached
                // bitmap and corners are reused.
                if (imageFile.cropThumbBitmap == null || imageFile.cropThumbBitmap.get() == null) {
                    float[] arrayRects = new float[32];
                    Bitmap bitmap = BitmapUtils.createImageThumbnail(imageFile.imagePath, Utility.dip2px(getContext(), 60), Utility.dip2px(getContext(), 70));
                    // Only the first eight of the 32 floats are read, as four x,y pairs. If the
                    // call does not return 0, the file's earlier corners, possibly null, stay as
                    // they were.
                    if (captureEngine.RectangleDetectByBitmapWithOffset(bitmap, arrayRects, ConstValue.BITMAP_RECT_OFFSET_VALUE) == 0) {
                        imageFile.arrayCropThumbPoints = new PointF[4];
                        int k = 0;
                        for (int i = 0; i < 8; i += 2) {
                            PointF point = new PointF();
                            point.x = arrayRects[i];
                            point.y = arrayRects[i + 1];
                            imageFile.arrayCropThumbPoints[k++] = point;
                        }
                    }

                    imageFile.cropThumbBitmap = new SoftReference<>(bitmap);
                }
                final PointF[] arrayPoints = imageFile.arrayCropThumbPoints;
                final SoftReference<Bitmap> bitmapReference = imageFile.cropThumbBitmap;
                // View fields change only inside this posted runnable, on the handler's thread,
                // and only while this file is still the current one.
                mHander.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mImageFile != imageFile) {
                            return;
                        }
                        mArrayPoints = arrayPoints;
                        mBitmapWeakReference = bitmapReference;
                        invalidate();
                    }
                });
            }
        });
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the view, so
     * posted work runs there.
     */
    Handler mHander = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            invalidate();
            super.handleMessage(msg);
        }
    };
}
