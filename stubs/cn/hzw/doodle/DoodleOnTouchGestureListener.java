// Stand-in for the Doodle library (not served by Maven Central here): only the members this app calls.
package cn.hzw.doodle;

import cn.hzw.doodle.core.IDoodle;
import cn.hzw.doodle.core.IDoodleSelectableItem;

/** Draws a stroke on the DoodleView for each drag, and reports taps to the selection listener. */
public class DoodleOnTouchGestureListener {

    public interface ISelectionListener {
        /** An item was selected or deselected (strokes in this stand-in are never selectable items). */
        void onSelectedItem(IDoodle doodle, IDoodleSelectableItem selectableItem, boolean selected);

        /** A tap at (x, y) in bitmap pixels, where the app may create an item. */
        void onCreateSelectableItem(IDoodle doodle, float x, float y);
    }

    private final DoodleView mDoodle;
    private final ISelectionListener mSelectionListener;

    public DoodleOnTouchGestureListener(DoodleView doodle, ISelectionListener selectionListener) {
        mDoodle = doodle;
        mSelectionListener = selectionListener;
    }

    void onScrollBegin(float x, float y) {
        mDoodle.startStroke(x, y);
    }

    void onScroll(float x, float y) {
        mDoodle.continueStroke(x, y);
    }

    void onScrollEnd() {
        mDoodle.endStroke();
    }

    void onSingleTap(float x, float y) {
        if (mSelectionListener != null) {
            float[] p = mDoodle.toBitmap(x, y);
            mSelectionListener.onCreateSelectableItem(mDoodle, p[0], p[1]);
        }
    }
}
