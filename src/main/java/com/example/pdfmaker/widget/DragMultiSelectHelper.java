package com.example.pdfmaker.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Selects a run of items of a RecyclerView by dragging a finger over them.
 * <p>
 * A selection starts in one of two ways: activeDragSelect(position), called from an item's long
 * press while the finger is still down; or, once activeSlideSelect() has been called, a press on an
 * item that then moves sideways (a vertical move still scrolls the list). From then on every item
 * between the first one and the one under the finger is in the range; the callback decides what
 * being in or out of the range means (see AdvanceCallback.Behavior). Near the top or bottom edge the
 * list scrolls by itself, faster the closer the finger is to the edge. Lifting the finger ends the
 * selection.
 */
public class DragMultiSelectHelper {

    /**
     * Where the auto-scroll edges are.
     */
    public enum EdgeType {
        /**
         * Edge zones inside the list; scrolling stops when the finger leaves the list.
         */
        INSIDE,
        /**
         * Edge zones inside the list, and above/below the list counts as the deepest part of the
         * zone, so scrolling goes on at full speed.
         */
        INSIDE_EXTEND
    }

    /**
     * What the app supplies: the current selection, item ids, and the change of one item's state.
     */
    public abstract static class AdvanceCallback<T> {

        public enum Behavior {
            /**
             * Items in the range take the opposite of the first item's state when the selection
             * started (so a drag that starts on a selected item unselects); items that leave the
             * range return to the state they had at the start.
             */
            SelectAndReverse
        }

        private Behavior mBehavior = Behavior.SelectAndReverse;
        private final Set<T> mSelectedAtStart = new HashSet<>();
        private boolean mFirstWasSelected;

        public void setBehavior(Behavior behavior) {
            mBehavior = behavior;
        }

        /**
         * Ids of the items selected now.
         */
        public abstract List<T> currentSelectedId();

        public abstract T getItemId(int position);

        /**
         * Sets one item's state; returns whether it changed.
         */
        public abstract boolean updateSelectState(int position, boolean isSelected);

        /**
         * Called when a selection starts at position, before any state changes. Overrides must call
         * super, which records the selection as it is.
         */
        public void onSelectStart(int start) {
            mSelectedAtStart.clear();
            List<T> selected = currentSelectedId();
            if (selected != null) {
                mSelectedAtStart.addAll(selected);
            }
            mFirstWasSelected = mSelectedAtStart.contains(getItemId(start));
        }

        /**
         * Called when the finger is lifted, with the last position of the range.
         */
        public void onSelectEnd(int end) {
            mSelectedAtStart.clear();
        }

        void onSelectChange(int position, boolean isInRange) {
            switch (mBehavior) {
                case SelectAndReverse:
                default:
                    if (isInRange) {
                        updateSelectState(position, !mFirstWasSelected);
                    } else {
                        updateSelectState(position, mSelectedAtStart.contains(getItemId(position)));
                    }
                    break;
            }
        }
    }

    private static final long FRAME_MS = 16;

    private final AdvanceCallback<?> mCallback;
    private EdgeType mEdgeType = EdgeType.INSIDE;
    private float mRelativeHotspotEdges = 0.2f;
    private float mMaximumHotspotEdges = Float.MAX_VALUE;
    private float mRelativeVelocity = 1f;
    private boolean mAutoEnterSlideState = false;
    private boolean mAllowDragInSlideState = false;

    private RecyclerView mRecyclerView;
    private int mTouchSlop;

    private boolean mIsSlideStateActive = false;
    private boolean mIsSelecting = false;
    private boolean mIsSelectingFromSlide = false;
    private int mStart = RecyclerView.NO_POSITION;
    private int mEnd = RecyclerView.NO_POSITION;

    private float mDownX, mDownY;
    private int mDownPosition = RecyclerView.NO_POSITION;
    private boolean mIsSlideDecided = false;
    private float mLastX, mLastY;

    public DragMultiSelectHelper(AdvanceCallback<?> callback) {
        mCallback = callback;
    }

    public DragMultiSelectHelper setEdgeType(EdgeType edgeType) {
        mEdgeType = edgeType;
        return this;
    }

    /**
     * Height of each auto-scroll zone as a share of the list's height (default 0.2).
     */
    public DragMultiSelectHelper setRelativeHotspotEdges(float relative) {
        mRelativeHotspotEdges = relative;
        return this;
    }

    /**
     * Upper limit of each auto-scroll zone's height, in pixels (default none).
     */
    public DragMultiSelectHelper setMaximumHotspotEdges(float maximum) {
        mMaximumHotspotEdges = maximum;
        return this;
    }

    /**
     * Fastest auto-scroll, at the very edge, in list heights per second (default 1).
     */
    public DragMultiSelectHelper setRelativeVelocity(float relativeVelocity) {
        mRelativeVelocity = relativeVelocity;
        return this;
    }

    /**
     * Whether the end of a long-press selection switches the sideways-slide selection on.
     */
    public DragMultiSelectHelper setAutoEnterSlideState(boolean autoEnter) {
        mAutoEnterSlideState = autoEnter;
        return this;
    }

