// Stand-in for the Doodle library (not served by Maven Central here): only the members this app calls.
package cn.hzw.doodle;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/** Turns a DoodleView's touch events into press, drag, release and tap calls on its gesture listener. */
public class DoodleTouchDetector {

    private final DoodleOnTouchGestureListener mListener;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;

    public DoodleTouchDetector(Context context, DoodleOnTouchGestureListener listener) {
        mListener = listener;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mTouchSlop) {
                    mDragging = true;
                    mListener.onScrollBegin(mDownX, mDownY);
                }
                if (mDragging) {
                    mListener.onScroll(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mListener.onScroll(event.getX(), event.getY());
                    mListener.onScrollEnd();
                } else {
                    mListener.onSingleTap(event.getX(), event.getY());
                }
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mListener.onScrollEnd();
                }
                mDragging = false;
                return true;
            // In this stub, second-finger and other events are accepted but ignored, so there is
            // no pinch zoom. The Doodle library's detector also passes scale gestures to its
            // listener.
            default:
                return true;
        }
    }
}
