package com.example.pdfmaker.view.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

/**
 * A text sticker laid over a page. The view usually covers the whole page area (setSize); inside
 * it a text box (a MyEditTextView the user types into) is placed, scaled and turned by
 * getMatrix(), which maps the box's own pixels to this view's pixels. In the box's own pixels the
 * first line starts 6dp from the left with its baseline 18dp from the top, in getTextSize() and
 * getTextColor(), so callers can draw the same text onto the full-size page through that matrix.
 * <p>
 * Touching the box brings the sticker to the front of its parent (onTop) and reports onEdit; a
 * tap then puts the cursor in the text, a drag moves the box. While the edit controller shows, a
 * frame is drawn round the box with a delete button at its top-left corner (onDeleteClick) and a
 * rotate-and-scale handle at its bottom-right corner. Touches that miss the box and the controls
 * are not consumed, so they reach the views underneath.
 */
public class EditStickerView extends FrameLayout {

    public interface OperationListener {
        void onDeleteClick(EditStickerView view);

        void onEdit(EditStickerView view);

        void onTop(EditStickerView view);
    }

    private static final int MODE_NONE = 0;
    private static final int MODE_PRESS = 1;
    private static final int MODE_MOVE = 2;
    private static final int MODE_ROTATE_SCALE = 3;
    private static final int MODE_DELETE = 4;

    private static final int DEFAULT_BOX_WIDTH_DP = 120;
    private static final int DEFAULT_BOX_HEIGHT_DP = 28;
    private static final int TEXT_SIZE_DP = 16;
    private static final int TEXT_LEFT_DP = 6;
    private static final int TEXT_BASELINE_DP = 18;

    private final MyEditTextView mEditText;
    private final Matrix mMatrix = new Matrix();
    private final int mBoxWidth;
    private final int mBoxHeight;
    private final float mInitScale;
    private int mTextColor = Color.BLACK;

    private boolean mInEdit = false;
    private boolean mDisableMode = false;

    private OperationListener mOperationListener;

    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mControlPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mControlMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mControlRadius;
    private final int mTouchSlop;

    private int mMode = MODE_NONE;
    private float mDownX, mDownY;
    private float mLastX, mLastY;
    private float mLastDistance;
    private float mLastAngle;

    public EditStickerView(Context context) {
        this(context, dp(context, DEFAULT_BOX_WIDTH_DP), dp(context, DEFAULT_BOX_HEIGHT_DP), 1.0f);
    }