    /**
     * Whether activeDragSelect still works while the sideways-slide selection is on.
     */
    public DragMultiSelectHelper setAllowDragInSlideState(boolean allow) {
        mAllowDragInSlideState = allow;
        return this;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView == recyclerView) return;
        if (mRecyclerView != null) {
            mRecyclerView.removeOnItemTouchListener(mOnItemTouchListener);
        }
        mRecyclerView = recyclerView;
        if (recyclerView != null) {
            mTouchSlop = ViewConfiguration.get(recyclerView.getContext()).getScaledTouchSlop();
            recyclerView.addOnItemTouchListener(mOnItemTouchListener);
        }
    }

    /**
     * Starts a selection at position; meant for an item's long press, with the finger still down.
     */
    public void activeDragSelect(int position) {
        if (mIsSlideStateActive && !mAllowDragInSlideState) return;
        startSelect(position, false);
    }

    /**
     * From now on a press on an item that moves sideways starts a selection.
     */
    public void activeSlideSelect() {
        mIsSlideStateActive = true;
    }

    private void startSelect(int position, boolean fromSlide) {
        if (mRecyclerView == null || position == RecyclerView.NO_POSITION || mIsSelecting) return;
        mIsSelecting = true;
        mIsSelectingFromSlide = fromSlide;
        mStart = position;
        mEnd = position;
        if (mRecyclerView.getParent() != null) {
            mRecyclerView.getParent().requestDisallowInterceptTouchEvent(true);
        }
        mCallback.onSelectStart(position);
        mCallback.onSelectChange(position, true);
        mRecyclerView.removeCallbacks(mAutoScrollRunnable);
        mRecyclerView.postOnAnimation(mAutoScrollRunnable);
    }

    private void endSelect() {
        if (!mIsSelecting) return;
        mIsSelecting = false;
        if (mRecyclerView != null) {
            mRecyclerView.removeCallbacks(mAutoScrollRunnable);
        }
        mCallback.onSelectEnd(mEnd);
        if (mAutoEnterSlideState && !mIsSelectingFromSlide) {
            mIsSlideStateActive = true;
        }
    }

    private int positionUnder(float x, float y) {
        // A finger above or below the list selects the item at that edge.
        float clampedY = Math.max(0, Math.min(y, mRecyclerView.getHeight() - 1));
        View child = mRecyclerView.findChildViewUnder(x, clampedY);
        if (child == null) return RecyclerView.NO_POSITION;
        return mRecyclerView.getChildAdapterPosition(child);
    }

    /**
     * Moves the end of the range to the item under (x, y), telling the callback about each item
     * that enters or leaves the range.
     */
    private void updateSelectAt(float x, float y) {
        int position = positionUnder(x, y);
        if (position == RecyclerView.NO_POSITION || position == mEnd) return;

        int oldMin = Math.min(mStart, mEnd);
        int oldMax = Math.max(mStart, mEnd);
        int newMin = Math.min(mStart, position);
        int newMax = Math.max(mStart, position);

        for (int i = oldMin; i <= oldMax; i++) {
            if (i < newMin || i > newMax) {
                mCallback.onSelectChange(i, false);
            }
        }
        for (int i = newMin; i <= newMax; i++) {
            if (i < oldMin || i > oldMax) {
                mCallback.onSelectChange(i, true);
            }
        }
        mEnd = position;
    }

    /**
     * Scroll step for this frame: negative near the top, positive near the bottom, 0 elsewhere.
     */
    private int getScrollStep() {
        int height = mRecyclerView.getHeight();
        if (height <= 0) return 0;
        float hotspot = Math.min(height * mRelativeHotspotEdges, mMaximumHotspotEdges);
        if (hotspot <= 0) return 0;

        float depth = 0;
        int direction = 0;
        if (mLastY < hotspot) {
            if (mLastY < 0 && mEdgeType == EdgeType.INSIDE) return 0;
            depth = Math.min(1f, (hotspot - mLastY) / hotspot);
            direction = -1;
        } else if (mLastY > height - hotspot) {
            if (mLastY > height && mEdgeType == EdgeType.INSIDE) return 0;
            depth = Math.min(1f, (mLastY - (height - hotspot)) / hotspot);
            direction = 1;
        }
        if (direction == 0) return 0;
        float pixelsPerFrame = depth * mRelativeVelocity * height * FRAME_MS / 1000f;
        return direction * Math.max(1, (int) pixelsPerFrame);
    }

    private final Runnable mAutoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mIsSelecting || mRecyclerView == null) return;
            int step = getScrollStep();
            if (step != 0) {
                mRecyclerView.scrollBy(0, step);
                updateSelectAt(mLastX, mLastY);
            }
            mRecyclerView.postOnAnimation(this);
        }
    };

    private final RecyclerView.OnItemTouchListener mOnItemTouchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = mLastX = e.getX();
                    mDownY = mLastY = e.getY();
                    mDownPosition = positionUnder(mDownX, mDownY);
                    mIsSlideDecided = false;
                    return mIsSelecting;
                case MotionEvent.ACTION_MOVE:
                    mLastX = e.getX();
                    mLastY = e.getY();
                    if (mIsSelecting) {
                        // A selection started by activeDragSelect: this move is not passed on to
                        // onTouchEvent, so it is applied here.
                        updateSelectAt(mLastX, mLastY);
                        return true;
                    }
                    if (mIsSlideStateActive && !mIsSlideDecided && mDownPosition != RecyclerView.NO_POSITION) {
                        float dx = Math.abs(mLastX - mDownX);
                        float dy = Math.abs(mLastY - mDownY);
                        if (dx > mTouchSlop || dy > mTouchSlop) {
                            // The first clear direction decides: sideways selects, vertical scrolls.
                            mIsSlideDecided = true;
                            if (dx > dy) {
                                startSelect(mDownPosition, true);
                                updateSelectAt(mLastX, mLastY);
                                return true;
                            }
                        }
                    }
                    return false;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    endSelect();
                    return false;
            }
            return mIsSelecting;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    mLastX = e.getX();
                    mLastY = e.getY();
                    if (mIsSelecting) {
                        updateSelectAt(mLastX, mLastY);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    endSelect();
                    break;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    };
}
