// Stand-in for MagicIndicator (not served by Maven Central here): only the members this app calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal row of the adapter's title views with its indicator laid over the row. The row scrolls sideways
 * (unless in adjust mode, where the titles share the width) to follow the pager.
 */
public class CommonNavigator extends FrameLayout {

    private final boolean mFollowToEdge;
    private CommonNavigatorAdapter mAdapter;
    private boolean mAdjustMode;
    private boolean mIndicatorOnTop;
    private boolean mSkimOver;
    private int mLeftPadding;
    private int mRightPadding;

    private HorizontalScrollView mScrollView;
    private LinearLayout mTitleContainer;
    private IPagerIndicator mIndicator;
    private final List<IPagerTitleView> mTitles = new ArrayList<>();
    private int mCurrentIndex;
    private int mScrollState;

    /**
     * @param followToEdge true: the row scrolls only as far as needed to show the current title whole;
     *                     false: it scrolls the current title to the middle (side paddings of half the width let the
     *                     first and last titles reach it)
     */
    public CommonNavigator(Context context, boolean followToEdge) {
        super(context);
        mFollowToEdge = followToEdge;
    }

    /** true: the titles share the navigator's width and do not scroll; false: each title takes its own width. */
    public void setAdjustMode(boolean adjustMode) {
        mAdjustMode = adjustMode;
        rebuild();
    }

    /** Whether the indicator is drawn over the titles (true) or under them (false). */
    public void setIndicatorOnTop(boolean indicatorOnTop) {
        mIndicatorOnTop = indicatorOnTop;
        rebuild();
    }

    /** true: the titles passed over colour in step with the swipe; false: they change only when a page is selected. */
    public void setSkimOver(boolean skimOver) {
        mSkimOver = skimOver;
    }

    public void setLeftPadding(int leftPadding) {
        mLeftPadding = leftPadding;
        rebuild();
    }

    public void setRightPadding(int rightPadding) {
        mRightPadding = rightPadding;
        rebuild();
    }

    public void setAdapter(CommonNavigatorAdapter adapter) {
        mAdapter = adapter;
        rebuild();
    }

    private void rebuild() {
        if (mAdapter == null) {
            return;
        }
        removeAllViews();
        mTitles.clear();
        Context context = getContext();

        FrameLayout content = new FrameLayout(context);
        mTitleContainer = new LinearLayout(context);
        mTitleContainer.setOrientation(LinearLayout.HORIZONTAL);
        mTitleContainer.setPadding(mLeftPadding, 0, mRightPadding, 0);
        int count = mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            IPagerTitleView title = mAdapter.getTitleView(context, i);
            LinearLayout.LayoutParams lp = mAdjustMode
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mTitleContainer.addView((View) title, lp);
            mTitles.add(title);
        }
        mIndicator = mAdapter.getIndicator(context);
        LayoutParams match = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (mIndicatorOnTop) {
            content.addView(mTitleContainer, match);
            if (mIndicator != null) {
                content.addView((View) mIndicator, new LayoutParams(match));
            }
        } else {
            if (mIndicator != null) {
                content.addView((View) mIndicator, new LayoutParams(match));
            }
            content.addView(mTitleContainer, new LayoutParams(match));
        }

        if (mAdjustMode) {
            mScrollView = null;
            addView(content, new LayoutParams(match));
        } else {
            mScrollView = new HorizontalScrollView(context);
            mScrollView.setHorizontalScrollBarEnabled(false);
            mScrollView.setFillViewport(true);
            mScrollView.addView(content, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(mScrollView, new LayoutParams(match));
        }

        mTitleContainer.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mIndicator != null) {
                    mIndicator.onPositionDataProvide(mTitles);
                    mIndicator.onPageScrolled(mCurrentIndex, 0, 0);
                }
                scrollToTitle(mCurrentIndex, 0);
            }
        });
        if (mCurrentIndex >= count) {
            mCurrentIndex = 0;
        }
        markSelected(mCurrentIndex);
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mAdapter == null) {
            return;
        }
        if (mIndicator != null) {
            mIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
        scrollToTitle(position, positionOffset);
        if (mSkimOver && mScrollState != 0 && position < mTitles.size()) {
            int total = mTitles.size();
            // Swiping forward, the title at position is being left and the next one entered.
            for (int i = 0; i < total; i++) {
                if (i == position) {
                    mTitles.get(i).onLeave(i, total, positionOffset, true);
                } else if (i == position + 1) {
                    mTitles.get(i).onEnter(i, total, positionOffset, true);
                } else {
                    mTitles.get(i).onLeave(i, total, 1, true);
                }
            }
        }
    }

    public void onPageSelected(int position) {
        mCurrentIndex = position;
        if (mAdapter == null) {
            return;
        }
        if (mIndicator != null) {
            mIndicator.onPageSelected(position);
        }
        markSelected(position);
        if (mScrollState == 0) {
            scrollToTitle(position, 0);
        }
    }

    public void onPageScrollStateChanged(int state) {
        mScrollState = state;
        if (mIndicator != null) {
            mIndicator.onPageScrollStateChanged(state);
        }
        if (state == 0 && mAdapter != null) {
            markSelected(mCurrentIndex);
        }
    }

    private void markSelected(int position) {
        int total = mTitles.size();
        for (int i = 0; i < total; i++) {
            if (i == position) {
                mTitles.get(i).onSelected(i, total);
            } else {
                mTitles.get(i).onDeselected(i, total);
            }
        }
    }

    /** Scrolls the row to the point between title position and the next one given by offset. */
    private void scrollToTitle(int position, float offset) {
        if (mScrollView == null || mTitles.isEmpty() || position < 0 || position >= mTitles.size()) {
            return;
        }
        View current = (View) mTitles.get(position);
        View next = position + 1 < mTitles.size() ? (View) mTitles.get(position + 1) : current;
        float left = current.getLeft() + (next.getLeft() - current.getLeft()) * offset;
        float right = current.getRight() + (next.getRight() - current.getRight()) * offset;
        int width = mScrollView.getWidth();
        int target;
        if (mFollowToEdge) {
            int scrollX = mScrollView.getScrollX();
            if (left < scrollX) {
                target = (int) left;
            } else if (right > scrollX + width) {
                target = (int) (right - width);
            } else {
                return;
            }
        } else {
            target = (int) ((left + right) / 2 - width / 2f);
        }
        mScrollView.scrollTo(target, 0);
    }
}
