package com.example.pdfmaker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * GridView whose items can be reordered by dragging. With drag on (setDrag(true)), a long press
 * on an item lifts a copy of it that follows the finger; each time the finger passes over another
 * item, OnItemChangeListener.onChange(from, to) is called and the caller moves its data and
 * notifies the adapter. The grid scrolls by itself while the finger is near its top or bottom
 * edge. With drag off it behaves as a plain GridView, long clicks included.
 */
public class DragGridView extends GridView {

    public interface OnItemChangeListener {
        void onChange(int from, int to);
    }

    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id);
    }

    public interface IOnLongPrepareDrag {
        void onpRrepareDrag();
    }

    // The lifted copy is drawn a little larger and translucent.
    private static final float DRAG_SCALE = 1.1f;
    private static final int DRAG_ALPHA = 200;
    private static final long SCROLL_INTERVAL_MS = 25;

    private boolean mIsDrag = false;
    private boolean mIsDragging = false;
    private int mDragPosition = INVALID_POSITION;
    private Bitmap mDragBitmap;
    private final Paint mDragPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float mDownX, mDownY;
    private float mLastX, mLastY;
    // Finger position inside the lifted item, so the copy does not jump under the finger.
    private float mOffsetInItemX, mOffsetInItemY;
    private int mTouchSlop;

    private OnItemChangeListener mOnItemChangeListener;
    private IOnLongPrepareDrag mOnLongPrepareDrag;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            startDrag();
        }
    };

    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mIsDragging) return;
            int edge = getHeight() / 6;
            int step = 0;
            if (mLastY < edge) {
                step = -Math.max(1, (int) ((edge - mLastY) / 3));
            } else if (mLastY > getHeight() - edge) {
                step = Math.max(1, (int) ((mLastY - (getHeight() - edge)) / 3));
            }
            if (step != 0) {
                smoothScrollBy(step, (int) SCROLL_INTERVAL_MS);
                checkExchange();
            }
            mHandler.postDelayed(this, SCROLL_INTERVAL_MS);
        }
    };

    public DragGridView(Context context) {
        super(context);
        init(context);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mDragPaint.setAlpha(DRAG_ALPHA);
    }

    /**
     * Turns drag-to-reorder on or off. Turning it off ends a drag in progress.
     */
    public void setDrag(boolean isDrag) {
        mIsDrag = isDrag;
        if (!isDrag) {
            mHandler.removeCallbacks(mLongPressRunnable);
            stopDrag();
        }
    }

    public void setOnItemChangeListener(OnItemChangeListener listener) {
        mOnItemChangeListener = listener;
    }

    public void setOnLongPrepareDrag(IOnLongPrepareDrag listener) {
        mOnLongPrepareDrag = listener;
    }

    public void setOnItemClickListener(final OnItemClickListener listener) {
        if (listener == null) {
            super.setOnItemClickListener(null);
            return;
        }
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(parent, view, position, id);
            }
        });
    }

    public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
        if (listener == null) {
            super.setOnItemLongClickListener(null);
            return;
        }
        super.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return listener.onItemLongClick(parent, view, position, id);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!mIsDrag) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = mLastY = ev.getY();
                mDragPosition = pointToPosition((int) mDownX, (int) mDownY);
                if (mDragPosition != INVALID_POSITION) {
                    mHandler.postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                mLastX = ev.getX();
                mLastY = ev.getY();
                if (mIsDragging) {
                    checkExchange();
                    invalidate();
                    return true;
                }
                // Moving before the long press fires means a scroll, not a drag.
                if (Math.abs(mLastX - mDownX) > mTouchSlop || Math.abs(mLastY - mDownY) > mTouchSlop) {
                    mHandler.removeCallbacks(mLongPressRunnable);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mHandler.removeCallbacks(mLongPressRunnable);
                if (mIsDragging) {
                    stopDrag();
                    return true;
                }
                break;
        }
        if (mIsDragging) return true;
        return super.dispatchTouchEvent(ev);
    }

    private void startDrag() {
        if (mDragPosition == INVALID_POSITION) return;
        View child = getChildAt(mDragPosition - getFirstVisiblePosition());
        if (child == null || child.getWidth() == 0 || child.getHeight() == 0) return;

        mDragBitmap = Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888);
        child.draw(new Canvas(mDragBitmap));
        mOffsetInItemX = mDownX - child.getLeft();
        mOffsetInItemY = mDownY - child.getTop();
        mIsDragging = true;

        // The grid's own tap and long-click tracking is cancelled so no click fires after the drag.
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, mLastX, mLastY, 0);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        if (mOnLongPrepareDrag != null) {
            mOnLongPrepareDrag.onpRrepareDrag();
        }
        mHandler.postDelayed(mScrollRunnable, SCROLL_INTERVAL_MS);
        invalidate();
    }

    private void stopDrag() {
        mHandler.removeCallbacks(mScrollRunnable);
        if (!mIsDragging) return;
        mIsDragging = false;
        mDragPosition = INVALID_POSITION;
        if (mDragBitmap != null) {
            mDragBitmap.recycle();
            mDragBitmap = null;
        }
        invalidate();
    }

    /**
     * Reports a move when the finger is over an item other than the dragged one. The dragged
     * position then follows, so the next move starts from where the item now is.
     */
    private void checkExchange() {
        int target = pointToPosition((int) mLastX, (int) mLastY);
        if (target == INVALID_POSITION || target == mDragPosition) return;
        int from = mDragPosition;
        mDragPosition = target;
        if (mOnItemChangeListener != null) {
            mOnItemChangeListener.onChange(from, target);
        }
        invalidate();
    }

    /**
     * The item at the dragged position is left out while dragging, since its copy is drawn under
     * the finger.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (mIsDragging && indexOfChild(child) + getFirstVisiblePosition() == mDragPosition) {
            return false;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mIsDragging && mDragBitmap != null) {
            float w = mDragBitmap.getWidth();
            float h = mDragBitmap.getHeight();
            float left = mLastX - mOffsetInItemX;
            float top = mLastY - mOffsetInItemY;
            canvas.save();
            // Enlarged around the copy's centre.
            canvas.scale(DRAG_SCALE, DRAG_SCALE, left + w / 2, top + h / 2);
            canvas.drawBitmap(mDragBitmap, left, top, mDragPaint);
            canvas.restore();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mLongPressRunnable);
        stopDrag();
        super.onDetachedFromWindow();
    }
}
