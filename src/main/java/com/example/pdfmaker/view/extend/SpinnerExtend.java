/*
 * The two methods share mOpenInitiated: a click sets it and reports the open, and the next time
 * the window gains focus the flag is cleared and the close is reported. With no listener set, only
 * the flag changes.
 */
package com.example.pdfmaker.view.extend;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner that reports when its list opens and closes. Opening is the click that shows the list;
 * closing is noticed when the window gets its focus back from the dropdown.
 */
public class SpinnerExtend extends AppCompatSpinner {

    public interface OnSpinnerEventsListener {
        void onSpinnerOpened(SpinnerExtend spinner);

        void onSpinnerClosed(SpinnerExtend spinner);
    }

    private OnSpinnerEventsListener mListener;
    private boolean mOpenInitiated = false;

    public SpinnerExtend(Context context) {
        super(context);
    }

    public SpinnerExtend(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerExtend(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSpinnerEventsListener(OnSpinnerEventsListener listener) {
        mListener = listener;
    }

    @Override
    public boolean performClick() {
        // Set before the list is shown, so the focus return when it closes counts as the close.
        mOpenInitiated = true;
        if (mListener != null) {
            mListener.onSpinnerOpened(this);
        }
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Focus coming back without a pending open, such as on return from another screen, reports
        // nothing.
        if (mOpenInitiated && hasWindowFocus) {
            performClosedEvent();
        }
    }

    private void performClosedEvent() {
        // Cleared first so that later focus gains do not report a second close.
        mOpenInitiated = false;
        if (mListener != null) {
            mListener.onSpinnerClosed(this);
        }
    }
}
