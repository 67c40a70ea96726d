package com.example.pdfmaker.view.camera2;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Size;
import android.view.TextureView;

/**
 * TextureView that measures itself to a given width:height shape, as large as fits in the space
 * it is offered.
 */
public class AutoTextureView extends TextureView {

    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public AutoTextureView(Context context) {
        this(context, null);
    }

    public AutoTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only the proportion counts for the layout; the values are kept as given and returned by
     * getAspectRatio. 0 for either side measures like a plain TextureView.
     */
    public void setAspectRatio(int width, int height) {
        mRatioWidth = width;
        mRatioHeight = height;
        requestLayout();
    }

    public Size getAspectRatio() {
        return new Size(mRatioWidth, mRatioHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (mRatioWidth == 0 || mRatioHeight == 0) {
            setMeasuredDimension(width, height);
        } else if ((long) width * mRatioHeight < (long) height * mRatioWidth) {
            setMeasuredDimension(width, (int) ((long) width * mRatioHeight / mRatioWidth));
        } else {
            setMeasuredDimension((int) ((long) height * mRatioWidth / mRatioHeight), height);
        }
    }
}
