// Stand-in for MagicIndicator (not served by Maven Central here): only the members this app calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

/**
 * A text title in the text colour; as the pager moves onto it, the text fills with the clip colour from one side, and
 * the current title is fully in the clip colour.
 */
public class ClipPagerTitleView extends View implements IPagerTitleView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mTextBounds = new Rect();
    private final int mHorizontalPadding;
    private String mText = "";
    private int mTextColor;
    private int mClipColor;
    private float mClipPercent;
    private boolean mClipFromLeft = true;

    public ClipPagerTitleView(Context context) {
        this(context, 10);
    }

    /** @param horizontalPaddingDp space left and right of the text, in dp */
    public ClipPagerTitleView(Context context, int horizontalPaddingDp) {
        super(context);
        mHorizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, horizontalPaddingDp,
                getResources().getDisplayMetrics());
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        requestLayout();
        invalidate();
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
        invalidate();
    }

    /** Text size in pixels. */
    public void setTextSize(float textSize) {
        mPaint.setTextSize(textSize);
        requestLayout();
        invalidate();
    }

    public void setClipColor(int clipColor) {
        mClipColor = clipColor;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        int textWidth = (int) Math.ceil(mPaint.measureText(mText));
        int textHeight = (int) Math.ceil(fm.descent - fm.ascent);
        setMeasuredDimension(resolveSize(textWidth + mHorizontalPadding * 2, widthMeasureSpec),
                resolveSize(textHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float textWidth = mPaint.measureText(mText);
        float x = (getWidth() - textWidth) / 2;
        float y = (getHeight() - fm.descent - fm.ascent) / 2;
        mPaint.setColor(mTextColor);
        canvas.drawText(mText, x, y, mPaint);
        if (mClipPercent > 0) {
            float clipWidth = getWidth() * mClipPercent;
            canvas.save();
            if (mClipFromLeft) {
                canvas.clipRect(0, 0, clipWidth, getHeight());
            } else {
                canvas.clipRect(getWidth() - clipWidth, 0, getWidth(), getHeight());
            }
            mPaint.setColor(mClipColor);
            canvas.drawText(mText, x, y, mPaint);
            canvas.restore();
        }
    }

    @Override
    public void onSelected(int index, int totalCount) {
        mClipPercent = 1;
        invalidate();
    }

    @Override
    public void onDeselected(int index, int totalCount) {
        mClipPercent = 0;
        invalidate();
    }

    @Override
    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {
        // Moving right, the indicator comes in over this title's left side.
        mClipFromLeft = leftToRight;
        mClipPercent = enterPercent;
        invalidate();
    }

    @Override
    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
        // Moving right, the indicator goes out over this title's right side.
        mClipFromLeft = !leftToRight;
        mClipPercent = 1 - leavePercent;
        invalidate();
    }

    @Override
    public int getContentLeft() {
        return getLeft() + (int) ((getWidth() - mPaint.measureText(mText)) / 2);
    }

    @Override
    public int getContentRight() {
        return getLeft() + (int) ((getWidth() + mPaint.measureText(mText)) / 2);
    }
}
