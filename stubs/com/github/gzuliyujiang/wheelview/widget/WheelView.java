// Stand-in for AndroidPicker WheelView/WheelPicker (not served by Maven Central here): only the members this app calls.
package com.github.gzuliyujiang.wheelview.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.github.gzuliyujiang.wheelview.contract.OnWheelChangedListener;

import java.util.ArrayList;
import java.util.List;

/** A vertical list of items, dragged by the finger, that snaps so one item sits in the middle as the selection. */
public class WheelView extends View {

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SCROLLING = 2;

    private static final int VISIBLE_ITEMS = 5;

    private final List<Object> mData = new ArrayList<>();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mItemHeight;
    private int mCurrentPosition;
    /** Scroll distance in pixels: 0 puts the first item in the middle. */
    private float mScrollY;
    private float mLastTouchY;
    private ValueAnimator mSnapAnimator;
    private OnWheelChangedListener mListener;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The item height is fixed at 40 dp and the text at 16 sp, and attrs only reaches the View
        // superclass, so XML styling of the wheel has no effect in this stub, unlike the library's
        // WheelView, which reads its item size, text size and colours from XML attributes.
        mItemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setColor(Color.LTGRAY);
        mLinePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
    }

    /** Replaces the items; the selected position is kept when still in range, else the last item is selected. */
    public void setData(List<?> data) {
        mData.clear();
        if (data != null) {
            mData.addAll(data);
        }
        scrollToPosition(mCurrentPosition);
    }

    /** Selects the item at position without telling the listener. */
    public void setDefaultPosition(int position) {
        scrollToPosition(position);
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    /** The selected item, or null when the list is empty. */
    public Object getCurrentItem() {
        if (mData.isEmpty()) {
            return null;
        }
        return mData.get(mCurrentPosition);
    }

    public void setOnWheelChangedListener(OnWheelChangedListener listener) {
        mListener = listener;
    }

    private void scrollToPosition(int position) {
        if (mSnapAnimator != null) {
            mSnapAnimator.cancel();
        }
        mCurrentPosition = Math.max(0, Math.min(position, mData.size() - 1));
        mScrollY = mCurrentPosition * mItemHeight;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        for (Object item : mData) {
            widest = Math.max(widest, mTextPaint.measureText(String.valueOf(item)));
        }
        int width = (int) widest + mItemHeight;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(mItemHeight * VISIBLE_ITEMS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        canvas.drawLine(0, centerY - mItemHeight / 2f, getWidth(), centerY - mItemHeight / 2f, mLinePaint);
        canvas.drawLine(0, centerY + mItemHeight / 2f, getWidth(), centerY + mItemHeight / 2f, mLinePaint);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float baselineShift = -(fm.ascent + fm.descent) / 2;
        int middle = Math.round(mScrollY / mItemHeight);
        int reach = getHeight() / mItemHeight / 2 + 1;
        for (int i = middle - reach; i <= middle + reach; i++) {
            if (i < 0 || i >= mData.size()) {
                continue;
            }
            float itemCenter = centerY + i * mItemHeight - mScrollY;
            // The item in the middle is dark; the others fade with their distance from it.
            float distance = Math.min(1, Math.abs(itemCenter - centerY) / (mItemHeight * 2.5f));
            mTextPaint.setColor(Color.argb((int) (255 * (1 - distance * 0.7f)), 0x33, 0x33, 0x33));
            canvas.drawText(String.valueOf(mData.get(i)), getWidth() / 2f, itemCenter + baselineShift, mTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mSnapAnimator != null) {
                    mSnapAnimator.cancel();
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                mLastTouchY = event.getY();
                notifyState(SCROLL_STATE_DRAGGING);
                return true;
            case MotionEvent.ACTION_MOVE:
                float max = (mData.size() - 1) * mItemHeight;
                mScrollY = Math.max(0, Math.min(max, mScrollY + mLastTouchY - event.getY()));
                mLastTouchY = event.getY();
                if (mListener != null) {
                    mListener.onWheelScrolled(this, (int) mScrollY);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting the finger only glides to the nearest item over 150 ms; finger speed is
                // ignored, so the wheel never flings past several items here, unlike the library's
                // WheelView, which flings.
                snap();
                return true;
            default:
                return true;
        }
    }

    /** Glides to the nearest item, then reports it if it changed. */
    private void snap() {
        final int target = Math.round(mScrollY / mItemHeight);
        notifyState(SCROLL_STATE_SCROLLING);
        mSnapAnimator = ValueAnimator.ofFloat(mScrollY, target * mItemHeight);
        mSnapAnimator.setDuration(150);
        mSnapAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mScrollY = (Float) animation.getAnimatedValue();
                if (mListener != null) {
                    mListener.onWheelScrolled(WheelView.this, (int) mScrollY);
                }
                invalidate();
            }
        });
        mSnapAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCancelled) {
                    return;
                }
                mScrollY = target * mItemHeight;
                notifyState(SCROLL_STATE_IDLE);
                if (target != mCurrentPosition) {
                    mCurrentPosition = target;
                    if (mListener != null) {
                        mListener.onWheelSelected(WheelView.this, target);
                    }
                }
            }
        });
        mSnapAnimator.start();
    }

    private void notifyState(int state) {
        if (mListener != null) {
            mListener.onWheelScrollStateChanged(this, state);
        }
    }
}
