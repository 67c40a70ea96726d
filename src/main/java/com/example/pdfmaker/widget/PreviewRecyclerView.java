package com.example.pdfmaker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 自定义RecyclerView，实现添加多个Pointer
 */
public class PreviewRecyclerView extends RecyclerView {
    /**
     * True from a second finger going down until the last finger lifts or the gesture is cancelled.
     * While true the list does
     * not intercept, so child views get the multi-touch gesture.
     */
    private boolean isLock;

    public PreviewRecyclerView(Context context) {
        super(context);
    }

    public PreviewRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ex) {
        // The flag is also updated here because dispatch sees every event, while
        // onInterceptTouchEvent is skipped for some of them.
        switch (ex.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                isLock = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isLock = false;
                break;
        }
        return super.dispatchTouchEvent(ex);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                isLock = true;
                break;
            case MotionEvent.ACTION_UP:
                isLock = false;
                break;
        }
        if (isLock) return false;

        return super.onInterceptTouchEvent(e);
    }
}
