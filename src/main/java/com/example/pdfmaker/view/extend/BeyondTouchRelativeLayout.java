/*
 * Relative-layout variant of the same touch relay. Normal dispatch offers each event to the
 * children first, and nothing is intercepted. Whatever falls through to this layout is handed
 * as-is to every child's onTouchEvent, and the gesture is claimed.
 */
package com.example.pdfmaker.view.extend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.example.pdfmaker.utils.Logger;

public class BeyondTouchRelativeLayout extends RelativeLayout {

    public BeyondTouchRelativeLayout(Context context) {
        super(context);
    }

    public BeyondTouchRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BeyondTouchRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BeyondTouchRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Plain pass-through to the standard dispatch, which tries the children before falling back to
     * onTouchEvent below.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            Logger.i("BeyondTouch", event.getX() + " " + event.getY());
        }
        // The event is passed without translation, in this layout's coordinates, to each child in
        // index order, and their results are ignored.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.onTouchEvent(event);
        }

        // Returning true keeps later MOVE and UP events of the gesture coming to this layout.
        return true;
    }
}
