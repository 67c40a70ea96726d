package com.example.pdfmaker.view.camera2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent overlay above the Camera2 preview that draws the touch focus square.
 */
public class OverCamera2View extends View {

    private static final int FOCUS_SIZE_DP = 72;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect mTouchFocusRect;
    private boolean mIsFocusing = false;

    public OverCamera2View(Context context) {
        this(context, null);
    }

    public OverCamera2View(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * Draws a focus square centred on (x, y), pushed inside the view, and returns it in this view's
     * pixels. A square against the left or top edge has left or top 0.
     */
    public Rect setTouchFoucusRect(float x, float y) {
        int size = (int) (FOCUS_SIZE_DP * getResources().getDisplayMetrics().density);
        int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        int left = Math.max(0, Math.min((int) (x - size / 2f), w - size));
        int top = Math.max(0, Math.min((int) (y - size / 2f), h - size));
        mTouchFocusRect = new Rect(left, top, left + size, top + size);
        mIsFocusing = true;
        invalidate();
        return new Rect(mTouchFocusRect);
    }

    public void setFocusing(boolean isFocusing) {
        mIsFocusing = isFocusing;
        invalidate();
    }

    public void disDrawTouchFocusRect() {
        mTouchFocusRect = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTouchFocusRect == null) return;
        // White while focusing, green once focusing has ended.
        mPaint.setColor(mIsFocusing ? Color.WHITE : Color.parseColor("#3DC77A"));
        canvas.drawRect(mTouchFocusRect, mPaint);
    }
}
