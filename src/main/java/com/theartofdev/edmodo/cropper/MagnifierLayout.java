/*
 * A FrameLayout that, while a finger is held or dragged on it, draws a circular magnifier in a top
 * corner showing its children enlarged by mScaleRate. dispatchTouchEvent stores the touch point
 * offset by the radius and clamps it to mRectImageEdge from setImageEdge. It turns the magnifier
 * on after 150 ms of movement or a 1500 ms hold, and lifting the finger turns it off. dispatchDraw
 * renders the children offscreen, crops the patch under the finger, scales it and clips it to the
 * circle. The static mIsShow must also be true for the magnifier to appear.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class MagnifierLayout extends FrameLayout {

    /**
     * Static, so one switch governs every instance; dispatchDraw needs both this and
     * mIsShowMagnifier true.
     */
    public static boolean mIsShow = false;

    public MagnifierLayout(Context context) {
        this(context, null);
    }
    public MagnifierLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public MagnifierLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private Bitmap mBitmap;
    private Paint mPaintBitmap;
    private Paint mPaintShadow;
    /**放大镜圆形剪切路径*/
    private Path mPath;
    /**手指按下的时间*/
    private long mShowTime = 0;
    /**是否显示放大镜*/
    private boolean mIsShowMagnifier = false;
    /**当前跟随手指x坐标*/
    private float mShowMagnifierX = 0;
    /**当前跟随手指y坐标*/
    private float mShowMagnifierY = 0;
    /**放大镜半径*/
    private int mMagnifierRadius = 50;
    /**放大率*/
    private float mScaleRate = 2;
    /**放大镜在左侧边缘*/
    private boolean mIsEdgeLeft = false;

    public PointF pointCurrentCenter;
    public Rect mRectImageEdge;

    /**
     * init converts nMarginTop to pixels and sets nRadiusHalf to the full radius in pixels, the
     * same value as mMagnifierRadius.
     */
    int nMarginTop = 50;
    int nRadiusHalf = 50;

    /**
     * Set false on each frame that draws the magnifier and true on each plain frame.
     */
    public boolean bShowPolygon = true;

    private void init() {
        // The 50 dp radius becomes 150 px at density 3.
        nRadiusHalf = mMagnifierRadius = dipToPx(mMagnifierRadius);
        //放大镜边框的画笔
        mPaintShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintShadow.setStyle(Paint.Style.STROKE);
        mPaintShadow.setStrokeWidth(dipToPx(3));
        mPaintShadow.setColor(Color.parseColor("#297EE6"));

        //绘制背景图的画笔
        mPaintBitmap = new Paint(Paint.ANTI_ALIAS_FLAG);

        mPath = new Path();
        // Software layer so the circular clipPath works on devices whose hardware canvas lacks
        // support for it.
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);

        nMarginTop = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,nMarginTop,getResources().getDisplayMetrics());

    }

    /**
     * Built with the looper of the thread that creates the view, so mRunnable runs on that thread.
     */
    private Handler mHandler = new Handler();
    private  Runnable mRunnable = new Runnable(){

        public void run()
        {
            mIsShowMagnifier = true;
            postInvalidate();
        }
    };

    /**延迟留出长按的时间*/
    private void startShowMagnifierDelay() {
        // After 1500 ms the magnifier shows even without movement. ACTION_UP or ACTION_CANCEL cancels it.
        mHandler.postDelayed(mRunnable,1500);
    }

    private void stopShowMagnifier() {
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        if(mIsShowMagnifier && mIsShow)
        {
            try
            {
                // Allocates a full-size bitmap each frame and draws the children into it once, so
                // the magnifier samples exactly what is shown on screen.
                mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvasBitmap = new Canvas(mBitmap);
                super.dispatchDraw(canvasBitmap);
                canvas.drawBitmap(mBitmap, 0, 0, mPaintBitmap);
                float x = 0;
                float y = 0;
                // 放大后图像的绘制起点
                float drawX = 0;

                int dp_2 = dipToPx(2);
                // A finger in the left half and near the top would sit under the left lens, so the
                // lens moves to the top-right. At width 1080, radius 150 and 2 dp = 6 px, the
                // center is (924,156) and drawX is 774.
                if(mShowMagnifierX - nRadiusHalf < getWidth()*0.5 && mShowMagnifierY - nMarginTop < mMagnifierRadius)
                {
                    x = getWidth() - mMagnifierRadius - dp_2;
                    y = mMagnifierRadius + dp_2;
                    drawX = getWidth() - mMagnifierRadius * 2 - dp_2;
                }
                else
                {
                    x = mMagnifierRadius +dp_2;
                    y = mMagnifierRadius +dp_2;
                }

                // The border is drawn before the clip so its stroke is not trimmed.
                canvas.drawCircle(x, y, mMagnifierRadius, mPaintShadow);

                canvas.save();
                mPath.reset();
                mPath.addCircle(x, y, mMagnifierRadius, Path.Direction.CW);
                canvas.clipPath(mPath);
                if (getBackground() == null) {
                    return;
                }
                // The background is painted inside the circle first, covering the screen copy
                // beneath the enlarged patch.
                getBackground().draw(canvas);

                // Sample side is 2.06 radii divided by the scale: radius 150 and scale 2 give
                // 154.5, truncated to 154 and scaled to 308 px, just wider than the 300 px lens.
                float length_pick = mMagnifierRadius * 2.06f / mScaleRate;
                // The stored point is the finger shifted right and up by one radius, so these
                // offsets center the sample on the finger itself; left is kept at least 0 and top
                // within 0 and the height.
                int left = Math.max((int) (mShowMagnifierX - mMagnifierRadius - length_pick / 2.0f), 0);
                int top = Math.min(Math.max((int) (mShowMagnifierY + mMagnifierRadius - length_pick / 2.0f), 0), mBitmap.getHeight());

                int render_pick_x_uint_length = (int) length_pick;
                int render_pick_y_uint_length = (int) length_pick;

                // Trims the sample at the right and bottom edges so createBitmap stays in bounds:
                // width 1080, left 1000, side 154 gives 80.
                if (left + length_pick > mBitmap.getWidth())
                    render_pick_x_uint_length = mBitmap.getWidth() - left;

                if (top + length_pick > mBitmap.getHeight())
                    render_pick_y_uint_length = mBitmap.getHeight() - top;

                if(render_pick_x_uint_length <= 0 || render_pick_y_uint_length <= 0)
                    return;

                Bitmap input = Bitmap.createBitmap(mBitmap, left, top, render_pick_x_uint_length, render_pick_y_uint_length);
                mBitmap.recycle();
                Bitmap scaleBitmap = Bitmap.createScaledBitmap(input, (int) (input.getWidth() * mScaleRate), (int) (input.getHeight() * mScaleRate), true);
                input.recycle();
                // Drawn from the lens's left edge at the top; the clip trims the square patch to
                // the circle.
                canvas.drawBitmap(scaleBitmap, drawX, 0, mPaintBitmap);
                canvas.restore();
                scaleBitmap.recycle();

                bShowPolygon = false;//控制是否显示四角多边框
            }
            catch (OutOfMemoryError err)
            {
                err.printStackTrace();
                super.dispatchDraw(canvas);
            }
            catch (Exception err)
            {
                err.printStackTrace();
            }
        }
        else {
            bShowPolygon = true;
            super.dispatchDraw(canvas);
        }
    }

    /**
     * Tints, in place, each pixel with alpha below 250 and every channel above 200 to translucent
     * red (alpha 100), and returns the same bitmap.
     */
    private Bitmap dealBackground( Bitmap bitmap ) {
// 修改图像,每个像素点
        for (int w = 0; w < bitmap.getWidth(); w++) {
            for (int h = 0; h < bitmap.getHeight(); h++) {
                int pixel = bitmap.getPixel(w, h);
                // 获取红蓝绿单个像素值
                int redPixel = Color.red(pixel);
                int greenPixel = Color.green(pixel);
                int bluePixel = Color.blue(pixel);
                int alt = Color.alpha(pixel);
                if(alt < 250) {
                    if (redPixel > 200 && greenPixel > 200 && bluePixel > 200) {
                        int mid = Color.argb(100, 255, 0, 0);
                        bitmap.setHasAlpha(true);
                        bitmap.setPixel(w, h, mid);
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Always passes the event to super afterwards, so children still receive every touch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                mShowTime = System.currentTimeMillis();
                // Stored right and up by one radius; dispatchDraw reverses this to find the
                // finger.
                mShowMagnifierX = event.getX() + mMagnifierRadius;
                mShowMagnifierY = event.getY() - mMagnifierRadius;
                startShowMagnifierDelay();
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement counts only from 150 ms after the press.
                if (System.currentTimeMillis() - mShowTime >= 150) {
                    mIsShowMagnifier = true;
                    mIsEdgeLeft = false;

                    mShowMagnifierX = event.getX() + mMagnifierRadius;
                    mShowMagnifierY = event.getY() - mMagnifierRadius;
                    Log.i("MagnifierLayout", String.format("x=%f,y=%f", mShowMagnifierX, mShowMagnifierY));

                    //防止放大镜超出边界
                    if(mRectImageEdge != null)
                    {
                        // Together with setImageEdge's radius shifts, these limits hold the finger
                        // inside the image rect, widened by 2 dp at the top, 14 dp right and 6 dp
                        // bottom and narrowed by 6 dp on the left.
                        if(mShowMagnifierX - nRadiusHalf < mRectImageEdge.left + dipToPx(6))
                        {
                            mShowMagnifierX = mRectImageEdge.left + dipToPx(6) + nRadiusHalf;
                            mIsEdgeLeft = true;
                        }

                        if(mShowMagnifierY < mRectImageEdge.top - nRadiusHalf - dipToPx(2))
                            mShowMagnifierY = mRectImageEdge.top - dipToPx(2)-nRadiusHalf;

                        if (mShowMagnifierX > mRectImageEdge.right + dipToPx(14))
                            mShowMagnifierX = mRectImageEdge.right + dipToPx(14);

                        if(mShowMagnifierY > mRectImageEdge.bottom + dipToPx(6))
                            mShowMagnifierY = mRectImageEdge.bottom + dipToPx(6);
                    }
                    postInvalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cancels a pending 1500 ms show before hiding, so a short tap never opens the
                // lens.
                stopShowMagnifier();
                mIsShowMagnifier = false;
                postInvalidate();
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /**dp转換為px*/
    private int dipToPx(int dip) {
        // The cast truncates toward zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }

    /**
     * 设置图片上下左右边界的坐标，避免放大镜超出此边界
     * @param rect 图片边界
     */
    public void setImageEdge(Rect rect) {
        // Null keeps the previous edge.
        if (rect == null) {
            return;
        }
        // Values are copied, so later changes to the caller's Rect have no effect.
        if(mRectImageEdge == null)
            mRectImageEdge = new Rect();

        mRectImageEdge.left = rect.left;
        mRectImageEdge.right = rect.right;
        mRectImageEdge.top = rect.top;
        mRectImageEdge.bottom = rect.bottom;
        // Right grows and bottom shrinks by one radius, matching the radius offsets added to the
        // touch point.
        mRectImageEdge.right += mMagnifierRadius;
        mRectImageEdge.bottom -= mMagnifierRadius;
        Log.i(this.getClass().getName(), String.format("l=%d t=%d r=%d b=%d", rect.left, rect.top, rect.right, rect.bottom));
    }
}
