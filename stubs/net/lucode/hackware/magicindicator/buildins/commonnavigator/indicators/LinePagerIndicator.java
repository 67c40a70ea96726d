// Stand-in for MagicIndicator (not served by Maven Central here): only the members this app calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

import java.util.ArrayList;
import java.util.List;

/** A rounded line under (or at a set distance from the top of) the current title, sliding with the pager. */
public class LinePagerIndicator extends View implements IPagerIndicator {

    /** The line spans the whole title. */
    public static final int MODE_MATCH_EDGE = 0;
    /** The line spans the title's text. */
    public static final int MODE_WRAP_CONTENT = 1;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mLineRect = new RectF();
    private final float mLineHeight;
    private final List<IPagerTitleView> mTitles = new ArrayList<>();
    private int mMode = MODE_MATCH_EDGE;
    private int mTopMargin = -1;
    private boolean mGradient;
    private int[] mColors = new int[0];

    public LinePagerIndicator(Context context) {
        super(context);
        mLineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
    }

    public void setMode(int mode) {
        mMode = mode;
        invalidate();
    }

    /** Puts the line this many pixels below the top, instead of at the bottom. */
    public void setTopMargin(int topMargin) {
        mTopMargin = topMargin;
        invalidate();
    }

    /**
     * Gives each of count pages a colour, taking the colours in turn.
     *
     * @param gradient true: while swiping the colour blends from one page's colour to the next; false: it switches
     */
    public void setColors(boolean gradient, int count, int... colors) {
        mGradient = gradient;
        mColors = new int[Math.max(count, colors.length)];
        for (int i = 0; i < mColors.length; i++) {
            mColors[i] = colors[i % colors.length];
        }
        invalidate();
    }

    @Override
    public void onPositionDataProvide(List<IPagerTitleView> titles) {
        mTitles.clear();
        mTitles.addAll(titles);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mTitles.isEmpty() || position < 0 || position >= mTitles.size()) {
            return;
        }
        int nextIndex = Math.min(position + 1, mTitles.size() - 1);
        float[] current = edges(mTitles.get(position));
        float[] next = edges(mTitles.get(nextIndex));
        float top = mTopMargin >= 0 ? mTopMargin : getHeight() - mLineHeight;
        mLineRect.set(current[0] + (next[0] - current[0]) * positionOffset, top,
                current[1] + (next[1] - current[1]) * positionOffset, top + mLineHeight);
        if (mColors.length > 0) {
            int from = mColors[position % mColors.length];
            int to = mColors[nextIndex % mColors.length];
            if (mGradient) {
                mPaint.setColor((Integer) new ArgbEvaluator().evaluate(positionOffset, from, to));
            } else {
                mPaint.setColor(positionOffset < 0.5f ? from : to);
            }
        }
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private float[] edges(IPagerTitleView title) {
        if (mMode == MODE_WRAP_CONTENT) {
            return new float[]{title.getContentLeft(), title.getContentRight()};
        }
        View view = (View) title;
        return new float[]{view.getLeft(), view.getRight()};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mLineRect.width() > 0) {
            canvas.drawRoundRect(mLineRect, mLineHeight / 2, mLineHeight / 2, mPaint);
        }
    }
}