    /**
     * @param boxWidth  smallest width of the text box, in pixels
     * @param boxHeight smallest height of the text box, in pixels
     * @param initScale scale the box starts at
     */
    public EditStickerView(Context context, int boxWidth, int boxHeight, float initScale) {
        super(context);
        mBoxWidth = boxWidth;
        mBoxHeight = boxHeight;
        mInitScale = initScale;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        float density = getResources().getDisplayMetrics().density;
        mControlRadius = 12 * density;
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setStrokeWidth(1.5f * density);
        mFramePaint.setColor(Color.parseColor("#297EE6"));
        mControlPaint.setStyle(Paint.Style.FILL);
        mControlMarkPaint.setStyle(Paint.Style.STROKE);
        mControlMarkPaint.setStrokeWidth(2 * density);
        mControlMarkPaint.setStrokeCap(Paint.Cap.ROUND);
        mControlMarkPaint.setColor(Color.WHITE);

        mEditText = new MyEditTextView(context);
        mEditText.setBackground(null);
        mEditText.setIncludeFontPadding(false);
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(context, TEXT_SIZE_DP));
        mEditText.setTextColor(mTextColor);
        mEditText.setGravity(Gravity.START | Gravity.TOP);
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mEditText.setMinWidth(boxWidth);
        mEditText.setMinHeight(boxHeight);
        // The first baseline sits TEXT_BASELINE_DP below the box top: without font padding it is
        // the top padding plus the font's ascent.
        int ascent = -mEditText.getPaint().getFontMetricsInt().ascent;
        int padLeft = dp(context, TEXT_LEFT_DP);
        int padTop = Math.max(0, dp(context, TEXT_BASELINE_DP) - ascent);
        mEditText.setPadding(padLeft, padTop, padLeft, padTop);

        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.TOP);
        addView(mEditText, lp);
        mEditText.setPivotX(0);
        mEditText.setPivotY(0);
        mMatrix.setScale(initScale, initScale);
        applyMatrix();
        setWillNotDraw(false);
    }

    private static int dp(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setOperationListener(OperationListener listener) {
        mOperationListener = listener;
    }

    /**
     * The area the sticker covers; the text box is centred in it at the starting scale.
     */
    public void setSize(int width, int height) {
        mMatrix.setScale(mInitScale, mInitScale);
        mMatrix.postTranslate((width - mBoxWidth * mInitScale) / 2f, (height - mBoxHeight * mInitScale) / 2f);
        applyMatrix();
    }

    /**
     * Fixed text: the user can no longer type into the box or delete the sticker, but can still
     * move, turn and scale it. The text comes from setText.
     */
    public void setDisableMode() {
        mDisableMode = true;
        mEditText.setKeyListener(null);
        mEditText.setFocusable(false);
        mEditText.setFocusableInTouchMode(false);
        mEditText.setClickable(false);
        mEditText.setLongClickable(false);
        mEditText.setCursorVisible(false);
        invalidate();
    }

    public void setText(String text) {
        mEditText.setText(text);
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    public void setTextColor(int color) {
        mTextColor = color;
        mEditText.setTextColor(color);
    }

    /**
     * "#RRGGBB" in capitals.
     */
    public String getTextColor() {
        return String.format("#%06X", mTextColor & 0xFFFFFF);
    }

    /**
     * Text size in the box's own pixels (before the sticker's scale).
     */
    public float getTextSize() {
        return mEditText.getTextSize();
    }

    /**
     * Maps the text box's own pixels to this view's pixels (scale, rotation and position). The
     * returned object is the live matrix; copy it before changing it.
     */
    @Override
    public Matrix getMatrix() {
        return mMatrix;
    }

    public void setInEdit(boolean isInEdit) {
        mInEdit = isInEdit;
        if (!isInEdit && mEditText.hasFocus()) {
            // Leaving edit mode also ends typing.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            }
            mEditText.clearFocus();
        }
        invalidate();
    }

    public void showEditController() {
        setInEdit(true);
    }

    public void hiddenEditController() {
        setInEdit(false);
    }

    public boolean isEditHidden() {
        return !mInEdit;
    }

    /**
     * The box is a child view, so the matrix is handed to it as translation, rotation and scale
     * round its top-left corner. The matrix only ever holds these three, with equal scales.
     */
    private void applyMatrix() {
        float[] v = new float[9];
        mMatrix.getValues(v);
        float scale = (float) Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
        float rotation = (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
        mEditText.setScaleX(scale);
        mEditText.setScaleY(scale);
        mEditText.setRotation(rotation);
        mEditText.setTranslationX(v[Matrix.MTRANS_X]);
        mEditText.setTranslationY(v[Matrix.MTRANS_Y]);
        invalidate();
    }

    private float boxWidth() {
        return mEditText.getWidth() > 0 ? mEditText.getWidth() : mBoxWidth;
    }

    private float boxHeight() {
        return mEditText.getHeight() > 0 ? mEditText.getHeight() : mBoxHeight;
    }

    /**
     * The box's corners in view pixels: top-left, top-right, bottom-right, bottom-left.
     */
    private float[] getCorners() {
        float w = boxWidth();
        float h = boxHeight();
        float[] pts = new float[]{0, 0, w, 0, w, h, 0, h};
        mMatrix.mapPoints(pts);
        return pts;
    }

    private float[] getCenter() {
        float[] pt = new float[]{boxWidth() / 2f, boxHeight() / 2f};
        mMatrix.mapPoints(pt);
        return pt;
    }

    private boolean isInBox(float x, float y) {
        Matrix inverse = new Matrix();
        if (!mMatrix.invert(inverse)) return false;
        float[] pt = new float[]{x, y};
        inverse.mapPoints(pt);
        return pt[0] >= 0 && pt[1] >= 0 && pt[0] <= boxWidth() && pt[1] <= boxHeight();
    }

    private boolean isOnControl(float x, float y, float cx, float cy) {
        float dx = x - cx;
        float dy = y - cy;
        float r = mControlRadius * 1.5f;
        return dx * dx + dy * dy <= r * r;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!mInEdit) return;
        float[] c = getCorners();
        Path frame = new Path();
        frame.moveTo(c[0], c[1]);
        frame.lineTo(c[2], c[3]);
        frame.lineTo(c[4], c[5]);
        frame.lineTo(c[6], c[7]);
        frame.close();
        canvas.drawPath(frame, mFramePaint);

        if (!mDisableMode) {
            drawDeleteControl(canvas, c[0], c[1]);
        }
        drawRotateScaleControl(canvas, c[4], c[5]);
    }

    private void drawDeleteControl(Canvas canvas, float cx, float cy) {
        mControlPaint.setColor(Color.parseColor("#FA4A4A"));
        canvas.drawCircle(cx, cy, mControlRadius, mControlPaint);
        float d = mControlRadius * 0.4f;
        canvas.drawLine(cx - d, cy - d, cx + d, cy + d, mControlMarkPaint);
        canvas.drawLine(cx - d, cy + d, cx + d, cy - d, mControlMarkPaint);
    }

    private void drawRotateScaleControl(Canvas canvas, float cx, float cy) {
        mControlPaint.setColor(Color.parseColor("#297EE6"));
        canvas.drawCircle(cx, cy, mControlRadius, mControlPaint);
        float d = mControlRadius * 0.45f;
        float h = mControlRadius * 0.3f;
        canvas.drawLine(cx - d, cy - d, cx + d, cy + d, mControlMarkPaint);
        canvas.drawLine(cx - d, cy - d, cx - d + h, cy - d, mControlMarkPaint);
        canvas.drawLine(cx - d, cy - d, cx - d, cy - d + h, mControlMarkPaint);
        canvas.drawLine(cx + d, cy + d, cx + d - h, cy + d, mControlMarkPaint);
        canvas.drawLine(cx + d, cy + d, cx + d, cy + d - h, mControlMarkPaint);
    }

    /**
     * Presses on the controls are taken here. A press on the box is left to the text box (so a
     * tap places the cursor) until it moves further than the touch slop, then taken as a drag.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return onDown(ev.getX(), ev.getY()) && mMode != MODE_PRESS;
            case MotionEvent.ACTION_MOVE:
                if (mMode == MODE_PRESS && isBeyondSlop(ev.getX(), ev.getY())) {
                    mMode = MODE_MOVE;
                    mLastX = ev.getX();
                    mLastY = ev.getY();
                    return true;
                }
                return mMode == MODE_MOVE || mMode == MODE_ROTATE_SCALE || mMode == MODE_DELETE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mMode == MODE_PRESS) {
                    mMode = MODE_NONE;
                }
                break;
        }
        return false;
    }

    /**
     * Sets the mode for a press at (x, y); false when the press misses the box and the controls.
     */
    private boolean onDown(float x, float y) {
        mDownX = mLastX = x;
        mDownY = mLastY = y;
        float[] c = getCorners();
        if (mInEdit && !mDisableMode && isOnControl(x, y, c[0], c[1])) {
            mMode = MODE_DELETE;
        } else if (mInEdit && isOnControl(x, y, c[4], c[5])) {
            mMode = MODE_ROTATE_SCALE;
            float[] center = getCenter();
            mLastDistance = distance(center[0], center[1], x, y);
            mLastAngle = angle(center[0], center[1], x, y);
        } else if (isInBox(x, y)) {
            mMode = MODE_PRESS;
            bringToTop();
            if (mOperationListener != null) {
                mOperationListener.onEdit(this);
            }
        } else {
            mMode = MODE_NONE;
            return false;
        }
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    private boolean isBeyondSlop(float x, float y) {
        return Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when the text box did not take the press (fixed text) or a control was hit.
                if (mMode == MODE_NONE) {
                    return false;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mMode == MODE_PRESS && isBeyondSlop(x, y)) {
                    mMode = MODE_MOVE;
                } else if (mMode == MODE_MOVE) {
                    mMatrix.postTranslate(x - mLastX, y - mLastY);
                    applyMatrix();
                } else if (mMode == MODE_ROTATE_SCALE) {
                    rotateAndScale(x, y);
                    applyMatrix();
                }
                mLastX = x;
                mLastY = y;
                return mMode != MODE_NONE;
            case MotionEvent.ACTION_UP: {
                int mode = mMode;
                mMode = MODE_NONE;
                if (mode == MODE_DELETE) {
                    float[] c = getCorners();
                    if (isOnControl(x, y, c[0], c[1]) && mOperationListener != null) {
                        mOperationListener.onDeleteClick(this);
                    }
                }
                return mode != MODE_NONE;
            }
            case MotionEvent.ACTION_CANCEL: {
                boolean handled = mMode != MODE_NONE;
                mMode = MODE_NONE;
                return handled;
            }
        }
        return mMode != MODE_NONE;
    }

    /**
     * Turns and scales the box round its centre so that the handle follows the finger. The box is
     * not made smaller than twice the control size across its diagonal.
     */
    private void rotateAndScale(float x, float y) {
        float[] center = getCenter();
        float newDistance = distance(center[0], center[1], x, y);
        float newAngle = angle(center[0], center[1], x, y);

        if (mLastDistance > 0 && newDistance > 0) {
            float scale = newDistance / mLastDistance;
            float[] c = getCorners();
            float diagonal = distance(c[0], c[1], c[4], c[5]);
            if (scale >= 1.0f || diagonal * scale >= mControlRadius * 4) {
                mMatrix.postScale(scale, scale, center[0], center[1]);
            }
        }
        mMatrix.postRotate(newAngle - mLastAngle, center[0], center[1]);

        mLastDistance = newDistance;
        mLastAngle = newAngle;
    }

    private static float distance(float x0, float y0, float x1, float y1) {
        return (float) Math.hypot(x1 - x0, y1 - y0);
    }

    private static float angle(float cx, float cy, float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - cy, x - cx));
    }

    /**
     * Stickers overlap, so the touched one is moved above its siblings to keep receiving touches
     * first.
     */
    private void bringToTop() {
        if (getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) getParent();
            if (parent.indexOfChild(this) != parent.getChildCount() - 1) {
                bringToFront();
            }
        }
        if (mOperationListener != null) {
            mOperationListener.onTop(this);
        }
    }
}
