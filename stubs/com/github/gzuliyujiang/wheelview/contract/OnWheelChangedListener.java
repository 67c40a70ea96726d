// Stand-in for AndroidPicker WheelView/WheelPicker (not served by Maven Central here): only the members this app calls.
package com.github.gzuliyujiang.wheelview.contract;

import com.github.gzuliyujiang.wheelview.widget.WheelView;

public interface OnWheelChangedListener {

    /** The list moved; offset is the scroll distance in pixels from the first item. */
    void onWheelScrolled(WheelView wheelView, int offset);

    /** The wheel settled on a new item after the user scrolled it. */
    void onWheelSelected(WheelView wheelView, int position);

    /** state: WheelView.SCROLL_STATE_IDLE, _DRAGGING or _SCROLLING. */
    void onWheelScrollStateChanged(WheelView wheelView, int state);

    /** The wheel went round its whole list (only a cyclic wheel does; this one never is). */
    void onWheelLoopFinished(WheelView wheelView);
}
